/*
 * Defines the app's integer error codes, where zero is success and every failure is negative, and
 * turns codes into text. mapNetsdkError converts a network SDK's own codes into these values.
 * getErrorName gives a constant-style name for logs and hands codes from -1000 to -10000 to
 * YdtSdkErrorCode. getErrorMessage looks up a localized string resource for both local codes and
 * server-side account, device, SMS, auth-code, access and HTTP codes. A separate set of string
 * alarm-type codes maps to localized text and to a drawable icon.
 */
package com.belsalin.hbydt.manager;

import android.content.Context;

import com.belsalin.hbydt.R;
import com.belsalin.ydtsdk.YdtSdkErrorCode;

/**
 * Every member is static, so the class is used without an instance. Local codes are grouped by
 * range: -1 to -9 general, -100 to -113 connection and port, -150 to -154 login, -210 to -217
 * session and video.
 */
public final class UniformError {

	// error code
	public static final int ERR_SUCCUSS 					= 0;
	public static final int ERR_UNKNOWN 					= -1;
	public static final int ERR_NOT_SUPPORTED 				= -2;
	public static final int ERR_NOT_IMPLEMENTED 			= -3;
	public static final int ERR_IO_PENDING 					= -4;
	public static final int ERR_NULL_POINTER 				= -5;
	public static final int ERR_NOT_INITIALIZED 			= -6;
	public static final int ERR_INVALID_PARAMENT 			= -7;
	public static final int ERR_CANCELLED 					= -8;
	public static final int ERR_AUDIO_RECORD_FAILED 		= -9;
	public static final int ERR_NETWORK_DISCONNECTED 		= -100;
	public static final int ERR_DEVICE_DISCONNECTED 		= -101;
	public static final int ERR_NETWORK_TIMEOUT 			= -102;
	public static final int ERR_DEVICE_ALREADY_ADDED 		= -103;
	public static final int ERR_DEVICE_SN_NOT_MACTHED 		= -104;
	public static final int ERR_CREAT_TCP_FAILED 			= -105;
	public static final int ERR_VVEYE_STATUS 				= -110;
	public static final int ERR_VVEYE_QUERY 				= -111;
	public static final int ERR_VVEYE_ADDPORTV3 			= -112;
	public static final int ERR_VVEYE_PORT_STATUS 			= -113;
	public static final int ERR_ACCOUNT_NAME_NOT_EXIST 		= -150;
	public static final int ERR_WRONG_PASSWORD 				= -152;
	public static final int ERR_ACCOUNT_ALREAD_LOGINED = -154;
	public static final int ERR_TOO_MANY_LINKS 				= -211;
	public static final int ERR_TOO_MANY_USERS 				= -210;
	public static final int ERR_NO_PERMISSION 				= -212;
	public static final int ERR_ALREADY_OPENED 				= -213;
	public static final int ERR_NO_RECORD_FILE 				= -214;

	/**
	 * These two codes have no case in getErrorName or getErrorMessage. They come out as
	 * "ERR_UNKNOWN(-215)" or "ERR_UNKNOWN(-216)", and as the generic unknown message with the
	 * number appended.
	 */
	public static final int ERR_VIDEO_NETSDK_OK		 	= -215;
	public static final int ERR_VIDEO_PLAYSDK_OK	 	= -216;
	// other error of video module
	public static final int ERR_VIDEO_NO_CAMERA		 	= -217;


