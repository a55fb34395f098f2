// Stand-in: the audio track of the local phone-camera broadcast replacement (Session).
package net.majorkernelpanic.streaming.audio;

public class AudioStream {
    private final AudioQuality mQuality;
    private int mPort;

    public AudioStream(AudioQuality quality) {
        mQuality = quality;
    }

    public void setDestinationPorts(int port) {
        mPort = port;
    }
}
