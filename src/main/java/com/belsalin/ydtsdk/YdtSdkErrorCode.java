/*
 * Defines the integer result codes the SDK uses and turns any of them into a readable name. Codes
 * are negative and grouped into bands by API: general codes near -1500, account codes from -1000,
 * device codes from -2000, SMS codes from -3000, auth-code codes from -4000, access codes from
 * -5000 and alarm codes from -10000. getErrorName switches on these constants and returns a
 * literal copy of each constant's name, so the fields and the switch must be kept in step by hand.
 * A code that has a field but no case, or a value with no field at all, comes back as a generic
 * unknown string that carries the number.
 */
package com.belsalin.ydtsdk;

/**
 * Every member is static, so callers use it without an instance, and final keeps it from being
 * subclassed.
 */
public final class YdtSdkErrorCode
{
    /**
     * Looks up errorCode through the switch and returns that constant's name. It never throws and
     * never returns null, because the default branch covers every value not listed. The names are
     * string literals rather than being read from the fields, so renaming a constant leaves its
     * old text here until this method is edited too.
     */
    public static final String getErrorName(int errorCode) {
        
        // Each case label must be a distinct compile-time constant. If two fields share a value
        // and both are listed here, compilation fails rather than one silently winning, and this
        // is what stops new codes from colliding.
        switch(errorCode) {
        
        // General codes used across APIs. ERR_UNKNOWN (-1500) has no case of its own, so it
        // reaches the default and returns ERR_ERR_UNKNOWN(-1500).
        case ERR_INVALID_PARAMETER:
            return "ERR_INVALID_PARAMETER";
        case ERR_BAD_NETWORK:
            return "ERR_BAD_NETWORK";
        case ERR_PARSE_XML_FAILED:
            return "ERR_PARSE_XML_FAILED";
        
        // Error Code for Account API
        case ERR_ACCOUNT_NOT_EXIST :
            return "ERR_ACCOUNT_NOT_EXIST";
        case ERR_ACCOUNT_WRONG_NAME :
            return "ERR_ACCOUNT_WRONG_NAME";
        case ERR_ACCOUNT_WRONG_MOBILE :
            return "ERR_ACCOUNT_WRONG_MOBILE";
        case ERR_ACCOUNT_WRONG_EMAIL :
            return "ERR_ACCOUNT_WRONG_EMAIL";
        case ERR_ACCOUNT_WRONG_USERID :
            return "ERR_ACCOUNT_WRONG_USERID";
        case ERR_ACCOUNT_WRONG_PASSWORD :
            return "ERR_ACCOUNT_WRONG_PASSWORD";
        case ERR_ACCOUNT_WRONG_PARAMETER :
            return "ERR_ACCOUNT_WRONG_PARAMETER";
        case ERR_ACCOUNT_NAME_ALREADY_REGISTERED :
            return "ERR_ACCOUNT_NAME_ALREADY_REGISTERED";
        case ERR_ACCOUNT_MOBILE_ALREADY_REGISTERED :
            return "ERR_ACCOUNT_MOBILE_ALREADY_REGISTERED";
        case ERR_ACCOUNT_EMAIL_ALREADY_REGISTERED :
            return "ERR_ACCOUNT_EMAIL_ALREADY_REGISTERED";
        case ERR_ACCOUNT_CREATE_USERID_FAILED :
            return "ERR_ACCOUNT_CREATE_USERID_FAILED";
        case ERR_ACCOUNT_SEARCH_TABLE_FAILED :
            return "ERR_ACCOUNT_SEARCH_TABLE_FAILED";
        case ERR_ACCOUNT_UPDATE_TABLE_FAILED :
            return "ERR_ACCOUNT_UPDATE_TABLE_FAILED";
        case ERR_ACCOUNT_INSERT_TABLE_FAILED :
            return "ERR_ACCOUNT_INSERT_TABLE_FAILED";
        case ERR_ACCOUNT_DELETE_TABLE_FAILED :
            return "ERR_ACCOUNT_DELETE_TABLE_FAILED";
        case ERR_ACCOUNT_ENCRYPT_PASSWORD_FAILED :
            return "ERR_ACCOUNT_ENCRYPT_PASSWORD_FAILED";
        case ERR_ACCOUNT_NAME_DISMATCH_PASSWORD :
            return "ERR_ACCOUNT_NAME_DISMATCH_PASSWORD";
        // This is the last account case. ERR_ACCOUNT_UNKNOWN (-1000) is not listed, so
        // getErrorName(-1000) is named by the default branch.
        case ERR_ACCOUNT_WRONG_KEYWORD :
            return "ERR_ACCOUNT_WRONG_KEYWORD";
            
       // Error Code for Device API        
        case ERR_DEVICE_NOT_FIND :
            return "ERR_DEVICE_NOT_FIND";
        case ERR_DEVICE_WRONG_SN :
            return "ERR_DEVICE_WRONG_SN";
        case ERR_DEVICE_WRONG_REGISTER_TYPE:
            return "ERR_DEVICE_WRONG_REGISTER_TYPE";
        case ERR_DEVICE_WRONG_BOXSN :
            return "ERR_DEVICE_WRONG_BOXSN";
        case ERR_DEVICE_WRONG_DEVICE_ID :
            return "ERR_DEVICE_WRONG_DEVICE_ID";
        case ERR_DEVICE_CREATE_DEVICE_ID_FAILED :
            return "ERR_DEVICE_CREATE_DEVICE_ID_FAILED";
        case ERR_DEVICE_SEARCH_TABLE_FAILED :
            return "ERR_DEVICE_SEARCH_TABLE_FAILED";
        case ERR_DEVICE_INSERT_TABLE_FAILED :
            return "ERR_DEVICE_INSERT_TABLE_FAILED";
        case ERR_DEVICE_UPDATE_TABLE_FAILED :
            return "ERR_DEVICE_UPDATE_TABLE_FAILED";
        case ERR_DEVICE_DELETE_TABLE_FAILED :
            return "ERR_DEVICE_DELETE_TABLE_FAILED";
        case ERR_DEVICE_FIND_ERROR :
            return "ERR_DEVICE_FIND_ERROR";
        case ERR_DEVICE_NOT_FIND_IDLE_GN_VV :
            return "ERR_DEVICE_NOT_FIND_IDLE_GN_VV";
        case ERR_DEVICE_HAS_OWNER :
            return "ERR_DEVICE_HAS_OWNER";
        case ERR_DEVICE_BOUND_TO_YDTBOX :
            return "ERR_DEVICE_BOUND_TO_YDTBOX";
        case ERR_DEVICE_BOUND_TO_USER_FAILED :
            return "ERR_DEVICE_BOUND_TO_USER_FAILED";
        case ERR_DEVICE_YDTBOX_HAS_NO_TOKEN :
            return "ERR_DEVICE_YDTBOX_HAS_NO_TOKEN";
        case ERR_DEVICE_NOT_OPERATED_BY_OWNER :
            return "ERR_DEVICE_NOT_OPERATED_BY_OWNER";
        case ERR_DEVICE_UNBOUND_FAILED :
            return "ERR_DEVICE_UNBOUND_FAILED";
        case ERR_DEVICE_DELETE_MASTER_RECORD_FAILED :
            return "ERR_DEVICE_DELETE_MASTER_RECORD_FAILED";
        // This is a separate code (-2022) from ERR_DEVICE_WRONG_DEVICE_ID (-2005). The _2 suffix
        // is the only difference in the returned text.
        case ERR_DEVICE_WRONG_DEVICE_ID_2 :
            return "ERR_DEVICE_WRONG_DEVICE_ID_2";
        // -2043 stands apart from the -2001..-2022 run. Values in between, such as -2030, have no
        // case and reach the default.
        case ERR_DEVICE_QUERIED_FOR_LOCATION_FAILED :
            return "ERR_DEVICE_QUERIED_FOR_LOCATION_FAILED";
            
       // Error Code for SMS API
        case ERR_SMS_NOT_FIND_HOST :
            return "ERR_SMS_NOT_FIND_HOST";
        case ERR_SMS_WRONG_HOST_IP :
            return "ERR_SMS_WRONG_HOST_IP";
        case ERR_SMS_WRONG_HOST_PORT :
            return "ERR_SMS_WRONG_HOST_PORT";
        case ERR_SMS_WRONG_HOST_USERID :
            return "ERR_SMS_WRONG_HOST_USERID";
        case ERR_SMS_WRONG_DEVICEID :
            return "ERR_SMS_WRONG_DEVICEID";
        case ERR_SMS_NOT_FIND_TARGET_HOST :
            return "ERR_SMS_NOT_FIND_TARGET_HOST";
        case ERR_SMS_EMPTY_DEVICELIST_XML :
            return "ERR_SMS_EMPTY_DEVICELIST_XML";
        case ERR_SMS_PARSE_DEVICELIST_XML_FAILED :
            return "ERR_SMS_PARSE_DEVICELIST_XML_FAILED";
        case ERR_SMS_UNREACHABLE_HOST :
            return "ERR_SMS_UNREACHABLE_HOST";
        case ERR_SMS_HOST_NO_RESPONSE :
            return "ERR_SMS_HOST_NO_RESPONSE";
        case ERR_SMS_PARSE_HOSTDATA_FAILED :
            return "ERR_SMS_PARSE_HOSTDATA_FAILED";
        case ERR_SMS_PUSH_DEVICE_FAILED :
            return "ERR_SMS_PUSH_DEVICE_FAILED";
        case ERR_SMS_PUSH_DEVICE_NO_RESPONSE :
            return "ERR_SMS_PUSH_DEVICE_NO_RESPONSE";
        // -3017 follows -3013 directly in this list. -3014 to -3016 have no case and so come back
        // as unknown.
        case ERR_SMS_PUSH_DEVICE_NOT_SUPPORT :
            return "ERR_SMS_PUSH_DEVICE_NOT_SUPPORT";
        
        // Error Code for AuthCode API 
        case ERR_AUTHCODE_NOT_FIND_AUTHCODE :
            return "ERR_AUTHCODE_NOT_FIND_AUTHCODE";
        case ERR_AUTHCODE_DISMATCH :
            return "ERR_AUTHCODE_DISMATCH";
        case ERR_AUTHCODE_WRONG_ADDRESS_TYPE :
            return "ERR_AUTHCODE_WRONG_ADDRESS_TYPE";
        case ERR_AUTHCODE_TOO_OFTEN :
            return "ERR_AUTHCODE_TOO_OFTEN";
        case ERR_AUTHCODE_SEND_TO_MOBILE_FAILED :
            return "ERR_AUTHCODE_SEND_TO_MOBILE_FAILED";
        case ERR_AUTHCODE_SEND_TO_EMAIL_FAILED :
            return "ERR_AUTHCODE_SEND_TO_EMAIL_FAILED";
        
        // The illegal-parameter code is listed before the invalid-token code here, unlike the
        // field order. Order inside a switch has no effect on the result.
        case ERR_ACCESS_ILLEGAL_PARAM :
            return "ERR_ACCESS_ILLEGAL_PARAM";
        case ERR_ACCESS_INVALID_TOKEN :
            return "ERR_ACCESS_INVALID_TOKEN";
        
        // Alarm codes sit in the -10000 band. Device-not-supported is at -10101, set apart from
        // the -10001..-10003 run.
        case ERR_ALARM_NO_PERMISSION :
            return "ERR_ALARM_NO_PERMISSION";
        case ERR_ALARM_SYSTEM_ERROR :
            return "ERR_ALARM_SYSTEM_ERROR";
        case ERR_ALARM_DEVICE_NOT_SUPPORT :
            return "ERR_ALARM_DEVICE_NOT_SUPPORT";
        case ERR_ALARM_INVALID_TOKEN :
            return "ERR_ALARM_INVALID_TOKEN";
        // Catches every unlisted value, including ERR_SUCCESS and each group's *_UNKNOWN base. For
        // example, 0 returns ERR_ERR_UNKNOWN(0) and -2000 returns ERR_ERR_UNKNOWN(-2000).
        default:
            // The number is appended in decimal with its sign, so -9999 yields
            // ERR_ERR_UNKNOWN(-9999). The doubled ERR_ prefix is part of the literal.
            return "ERR_ERR_UNKNOWN(" + errorCode + ")";
        }
              
    }
    
