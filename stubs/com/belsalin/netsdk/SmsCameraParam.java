// Stand-in: data class of the device SDK stand-in (com.belsalin.netsdk): the phone camera as the streaming server sees it.
package com.belsalin.netsdk;

public class SmsCameraParam {
    public String deviceSn;
    public String deviceName;
    public int channelCount;
    public int channelIndex;
    public int videoEncodeType;
    public int videoWidth;
    public int videoHeight;
    /** Milliseconds between video frames. */
    public int frameInterval;
    public int audioEncodeType;
    public int sampleRate;
    public int audioFormat;
    public int audioChannel;
    public int audioBitrate;
    public int accountGroup;
}
