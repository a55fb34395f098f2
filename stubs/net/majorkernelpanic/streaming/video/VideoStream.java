// Stand-in: the video track of the local phone-camera broadcast replacement (Session).
package net.majorkernelpanic.streaming.video;

import android.content.SharedPreferences;

public class VideoStream {
    private final VideoQuality mQuality;
    private int mPort;

    public VideoStream(VideoQuality quality) {
        mQuality = quality;
    }

    public void setDestinationPorts(int port) {
        mPort = port;
    }

    public VideoQuality getVideoQuality() {
        return mQuality;
    }

    /** Settings measured on this phone; none are kept here, so null. */
    public SharedPreferences getPreferences() {
        return null;
    }
}
