// Stand-in: audio settings of the local phone-camera broadcast replacement (Session).
package net.majorkernelpanic.streaming.audio;

public class AudioQuality {
    public int samplingRate;
    public int bitRate;

    public AudioQuality(int samplingRate, int bitRate) {
        this.samplingRate = samplingRate;
        this.bitRate = bitRate;
    }
}
