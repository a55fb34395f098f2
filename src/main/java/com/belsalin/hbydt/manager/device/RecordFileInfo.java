/*
 * Holds one recording file's time range, type code and byte size as public fields and renders them
 * as one readable line. `toString` turns the type code into a label and formats each time that is
 * set with one shared formatter.
 */
package com.belsalin.hbydt.manager.device;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 录像文件信息类
 */
public class RecordFileInfo {

    /**
     * `SimpleDateFormat` is not thread-safe and this instance is static, so each use below
     * synchronizes on it; times come out in the default time zone.
     */
    static final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    public long startTime = 0; // 起始时间

    public long stopTime = 0; // 终止时间

    /**
     * Only 1, 2, 4, 8 and 255 get a label in `toString`; any other value, such as 3, prints
     * `RECORD_FILE_UNKNOWN`.
     */
    public int fileType = 255; // 文件类型，255 表示全部

    public long fileSize = 0; // 文件大小，单位字节

    public RecordFileInfo() {
    }

    public String toString() {
        final StringBuilder br = new StringBuilder();
        switch (this.fileType) {
        case 1:
            br.append("RECORD_FILE_TYPE_MANUAL ");
            break;

        case 2:
            br.append("RECORD_FILE_TYPE_TIMING ");
            break;

        case 4:
            br.append("RECORD_FILE_TYPE_MOBILE ");
            break;

        case 8:
            br.append("RECORD_FILE_TYPE_ALARM ");
            break;

        case 255:
            br.append("RECORD_FILE_TYPE_ALL ");
            break;

        default:
            br.append("RECORD_FILE_UNKNOWN ");
            break;
        }

        Calendar t = Calendar.getInstance();
        // A time of 0 means "not set" and prints `null`; with the defaults changed only to type 3,
        // the text is `RECORD_FILE_UNKNOWN null ==> null 0bytes`.
        if (0 == this.startTime) {
            br.append("null");
        }
        else {
            t.setTimeInMillis(this.startTime);
            synchronized (timeFormat) { br.append(timeFormat.format(t.getTime())); }
        }
        br.append(" ==> ");
        if (0 == this.stopTime) {
            br.append("null");
        }
        else {
            t.setTimeInMillis(this.stopTime);
            synchronized (timeFormat) { br.append(timeFormat.format(t.getTime())); }
        }

        br.append(" ").append(this.fileSize).append("bytes");

        return br.toString();
    }
}