	/**
	 * Convert network sdk error to uniform error code
	 * @param sdkError	error code from network sdk
	 */
	static final int mapNetsdkError(int sdkError) {
		// Starts as ERR_UNKNOWN, and the default branch sets it again, so any SDK code not listed
		// maps to -1.
		int error = ERR_UNKNOWN;
		// The SDK's numbers overlap the local ones but mean other things: SDK -1 means wrong
		// password (-152) and SDK -2 means no permission (-212). A raw SDK code must therefore
		// pass through here before getErrorName or getErrorMessage. Several SDK codes fold into
		// one; for example -2, -13, -55 and -56 all give ERR_NO_PERMISSION, while an unlisted code
		// such as -6 gives ERR_UNKNOWN.
		switch (sdkError) {
		case 0:
			error = ERR_SUCCUSS;
			break;
		case -1:
			error = ERR_WRONG_PASSWORD;
			break;
		case -2:
		case -13:
		case -55:
		case -56:
			error = ERR_NO_PERMISSION;
			break;
		case -3:
			error = ERR_NOT_INITIALIZED;
			break;
		case -4:
		case -17:
			error = ERR_INVALID_PARAMENT;
			break;
		case -5:
			error = ERR_TOO_MANY_LINKS;
			break;
		case -7:
			error = ERR_CREAT_TCP_FAILED;
			break;
		case -10:
			error = ERR_NETWORK_TIMEOUT;
			break;
		case -18:
			error = ERR_VIDEO_NO_CAMERA;
			break;
		case -23:
			error = ERR_NOT_SUPPORTED;
			break;
		case -105:
			error = ERR_TOO_MANY_USERS;
			break;
		default:
			error = ERR_UNKNOWN;
			break;
		}
		return error;
	}

	public static final String getErrorName(int err) {
		String errName;
		// Codes from -1000 down to -10000 inclusive are named by the YdtSdkErrorCode table, so
		// -1006 or -2001 never reach the switch below. Codes above -1000 or below -10000 are named
		// here.
		if ((err <= -1000) && (err >= -10000)) {
			errName = YdtSdkErrorCode.getErrorName(err);
		} else {
			switch (err) {
			case ERR_SUCCUSS:
				errName = "ERR_SUCCUSS";
				break;
			case ERR_NOT_SUPPORTED:
				errName = "ERR_NOT_SUPPORTED";
				break;
			case ERR_NOT_IMPLEMENTED:
				errName = "ERR_NOT_IMPLEMENTED";
				break;
			case ERR_IO_PENDING:
				errName = "ERR_IO_PENDING";
				break;
			case ERR_NULL_POINTER:
				errName = "ERR_NULL_POINTER";
				break;
			case ERR_NOT_INITIALIZED:
				errName = "ERR_NOT_INITIALIZED";
				break;
			case ERR_INVALID_PARAMENT:
				errName = "ERR_INVALID_PARAMENT";
				break;
			case ERR_CANCELLED:
				errName = "ERR_CANCELLED";
				break;
			case ERR_AUDIO_RECORD_FAILED:
				errName = "ERR_AUDIO_RECORD_FAILED";
				break;
			case ERR_NETWORK_DISCONNECTED:
				errName = "ERR_NETWORK_DISCONNECTED";
				break;
			case ERR_DEVICE_DISCONNECTED:
				errName = "ERR_DEVICE_DISCONNECTED";
				break;
			case ERR_NETWORK_TIMEOUT:
				errName = "ERR_NETWORK_TIMEOUT";
				break;
			case ERR_DEVICE_ALREADY_ADDED:
				errName = "ERR_DEVICE_ALREADY_ADDED";
				break;
			case ERR_DEVICE_SN_NOT_MACTHED:
				errName = "ERR_DEVICE_SN_NOT_MACTHED";
				break;
			case ERR_CREAT_TCP_FAILED:
				errName = "ERR_CREAT_TCP_FAILED";
				break;
			case ERR_VVEYE_STATUS:
				errName = "ERR_VVEYE_STATUS";
				break;
			case ERR_VVEYE_QUERY:
				errName = "ERR_VVEYE_QUERY";
				break;
			case ERR_VVEYE_ADDPORTV3:
				errName = "ERR_VVEYE_ADDPORTV3";
				break;
			case ERR_VVEYE_PORT_STATUS:
				errName = "ERR_VVEYE_PORT_STATUS";
				break;
			case ERR_ACCOUNT_NAME_NOT_EXIST:
				errName = "ERR_ACCOUNT_NAME_NOT_EXIST";
				break;
			case ERR_WRONG_PASSWORD:
				errName = "ERR_WRONG_PASSWORD";
				break;
			case ERR_ACCOUNT_ALREAD_LOGINED:
				errName = "ERR_ACCOUNT_ALREAD_LOGINED";
				break;
			case ERR_TOO_MANY_LINKS:
				errName = "ERR_TOO_MANY_LINKS";
				break;
			case ERR_TOO_MANY_USERS:
				errName = "ERR_TOO_MANY_USERS";
				break;
			case ERR_NO_PERMISSION:
				errName = "ERR_NO_PERMISSION";
				break;
			case ERR_ALREADY_OPENED:
				errName = "ERR_ALREADY_OPENED";
				break;
			case ERR_NO_RECORD_FILE:
				errName = "ERR_NO_RECORD_FILE";
				break;
			case ERR_VIDEO_NO_CAMERA:
				errName = "ERR_VIDEO_NO_CAMERA";
				break;
			default:
				// Any code without a case is printed with its number, e.g. ERR_UNKNOWN itself
				// gives "ERR_UNKNOWN(-1)" and -106 gives "ERR_UNKNOWN(-106)".
				errName = "ERR_UNKNOWN(" + err + ")";
				break;
			}
		}
		return errName;
	}

