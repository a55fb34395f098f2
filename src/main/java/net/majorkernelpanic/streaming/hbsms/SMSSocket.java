/*
 * Sends media and control commands over one TCP link. It uses the same 28-byte header framing as
 * SMSNetCommand, and the media packet type is 16. Media goes out two ways. sendFrame splits one
 * frame into chunks of up to 8192 bytes and sends them at once. The FIFO path uses requestBuffer,
 * updateTimestamp and commitBuffer to fill a ring of 300 slots, and a thread in run drains them,
 * pacing the sends by timestamp spacing. Control commands use a shared SMSNetCommand:
 * getFreeStation and sendAvProperty block for a reply, while getRefers only sends. Incoming
 * packets of type 9 or 15 reach handleRecvData, which wakes the waiting command and updates
 * nRefers; sendFrame stays silent while nRefers is 0.
 */
package net.majorkernelpanic.streaming.hbsms;

import android.os.SystemClock;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import com.belsalin.netsdk.BaseNetControl;
import net.majorkernelpanic.streaming.rtp.AbstractSocket;

import org.xmlpull.v1.XmlPullParser;

/**
 * 继承网络模型，作为一个独立的socket供RTP传送使用
 */


public class SMSSocket extends BaseNetControl implements Runnable, AbstractSocket {
    final static public String TAG = "SMSSocket";
    private long mClock = 0;
    private long mOldTimestamp = 0;
    /**
     * Count of slots drained since the last reset; it decides how many initial slots run skips.
     */
    private int mCount = 0;
    private int mPort = -1;
    private int mTransport;
    /**
     * Milliseconds run sleeps before draining; any value above 0 also turns on the per-slot pacing
     * sleep.
     */
    private long mCacheSize;
    /**
     * Timestamp of each ring slot, indexed like mBuffers.
     */
    private long[] mTimestamps;
    protected OutputStream mOutputStream = null;

    public static final int TRANSPORT_UDP = 0x00;
    public static final int TRANSPORT_TCP = 0x01;

    /**
     * System.nanoTime of the last GetStationRefers request; it starts at 0.
     */
    private long heartbetTime = 0;

    /**
     * Receiver count parsed from the last Refers tag in a reply.
     */
    public int nRefers = 0;

    /**
     * Header reused by every sendFrame call, which is why that method is synchronized.
     */
    byte[] smsHead = new byte[28];

    /**
     * One 8192-byte chunk plus its 28-byte header.
     */
    byte[] sendFrameBuffer = new byte[8192 + 28];

    /**
     * mBufferIn is the next slot the producer fills and mBufferOut the next slot run sends; both
     * wrap from 299 back to 0.
     */
    private int mBufferCount, mBufferIn, mBufferOut;
    private byte[][] mBuffers;
    /**
     * mBufferRequested counts free slots (starting at 300) and mBufferCommitted counts filled
     * ones, so the producer blocks when the ring is full and run blocks when it is empty.
     */
    private Semaphore mBufferRequested, mBufferCommitted;
    private Thread mThread;
    private AverageBitrate mAverageBitrate;
    private final static int RESPONSE_WAIT_TIME = 12000;// 命令回复等待时间 12S

    private SMSNetCommand mCommand;

    /**
     * Guards mThread, and the index advance in the commit methods, against the handoff at the end
     * of run.
     */
    private final Object mFifoLock = new Object();


    public SMSSocket() {
        mCacheSize = 0;
        // 300 slots of 8220 bytes each, about 2.4 MB held for the life of the socket.
        mBufferCount = 300;
        mBuffers = new byte[mBufferCount][];
        // Must exist before resetFifo below, which calls mAverageBitrate.reset.
        mAverageBitrate = new AverageBitrate();
        mTransport = TRANSPORT_TCP;

        // Sized to one full packet: header plus the largest 8192-byte payload.
        mnReadBufferLength = 28 + 8192;
        resetFifo();
        for (int i = 0; i < mBufferCount; i++) {
            mBuffers[i] = new byte[28 + 8192];
        }
    }