    /**
     * This is the only code that is not negative; every other constant here is below zero, so a
     * sign test separates success from the listed failures.
     */
    public static final int ERR_SUCCESS = 0;
    
    /**
     * Base of the general band. It and the three codes after it lie numerically inside the -1000
     * to -1999 span, which account codes also occupy. Account codes must therefore never reach
     * -1500 to -1503, or the switch will refuse to compile.
     */
    public static final int ERR_UNKNOWN = -1500;
    public static final int ERR_INVALID_PARAMETER = -1501;
    public static final int ERR_BAD_NETWORK = -1502;
    public static final int ERR_PARSE_XML_FAILED = -1503;

    //Error Code for Account APIS
    public static final int ERR_ACCOUNT_UNKNOWN = -1000;
    /**
     * Account codes count down from -1001 with no gaps through -1018.
     */
    public static final int ERR_ACCOUNT_NOT_EXIST = -1001;
    public static final int ERR_ACCOUNT_WRONG_NAME = -1002;
    public static final int ERR_ACCOUNT_WRONG_MOBILE = -1003;
    public static final int ERR_ACCOUNT_WRONG_EMAIL = -1004;
    public static final int ERR_ACCOUNT_WRONG_USERID = -1005;
    public static final int ERR_ACCOUNT_WRONG_PASSWORD = -1006;
    public static final int ERR_ACCOUNT_WRONG_PARAMETER = -1007;
    public static final int ERR_ACCOUNT_NAME_ALREADY_REGISTERED = -1008;
    public static final int ERR_ACCOUNT_MOBILE_ALREADY_REGISTERED = -1009;
    public static final int ERR_ACCOUNT_EMAIL_ALREADY_REGISTERED = -1010;
    public static final int ERR_ACCOUNT_CREATE_USERID_FAILED = -1011;
    public static final int ERR_ACCOUNT_SEARCH_TABLE_FAILED = -1012;
    public static final int ERR_ACCOUNT_UPDATE_TABLE_FAILED = -1013;
    public static final int ERR_ACCOUNT_INSERT_TABLE_FAILED = -1014;
    public static final int ERR_ACCOUNT_DELETE_TABLE_FAILED = -1015;
    public static final int ERR_ACCOUNT_ENCRYPT_PASSWORD_FAILED = -1016;
    public static final int ERR_ACCOUNT_NAME_DISMATCH_PASSWORD = -1017;
    public static final int ERR_ACCOUNT_WRONG_KEYWORD = -1018;
    
