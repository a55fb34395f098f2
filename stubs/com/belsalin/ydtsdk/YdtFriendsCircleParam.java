// Stand-in: data class of the local cloud replacement (com.belsalin.ydtsdk), fields as the app reads them.
package com.belsalin.ydtsdk;

import java.util.ArrayList;
import java.util.List;

public class YdtFriendsCircleParam {
    public String circleId = "";
    public String circleName = "";
    public String ownerId = "";
    public int memberCount;
    public int resouceCount;
    public int maxMemberCount;
    public int maxResourceCount;
    public List<String> failedFriendsList = new ArrayList<>();
}
