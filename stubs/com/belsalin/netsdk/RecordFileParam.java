// Stand-in: data class of the device SDK stand-in (com.belsalin.netsdk): one record file of a simulated device.
package com.belsalin.netsdk;

public class RecordFileParam {
    private final long mStartTime, mStopTime, mFileSize;
    private final int mFileType;

    RecordFileParam(long startTime, long stopTime, int fileType, long fileSize) {
        mStartTime = startTime;
        mStopTime = stopTime;
        mFileType = fileType;
        mFileSize = fileSize;
    }

    /** Milliseconds since 1970. */
    public long getStartTime() {
        return mStartTime;
    }

    public long getStopTime() {
        return mStopTime;
    }

    /** 1 manual, 2 timing, 4 motion, 8 alarm. */
    public int getFileType() {
        return mFileType;
    }

    public long getFileSize() {
        return mFileSize;
    }
}
