/*
 * Holds one table of code and string-resource pairs and a single lookup that scans it in order,
 * falls back to err_unknown, loads the text from the given Context and tags every non-zero code
 * with its number. Many codes share one message; for example, every table or encryption failure on
 * the cloud side maps to err_server_failed and each SMS host problem to err_sms_host. Adding a
 * code means adding one row, and row order matters only if a code appears twice, because the first
 * row wins.
 */
package com.belsalin.hbydt.manager.error;

import android.content.Context;

import com.belsalin.hbydt.R;
import com.belsalin.ydtsdk.YdtSdkErrorCode;

/**
 * Turns an error code into the text shown to the user. Codes come from three sources: the device
 * SDK (-1 to -118), the app's managers (-301 to -339) and the cloud service (YdtSdkErrorCode,
 * -1000 and below). Codes without an entry get the unknown-error text.
 */
public final class ManagerError {

    /**
     * Each row is {error code, string resource id}, and rows are searched top to bottom with no
     * index. Device SDK codes -1 and -118 both show the wrong-name-or-password text, and -2 and
     * -13 both show permission denied, so distinct codes can read the same to the user and only
     * the appended number tells them apart. If a YdtSdkErrorCode constant equals a code listed
     * above it, the earlier row decides.
     */
    private static final int[][] MESSAGES = {
            {0, R.string.err_success},
            {-1, R.string.err_wrong_name_or_password},
            {-2, R.string.err_permission_denied},
            {-3, R.string.err_not_initialized},
            {-4, R.string.err_wrong_channel},
            {-5, R.string.err_too_many_links},
            {-6, R.string.err_version_not_matched},
            {-7, R.string.err_connect_failed},
            {-10, R.string.err_timeout},
            {-13, R.string.err_permission_denied},
            {-17, R.string.err_invalid_parameter},
            {-18, R.string.err_channel_state},
            {-23, R.string.err_not_supported},
            {-55, R.string.err_ip_not_allowed},
            {-56, R.string.err_mac_not_allowed},
            {-105, R.string.err_too_many_users},
            {-110, R.string.err_p2p_server_disconnected},
            {-111, R.string.err_p2p_invalid_key},
            {-112, R.string.err_p2p_add_port},
            {-113, R.string.err_p2p_connect_failed},
            {-114, R.string.err_p2p_port_not_exist},
            {-115, R.string.err_p2p_failed},
            {-116, R.string.err_p2p_interrupted},
            {-117, R.string.err_device_offline},
            {-118, R.string.err_wrong_name_or_password},
            {-301, R.string.err_device_refused},
            {-302, R.string.err_failed},
            {-304, R.string.err_pending},
            {-305, R.string.err_missing_argument},
            {-306, R.string.err_not_initialized},
            {-307, R.string.err_invalid_parameter},
            {-308, R.string.err_not_logged_in},
            {-310, R.string.err_no_more_data},
            {-320, R.string.err_device_disconnected},
            {-321, R.string.err_device_removed},
            {-322, R.string.err_device_disabled},
            {-323, R.string.err_device_already_added},
            {-324, R.string.err_device_sn_not_matched},
            {-325, R.string.err_network_disconnected},
            {-332, R.string.err_other_account_logged_in},
            {-339, R.string.err_video_time_limit},
            {YdtSdkErrorCode.ERR_INVALID_PARAMETER, R.string.err_invalid_parameter},
            {YdtSdkErrorCode.ERR_BAD_NETWORK, R.string.err_bad_network},
            {YdtSdkErrorCode.ERR_PARSE_XML_FAILED, R.string.err_parse_failed},
            {YdtSdkErrorCode.ERR_ACCOUNT_NOT_EXIST, R.string.err_account_not_exist},
            {YdtSdkErrorCode.ERR_ACCOUNT_WRONG_NAME, R.string.err_account_wrong_name},
            {YdtSdkErrorCode.ERR_ACCOUNT_WRONG_MOBILE, R.string.err_account_wrong_mobile},
            {YdtSdkErrorCode.ERR_ACCOUNT_WRONG_EMAIL, R.string.err_account_wrong_email},
            {YdtSdkErrorCode.ERR_ACCOUNT_WRONG_USERID, R.string.err_account_wrong_userid},
            {YdtSdkErrorCode.ERR_ACCOUNT_WRONG_PASSWORD, R.string.err_account_wrong_password},
            {YdtSdkErrorCode.ERR_ACCOUNT_WRONG_PARAMETER, R.string.err_invalid_parameter},
            {YdtSdkErrorCode.ERR_ACCOUNT_NAME_ALREADY_REGISTERED, R.string.err_account_name_registered},
            {YdtSdkErrorCode.ERR_ACCOUNT_MOBILE_ALREADY_REGISTERED, R.string.err_account_mobile_registered},
            {YdtSdkErrorCode.ERR_ACCOUNT_EMAIL_ALREADY_REGISTERED, R.string.err_account_email_registered},
            {YdtSdkErrorCode.ERR_ACCOUNT_CREATE_USERID_FAILED, R.string.err_server_failed},
            {YdtSdkErrorCode.ERR_ACCOUNT_SEARCH_TABLE_FAILED, R.string.err_server_failed},
            {YdtSdkErrorCode.ERR_ACCOUNT_UPDATE_TABLE_FAILED, R.string.err_server_failed},
            {YdtSdkErrorCode.ERR_ACCOUNT_INSERT_TABLE_FAILED, R.string.err_server_failed},
            {YdtSdkErrorCode.ERR_ACCOUNT_DELETE_TABLE_FAILED, R.string.err_server_failed},
            {YdtSdkErrorCode.ERR_ACCOUNT_ENCRYPT_PASSWORD_FAILED, R.string.err_server_failed},
            {YdtSdkErrorCode.ERR_ACCOUNT_NAME_DISMATCH_PASSWORD, R.string.err_wrong_name_or_password},
            {YdtSdkErrorCode.ERR_ACCOUNT_WRONG_KEYWORD, R.string.err_account_wrong_keyword},
            {YdtSdkErrorCode.ERR_DEVICE_NOT_FIND, R.string.err_device_not_found},
            {YdtSdkErrorCode.ERR_DEVICE_WRONG_SN, R.string.err_device_wrong_sn},
            {YdtSdkErrorCode.ERR_DEVICE_WRONG_REGISTER_TYPE, R.string.err_device_wrong_register_type},
            {YdtSdkErrorCode.ERR_DEVICE_WRONG_BOXSN, R.string.err_device_wrong_boxsn},
            {YdtSdkErrorCode.ERR_DEVICE_WRONG_DEVICE_ID, R.string.err_device_wrong_id},
            {YdtSdkErrorCode.ERR_DEVICE_WRONG_DEVICE_ID_2, R.string.err_device_wrong_id},
            {YdtSdkErrorCode.ERR_SMS_WRONG_DEVICEID, R.string.err_device_wrong_id},
            {YdtSdkErrorCode.ERR_DEVICE_CREATE_DEVICE_ID_FAILED, R.string.err_server_failed},
            {YdtSdkErrorCode.ERR_DEVICE_SEARCH_TABLE_FAILED, R.string.err_server_failed},
            {YdtSdkErrorCode.ERR_DEVICE_INSERT_TABLE_FAILED, R.string.err_server_failed},
            {YdtSdkErrorCode.ERR_DEVICE_UPDATE_TABLE_FAILED, R.string.err_server_failed},
            {YdtSdkErrorCode.ERR_DEVICE_DELETE_TABLE_FAILED, R.string.err_server_failed},
            {YdtSdkErrorCode.ERR_DEVICE_FIND_ERROR, R.string.err_device_not_found},
            {YdtSdkErrorCode.ERR_DEVICE_NOT_FIND_IDLE_GN_VV, R.string.err_device_no_idle_relay},
            {YdtSdkErrorCode.ERR_DEVICE_HAS_OWNER, R.string.err_device_has_owner},
            {YdtSdkErrorCode.ERR_DEVICE_BOUND_TO_YDTBOX, R.string.err_device_bound_to_box},
            {YdtSdkErrorCode.ERR_DEVICE_BOUND_TO_USER_FAILED, R.string.err_device_bind_failed},
            {YdtSdkErrorCode.ERR_DEVICE_YDTBOX_HAS_NO_TOKEN, R.string.err_device_box_no_token},
            {YdtSdkErrorCode.ERR_DEVICE_NOT_OPERATED_BY_OWNER, R.string.err_device_not_owner},
            {YdtSdkErrorCode.ERR_DEVICE_UNBOUND_FAILED, R.string.err_device_unbind_failed},
            {YdtSdkErrorCode.ERR_DEVICE_DELETE_MASTER_RECORD_FAILED, R.string.err_server_failed},
            {YdtSdkErrorCode.ERR_DEVICE_QUERIED_FOR_LOCATION_FAILED, R.string.err_device_location_failed},
            {YdtSdkErrorCode.ERR_SMS_NOT_FIND_HOST, R.string.err_sms_host},
            {YdtSdkErrorCode.ERR_SMS_WRONG_HOST_IP, R.string.err_sms_host},
            {YdtSdkErrorCode.ERR_SMS_WRONG_HOST_PORT, R.string.err_sms_host},
            {YdtSdkErrorCode.ERR_SMS_WRONG_HOST_USERID, R.string.err_sms_host},
            {YdtSdkErrorCode.ERR_SMS_NOT_FIND_TARGET_HOST, R.string.err_sms_host},
            {YdtSdkErrorCode.ERR_SMS_EMPTY_DEVICELIST_XML, R.string.err_parse_failed},
            {YdtSdkErrorCode.ERR_SMS_PARSE_DEVICELIST_XML_FAILED, R.string.err_parse_failed},
            {YdtSdkErrorCode.ERR_SMS_UNREACHABLE_HOST, R.string.err_sms_unreachable},
            {YdtSdkErrorCode.ERR_SMS_HOST_NO_RESPONSE, R.string.err_sms_unreachable},
            {YdtSdkErrorCode.ERR_SMS_PARSE_HOSTDATA_FAILED, R.string.err_parse_failed},
            {YdtSdkErrorCode.ERR_SMS_PUSH_DEVICE_FAILED, R.string.err_sms_push_failed},
            {YdtSdkErrorCode.ERR_SMS_PUSH_DEVICE_NO_RESPONSE, R.string.err_sms_push_failed},
            {YdtSdkErrorCode.ERR_SMS_PUSH_DEVICE_NOT_SUPPORT, R.string.err_not_supported},
            {YdtSdkErrorCode.ERR_AUTHCODE_NOT_FIND_AUTHCODE, R.string.err_authcode_not_found},
            {YdtSdkErrorCode.ERR_AUTHCODE_DISMATCH, R.string.err_authcode_dismatch},
            {YdtSdkErrorCode.ERR_AUTHCODE_WRONG_ADDRESS_TYPE, R.string.err_authcode_wrong_address},
            {YdtSdkErrorCode.ERR_AUTHCODE_TOO_OFTEN, R.string.err_authcode_too_often},
            {YdtSdkErrorCode.ERR_AUTHCODE_SEND_TO_MOBILE_FAILED, R.string.err_authcode_send_failed},
            {YdtSdkErrorCode.ERR_AUTHCODE_SEND_TO_EMAIL_FAILED, R.string.err_authcode_send_failed},
            {YdtSdkErrorCode.ERR_ACCESS_INVALID_TOKEN, R.string.err_access_invalid_token},
            {YdtSdkErrorCode.ERR_ACCESS_ILLEGAL_PARAM, R.string.err_invalid_parameter},
            {YdtSdkErrorCode.ERR_ALARM_NO_PERMISSION, R.string.err_permission_denied},
            {YdtSdkErrorCode.ERR_ALARM_SYSTEM_ERROR, R.string.err_server_failed},
            {YdtSdkErrorCode.ERR_ALARM_INVALID_TOKEN, R.string.err_access_invalid_token},
            {YdtSdkErrorCode.ERR_ALARM_DEVICE_NOT_SUPPORT, R.string.err_not_supported},
    };

    /**
     * Private so no instance can be made; the lookup is static.
     */
    private ManagerError() {
    }

    /**
     * Returns "" for a null context. Every code except success gets its number appended, e.g.
     * "Device not connected(-320)".
     */
    public static String getErrorMessage(Context context, int error) {
        // With no Context no resource can be loaded, so the empty string comes back before the
        // table is touched, even for code 0.
        if (context == null) {
            return "";
        }
        // Default for codes missing from the table; it is replaced only on an exact match.
        int msgId = R.string.err_unknown;
        // Linear scan; break stops at the first row whose code matches, so a later duplicate row
        // is never reached.
        for (int[] entry : MESSAGES) {
            // Exact comparison with no ranges, so a code between listed values, such as -8, falls
            // through to the unknown text.
            if (entry[0] == error) {
                msgId = entry[1];
                break;
            }
        }
        // Resolved against the caller's Context, so the text follows that Context's locale and
        // resources.
        String msg = context.getString(msgId);
        // Success is the only code shown bare. For example, -320 finds err_device_disconnected and
        // returns its text followed by (-320); -999 has no row, so the err_unknown text comes back
        // followed by (-999); 0 returns the err_success text alone.
        return error == 0 ? msg : msg + "(" + error + ")";
    }
}
