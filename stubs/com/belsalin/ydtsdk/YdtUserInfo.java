// Stand-in: data class of the local cloud replacement (com.belsalin.ydtsdk), fields as the app reads them.
package com.belsalin.ydtsdk;

public class YdtUserInfo {
    public int nErrorCode;
    public String userId = "";
    public String userName = "";
    public String nickName = "";
    public String phoneNumber = "";
    public String email = "";
    public String avatarUrl = "";
}