	/**
	 * Returns an empty string rather than throwing when context is null, because the text can only
	 * come from the context's resources.
	 */
	public static final String getErrorMessage(Context context, int err) {
		if (context == null)
			return "";

		int msgid;
		// One switch covers both the named local constants and server codes written as bare
		// numbers. Unlike getErrorName there is no range test, so a server code gets its own
		// message only if it has a case here.
		switch (err) {
		case ERR_SUCCUSS:
			msgid = R.string.ERR_SUCCUSS;
			break;
		case ERR_UNKNOWN:
			msgid = R.string.ERR_UNKNOWN;
			break;
		case ERR_NOT_SUPPORTED:
			msgid = R.string.ERR_NOT_SUPPORTED;
			break;
		case ERR_NOT_IMPLEMENTED:
			msgid = R.string.ERR_NOT_IMPLEMENTED;
			break;
		case ERR_IO_PENDING:
			msgid = R.string.ERR_IO_PENDING;
			break;
		case ERR_NULL_POINTER:
			msgid = R.string.ERR_NULL_POINTER;
			break;
		case ERR_NOT_INITIALIZED:
			msgid = R.string.ERR_NOT_INITIALIZED;
			break;
		case ERR_INVALID_PARAMENT:
			msgid = R.string.ERR_INVALID_PARAMENT;
			break;
		case ERR_CANCELLED:
			msgid = R.string.ERR_CANCELLED;
			break;
		case ERR_AUDIO_RECORD_FAILED:
			msgid = R.string.ERR_AUDIO_RECORD_FAILED;
			break;
		case ERR_NETWORK_DISCONNECTED:
			msgid = R.string.ERR_NETWORK_DISCONNECTED;
			break;
		case ERR_DEVICE_DISCONNECTED:
			msgid = R.string.ERR_DEVICE_DISCONNECTED;
			break;
		case ERR_NETWORK_TIMEOUT:
			msgid = R.string.ERR_NETWORK_TIMEOUT;
			break;
		case ERR_DEVICE_ALREADY_ADDED:
			msgid = R.string.ERR_DEVICE_ALREADY_ADDED;
			break;
		case ERR_DEVICE_SN_NOT_MACTHED:
			msgid = R.string.ERR_DEVICE_SN_NOT_MACTHED;
			break;
		case ERR_CREAT_TCP_FAILED:
			msgid = R.string.ERR_CREAT_TCP_FAILED;
			break;
		case ERR_VVEYE_STATUS:
			msgid = R.string.ERR_VVEYE_STATUS;
			break;
		case ERR_VVEYE_QUERY:
			msgid = R.string.ERR_VVEYE_QUERY;
			break;
		case ERR_VVEYE_ADDPORTV3:
			msgid = R.string.ERR_VVEYE_ADDPORTV3;
			break;
		case ERR_VVEYE_PORT_STATUS:
			msgid = R.string.ERR_VVEYE_PORT_STATUS;
			break;
		case ERR_ACCOUNT_NAME_NOT_EXIST:
			msgid = R.string.ERR_ACCOUNT_NAME_NOT_EXIST;
			break;
		case ERR_WRONG_PASSWORD:
			msgid = R.string.ERR_WRONG_PASSWORD;
			break;
		case ERR_ACCOUNT_ALREAD_LOGINED:
			msgid = R.string.ERR_ACCOUNT_ALREAD_LOGINED;
			break;
		case ERR_TOO_MANY_LINKS:
			msgid = R.string.ERR_TOO_MANY_LINKS;
			break;
		case ERR_TOO_MANY_USERS:
			msgid = R.string.ERR_TOO_MANY_USERS;
			break;
		case ERR_NO_PERMISSION:
			msgid = R.string.ERR_NO_PERMISSION;
			break;
		case ERR_ALREADY_OPENED:
			msgid = R.string.ERR_ALREADY_OPENED;
			break;
		case ERR_NO_RECORD_FILE:
			msgid = R.string.ERR_NO_RECORD_FILE;
			break;
		case ERR_VIDEO_NO_CAMERA:
			msgid = R.string.ERR_VIDEO_NO_CAMERA;
			break;

		// account errors
		case -1001:
			// Server account codes run from -1001 to -1018 without gaps. -1006 gives an account
			// wrong-password message that is separate from the local ERR_WRONG_PASSWORD (-152).
			msgid = R.string.ERR_ACCOUNT_NOT_EXIST;
			break;
		case -1002:
			msgid = R.string.ERR_ACCOUNT_WRONG_NAME;
			break;
		case -1003:
			msgid = R.string.ERR_ACCOUNT_WRONG_MOBILE;
			break;
		case -1004:
			msgid = R.string.ERR_ACCOUNT_WRONG_EMAIL;
			break;
		case -1005:
			msgid = R.string.ERR_ACCOUNT_WRONG_USERID;
			break;
		case -1006:
			msgid = R.string.ERR_ACCOUNT_WRONG_PASSWORD;
			break;
		case -1007:
			msgid = R.string.ERR_ACCOUNT_WRONG_PARAMETER;
			break;
		case -1008:
			msgid = R.string.ERR_ACCOUNT_NAME_ALREADY_REGISTERED;
			break;
		case -1009:
			msgid = R.string.ERR_ACCOUNT_MOBILE_ALREADY_REGISTERED;
			break;
		case -1010:
			msgid = R.string.ERR_ACCOUNT_EMAIL_ALREADY_REGISTERED;
			break;
		case -1011:
			msgid = R.string.ERR_ACCOUNT_CREATE_USERID_FAILED;
			break;
		case -1012:
			msgid = R.string.ERR_ACCOUNT_SEARCH_TABLE_FAILED;
			break;
		case -1013:
			msgid = R.string.ERR_ACCOUNT_UPDATE_TABLE_FAILED;
			break;
		case -1014:
			msgid = R.string.ERR_ACCOUNT_INSERT_TABLE_FAILED;
			break;
		case -1015:
			msgid = R.string.ERR_ACCOUNT_DELETE_TABLE_FAILED;
			break;
		case -1016:
			msgid = R.string.ERR_ACCOUNT_ENCRYPT_PASSWORD_FAILED;
			break;
		case -1017:
			msgid = R.string.ERR_ACCOUNT_NAME_DISMATCH_PASSWORD;
			break;
		case -1018:
			msgid = R.string.ERR_ACCOUNT_WRONG_KEYWORD;
			break;

		// device errors
		case -2001:
			// Device codes are listed out of numeric order and skip some values. For example -2016
			// and -2017 have no case and fall to the unknown message.
			msgid = R.string.ERR_DEVICE_NOT_FIND;
			break;
		case -2002:
			msgid = R.string.ERR_DEVICE_WRONG_SN;
			break;
		case -2006:
			msgid = R.string.ERR_DEVICE_CREATE_DEVICE_ID_FAILED;
			break;
		case -2007:
			msgid = R.string.ERR_DEVICE_SEARCH_TABLE_FAILED;
			break;
		case -2020:
			msgid = R.string.ERR_DEVICE_UNBOUND_FAILED;
			break;
		case -2008:
			msgid = R.string.ERR_DEVICE_INSERT_TABLE_FAILED;
			break;
		case -2009:
			msgid = R.string.ERR_DEVICE_UPDATE_TABLE_FAILED;
			break;
		case -2010:
			msgid = R.string.ERR_DEVICE_DELETE_TABLE_FAILED;
			break;
		case -2011:
			msgid = R.string.ERR_DEVICE_FIND_ERROR;
			break;
		case -2019:
			msgid = R.string.ERR_DEVICE_NOT_OPERATED_BY_OWNER;
			break;
		case -2018:
			msgid = R.string.ERR_DEVICE_YDTBOX_HAS_NO_TOKEN;
			break;
		case -2012:
			msgid = R.string.ERR_DEVICE_NOT_FIND_IDLE_GN_VV;
			break;
		case -2013:
			msgid = R.string.ERR_DEVICE_HAS_OWNER;
			break;
		case -2014:
			msgid = R.string.ERR_DEVICE_BOUND_TO_YDTBOX;
			break;
		case -2003:
			msgid = R.string.ERR_DEVICE_WRONG_REGISTER_TYPE;
			break;
		case -2004:
			msgid = R.string.ERR_DEVICE_WRONG_BOXSN;
			break;
		// Three codes share one message, among them -3005 from the SMS block, which has no case of
		// its own there.
		case -2005:
		case -2022:
		case -3005:
			msgid = R.string.ERR_DEVICE_WRONG_DEVICE_ID;
			break;
		case -2015:
			msgid = R.string.ERR_DEVICE_BOUND_TO_USER_FAILED;
			break;
		case -2043:
			msgid = R.string.ERR_DEVICE_QUERIED_FOR_LOCATION_FAILED;
			break;
		case -2021:
			msgid = R.string.ERR_DEVICE_DELETE_MASTER_RECORD_FAILED;
			break;

		// SMS errors
		case -3001:
			// SMS codes skip -3014 to -3016, which fall to the unknown message like any other
			// unlisted code.
			msgid = R.string.ERR_SMS_NOT_FIND_HOST;
			break;
		case -3002:
			msgid = R.string.ERR_SMS_WRONG_HOST_IP;
			break;
		case -3003:
			msgid = R.string.ERR_SMS_WRONG_HOST_PORT;
			break;
		case -3004:
			msgid = R.string.ERR_SMS_WRONG_HOST_USERID;
			break;
		case -3006:
			msgid = R.string.ERR_SMS_NOT_FIND_TARGET_HOST;
			break;
		case -3007:
			msgid = R.string.ERR_SMS_EMPTY_DEVICELIST_XML;
			break;
		case -3008:
			msgid = R.string.ERR_SMS_PARSE_DEVICELIST_XML_FAILED;
			break;
		case -3009:
			msgid = R.string.ERR_SMS_UNREACHABLE_HOST;
			break;
		case -3010:
			msgid = R.string.ERR_SMS_HOST_NO_RESPONSE;
			break;
		case -3011:
			msgid = R.string.ERR_SMS_PARSE_HOSTDATA_FAILED;
			break;
		case -3012:
			msgid = R.string.ERR_SMS_PUSH_DEVICE_FAILED;
			break;
		case -3013:
			msgid = R.string.ERR_SMS_PUSH_DEVICE_NO_RESPONSE;
			break;
		case -3017:
			msgid = R.string.ERR_SMS_PUSH_DEVICE_NOT_SUPPORT;
			break;
		
		// auth code errors
		case -4001:
			// Auth-code -4002 and access code -5002 have no case and get the unknown message.
			msgid = R.string.ERR_AUTHCODE_NOT_FIND_AUTHCODE;
			break;
		case -4003:
			msgid = R.string.ERR_AUTHCODE_DISMATCH;
			break;
		case -4004:
			msgid = R.string.ERR_AUTHCODE_WRONG_ADDRESS_TYPE;
			break;
		case -4005:
			msgid = R.string.ERR_AUTHCODE_TOO_OFTEN;
			break;
		case -4006:
			msgid = R.string.ERR_AUTHCODE_SEND_TO_MOBILE_FAILED;
			break;
		case -4007:
			msgid = R.string.ERR_AUTHCODE_SEND_TO_EMAIL_FAILED;
			break;
		
		// access errors
		case -5001:
			msgid = R.string.ERR_ACCESS_INVALID_TOKEN;
			break;
		case -5003:
			msgid = R.string.ERR_ACCESS_ILLEGAL_PARAM;
			break;
			
		// HTTP errors
		case -1501:
			// -1501 to -1503 also lie inside the range that getErrorName hands to YdtSdkErrorCode,
			// so both methods can describe them.
			msgid = R.string.ERR_INVALID_PARAMETER;
			break;
		case -1502:
			msgid = R.string.ERR_BAD_NETWORK;
			break;
		case -1503:
			msgid = R.string.ERR_PARSE_XML_FAILED;
			break;
			
		default:
			// Any other code, including -215 and -216, gets the generic unknown text. The number
			// appended below still tells such codes apart.
			msgid = R.string.ERR_UNKNOWN;
			break;
		}
		// The chosen id is resolved through the context's resources, so the text comes from
		// whichever string resources that context's configuration selects.
		String msg = context.getResources().getString(msgid);
		// Only success is left without a number. A failure gets its code in parentheses:
		// ERR_NETWORK_TIMEOUT gives its message followed by "(-102)", and an unlisted -9999 gives
		// the unknown message followed by "(-9999)".
		if (err != 0) msg += "(" + err + ")";
		return msg;
	}