    //Error Code for Device APIS
    public static final int ERR_DEVICE_UNKNOWN = -2000;
    /**
     * Device codes run from -2001 to -2015 and then resume at -2018. -2016 and -2017 have no
     * constant, so getErrorName reports them as unknown.
     */
    public static final int ERR_DEVICE_NOT_FIND = -2001;
    public static final int ERR_DEVICE_WRONG_SN = -2002;
    public static final int ERR_DEVICE_WRONG_REGISTER_TYPE = -2003;
    public static final int ERR_DEVICE_WRONG_BOXSN = -2004;
    public static final int ERR_DEVICE_WRONG_DEVICE_ID = -2005;
    public static final int ERR_DEVICE_CREATE_DEVICE_ID_FAILED = -2006;
    public static final int ERR_DEVICE_SEARCH_TABLE_FAILED = -2007;
    public static final int ERR_DEVICE_INSERT_TABLE_FAILED = -2008;
    public static final int ERR_DEVICE_UPDATE_TABLE_FAILED = -2009;
    public static final int ERR_DEVICE_DELETE_TABLE_FAILED = -2010;
    public static final int ERR_DEVICE_FIND_ERROR = -2011;
    public static final int ERR_DEVICE_NOT_FIND_IDLE_GN_VV = -2012;
    public static final int ERR_DEVICE_HAS_OWNER = -2013;
    public static final int ERR_DEVICE_BOUND_TO_YDTBOX = -2014;
    public static final int ERR_DEVICE_BOUND_TO_USER_FAILED = -2015;
    public static final int ERR_DEVICE_YDTBOX_HAS_NO_TOKEN = -2018;
    public static final int ERR_DEVICE_NOT_OPERATED_BY_OWNER = -2019;
    public static final int ERR_DEVICE_UNBOUND_FAILED = -2020;
    public static final int ERR_DEVICE_DELETE_MASTER_RECORD_FAILED = -2021;
    /**
     * Paired with ERR_DEVICE_WRONG_DEVICE_ID at -2005. The two share a meaning in their names but
     * are distinct values and get distinct strings.
     */
    public static final int ERR_DEVICE_WRONG_DEVICE_ID_2 = -2022;
    public static final int ERR_DEVICE_QUERIED_FOR_LOCATION_FAILED = -2043;
    