    @Override
    public void setCacheSize(long cacheSize) {
        mCacheSize = cacheSize;
    }

    /**
     * Replaces both semaphores and the timestamp array outright, so any old permits are discarded;
     * the slot arrays themselves are kept.
     */
    private void resetFifo() {
        mCount = 0;
        mBufferIn = 0;
        mBufferOut = 0;
        mTimestamps = new long[mBufferCount];
        mBufferRequested = new Semaphore(mBufferCount);
        mBufferCommitted = new Semaphore(0);
        mAverageBitrate.reset();
    }

    public void close() {
        super.closeConnect();
    }

    @Override
    public void setSSRC(int ssrc) {
    }

    @Override
    public int getSSRC() {
        return 0;
    }

    @Override
    public void setClockFrequency(long clock) {
        mClock = clock;
    }

    @Override
    public void setTimeToLive(int ttl) throws IOException {
    }

    @Override
    public void setDestination(InetAddress dest, int dport, int rtcpPort) {

        // The connection is made only once, and only with non-zero ports and an address; later
        // calls return here.
        if (dport == 0 || rtcpPort == 0) return;
        if (dest == null) return;
        if (isConnected()) return;

        mTransport = TRANSPORT_TCP;
        mPort = dport;
        Log.e(TAG, "setDestination: create socket!!!!! Address: " + dest + " port: " + dport);
        createTCPConnect(dest.getHostAddress(), dport);

        // getFreeStation blocks up to 12 s and returns 0 on timeout or parse failure, so the AV
        // properties go out only when a station number of 64 or more comes back.
        if (getFreeStation() >= 64) {
            sendAvProperty();
        }
    }

    @Override
    public void setOutputStream(OutputStream outputStream, byte channelIdentifier) {
        // The stored stream is the one sendTCP writes to; a null stream is ignored.
        if (outputStream != null) {
            mTransport = TRANSPORT_TCP;
            mOutputStream = outputStream;
            Log.e(TAG, "setOutputStream: setOutputStream");
        }
    }

    public int getPort() {
        return mPort;
    }

    @Override
    public int[] getLocalPorts() {
        Log.e(TAG, "getLocalPorts: getLocalPorts");
        return new int[0];
    }


    @Override
    public byte[] requestBuffer() throws InterruptedException {
        // Blocks while all 300 slots are full; the caller fills the returned slot and then calls a
        // commitBuffer method.
        mBufferRequested.acquire();
        return mBuffers[mBufferIn];
    }

    /**
     * 提交FIFO
     */
    @Override
    public void commitBuffer() throws IOException {
        // The drain thread is started lazily on the first commit. Holding the lock while advancing
        // keeps this in step with the end of run, which decides under the same lock whether to
        // restart or clear the ring.
        synchronized (mFifoLock) {
            if (mThread == null) {
                mThread = new Thread(this);
                mThread.start();
            }

            if (++mBufferIn >= mBufferCount) {
                mBufferIn = 0;
            }
            mBufferCommitted.release();
        }
    }

    @Override
    public void commitBuffer(int length) throws IOException {
        updateSequence();
        // Each committed length feeds the bitrate window reported by getBitrate.
        mAverageBitrate.push(length);
        synchronized (mFifoLock) {
            if (++mBufferIn >= mBufferCount) {
                mBufferIn = 0;
            }
            mBufferCommitted.release();
            if (mThread == null) {
                mThread = new Thread(this);
                mThread.start();
            }
        }
    }

    @Override
    public long getBitrate() {
        // Bits per second over roughly the last 5 s, as computed by AverageBitrate.
        return mAverageBitrate.average();
    }

    private void updateSequence() {
    }

    /**
     * 更新当前空闲时间戳
     */
    @Override
    public void updateTimestamp(long timestamp) {
        // Writes to the slot at mBufferIn, so it must be called after requestBuffer and before the
        // commit that advances the index.
        mTimestamps[mBufferIn] = timestamp;
    }

    @Override
    public void markNextPacket() {
    }

