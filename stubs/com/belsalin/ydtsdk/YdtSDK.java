// Stand-in: the older cloud client (XML replies) that the first commit's old registration screens call, on the
// same local replacement as YdtNetSDK (state in YdtStore). Called members only.
package com.belsalin.ydtsdk;

import java.util.Locale;

public class YdtSDK {
    private static YdtSDK sInstance;

    // Its own session, as the old client kept one apart from the current one.
    private final YdtNetSDK mSdk = new YdtNetSDK();
    private String mUserId;

    public static synchronized YdtSDK getInstance() {
        if (sInstance == null) {
            sInstance = new YdtSDK();
        }
        return sInstance;
    }

    public synchronized String getRegisterCheckCode(String phone) {
        return reply(mSdk.getMessageCheckCode(phone, Locale.getDefault().getLanguage()).nErrorCode, "");
    }

    /** Code 1: the phone number already has an account. */
    public synchronized String registerYDTAccountByPhoneNumber(String phone, String checkCode) {
        YdtUserInfo u = mSdk.registerCheckAndLogin(phone, checkCode, "");
        if (u.nErrorCode == YdtSdkErrorCode.ERR_ACCOUNT_MOBILE_ALREADY_REGISTERED) {
            return reply(1, "");
        }
        return userReply(u);
    }

    public synchronized String checkAndLoginForGetPassword(String phone, String checkCode) {
        return userReply(mSdk.findPassowrdCheckAndLogin(phone, checkCode, ""));
    }

    /** Code -3: the token is not the one of the session (timed out). */
    public synchronized String setAccountPassword(String userId, String token, String password) {
        if (userId == null || !userId.equals(mUserId) || token == null || !token.equals(mSdk.getAccessToken())) {
            return reply(-3, "");
        }
        return reply(mSdk.setPassword(password), "");
    }

    public synchronized String getPhoneNumberByUserName(String userName) {
        YdtUserInfo u = mSdk.getAccountInfo(userName);
        if (u.nErrorCode != 0) {
            return reply(u.nErrorCode, "");
        }
        return reply(u.phoneNumber.isEmpty() ? YdtSdkErrorCode.ERR_ACCOUNT_NOT_EXIST : 0,
                "<Mobile>" + u.phoneNumber + "</Mobile>");
    }

    private String userReply(YdtUserInfo u) {
        if (u.nErrorCode != 0) {
            return reply(u.nErrorCode, "");
        }
        mUserId = u.userId;
        return reply(0, "<UserID>" + u.userId + "</UserID><UserName>" + u.userName + "</UserName><AccessToken>"
                + mSdk.getAccessToken() + "</AccessToken>");
    }

    private static String reply(int code, String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Result><Code>" + code + "</Code>" + body + "</Result>";
    }
}