    //Error Code for SMS APIS
    public static final int ERR_SMS_UNKNOWN = -3000;
    /**
     * SMS codes run without gaps from -3001 to -3013.
     */
    public static final int ERR_SMS_NOT_FIND_HOST = -3001;
    public static final int ERR_SMS_WRONG_HOST_IP = -3002;
    public static final int ERR_SMS_WRONG_HOST_PORT = -3003;
    public static final int ERR_SMS_WRONG_HOST_USERID = -3004;
    public static final int ERR_SMS_WRONG_DEVICEID = -3005;
    public static final int ERR_SMS_NOT_FIND_TARGET_HOST = -3006;
    public static final int ERR_SMS_EMPTY_DEVICELIST_XML = -3007;
    public static final int ERR_SMS_PARSE_DEVICELIST_XML_FAILED = -3008;
    public static final int ERR_SMS_UNREACHABLE_HOST = -3009;
    public static final int ERR_SMS_HOST_NO_RESPONSE = -3010;
    public static final int ERR_SMS_PARSE_HOSTDATA_FAILED = -3011;
    public static final int ERR_SMS_PUSH_DEVICE_FAILED = -3012;
    public static final int ERR_SMS_PUSH_DEVICE_NO_RESPONSE = -3013;
    /**
     * -3017 is the only SMS code past -3013. Adding a field for -3014 to -3016 also needs a
     * matching case, or it will be named as unknown.
     */
    public static final int ERR_SMS_PUSH_DEVICE_NOT_SUPPORT = -3017;
    
