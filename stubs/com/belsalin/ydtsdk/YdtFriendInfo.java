// Stand-in: data class of the local cloud replacement (com.belsalin.ydtsdk), fields as the app reads them.
package com.belsalin.ydtsdk;

import java.util.ArrayList;
import java.util.List;

public class YdtFriendInfo {
    public int nErrorCode;
    public List<YdtFriendParam> friendList = new ArrayList<>();
}