	/**
	 * Alarm types are numeric strings, not ints, so the switches below compare them by string
	 * value.
	 */
	public final static String ALARM_TYPE_DISK_ERR = "10001";
	public final static String ALARM_TYPE_VIDEO_LOSS = "10002";
	public final static String ALARM_TYPE_TEM_HIGH = "10003";
	public final static String ALARM_TYPE_DISK_FULL = "10004";
	public final static String ALARM_TYPE_VIDEO_BLOCK = "10005";
	public final static String ALARM_TYPE_WMD = "10006";
	public final static String ALARM_TYPE_PROBE = "10007";

	public static final String getAlarmTypeMessage(Context context,
			String alarmType) {
		if (context == null)
			return "";
		int msgid;
		// alarmType must not be null. A switch on a null String throws NullPointerException, and
		// the context check above does not guard against it.
		switch (alarmType) {
		case ALARM_TYPE_DISK_ERR:
			msgid = R.string.ALARM_TYPE_DISK_ERR;
			break;
		case ALARM_TYPE_VIDEO_LOSS:
			msgid = R.string.ALARM_TYPE_VIDEO_LOSS;
			break;
		case ALARM_TYPE_TEM_HIGH:
			msgid = R.string.ALARM_TYPE_TEM_HIGH;
			break;
		case ALARM_TYPE_DISK_FULL:
			msgid = R.string.ALARM_TYPE_DISK_FULL;
			break;
		case ALARM_TYPE_VIDEO_BLOCK:
			msgid = R.string.ALARM_TYPE_VIDEO_BLOCK;
			break;
		case ALARM_TYPE_WMD:
			msgid = R.string.ALARM_TYPE_WMD;
			break;
		case ALARM_TYPE_PROBE:
			msgid = R.string.ALARM_TYPE_PROBE;
			break;
		default:
			// An unlisted alarm type reuses the generic unknown-error text, with no code appended.
			msgid = R.string.ERR_UNKNOWN;
			break;
		}
		return context.getResources().getString(msgid);
	}
	
	/**
	 * Needs no context because it returns a drawable resource id rather than text. The same
	 * non-null rule as in getAlarmTypeMessage applies to alarmType.
	 */
	public static final int getAlarmTypeImg(String alarmType) {
		switch (alarmType) {
		case ALARM_TYPE_DISK_ERR:
			return R.drawable.label_disk_err;
		case ALARM_TYPE_VIDEO_LOSS:
			return R.drawable.label_vidoe_loss;
		case ALARM_TYPE_TEM_HIGH:
			return R.drawable.label_tem_high;
		case ALARM_TYPE_DISK_FULL:
			return R.drawable.label_disk_full;
		case ALARM_TYPE_VIDEO_BLOCK:
			return R.drawable.label_vidoe_block;
		case ALARM_TYPE_WMD:
			return R.drawable.label_wmd;
		case ALARM_TYPE_PROBE:
			return R.drawable.label_probe;
		default:
			// Any unlisted type gets the device_online drawable instead of an alarm label.
			return R.drawable.device_online;
		}
	}
	
}