    // Error Code for AuthCode APIS
    public static final int ERR_AUTHCODE_UNKNOWN = -4000;
    /**
     * -4002 is skipped: the auth-code run goes -4001, then -4003 to -4007.
     */
    public static final int ERR_AUTHCODE_NOT_FIND_AUTHCODE = -4001;
    public static final int ERR_AUTHCODE_DISMATCH = -4003;
    public static final int ERR_AUTHCODE_WRONG_ADDRESS_TYPE = -4004;
    public static final int ERR_AUTHCODE_TOO_OFTEN = -4005;
    public static final int ERR_AUTHCODE_SEND_TO_MOBILE_FAILED = -4006;
    public static final int ERR_AUTHCODE_SEND_TO_EMAIL_FAILED = -4007;
    
    //Error Code for Access APIS
    public static final int ERR_ACCESS_UNKNOWN = -5000;
    /**
     * -5002 has no constant, so passing it to getErrorName yields ERR_ERR_UNKNOWN(-5002).
     */
    public static final int ERR_ACCESS_INVALID_TOKEN = -5001;
    public static final int ERR_ACCESS_ILLEGAL_PARAM = -5003;
    
    //Error Code for Alarm APIS
    public static final int ERR_ALARM_NO_PERMISSION = -10001;
    public static final int ERR_ALARM_SYSTEM_ERROR = -10002;
    public static final int ERR_ALARM_INVALID_TOKEN = -10003;
    /**
     * Any alarm code added between -10003 and -10101 must take a value not already used here,
     * because a duplicate case label stops the switch from compiling.
     */
    public static final int ERR_ALARM_DEVICE_NOT_SUPPORT = -10101;

}
