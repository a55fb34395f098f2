// Stand-in: local replacement of the device (DVR / camera) network SDK. The devices are simulated from a
// settings file; no socket is opened and nothing is sent to any address.
//
// Settings: the file named by the system property "ydt.devices.file", else "stubs/devices.json" in the
// working directory. {"devices": [{"serial", "name", "model", "version", "address", "domain", "port",
// "vvid", "user", "password", "channels", "channelNames": [..], "zeroChannel": bool, "alarmOut": [0|1, ..],
// "records": [{"channel", "start", "stop", "type"}]}]}. A record time "HH:mm[:ss]" repeats every day,
// "yyyy-MM-dd HH:mm:ss" is one span; record types are the bits 1 manual, 2 timing, 4 motion, 8 alarm.
// Names, passwords, channel names, PTZ and alarm outputs changed by the app are kept in memory.
package com.belsalin.netsdk;

import android.util.Log;

import com.vveye.T2u;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class HBNetCtrl {
    private static final String TAG = "HBNetCtrl";

    /** Simulated stream: 25 frames a second, an I-frame each second, an audio frame with every video frame. */
    static final int FRAME_MS = 40, FPS = 25, BLOCK_FRAMES = 5, I_SIZE = 16384, P_SIZE = 2048, A_SIZE = 320;
    static final byte[] I_FRAME = pattern(I_SIZE, 0x11), P_FRAME = pattern(P_SIZE, 0x22), AUDIO = pattern(A_SIZE, 0x33);

    /** One simulated device and its changeable state. */
    static final class SimDevice {
        String serial, name, model, version, address, domain, vvid, user, password;
        int port, channels;
        boolean zeroChannel;
        String[] channelNames;
        byte[] alarmOut = new byte[16];
        int[] subFps;
        JSONArray records;
        volatile NetParamDef.PTZAction lastPtz;
        volatile boolean talking;
        volatile long voiceBytes;
    }

    private static List<SimDevice> sDevices;

    private volatile SimDevice mDev;
    private volatile BaseNetControl.NetDataCallback mVoiceCallback;
    private int mVvPort;
    private JSONObject mStatusJson, mLocalPortJson, mProxyJson;
    private final Map<Integer, Stream> mPreviews = new HashMap<>();
    private final Map<Integer, Stream> mPlaybacks = new HashMap<>();
    private final Map<Integer, BackupNetCtrl> mDownloads = new HashMap<>();

    static synchronized List<SimDevice> devices() {
        if (sDevices == null) {
            sDevices = new ArrayList<>();
            File f = new File(System.getProperty("ydt.devices.file", "stubs/devices.json"));
            try (FileInputStream in = new FileInputStream(f)) {
                byte[] buf = new byte[(int) f.length()];
                for (int n = 0, r; n < buf.length && (r = in.read(buf, n, buf.length - n)) > 0; )
                    n += r;
                JSONArray list = new JSONObject(new String(buf, "UTF-8")).getJSONArray("devices");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject o = list.getJSONObject(i);
                    SimDevice d = new SimDevice();
                    d.serial = o.getString("serial");
                    d.name = o.optString("name", d.serial);
                    d.model = o.optString("model");
                    d.version = o.optString("version");
                    d.address = o.optString("address");
                    d.domain = o.optString("domain");
                    d.vvid = o.optString("vvid");
                    d.port = o.optInt("port");
                    d.user = o.getString("user");
                    d.password = o.getString("password");
                    d.channels = o.getInt("channels");
                    d.zeroChannel = o.optBoolean("zeroChannel");
                    d.channelNames = new String[d.channels];
                    d.subFps = new int[d.channels + 1];
                    JSONArray names = o.optJSONArray("channelNames");
                    for (int k = 0; k < d.channels; k++)
                        d.channelNames[k] = names != null && k < names.length() ? names.getString(k) : String.format(Locale.US, "CH%02d", k + 1);
                    JSONArray alarm = o.optJSONArray("alarmOut");
                    for (int k = 0; alarm != null && k < alarm.length() && k < d.alarmOut.length; k++)
                        d.alarmOut[k] = (byte) alarm.getInt(k);
                    d.records = o.optJSONArray("records");
                    if (d.records == null)
                        d.records = new JSONArray();
                    sDevices.add(d);
                }
            } catch (IOException | JSONException e) {
                Log.e(TAG, "device settings " + f.getAbsolutePath() + " unreadable: " + e);
            }
        }
        return sDevices;
    }

    /** For tests: the last PTZ action the device with this serial received, or null. */
    public static NetParamDef.PTZAction getLastPtzAction(String serial) {
        SimDevice d = bySerial(serial);
        return d == null ? null : d.lastPtz;
    }

    static SimDevice bySerial(String serial) {
        for (SimDevice d : devices())
            if (d.serial.equalsIgnoreCase(serial))
                return d;
        return null;
    }

    public static void initT2u() {
        T2u.Init("127.0.0.1", (char) 8000, "");
    }

    public static void releaseT2u() {
        T2u.Exit();
    }

    private static int checkUser(SimDevice d, String user, String password) {
        synchronized (HBNetCtrl.class) {
            return d.user.equals(user) && d.password.equals(password) ? NetParamDef.ERROR_SUCCESS : NetParamDef.ERROR_WRONG_NAMEORPSW;
        }
    }

    public int login(String user, String password, String address, int port, BaseNetControl.NetDataCallback callback) {
        logout();
        for (SimDevice d : devices()) {
            if (d.port == port && (d.address.equalsIgnoreCase(address) || d.domain.equalsIgnoreCase(address))) {
                int error = checkUser(d, user, password);
                if (error == 0)
                    mDev = d;
                return error;
            }
        }
        return NetParamDef.ERROR_CONNECT_FAILED;
    }

    public int loginVveye(String user, String password, String vvid, int port, BaseNetControl.NetDataCallback callback) {
        logout();
        mLocalPortJson = mProxyJson = null;
        try {
            mStatusJson = new JSONObject().put("t2u_status", T2u.Status());
            if (1 != T2u.Status())
                return NetParamDef.ERROR_VVEYE_DISCONNECT_SERVER;
            SimDevice dev = null;
            for (SimDevice d : devices())
                if (!d.vvid.isEmpty() && d.vvid.equalsIgnoreCase(vvid))
                    dev = d;
            if (dev == null)
                return NetParamDef.ERROR_VVEYE_OTHERSIDE_OFFLINE;
            int localPort = T2u.AddPortV3(vvid, "", "127.0.0.1", (char) port, (char) 0);
            mLocalPortJson = new JSONObject().put("local_port", localPort);
            mProxyJson = new JSONObject().put("vvid", vvid);
            if (localPort <= 0)
                return NetParamDef.ERROR_VVEYE_ADDPORTV3;
            int error = dev.port == port ? checkUser(dev, user, password) : NetParamDef.ERROR_CONNECT_FAILED;
            if (error != 0) {
                T2u.DelPort((char) localPort);
                return error;
            }
            mVvPort = localPort;
            mDev = dev;
            return 0;
        } catch (JSONException e) {
            return NetParamDef.ERROR_WRONG_PARAMETER;
        }
    }

    /** Login through the streaming server: the server knows the device by its serial number. */
    public int loginSms(String serverIp, int serverPort, String serial, int channelCount) {
        logout();
        mDev = bySerial(serial);
        return mDev == null ? NetParamDef.ERROR_CONNECT_FAILED : 0;
    }

    public synchronized void logout() {
        for (Stream s : new ArrayList<>(mPreviews.values()))
            s.finish();
        for (Stream s : new ArrayList<>(mPlaybacks.values()))
            s.finish();
        for (BackupNetCtrl b : mDownloads.values())
            b.stop();
        mPreviews.clear();
        mPlaybacks.clear();
        mDownloads.clear();
        if (mVvPort > 0)
            T2u.DelPort((char) mVvPort);
        mVvPort = 0;
        mDev = null;
    }

    public JSONObject getStatusJson() {
        return mStatusJson;
    }

    public JSONObject getLocalPortJson() {
        return mLocalPortJson;
    }

    public JSONObject getProxyJson() {
        return mProxyJson;
    }

    /** State of the tunnel: a straight link on this machine, no relay. */
    public String getVVStatus() {
        if (mVvPort <= 0)
            return "";
        return "{\"proxy\":\"0\",\"remote_nattype\":\"1\",\"local_nattype\":\"1\",\"ip\":\"127.0.0.1\",\"port\":" + mVvPort + "}";
    }

    public String getSerialNo() {
        SimDevice d = mDev;
        return d == null ? "" : d.serial;
    }

    public String getDeviceName() {
        SimDevice d = mDev;
        synchronized (HBNetCtrl.class) {
            return d == null ? "" : d.name;
        }
    }

    public String getDeviceMode() {
        SimDevice d = mDev;
        return d == null ? "" : d.model;
    }

    public String getSoftwareVersion() {
        SimDevice d = mDev;
        return d == null ? "" : d.version;
    }

    public int getChannelCount() {
        SimDevice d = mDev;
        return d == null ? 0 : d.channels;
    }

    public String[] getAllChannelName() {
        SimDevice d = mDev;
        synchronized (HBNetCtrl.class) {
            return d == null ? null : d.channelNames.clone();
        }
    }

    public boolean setDeviceName(String name) {
        SimDevice d = mDev;
        if (d == null || name == null)
            return false;
        synchronized (HBNetCtrl.class) {
            d.name = name;
        }
        return true;
    }

    public boolean setDevicePassword(String user, String password) {
        SimDevice d = mDev;
        if (d == null || user == null || password == null)
            return false;
        synchronized (HBNetCtrl.class) {
            d.user = user;
            d.password = password;
        }
        return true;
    }

    public boolean setChannelName(int channel, String name) {
        SimDevice d = mDev;
        if (d == null || name == null || channel < 0 || channel >= d.channels)
            return false;
        synchronized (HBNetCtrl.class) {
            d.channelNames[channel] = name;
        }
        return true;
    }

    /** Saves the settings on the device; the simulated device keeps them in memory already. */
    public boolean refreshFlash() {
        return mDev != null;
    }

    public AlarmOutStatus getAlarmOutStatus(int group, int start) {
        AlarmOutStatus status = new AlarmOutStatus();
        SimDevice d = mDev;
        if (d == null) {
            status.nErrorCode = NetParamDef.ERROR_NOT_INIT;
        } else {
            synchronized (HBNetCtrl.class) {
                status.outStatus = d.alarmOut.clone();
            }
        }
        return status;
    }

    /** Sets every output whose byte in ports is non-zero to value (0 off, 1 on). */
    public int setAlarmOutStatus(int group, int start, int value, byte[] ports) {
        SimDevice d = mDev;
        if (d == null)
            return NetParamDef.ERROR_NOT_INIT;
        synchronized (HBNetCtrl.class) {
            for (int i = 0; i < ports.length && i < d.alarmOut.length; i++)
                if (ports[i] != 0)
                    d.alarmOut[i] = (byte) value;
        }
        return 0;
    }

    public ZeroChannelConfig getZeroChannelParam() {
        SimDevice d = mDev;
        ZeroChannelConfig config = new ZeroChannelConfig();
        if (d != null && d.zeroChannel) {
            byte[] param = new byte[4 + d.channels];
            param[0] = 1;
            for (int i = 0; i < d.channels; i++)
                param[4 + i] = 1;
            config.parseParam(param, d.channels);
            config.setSupportSubStream(true);
        }
        return config;
    }

    /** The simulated streams are not encrypted. */
    public byte[] getDecryptKey(int channel) {
        return null;
    }

    private boolean validChannel(SimDevice d, int channel) {
        return d != null && channel >= 0 && (channel < d.channels || (d.zeroChannel && channel == d.channels));
    }

    /** Sub stream settings: the frame rate changes the pace of the simulated sub stream. */
    public int setVideoParam(int channel, int streamType, int frameRate, int bitrate, int audio) {
        SimDevice d = mDev;
        if (!validChannel(d, channel))
            return NetParamDef.ERROR_WRONG_CHANNEL;
        if (streamType != 0 && frameRate > 0)
            d.subFps[channel] = frameRate;
        return 0;
    }

    public int setZeroChannelVideoParam(int streamType, int frameRate, int bitrate) {
        SimDevice d = mDev;
        return d == null ? NetParamDef.ERROR_NOT_INIT : setVideoParam(d.channels, streamType, frameRate, bitrate, -1);
    }

    public synchronized int startPreview(int channel, int streamType, BaseNetControl.NetDataCallback callback) {
        SimDevice d = mDev;
        if (!validChannel(d, channel))
            return d == null ? NetParamDef.ERROR_NOT_INIT : NetParamDef.ERROR_WRONG_CHANNEL;
        Stream old = mPreviews.remove(channel);
        if (old != null)
            old.finish();
        int fps = streamType != 0 && d.subFps[channel] > 0 ? d.subFps[channel] : FPS;
        Stream s = new Stream(callback, streamType == 0 ? 1280 : 640, streamType == 0 ? 720 : 360, fps, null, 0);
        mPreviews.put(channel, s);
        s.start();
        return 0;
    }

    public void stopPreview(int channel) {
        Stream s;
        synchronized (this) {
            s = mPreviews.remove(channel);
        }
        if (s != null)
            s.finish();
    }

    public synchronized int startPlayback(int channel, long startTime, long stopTime, BaseNetControl.NetDataCallback callback) {
        SimDevice d = mDev;
        if (d == null)
            return NetParamDef.ERROR_NOT_INIT;
        if (channel < 0 || channel >= d.channels)
            return NetParamDef.ERROR_WRONG_CHANNEL;
        List<long[]> spans = records(d, channel, 255, startTime, stopTime);
        if (spans.isEmpty())
            return NetParamDef.ERROR_WRONG_PARAMETER;
        Stream old = mPlaybacks.remove(channel);
        if (old != null)
            old.finish();
        Stream s = new Stream(callback, 1280, 720, FPS, spans, Math.max(startTime, spans.get(0)[0]));
        mPlaybacks.put(channel, s);
        s.start();
        return 0;
    }

    public void stopPlayback(int channel) {
        Stream s;
        synchronized (this) {
            s = mPlaybacks.remove(channel);
        }
        if (s != null)
            s.finish();
    }

    /** Request for more playback data: the device sends that many blocks of frames; data type 1 asks for I-frames only (fast play). */
    public synchronized void getPlaybackData(int channel, int blocks, int dataType) {
        Stream s = mPlaybacks.get(channel);
        if (s != null) {
            s.onlyI = 1 == dataType;
            s.give(blocks * BLOCK_FRAMES);
        }
    }

    public List<RecordFileParam> findRecordFile(int channel, int fileType, long dayStart) {
        SimDevice d = mDev;
        if (d == null || channel < 0 || channel >= d.channels)
            return null;
        List<RecordFileParam> list = new ArrayList<>();
        for (long[] r : records(d, channel, fileType, dayStart, dayStart + 24 * 3600 * 1000L))
            list.add(new RecordFileParam(r[0], r[1], (int) r[2], bytesFor(r[1] - r[0])));
        return list;
    }

    /** One byte per day of the month (month counted from 0); 1 where the day holds records. */
    public byte[] queryRecordDayInMonth(int channel, int year, int month, int reserved, int fileType) {
        byte[] days = new byte[31];
        SimDevice d = mDev;
        if (d == null || channel < 0 || channel >= d.channels)
            return days;
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, 1);
        for (int i = 0; i < c.getActualMaximum(Calendar.DAY_OF_MONTH); i++) {
            long from = c.getTimeInMillis();
            c.add(Calendar.DAY_OF_MONTH, 1);
            days[i] = (byte) (records(d, channel, fileType, from, c.getTimeInMillis()).isEmpty() ? 0 : 1);
        }
        return days;
    }

    public int controlPTZ(int channel, NetParamDef.PTZAction action, int speed, int param) {
        SimDevice d = mDev;
        if (d == null)
            return NetParamDef.ERROR_NOT_INIT;
        if (channel < 0 || channel >= d.channels)
            return NetParamDef.ERROR_WRONG_CHANNEL;
        d.lastPtz = action;
        return 0;
    }

    /** Talkback: the device takes the phone's sound and answers with its own through the callback. */
    public synchronized int startVoice(BaseNetControl.NetDataCallback callback) {
        SimDevice d = mDev;
        if (d == null)
            return NetParamDef.ERROR_NOT_INIT;
        if (d.talking)
            return NetParamDef.ERROR_WRONG_CHANNELSTATE;
        d.talking = true;
        mVoiceCallback = callback;
        return 0;
    }

    public int sendVoiceData(byte[] data, int offset, int length) {
        SimDevice d = mDev;
        BaseNetControl.NetDataCallback cb = mVoiceCallback;
        if (d == null || !d.talking || cb == null)
            return NetParamDef.ERROR_NOT_INIT;
        d.voiceBytes += length;
        cb.onNetData(BaseNetControl.NetDataCallback.DataType.DATA_TYPE_AUDIO, data, offset, length, System.currentTimeMillis());
        return 0;
    }

    public synchronized void stopVoice() {
        SimDevice d = mDev;
        if (d != null)
            d.talking = false;
        mVoiceCallback = null;
    }

    /** For tests: whether the device with this serial is in talkback, and how many voice bytes it took. */
    public static long getVoiceBytes(String serial, boolean[] talking) {
        for (SimDevice d : devices())
            if (d.serial.equals(serial)) {
                if (talking != null)
                    talking[0] = d.talking;
                return d.voiceBytes;
            }
        return -1;
    }

    public synchronized int downloadFileByTime(int channel, int channelCount, long startTime, long stopTime, BackupNetCtrl.BackupCallback callback) {
        SimDevice d = mDev;
        if (d == null)
            return NetParamDef.ERROR_NOT_INIT;
        if (channel < 0 || channel >= d.channels)
            return NetParamDef.ERROR_WRONG_CHANNEL;
        BackupNetCtrl old = mDownloads.get(channel);
        if (old != null && old.isRunning())
            return NetParamDef.ERROR_WRONG_CHANNELSTATE;
        List<long[]> spans = records(d, channel, 255, startTime, stopTime);
        if (spans.isEmpty())
            return NetParamDef.ERROR_WRONG_PARAMETER;
        BackupNetCtrl b = new BackupNetCtrl(spans, callback);
        mDownloads.put(channel, b);
        b.start();
        return 0;
    }

    public void stopDownload(int channel) {
        BackupNetCtrl b;
        synchronized (this) {
            b = mDownloads.get(channel);
        }
        if (b != null)
            b.stop();
    }

    public synchronized int getDownloadFileSize(int channel) {
        BackupNetCtrl b = mDownloads.get(channel);
        return b == null ? 0 : b.size();
    }

    public synchronized float getDownloadProgress(int channel) {
        BackupNetCtrl b = mDownloads.get(channel);
        return b == null ? 0f : b.progress();
    }

    public synchronized boolean isDownloading(int channel) {
        BackupNetCtrl b = mDownloads.get(channel);
        return b != null && b.isRunning();
    }

    /** Record spans {start, stop, type} of a channel within [from, to) and before now, in time order. */
    static List<long[]> records(SimDevice d, int channel, int fileType, long from, long to) {
        to = Math.min(to, System.currentTimeMillis());
        List<long[]> list = new ArrayList<>();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat full = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        for (int i = 0; i < d.records.length(); i++) {
            JSONObject r = d.records.optJSONObject(i);
            int type = r == null ? 0 : r.optInt("type", 2);
            if (r == null || r.optInt("channel") != channel || (fileType != 255 && (fileType & type) == 0))
                continue;
            String start = r.optString("start"), stop = r.optString("stop");
            try {
                if (start.length() > 8) {
                    addSpan(list, full.parse(start).getTime(), full.parse(stop).getTime(), type, from, to);
                    continue;
                }
                if (start.length() == 5)
                    start += ":00";
                if (stop.length() == 5)
                    stop += ":00";
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(from);
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                for (; c.getTimeInMillis() < to; c.add(Calendar.DAY_OF_MONTH, 1)) {
                    String date = day.format(c.getTime()) + " ";
                    addSpan(list, full.parse(date + start).getTime(), full.parse(date + stop).getTime(), type, from, to);
                }
            } catch (ParseException e) {
                Log.e(TAG, "bad record time in device settings: " + r);
            }
        }
        Collections.sort(list, new Comparator<long[]>() {
            @Override
            public int compare(long[] a, long[] b) {
                return Long.compare(a[0], b[0]);
            }
        });
        return list;
    }

    private static void addSpan(List<long[]> list, long start, long stop, int type, long from, long to) {
        start = Math.max(start, from);
        stop = Math.min(stop, to);
        if (start < stop)
            list.add(new long[]{start, stop, type});
    }

    /** Bytes the simulated stream takes for a span of ms milliseconds. */
    static long bytesFor(long ms) {
        long frames = ms / FRAME_MS;
        return frames * (P_SIZE + A_SIZE) + (frames + FPS - 1) / FPS * (I_SIZE - P_SIZE);
    }

    /** Stream header: "YDTSTUB1", picture width and height (little-endian ints). */
    static byte[] header(int width, int height) {
        return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).put("YDTSTUB1".getBytes()).putInt(width).putInt(height).array();
    }

    private static byte[] pattern(int size, int seed) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++)
            b[i] = (byte) (seed + i);
        return b;
    }

    /** Frame timestamps are the device's local time counted as if it were UTC. */
    static long deviceTime(long time) {
        return time + TimeZone.getDefault().getRawOffset();
    }

    /** Live stream (spans == null), one frame every 1000/fps ms, or playback of the record spans, sent as the app asks for it. */
    private static class Stream extends Thread {
        final BaseNetControl.NetDataCallback callback;
        final int width, height, frameMs;
        final List<long[]> spans;
        long time;
        volatile boolean running = true, onlyI;
        private int credit;

        Stream(BaseNetControl.NetDataCallback callback, int width, int height, int fps, List<long[]> spans, long start) {
            super("SimDeviceStream");
            setDaemon(true);
            this.callback = callback;
            this.width = width;
            this.height = height;
            this.frameMs = 1000 / fps;
            this.spans = spans;
            this.time = start;
        }

        @Override
        public void run() {
            try {
                // The caller marks the stream as requested right after the start call returns.
                Thread.sleep(100);
                byte[] head = header(width, height);
                callback.onNetData(BaseNetControl.NetDataCallback.DataType.DATA_TYPE_FILEHEAD, head, 0, head.length, 0);
                for (int n = 0; running; n++) {
                    if (spans != null)
                        take();
                    long t = spans == null ? System.currentTimeMillis() : nextTime();
                    if (t < 0)
                        break;
                    boolean iframe = onlyI || n % FPS == 0;
                    byte[] frame = iframe ? I_FRAME : P_FRAME;
                    callback.onNetData(iframe ? BaseNetControl.NetDataCallback.DataType.DATA_TYPE_IFRAME : BaseNetControl.NetDataCallback.DataType.DATA_TYPE_PFRAME,
                            frame, 0, frame.length, deviceTime(t));
                    if (!onlyI)
                        callback.onNetData(BaseNetControl.NetDataCallback.DataType.DATA_TYPE_AUDIO, AUDIO, 0, AUDIO.length, deviceTime(t));
                    time += onlyI ? 1000 : FRAME_MS;
                    if (spans == null)
                        Thread.sleep(frameMs);
                }
            } catch (InterruptedException e) {
                // stopped
            }
        }

        synchronized void give(int frames) {
            credit += frames;
            notifyAll();
        }

        /** Waits until the app has asked for another frame. */
        private synchronized void take() throws InterruptedException {
            while (credit == 0)
                wait();
            credit--;
        }

        /** Playback time of the next frame, skipping the gaps between spans; -1 after the last span. */
        private long nextTime() {
            for (long[] s : spans) {
                if (time < s[1]) {
                    time = Math.max(time, s[0]);
                    return time;
                }
            }
            return -1;
        }

        void finish() {
            running = false;
            interrupt();
            if (Thread.currentThread() != this) {
                try {
                    join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}