    public static String getLocalMacAddressFromBusybox() {
        String result = "";
        String Mac;
        // Returns "" when the command cannot run, and "network error!!" when its output has no
        // HWaddr line.
        result = callCmd("busybox ifconfig", "HWaddr");

        //如果返回的result == null，则说明网络不可取
        if (result == null) {
            return "network error!!";
        }

        //对该行数据进行解析
        if (result.length() > 0 && result.contains("HWaddr") == true) {
            // Keeps the text after "HWaddr" and drops the line's final character.
            Mac = result.substring(result.indexOf("HWaddr") + 6, result.length() - 1);
            result = Mac;
            Log.i(TAG, "Mac : " + Mac + "Mac.length: " + Mac.length());
        }
        return result;
    }

    private static String callCmd(String cmd, String filter) {
        String result = "";
        String line = "";
        Process proc = null;
        BufferedReader br = null;
        try {
            // Starts the shell command as a child process and reads its standard output as text.
            proc = Runtime.getRuntime().exec(cmd);
            InputStreamReader is = new InputStreamReader(proc.getInputStream());
            br = new BufferedReader(is);

            // Stops at the first line containing the filter or at the end of output.
            while ((line = br.readLine()) != null && line.contains(filter) == false) {
                Log.i(TAG, "line : " + line);
            }

            // This is the matching line, or null if the output ended without one.
            result = line;
            Log.i(TAG, "result : " + result);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (proc != null) proc.destroy();
        }
        return result;
    }

