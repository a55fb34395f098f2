// Stand-in: data class of the local cloud replacement (com.belsalin.ydtsdk), fields as the app reads them.
package com.belsalin.ydtsdk;

import java.util.ArrayList;
import java.util.List;

public class AlarmParam {
    public String alarmId = "";
    public String deviceSn = "";
    public String alarmType = "";
    public long alarmTime;
    public long alarmUpTime;
    public String channel = "";
    public long recBeginTime;
    public long recEndTime;
    public long timezoneOffset = -1;
    public List<PictureParam> pictures = new ArrayList<>();
}