    public int getFreeStation() {
        int nResult = 0;
        // One command object is shared by every control request, so its reply state belongs to
        // whichever request built a packet last.
        if (mCommand == null) mCommand = new SMSNetCommand();

        String strCmd = String.format(Locale.CHINA,
                "<TYPE>GetFreeStation</TYPE>" +
                        "<DVRIP>02-00-00-00-00-01</DVRIP>" +
                        "<DVRPort>5050</DVRPort>" +
                        "<Aliases>android_test</Aliases>");

        // The packet and the awaited reply are both type 15; handleRecvData delivers the reply,
        // and this thread waits up to RESPONSE_WAIT_TIME ms for it.
        mCommand.createSendData((byte) 15, (byte) 15, strCmd);
        Log.e(TAG, "mCommand.getSendBuffer()===========" + mCommand.getSendBuffer());
        // 发送数据
        sendData(mCommand.getSendBuffer());

        // 等待回复数据
        if (mCommand.waitCmd(RESPONSE_WAIT_TIME)) {
            // 处理回复数据
            String strResponse = mCommand.getResponseXML();

            Log.e(TAG, "strResponse======" + mCommand.getResponseXML());

            try {
                InputStream resultStream = new ByteArrayInputStream(strResponse.getBytes("GB2312"));
                XmlPullParser xmlParser = Xml.newPullParser();
                xmlParser.setInput(resultStream, "GB2312");
                int eventCode = xmlParser.getEventType();

                // Walks the parse events until END_DOCUMENT, whose value is 1.
                while (1 != eventCode) {
                    switch (eventCode) {
                        case XmlPullParser.START_TAG:
                            if ("Station".equals(xmlParser.getName())) {
                                String sNum = xmlParser.nextText();
                                // A non-numeric Station value throws, and the catch below leaves
                                // nResult at its earlier value.
                                nResult = Integer.parseInt(sNum);
                                Log.e(TAG, "缓冲标识号>>>>> " + nResult);
                            }
                            break;
                        default:
                            break;
                    }
                    eventCode = xmlParser.next(); // 类似于java中的迭代器
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // Result is 0 on timeout, on a reply with no Station tag or on a parse error.
        return nResult;
    }


    private boolean sendAvProperty() {
        boolean bResult = false;
        if (mCommand == null) mCommand = new SMSNetCommand();

        String strCmd = String.format(Locale.CHINA,
                "<?xml version=\"1.0\" encoding=\"GB2312\" standalone=\"yes\"?>\n" +
                        "<TYPE>SetAvProperty</TYPE>" +
                        "<DVRIP>02-00-00-00-00-01</DVRIP>" +
                        "<DVRPort>5050</DVRPort>" +
                        "<DirectAVDVRChns>1</DirectAVDVRChns>" +
                        "<DirectAVDVRType>27</DirectAVDVRType>" +
                        "<DirectAVName>02-00-00-00-00-01</DirectAVName>" +
                        "<DirectAVChnNO>0</DirectAVChnNO>" +
                        "<VideoCodeID>28</VideoCodeID>" +
                        "<VideoWidth>" + 1280 + "</VideoWidth>" +
                        "<VideoHeight>" + 720 + "</VideoHeight>" +
                        "<FrameInterval>30</FrameInterval>" +
                        "<AudioCodeID>86018</AudioCodeID>" +
                        "<iAudioHZ>8000</iAudioHZ>" +
                        "<iAudioBitWidth>16</iAudioBitWidth>" +
                        "<iAudioChns>1</iAudioChns>" +
                        "<iAudioBitRate>96000</iAudioBitRate>" +
                        "<AccountGroupNo>1</AccountGroupNo>");
        // Sends a fixed description of the stream: 1280x720 video and 8000 Hz, 16-bit, one-channel
        // audio.
        mCommand.createSendData((byte) 15, (byte) 15, strCmd);

        // 发送数据
        sendData(mCommand.getSendBuffer());

        // 等待回复数据
        if (mCommand.waitCmd(RESPONSE_WAIT_TIME)) {
            // 处理回复数据
            String strResponse = mCommand.getResponseXML();

            Log.e(TAG, "sendAvProperty: " + strResponse);
            // Any reply text containing "Success" counts; a timeout or other text gives false.
            if (strResponse.contains("Success")) {
                bResult = true;
            }
        }


        return bResult;

    }


    @Override
    public int getRefers() {

        // Limits the request to one every 2,000,000,000 ns, i.e. 2 s.
        if (System.nanoTime() - heartbetTime > 2000000000) {
            // 定时请求接收端数量，回复在handleRecvData中处理
            if (mCommand == null) mCommand = new SMSNetCommand();

            String strCmd = String.format(Locale.CHINA,
                    "<?xml version=\"1.0\" encoding=\"GB2312\" standalone=\"yes\"?>" +
                            "<TYPE>GetStationRefers</TYPE>");

            // No waitCmd here, so this call never blocks; it does reset the shared command's wait
            // state.
            mCommand.createSendData((byte) 15, (byte) 15, strCmd);

            sendData(mCommand.getSendBuffer());
            heartbetTime = System.nanoTime();

        }

        // Returns the count from the most recent reply handled by handleRecvData, which may
        // predate this request.
        return nRefers;
    }


    /**
     * 写入数据
     *
     * @param data       待传输的数据
     * @param frameType  数据类型
     * @param ts         时间戳 ns
     * @param frameLen   数据长度
     */
    @Override
    public synchronized void sendFrame(byte[] data, int frameType, long ts, int frameLen) {

        // Header of a media packet: type 16 at offset 6 and the caller's frame type at offset 7.
        ByteBuffer smsHeadBuffer = ByteBuffer.wrap(smsHead);
        smsHeadBuffer.order(null);
        smsHeadBuffer.putInt(28); //数据包长度
        smsHeadBuffer.put((byte) 0);//保留字段
        smsHeadBuffer.put((byte) 9);    //协议版本
        smsHeadBuffer.put((byte) 16);
        smsHeadBuffer.put((byte) frameType);
        // The nanosecond timestamp is turned into milliseconds and split into high and low 32-bit
        // halves at offsets 8 and 12; 5,000,000,000 ns gives 0 and 5000.
        smsHeadBuffer.putInt((int) (ts / 1000000 >>> 32));
        smsHeadBuffer.putInt((int) (ts / 1000000 & 0xFFFFFFFFL));
        smsHeadBuffer.put(24, (byte) 1);    // 起始数据帧
        smsHeadBuffer.put(25, (byte) 0);    // 最后一帧数据
        // After the two ints the position is 16, so these zero offsets 16 and 17; the flags were
        // set by absolute index.
        smsHeadBuffer.put((byte) 0);
        smsHeadBuffer.put((byte) 0);

        int nFrameSend = 0;
        int nOffSet = 28;
        int nFrameLen = frameLen;
        int nSendLen = 0;

        // May send a refresh request, but the count used below is the one already cached.
        getRefers();// 刷新接收端数量

        // Nothing is sent for an empty frame or while no receivers are known.
        while (nRefers > 0 && nFrameSend < nFrameLen) {
            nOffSet = 28;
            // A 20000-byte frame goes out as 8192, 8192 and 3616 bytes, with the last flag set
            // only on the third chunk; a frame of exactly 8192 bytes is one chunk flagged both
            // first and last.
            if (nFrameSend + 8192 >= nFrameLen) {
                nSendLen = nFrameLen - nFrameSend;
                smsHeadBuffer.put(25, (byte) 1);
                nOffSet += nSendLen;// 分包发送，长度
            } else {
                nOffSet += 8192;
            }

            // Offset 0 holds header plus chunk length: 8220 for a full chunk, 3644 for a 3616-byte
            // tail.
            smsHeadBuffer.putInt(0, nOffSet);

            ByteBuffer byteBuffer = ByteBuffer.wrap(sendFrameBuffer);
            byteBuffer.order(null);
            byteBuffer.put(smsHead);

            byteBuffer.put(data, nFrameSend, nOffSet - 28);
            updateTimestamp(ts);
            markNextPacket();
            sendFrameData(sendFrameBuffer);
            if (nRefers > 0) {
            }
            nFrameSend += 8192;
            // Only the first chunk of a frame carries the start flag; both flags are set again at
            // the start of the next call.
            smsHeadBuffer.put(24, (byte) 0);    // 非起始数据帧
        }
    }

    /**
     * Splits the received bytes into whole packets, each starting with its 4-byte total length.
     * For a 100-byte input whose first packet is 60 bytes long and whose second claims 50, it
     * handles the first, moves the 40 leftover bytes to the front and returns 40. Input under 28
     * bytes is returned untouched.
     */
    @Override
    protected int handleRecvData(byte[] dataBuffer, int nLength) {

        // 分析缓冲区中的所有数据
        if (nLength >= 28) {
            int nOffSet = 0;
            int nRemainLen = nLength;
            ByteBuffer recvBuffer = ByteBuffer.wrap(dataBuffer, 0, nLength);
            recvBuffer.order(null);
            int nPacketLen;
            int nCurPacketDataLen; //!<去除包头有效xml字符串长度
            while (nRemainLen >= 28) {  // 只要还存在数据头

                nPacketLen = recvBuffer.getInt(nOffSet);
                // A length smaller than the header cannot be a packet, so everything buffered is
                // dropped and 0 is returned.
                if (nPacketLen < 28) {  // 垃圾数据，丢弃
                    nRemainLen = 0;
                    nOffSet = nLength;
                    break;
                }
                // An incomplete packet stays for the next call.
                if (nRemainLen < nPacketLen) { // 原始包中的数据还没有收完，跳出循环进行压缩
                    break;
                }
                nCurPacketDataLen = nPacketLen - 28;
                // Offset 6 holds the command type, as written by SMSNetCommand.
                byte byCmdType = recvBuffer.get(nOffSet + 6);
                switch (byCmdType) {
                    case 9:
                    case 15:
                        // This wakes any waitCmd on the shared command, whether or not the reply
                        // answers the request it sent.
                        mCommand.setRecvData(dataBuffer, nOffSet, nCurPacketDataLen);
                        // 处理返回数据
                        String strResponse = mCommand.getResponseXML();
                        try {
                            InputStream resultStream = new ByteArrayInputStream(strResponse.getBytes("GB2312"));
                            XmlPullParser xmlParser = Xml.newPullParser();
                            xmlParser.setInput(resultStream, "GB2312");
                            int eventCode = xmlParser.getEventType();

                            eventCode = xmlParser.getEventType();
                            while (1 != eventCode) {
                                switch (eventCode) {
                                    case XmlPullParser.START_TAG:
                                        // Any reply carrying a Refers tag updates the receiver
                                        // count that gates sendFrame.
                                        if ("Refers".equals(xmlParser.getName())) {
                                            String sNums;
                                            sNums = xmlParser.nextText();
                                            nRefers = Integer.parseInt(sNums);
                                        }
                                        break;
                                    default:
                                        break;
                                }

                                eventCode = xmlParser.next(); // 类似于java中的迭代器
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
                nRemainLen -= nPacketLen;
                nOffSet += nPacketLen;
            }
            // 如果还有剩余数据（半个包），把数据压缩到头部
            if (nRemainLen > 0) {
                // compact copies the bytes from nOffSet up to nLength to index 0 of dataBuffer.
                recvBuffer.position(nOffSet);
                recvBuffer.compact();
            }

            // The return value is how many unparsed bytes now sit at the start of the buffer.
            nLength = nRemainLen;

        }
        return nLength;
    }

    @Override
    public void run() {
        long delta = 0;
        Statistics stats = new Statistics(50, 3000);
        try {
            // The initial delay lets up to mCacheSize ms of slots queue before draining starts.
            Thread.sleep(mCacheSize);
            // Ends when no buffer is committed for 4 s. If a commit arrived meanwhile a new thread
            // takes over; otherwise the thread clears itself and the FIFO, so the next commit starts
            // a fresh one.
            while (mBufferCommitted.tryAcquire(4, TimeUnit.SECONDS)) {
                // The first slot has no predecessor, so it is neither measured nor paced.
                if (mOldTimestamp != 0) {
                    // We use our knowledge of the clock rate of the stream and the difference between two timestamps to
                    // compute the time lapse that the packet represents.
                    if ((mTimestamps[mBufferOut] - mOldTimestamp) > 0) {
                        stats.push(mTimestamps[mBufferOut] - mOldTimestamp);
                        // Slots 33,333,333 ns apart average 33.3 ms; minus the 2 ms margin that
                        // gives a 31 ms sleep.
                        long d = stats.average() / 1000000;
                        if (mCacheSize > 0) Thread.sleep(d);
                    } else if ((mTimestamps[mBufferOut] - mOldTimestamp) < 0) {
                        Log.e(TAG, "TS: " + mTimestamps[mBufferOut] + " OLD: " + mOldTimestamp);
                    }
                    delta += mTimestamps[mBufferOut] - mOldTimestamp;
                    // The running sum is cleared once it passes 0.5 s or goes negative.
                    if (delta > 500000000 || delta < 0) {
                        delta = 0;
                    }
                }
                mOldTimestamp = mTimestamps[mBufferOut];
                // Post-increment means the first 31 slots are drained without being sent, and
                // sending starts with the 32nd.
                if (mCount++ > 30 && mTransport != TRANSPORT_UDP) {
                    sendFrameData(mBuffers[mBufferOut]);
                    mnLastDataTime = System.nanoTime();
                }
                if (++mBufferOut >= mBufferCount) mBufferOut = 0;
                // Frees the slot only after it has been sent, which unblocks a waiting
                // requestBuffer.
                mBufferRequested.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        synchronized (mFifoLock) {
            if (mBufferCommitted.availablePermits() > 0) {
                mThread = new Thread(this);
                mThread.start();
            } else {
                mThread = null;
                resetFifo();
            }
        }
    }

    private void sendTCP() {
        // Writes the whole slot at mBufferOut under the stream's lock; a write failure is ignored.
        synchronized (mOutputStream) {
            int len = mBuffers[mBufferOut].length;
            try {
                mOutputStream.write(mBuffers[mBufferOut], 0, len);
            } catch (Exception e) {
                return;
            }
        }
    }


    // Puts a long into buffer[begin, end), most significant byte first.
    private void setLong(byte[] buffer, long n, int begin, int end) {
        // Fills from the last index backwards: n = 258 with begin 0 and end 2 gives bytes 1 and 2.
        for (end--; end >= begin; end--) {
            buffer[end] = (byte) (n % 256);
            n >>= 8;
        }
    }

    /**
     * Keeps a running mean of pushed time spans in ns, corrected now and then against the wall
     * clock.
     */
    protected static class Statistics {
        public final static String TAG = "Statistics";
        private int count = 500, c = 0;
        private float m = 0, q = 0;
        private long elapsed = 0;
        private long start = 0;
        private long duration = 0;
        private long period = 6000000000L;
        private boolean initoffset = false;

        public Statistics(int count, long period) {
            this.count = count;
            // The period is given in ms and stored in ns: 3000 becomes 3,000,000,000.
            this.period = period * 1000000L;
        }

        public void push(long value) {
            duration += value;
            elapsed += value;
            // Once the summed values pass the period, the drift between the real time since start
            // and the pushed total is taken off this value. On the first pass start and duration
            // have just been reset, so nothing is taken off.
            if (elapsed > period) {
                elapsed = 0;
                long now = System.nanoTime();
                if (initoffset == false || now - start < 0) {
                    start = now;
                    duration = 0;
                    initoffset = true;
                }
                value -= (now - start) - duration;
            }
            if (c < 40) {
                // We ignore the first 40 measured values because they may not be accurate
                c++;
                m = value;
            } else {
                // From the 41st push, q starts at 0 and climbs to count, so the mean weights the
                // history up to count times the new value; with count 50 each new value then
                // carries 1/51 of the weight.
                m = (m * q + value) / (q + 1);
                if (q < count) q++;
            }
        }

        public long average() {
            // Subtracts a 2 ms margin (2,000,000 ns) and never goes below 0.
            long l = (long) m - 2000000;
            return l > 0 ? l : 0;
        }
    }

    /**
     * Bitrate over a ring of time buckets, each closed once more than 200 ms has passed.
     */
    protected static class AverageBitrate {

        private final static long RESOLUTION = 200;

        private long mOldNow, mNow, mDelta;
        private int mCount, mTotal;
        private int mIndex, mSize;
        private long[] mElapsedSum;
        private long[] mSumArray;

        public AverageBitrate() {
            // 5000 / 200 gives 25 buckets, a window of about 5 s.
            mSize = 5000 / ((int) RESOLUTION);
            reset();
        }

        public AverageBitrate(int delay) {
            // delay is in ms; 2000 gives 10 buckets.
            mSize = delay / ((int) RESOLUTION);
            reset();
        }

        public void reset() {
            mSumArray = new long[mSize];
            mElapsedSum = new long[mSize];
            mNow = SystemClock.elapsedRealtime();
            mOldNow = mNow;
            mCount = 0;
            mDelta = 0;
            mTotal = 0;
            mIndex = 0;
        }

        public void push(int length) {
            mNow = SystemClock.elapsedRealtime();
            // The first push only records the time, so its length is not counted.
            if (mCount > 0) {
                mDelta += mNow - mOldNow;
                mTotal += length;
                // Closes the bucket once more than 200 ms has gathered, storing its bytes and
                // elapsed ms, then moves cyclically to the next.
                if (mDelta > RESOLUTION) {
                    mSumArray[mIndex] = mTotal;
                    mTotal = 0;
                    mElapsedSum[mIndex] = mDelta;
                    mDelta = 0;
                    mIndex++;
                    if (mIndex >= mSize) mIndex = 0;
                }
            }
            mOldNow = mNow;
            mCount++;
        }

        public int average() {
            long delta = 0, sum = 0;
            for (int i = 0; i < mSize; i++) {
                sum += mSumArray[i];
                delta += mElapsedSum[i];
            }
            // Bytes × 8 bits × 1000 ms per s over elapsed ms: 625,000 bytes over 5000 ms gives
            // 1,000,000 bit/s.
            return (int) (delta > 0 ? 8000 * sum / delta : 0);
        }
    }


}
