/*
 * Runs one device session on top of the inherited network client: login, keepalive, reading and
 * changing settings, live preview, playback, two-way audio and recording search. Most requests
 * build a command in the shared netCmd, send it as a CPacket while holding the inherited lock, and
 * then call waitCmd. Meanwhile netRecv parses the reply whose command code equals curCmd back into
 * netCmd and sets bResult. In every reply checked here, a nonzero getResult() means the device
 * accepted the command. login must succeed first: it sets nLoginId and devType, which later
 * requests carry or branch on, and it starts a heartbeat timer that logout cancels.
 */
package com.belsalin.netsdk;

import android.content.Context;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Keeps per-session state over CNetClient. The inherited lock serializes every use of netCmd,
 * while realplayListLock and vodListLock separately guard the lists of running streams.
 */
public class CDevCtrl extends CNetClient {
    private final String TAG = "CDevCtrl";
    /**
     * 多久没有收到数据认为断线，单位毫秒
     */
    private final int SHAKEHAND_MAINTAIN_THRESHOLD = 20000;
    /**
     * 心跳包发送间隔，单位毫秒
     */
    private final int SHAKEHAND_SEND_INTERVAL = 5000;
    // 心跳发送及断线检测计时器
    private Timer mTimerShakeHand;
    // 通道实时预览列表
    private List<RealPlay> realplayList = new ArrayList<RealPlay>();
    /**
     * Guards realplayList. Because it is reentrant, logout can hold it while stop() locks it again
     * for each entry.
     */
    private Lock realplayListLock = new ReentrantLock();
    // 通道回放列表
    private List<Vod> vodList = new ArrayList<Vod>();
    /**
     * Guards vodList the same way, for both logout and stopVod.
     */
    private Lock vodListLock = new ReentrantLock();
    // 录像查询结果
    private List<ProtRecFile> recfileList = new ArrayList<ProtRecFile>();
    // 命令类
    private NetDataCommand netCmd = new NetDataCommand();
    // 握手命令类
    private NetDataCommand shakeHandCmd = new NetDataCommand();
    // 设备信息
    private ProtDeviceInfo devInfo = new ProtDeviceInfo();
    /**
     * Filled by getNetCfg during login, and getSerialNo reads from it. Before a successful login
     * it holds only what a fresh ProtNetInfo holds.
     */
    private ProtNetInfo devNetInfo = new ProtNetInfo();
    // 语音对讲类
    private Voice mTalkback = null;
    // 设备当前的状态回调
    private IStreamDataCallback mDeviceCallback = null;

    public CDevCtrl(Context context) {
	}

	// 录像查询相关变量
    private int recChannel = 0;
    private int recFileType = 0;
    /**
     * Starts as the caller's Calendar, but getFile replaces it with a new instance each time it
     * advances a day, so the caller's object is never changed.
     */
    private Calendar recStartTime = null;
    private Calendar recEndTime = null;
    /**
     * Set by findfile and cleared by stopFindFile. It gates getFile and also ends the paging loop
     * in findOneDay.
     */
    private boolean bRecFinding = false;

    // 定时发送握手命令的TimerTask
    private void setShakeHandTimer() {
        // Only one timer per session; setShakeHandTimer does nothing while a timer is already
        // running.
        if (mTimerShakeHand == null) {
            mTimerShakeHand = new Timer();
            TimerTask taskShakeHand = new TimerTask() {
				public void run() {
                    CPacket packet = new CPacket();
                    // The heartbeat uses its own shakeHandCmd, so the timer thread never
                    // overwrites netCmd while another thread is waiting on a reply in it. That is
                    // also why this path does not take lock.
                    shakeHandCmd.create(nLoginId, (short) 255, null);
                    // Only the 16 header bytes are packed because command 255 carries no payload.
                    // netRecv ignores replies with code 255, so they never complete a pending
                    // request.
                    packet.pack(shakeHandCmd.getByteArrayData(), 16);
                    send(packet);
                    Log.e(TAG, CDevCtrl.this + "send shakehand cmd");
                    // 检测到断线
                    if (System.currentTimeMillis() - lastConnTime > SHAKEHAND_MAINTAIN_THRESHOLD) {
                        // The field is copied to a local first, so a logout that sets it to null
                        // between the check and the call cannot cause a NullPointerException.
                        IStreamDataCallback callback = mDeviceCallback;
                        if (callback != null) {
                            Log.e(TAG, CDevCtrl.this + "notify device disconnect");
                            // Disconnect is reported as event code 4608 with no data. The timer
                            // keeps running afterwards.
                            callback.dataCallback(4608, null, 0, 0);
                        }
                    }
                }
            };
            // The first heartbeat goes out immediately, then one every SHAKEHAND_SEND_INTERVAL ms.
            mTimerShakeHand.schedule(taskShakeHand, 0, SHAKEHAND_SEND_INTERVAL);
        }
    }

    // 取消心跳命令的TimerTask
    private void cancelShakeHandTimer() {
        if (mTimerShakeHand != null) {
            mTimerShakeHand.cancel();
            // The field is reset to null because a cancelled java.util.Timer cannot be scheduled
            // again. The next setShakeHandTimer call then creates a new one.
            mTimerShakeHand = null;
        }
    }

    // 获取登录用的MD5密钥
    private byte[] getMD5() {
        byte[] bs = null;
        // Login id 0 is used because no session id exists yet when the key is requested.
        netCmd.create(0, (short) 64, null);
        CPacket packet = new CPacket();
        packet.pack(netCmd.getByteArrayData(), netCmd.getLen());
        lock.lock();
        send(packet);
        waitCmd((short) 64);
        lock.unlock();
        // The connection is closed once the key reply arrives. login then reconnects before it
        // sends credentials.
        close();
        // bResult is the inherited flag that netRecv sets when the awaited reply is parsed. If it
        // is false or the device refused, the method returns null.
        if (bResult && netCmd.getResult() != 0) {
            try {
                Thread.sleep(200);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // login only uses the first byte of this array.
            bs = netCmd.getLparam();
        }

        return bs;
    }

    // 获取网络相关配置
    private int getNetCfg() {
        int nRet = 0;
        lock.lock();
        netCmd.create(nLoginId, (short) 40, null);
        CPacket packet = new CPacket();
        packet.pack(netCmd.getByteArrayData(), netCmd.getLen());
        send(packet);
        // Returns -10 on timeout and otherwise the raw result, so a nonzero return means success
        // here, unlike login's return codes. devNetInfo is parsed only on success.
        if (!waitCmd((short) 40)) {
            nRet = -10;// 超时
        } else {
            nRet = netCmd.getResult();
            if (nRet != 0) {
                try {
                    devNetInfo.parse(netCmd.getLparam());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        lock.unlock();
        return nRet;
    }

    // 获取设备类型：0 DVR，1 IPC，2 NVR
    private boolean getDevType() {
        boolean bGet = false;
        CPacket packet = new CPacket();
        lock.lock();
        netCmd.create(nLoginId, (short) 113, null);
        packet.pack(netCmd.getByteArrayData(), netCmd.getLen());
        send(packet);
        if (waitCmd((short) 113)) {
            if (netCmd.getResult() != 0)
                bGet = true;
            else
                bGet = false;
            if (bGet) {
                // Order null gives little-endian order, because ByteBuffer treats anything other
                // than BIG_ENDIAN as little-endian. Every reply read with this call is decoded
                // that way.
                ByteBuffer byBuf = ByteBuffer.wrap(netCmd.getLparam());
                byBuf.order(null);
                int n = byBuf.getShort(0);
                // The default is 2. The 16-bit check can set 0, and the 32-bit check on the same
                // first bytes then overrides it. For example, if the int at offset 0 is 0x406, the
                // result is 1 whatever the short matched.
                devType = 2;
                if (n == 0x5437 || n == 0x5438 || n == 0x5439)
                    devType = 0;
                n = byBuf.getInt(0);
                if (n == 0x406 || n == 0x407 || n == 0x1CE9)
                    devType = 1;
                if (n == 0x7352564E)
                    devType = 2;
            }
        }
        lock.unlock();

        return bGet;
    }

    public String getDevName() {
        String name = "";
        // Passing null puts optDevName in read mode, where it returns the raw 32-byte name field.
        byte[] byName = optDevName(null);
        if (byName != null) {
            int nCounts = byName.length;
            // The first zero byte ends the name. For example, "cam1" followed by zeros gives
            // nCounts 4; if there is no zero byte, all 32 bytes are decoded.
            for (int i = 0; i < byName.length; i++) {
                if (byName[i] == 0) {
                    nCounts = i;
                    break;
                }
            }
            try {
                // mEncodeType 1 selects GB2312 and any other value selects UTF-8. A decoding
                // exception leaves the name as "".
                if (nCounts == 0)
                    name = "";
                else if (devInfo.mEncodeType == 1)
                    name = new String(byName, 0, nCounts, "GB2312");
                else
                    name = new String(byName, 0, nCounts, "UTF-8");
            } catch (Exception e) {
            }
        }
        return name;
    }

    /**
     * Reads the device name when name is null. Otherwise it writes it with a read-modify-write:
     * fetch the current block, replace its 32 name bytes and send the block back. It returns the
     * 32 name bytes on success and null on any failure or timeout.
     */
    private byte[] optDevName(String name) {
        boolean bRet = false;
        CPacket packet = new CPacket();
        byte[] byName = new byte[32];
        short getCmd = 38;
        short setCmd = 39;
        // The encoded name is cut to at most 32 bytes, and the rest of byName stays zero-padded.
        if (name != null) {
            try {
                int len = 0;
                if (devInfo.mEncodeType == 1) {
                    len = name.getBytes("GB2312").length;
                    System.arraycopy(name.getBytes("GB2312"), 0, byName, 0, len > 32 ? 32
                            : len);
                } else {
                    len = name.getBytes("UTF-8").length;
                    System.arraycopy(name.getBytes("UTF-8"), 0, byName, 0, len > 32 ? 32 : len);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // When devType is 2, the get/set pair 198/199 replaces 38/39.
        if (devType == 2) {
            getCmd = 198;
            setCmd = 199;
        }
        lock.lock();
        netCmd.create(nLoginId, getCmd, null);

        packet.pack(netCmd.getByteArrayData(), netCmd.getLen());
        send(packet);
        if (waitCmd(getCmd)) {
            if (netCmd.getResult() != 0) {
                // The view is limited to getDataLen(), so bytes past the real payload are never
                // read or copied.
                ByteBuffer byBuf = ByteBuffer.wrap(netCmd.getLparam(), 0, netCmd.getDataLen());
                byBuf.order(null);
                if (name == null) {
                    // Skips the leading 4-byte field; the 32 name bytes follow it.
                    byBuf.getInt();
                    byBuf.get(byName, 0, byName.length);
                    bRet = true;
                } else {
                    // The payload is copied into buf, which becomes the body of the set command
                    // with only the name bytes replaced.
                    byte[] buf = new byte[netCmd.getDataLen()];
                    byBuf.get(buf);
                    byBuf = ByteBuffer.wrap(buf);
                    byBuf.order(null);
                    byBuf.getInt();
                    // After getInt the position is 4, so the name overwrites bytes 4 to 35 of the
                    // copied block.
                    byBuf.put(byName, 0, byName.length);
                    netCmd.create(nLoginId, setCmd, buf);
                    packet.pack(netCmd.getByteArrayData(), netCmd.getLen());
                    send(packet);
                    if (waitCmd(setCmd)) {
                        if (netCmd.getResult() != 0) {
                            bRet = true;
                        } else {
                            bRet = false;
                        }
                    }
                }

            }
        }
        lock.unlock();
        // A failed get, a refused set or a timeout all return null, which setDevName turns into
        // false.
        if (!bRet)
            byName = null;
        return byName;
    }

    public boolean setDevName(String name) {
        // A null or empty name is rejected before any network traffic.
        if (name == null || name.equals(""))
            return false;
        return optDevName(name) != null;
    }

    public boolean setChannelName(int channel, String name) {
        boolean bSet = false;
        CPacket packet = new CPacket();
        byte[] byName = new byte[32];
        short getCmd = 42;
        short setCmd = 43;
        try {
            int len;
            if (devInfo.mEncodeType == 1) {
                len = name.getBytes("GB2312").length;
                System.arraycopy(name.getBytes("GB2312"), 0, byName, 0,
                        len > 32 ? 32 : len);
            } else {
                len = name.getBytes("UTF-8").length;
                System.arraycopy(name.getBytes("UTF-8"), 0, byName, 0,
                        len > 32 ? 32 : len);
            }
        } catch (Exception e) {
            Log.e(TAG, "setChannelName: " + e.getClass().toString());
        }
        if (devType == 2) {
            getCmd = 210;
            setCmd = 211;
        }
        // The channel is sent as a single byte in the get request, so only its low 8 bits reach
        // the device.
        byte[] byChannel = { (byte) channel };
        lock.lock();
        netCmd.create(nLoginId, getCmd, byChannel);
        packet.pack(netCmd.getByteArrayData(), netCmd.getLen());
        send(packet);
        if (waitCmd(getCmd)) {
            if (netCmd.getResult() != 0) {
                byte[] buf = new byte[netCmd.getDataLen()];
                ByteBuffer byBuf = ByteBuffer.wrap(netCmd.getLparam(), 0,
                        netCmd.getDataLen());
                byBuf.order(null);
                byBuf.get(buf);
                byBuf = ByteBuffer.wrap(buf);
                byBuf.order(null);
                // Only in non-NVR replies does a channel byte come before the 4-byte field. The
                // name therefore starts at offset 5 there and at offset 4 for NVR.
                if (devType != 2) {
                    byBuf.get();
                }
                byBuf.getInt();
                byBuf.put(byName, 0, byName.length);
                netCmd.create(nLoginId, setCmd, buf);
                packet.pack(netCmd.getByteArrayData(), netCmd.getLen());
                send(packet);
                if (waitCmd(setCmd)) {
                    if (netCmd.getResult() != 0) {
                        bSet = true;
                    } else {
                        bSet = false;
                    }
                }
            }
        }
        lock.unlock();
        return bSet;
    }

    /**
     * 登录设备
     *
     * @param host
     *            设备地址
     * @param port
     *            端口号
     * @param name
     *            设备用户名
     * @param pwd
     *            设备密码
     * @param alarmCB
     *            设备状态回调接口
     * @return 0 登录成功，其他为错误码
     */
    // 登录流程说明：连接设备，获取MD5，重新连接后登录，登录成功后启动心跳。
    public int login(String host, int port, String name, String pwd,
			IStreamDataCallback alarmCB) {
        // Returns 0 on success, -17 for a null argument, -7 for connect, key or unknown failures,
        // -10 on timeout, and -2, -1 or -105 for device refusals.
        int nRet = 0;
        if (host == null || name == null || pwd == null) {
            nRet = -17;
            return nRet;
        }
        if (!createConnect(host, port)) {// 创建连接
            nRet = -7;
            return nRet;
        }
        // 保存设备状态回调函数
        mDeviceCallback = alarmCB;
        // 获得MD5，也就是鉴权ID
        byte[] md5Key = getMD5();
        if (md5Key == null) {
            nRet = -7;
            return nRet;
        }
        // A second connection is needed because getMD5 closed the one used to fetch the key.
        if (!createConnect()) {// 重新建立连接
            nRet = -7;
            return nRet;
        }
        // 登录
        ProtLogUser user = new ProtLogUser(name, pwd, md5Key[0]);
        byte[] buf = user.getData();
        netCmd.create(nLoginId, (short) 0, buf);
        CPacket packet = new CPacket();
        packet.pack(netCmd.getByteArrayData(), netCmd.getLen());
        lock.lock();
        send(packet);
        if (waitCmd((short) 0)) {
            if (netCmd.getResult() != 0) {
                Log.e(TAG, this + " device connect bind port:" + nLocalPort);
                // The session id comes from the reply; every later command, including the
                // heartbeat, is created with it.
                nLoginId = netCmd.getUsrID();
                try {
                    devInfo.parse(netCmd.getLparam());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // getDevType runs first because devType decides which commands the later name and
                // video-parameter calls use. The heartbeat starts only after these queries.
                getDevType();
                getNetCfg();
                setShakeHandTimer();
            } else {
                ByteBuffer byBuf = ByteBuffer.wrap(netCmd.getLparam());
                byBuf.order(null);
                // The first reply byte is the refusal reason. Both the positive and the negative
                // code map to the same return value; for example, 3 or -103 gives -1.
                switch (byBuf.get()) {
                case 1:
                case -101:
                    nRet =  -2;// 用户名或密码不对
                    break;
                case 2:
                case -102:
                    nRet =  -2; // 用户名或密码不对
                    break;
                case 3:
                case -103:
                    nRet =  -1;
                    break;
                case 4:
                case -104:
                    nRet =  -1;
                    break;
                case 5:
                case -105:
                    nRet =  -105;
                    break;
                default:
                    nRet =  -7;
                }
            }
        } else {
            nRet =  -10;
        }
        lock.unlock();
        // Any nonzero result, including a timeout, closes the connection, so a failed login leaves
        // no open socket.
        if (nRet != 0) {
            close();
        }

        return nRet;

    }

    // 请求指定通道的关键帧
    private void makeKeyframe(int channel) {
        lock.lock();
        netCmd.create(nLoginId, (short) 6, null);
        byte[] byBuf = netCmd.getByteArrayData();
        // The first 16 bytes are the command header, the same 16 bytes the heartbeat sends. The
        // channel goes in byte 16, so 17 bytes are packed.
        byBuf[16] = (byte) channel;
        CPacket packet = new CPacket();
        packet.pack(byBuf, 17);
        send(packet);
        lock.unlock();
    }

    /**
     * 视频播放
     *
     * @param channel
     *            通道号
     * @param streamType
     *            码流类型
     * @param realCB
     *            视频数据回调
     * @return RealPlay，失败返回null
     * @throws Exception
     */

    public RealPlay play(int channel, int streamType, IStreamDataCallback realCB)
            throws Exception {
        RealPlay preview = new RealPlay(this, channel, streamType, realCB);
        if (!preview.play()) {
            preview = null;
        } else {
            // A key frame is requested for the new stream right after it starts. The stream is
            // listed only if RealPlay.play() succeeded; otherwise null is returned.
            makeKeyframe(channel);
            realplayListLock.lock();
            realplayList.add(preview);
            realplayListLock.unlock();
        }
        return preview;
    }

    /**
     * 停止视频播放
     * 
     * @param play
     * @return boolean
     */
    public boolean stop(RealPlay play) {
        boolean bDelete = false;
        realplayListLock.lock();
        // Only streams started by play are stopped. An unknown or already stopped RealPlay sends
        // nothing, yet the method still returns true.
        if (realplayList.contains(play)) {
            bDelete = true;
            realplayList.remove(play);
        }
        realplayListLock.unlock();
        if (bDelete) {
            CPacket packet = new CPacket();
            packet.pack(play.getStopCmd(), 20);
            lock.lock();
            send(packet);
            lock.unlock();
            // The device is told to stop first, using the 20-byte stop command from the RealPlay,
            // and only then is the local side stopped.
            play.stop();
        }
        return true;
    }

    /**
     * 获取设备SN
     *
     * @return String
     */
    public String getSerialNo() {
        return devNetInfo.getSerialNo();
    }

    // 云台控制
    public boolean PTZCtrl(int channel, int cmd, int speed, int index) {
        // The payload is 17 bytes: the channel byte, then cmd, 0, index and speed as little-endian
        // ints.
        byte[] buf = new byte[4 * 4 + 1];
        ByteBuffer byBuf = ByteBuffer.wrap(buf);
        byBuf.order(null);
        byBuf.put((byte) channel);
        byBuf.putInt(cmd);
        byBuf.putInt(0);
        byBuf.putInt(index);
        byBuf.putInt(speed);
        lock.lock();
        // The command is sent without waiting for a reply, so true only means it was sent.
        netCmd.create(nLoginId, (short) 7, buf);
        CPacket packet = new CPacket();
        packet.pack(netCmd.getByteArrayData(), netCmd.getLen());
        send(packet);
        lock.unlock();
        return true;
    }

    public boolean setVoiceEncode(int encode) {
        boolean bSet = false;
        // For devType 0 nothing is sent and the method returns false.
        if (devType != 0) {
            byte[] byBuf = { (byte) encode };
            CPacket packet = new CPacket();
            lock.lock();
            netCmd.create(nLoginId, (short) 222, byBuf);
            packet.pack(netCmd.getByteArrayData(), netCmd.getLen());
            send(packet);
            if (waitCmd((short) 222)) {
                if (netCmd.getResult() != 0)
                    bSet = true;
                else
                    bSet = false;
            }
            lock.unlock();
        }
        return bSet;
    }

    public boolean startVoice(IStreamDataCallback voiceData) {
        // One Voice object is created and reused. The callback passed on later calls is ignored
        // while it exists.
        if (mTalkback == null) {
            mTalkback = new Voice(this, voiceData);
        }
        return mTalkback.start();
    }

    public boolean sendVoiceData(byte[] voiceData) {
        if (voiceData == null || mTalkback == null)
            return false;
        return mTalkback.sendAudioData(voiceData);
    }

    public boolean stopVoice() {
        if (mTalkback != null) {
            // Command 28 is sent before the local stop. mTalkback is kept, so a later startVoice
            // restarts the same object.
            lock.lock();
            netCmd.create(nLoginId, (short) 28, null);
            CPacket packet = new CPacket();
            packet.pack(netCmd.getByteArrayData(), netCmd.getLen());
            send(packet);
            lock.unlock();
            mTalkback.stop();
        }
        return true;
    }

    /**
     * 启动历史视频播放
     *
     * @param channel
     *            通道号
     * @param fileType
     *            文件类型
     * @param start
     *            开始时间
     * @param stop
     *            结束时间
     * @param vodCB
     *            回放回调函数
     * @return Vod，失败返回null
     * @throws Exception
     */
    public Vod startVod(byte channel, byte fileType, Calendar start,
            Calendar stop, IStreamDataCallback vodCB) throws Exception {
        ProtTime t = new ProtTime();
        // Calendar.MONTH is zero-based, so 1 is added; ProtTime.getTime takes calendar months 1 to
        // 12.
        int nStart = t.getTime(start.get(Calendar.YEAR),
                start.get(Calendar.MONTH) + 1,
                start.get(Calendar.DAY_OF_MONTH),
                start.get(Calendar.HOUR_OF_DAY),
                start.get(Calendar.MINUTE), start.get(Calendar.SECOND));
        int nStop = t.getTime(stop.get(Calendar.YEAR),
                stop.get(Calendar.MONTH) + 1,
                stop.get(Calendar.DAY_OF_MONTH),
                stop.get(Calendar.HOUR_OF_DAY),
                stop.get(Calendar.MINUTE), stop.get(Calendar.SECOND));
        Vod vod = new Vod(this);
        // This local bResult shadows the inherited field that netRecv sets.
        boolean bResult = false;
        try {
            bResult = vod.play(channel, fileType, (byte)0, nStart, nStop, vodCB);
        } catch (Exception e) {
            // If Vod.play throws, the request is retried once with CNetPlayback. An exception from
            // that retry reaches the caller.
            vod = new CNetPlayback(this);
            bResult = vod.play(channel, fileType, (byte)0, nStart, nStop, vodCB);
        }
        if(bResult){
            vodListLock.lock();
            vodList.add(vod);
            vodListLock.unlock();
        }else{
            // A session is listed only if play succeeded. Otherwise null is returned and nothing
            // is added to vodList.
            vod = null;
        }
        return vod;
    }

    /**
     * 获取回放码流的视频帧
     * 
     * @param vod
     * @param num
     * @param type
     * @return boolean
     */
    public boolean getFrame(Vod vod, int num, int type) {
        // Always passes 0 as the first argument to Vod.getFrame.
        return vod.getFrame(0, num, type);
    }

    /**
     * 停止历史视频播放
     * 
     * @param vod
     * @return boolean
     */
    public boolean stopVod(Vod vod) {
        boolean bStop = false;
        vodListLock.lock();
        if (vodList.contains(vod)) {
            bStop = true;
            vodList.remove(vod);
        }
        vodListLock.unlock();
        if (bStop) {
             // The local player stops first. Command 79 is sent only when the Vod supplies stop
             // data.
             vod.stop();
             byte[] cmdStopData = vod.getStopCmdData();
             if (cmdStopData != null) {
                lock.lock();   
                netCmd.create(nLoginId, (short) 79, cmdStopData);
                CPacket packet = new CPacket();
                packet.pack(netCmd.getByteArrayData(), netCmd.getLen());
                send(packet);
                lock.unlock();
             }
        }
        return true;
    }

    /**
     * 查询录像文件
     *
     * @param channel
     *            通道号
     * @param fileType
     *            文件类型
     * @param startTime
     *            开始时间
     * @param endTime
     *            结束时间
     * @return 结束时间早于开始时间返回false，否则返回true
     */
    public boolean findfile(int channel, int fileType, Calendar startTime,
            Calendar endTime) {
        // Only an end before the start is rejected; equal times are accepted.
        if (endTime.before(startTime)) {
            return false;
        }
        recChannel = channel;
        recFileType = fileType;
        recStartTime = startTime;
        recEndTime = endTime;
        // Results from any earlier search are dropped. No request is sent here; getFile queries
        // the device lazily.
        recfileList.clear();
        bRecFinding = true;
        return true;
    }

    /***
     * 获取录像文件
     *
     * @return 下一个录像文件信息，没有更多文件时返回null
     */
    public ProtRecFile getFile() {
        if (!bRecFinding) {
            return null;
        }
        // Queries one calendar day per pass until that day yields files or the range is used up.
        // For example, Mar 1 10:00 to Mar 3 08:00 queries Mar 1 10:00–23:59:59, then all of Mar 2,
        // then Mar 3 00:00:00–08:00.
        while (recfileList.size() == 0) {
            if (recEndTime.before(recStartTime)) {
                return null;
            }
            int got = 0;
            Calendar curEnd = Calendar.getInstance();
            // curEnd is 23:59:59 on the day recStartTime falls on.
            curEnd.set(recStartTime.get(Calendar.YEAR),
                    recStartTime.get(Calendar.MONTH),
                    recStartTime.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
            // On the last day the query ends at recEndTime. recStartTime then moves past
            // recEndTime, so the next call returns null once the queue is empty.
            if (curEnd.after(recEndTime)) {
                got += findOneDay(recStartTime, recEndTime);
                recStartTime = curEnd;
                break;
            }
            got += findOneDay(recStartTime, curEnd);
            recStartTime = curEnd;
            // The next pass starts at 00:00:00 of the following day.
            recStartTime.add(Calendar.SECOND, 1);

            Log.d(TAG, "total got: " + got);
        }
        if (recfileList.size() > 0) {
            // Files are returned in the order the device sent them, one per call, from the head of
            // the queue.
            return recfileList.remove(0);
        }
        return null;
    }

    private int findOneDay(Calendar startTime, Calendar endTime) {
        int total = 0;
        int startNum = 0;
        // Each file record in the reply is 16 bytes.
        byte[] fileInfo = new byte[16];
        ProtRecFind find = new ProtRecFind();
        ProtTime t = new ProtTime();
        int start = t.getTime(startTime.get(Calendar.YEAR),
                startTime.get(Calendar.MONTH) + 1,
                startTime.get(Calendar.DAY_OF_MONTH),
                startTime.get(Calendar.HOUR_OF_DAY),
                startTime.get(Calendar.MINUTE),
                startTime.get(Calendar.SECOND));
        int stop = t.getTime(endTime.get(Calendar.YEAR),
                endTime.get(Calendar.MONTH) + 1,
                endTime.get(Calendar.DAY_OF_MONTH),
                endTime.get(Calendar.HOUR_OF_DAY),
                endTime.get(Calendar.MINUTE), endTime.get(Calendar.SECOND));
        lock.lock();
        byte[] buf;
        // Pages through the day 100 records at a time, with startNum as the offset. The lock is
        // held for the whole loop. A zero total, a refusal, a timeout or stopFindFile ends it.
        while (bRecFinding) {
            buf = find.create((byte) recChannel, (byte) recFileType, start,
                    stop, startNum, 100);
            netCmd.create(nLoginId,
                    (short) 69, buf);
            CPacket packet = new CPacket();
            packet.pack(netCmd.getByteArrayData(), netCmd.getLen());
            send(packet);
            if (waitCmd((short) 69)) {
                if (netCmd.getResult() != 0) {
                    ByteBuffer byBuf = ByteBuffer.wrap(netCmd.getLparam(), 0,
                            netCmd.getDataLen());
                    byBuf.order(null);
                    // The reply starts with the total match count for the range. Example: with 250
                    // matches and full pages, requests go out at offsets 0, 100 and 200.
                    total = byBuf.getInt();
                    Log.d(TAG, "get file totalnum:" + total);
                    if (total == 0) {
                        break;
                    }
                    // Records are read only while a full 16 bytes remain and fewer than total have
                    // been taken.
                    while (byBuf.remaining() >= 16 && startNum < total) {
                        byBuf.get(fileInfo);
                        ProtRecFile file = new ProtRecFile();
                        file.parse(fileInfo);
                        recfileList.add(file);
                        startNum++;
                    }
                    // Once all reported files are queued the loop ends; otherwise the next page
                    // starts at the updated startNum.
                    if (startNum == total) {
                        break;
                    }
                } else {
                    break;
                }
            } else {
                break;
            }
        }
        lock.unlock();
        return total;
    }

    public boolean stopFindFile() {
        recStartTime = null;
        recEndTime = null;
        bRecFinding = false;
        return true;
    }

    /***
     * 设备注销
     *
     * @return true
     */
    public boolean logout() {
    	Log.e(TAG, this + " logout device");
        // The heartbeat stops and the callback is cleared first, so no disconnect event fires
        // while the session is being taken down.
        cancelShakeHandTimer();
        mDeviceCallback = null;
        realplayListLock.lock();
        // Each stop call removes the head entry, so this loop ends once the list is empty. The
        // same holds for stopVod below.
        while (!realplayList.isEmpty()) {
            stop(realplayList.get(0));
        }
        realplayListLock.unlock();
        vodListLock.lock();
        while (!vodList.isEmpty()) {
            stopVod(vodList.get(0));
        }
        vodListLock.unlock();
        stopVoice();
        lock.lock();
        // Command 1 ends the session on the device before the connection is closed locally.
        netCmd.create(nLoginId, (short) 1, null);
        CPacket packet = new CPacket();
        packet.pack(netCmd.getByteArrayData(), netCmd.getLen());
        send(packet);
        lock.unlock();
        close();
        return true;
    }

    @Override
    protected int netRecv(byte[] dataBuf, int nDataLen) {
       // Parses every complete packet in the buffer and returns how many unparsed bytes now sit at
       // the front of dataBuf. Fewer than 16 bytes are left untouched and their count is returned.
       if (nDataLen >= 16) {
           int nOffset = 0;
           int nRemainLen = nDataLen;
           ByteBuffer byBuf = ByteBuffer.wrap(dataBuf, 0, nDataLen);
           byBuf.order(null);
           while (nRemainLen >= 16) {
               // Every packet must start with the magic value at its offset. On a mismatch the
               // whole buffer is dropped and 0 is returned.
               if (byBuf.getInt(nOffset) !=  0x52564453) { // 没有SDVR开始
                   Log.e(TAG, "rec data not begin with sdvr!!!"+"  data legnth is "+nDataLen);
                   nDataLen = nRemainLen = 0;
                   break;
               }
               ans.parse(dataBuf, nOffset, nRemainLen, false);
               // ans only reads the header, so the declared length can be compared with what
               // remains before the full packet is taken.
               if (nRemainLen >= ans.getLen()) {
                   if (ans.getCmd() != 255) {
                       // Only a reply to the command being awaited is parsed into netCmd. curCmd
                       // is reset to -1 so a duplicate reply is not matched again.
                       if (ans.getCmd() == curCmd) {
                           netCmd.parse(dataBuf, nOffset, nRemainLen, true);
                           bResult = true;
                           curCmd = -1;
                           synchronized (cmdLock) {
                               cmdLock.notifyAll();
                           }
                       }
                   }
                   nOffset += ans.getLen();
                   nRemainLen -= ans.getLen();
               } else { // 拷贝到缓存里
                   // A partial packet is moved to the front. Example: 100 bytes with a 60-byte
                   // packet and then one declaring 80 bytes leaves 40 bytes, which are copied to
                   // indexes 0–39, and 40 is returned.
                   if (nRemainLen < nDataLen) {
                       ((Buffer) byBuf).position(nOffset);
                       byBuf.compact();
                   }
                   break;
               }
           }
           // The same move applies to a tail of 1 to 15 bytes. When nothing was consumed the data
           // is already at the front, so no copy is needed.
           if (nRemainLen > 0 && nRemainLen < 16 && nRemainLen < nDataLen) {
               ((Buffer) byBuf).position(nOffset);
               byBuf.compact();
           }
           nDataLen = nRemainLen;
       }
       return nDataLen;
    }

	public int getChannelCounts() {
		return devInfo.getChannelCounts();
	}

	public String[] getAllChannelName() {
		return devInfo.getAllChannelName();
	}

	public boolean isSupportZeroChannel() {
		boolean bSupport = false;
		lock.lock();
		CPacket packet = new CPacket();
		netCmd.create(nLoginId, (short) 93, null);
		packet.pack(netCmd.getByteArrayData(), netCmd.getLen());
		send(packet);
		if (waitCmd((short) 93)) {

			if (netCmd.getResult() != 0) {
				byte[] lparam = netCmd.getLparam();
				// The zero channel counts as supported only when byte 11 of the reply is 1. A
				// shorter reply gives false.
				if (lparam != null && lparam.length > 11 && lparam[11] == 1)
					bSupport = true;
				else
					bSupport = false;
			}
		}
		lock.unlock();
		return bSupport;
	}

	private ProtUserInfo getUserInfo() {
		ProtUserInfo user = null;
		lock.lock();
		CPacket packet = new CPacket();
		netCmd.create(nLoginId, (short) 56, null);
		packet.pack(netCmd.getByteArrayData(), netCmd.getLen());
		send(packet);
		if (waitCmd((short) 56)) {

			if (netCmd.getResult() != 0) {
				// The user table is parsed with the device's text encoding, so user names decode
				// the same way as the device name.
				user = new ProtUserInfo(devInfo.mEncodeType);
				user.parseStructInfo(netCmd.getLparam(), netCmd.getDataLen());
			}
		}
		lock.unlock();
		return user;
	}

	public boolean modifyUserPassword(String strUserName, String strPassword) {
		if (strUserName == null || strUserName.equals("") || strPassword == null
				|| strPassword.equals(""))
			return false;
		boolean bResult = false;
		ProtUserInfo user = getUserInfo();
		// Read-modify-write: the table fetched with command 56 is changed locally and sent back
		// whole with command 57. Nothing is sent if the table can't be read or modifyPassword
		// refuses.
		if (user != null && user.modifyPassword(strUserName, strPassword)) {
			lock.lock();
			CPacket packet = new CPacket();
			netCmd.create(nLoginId, (short) 57, user.getUserInfo());
			packet.pack(netCmd.getByteArrayData(), netCmd.getLen());
			send(packet);
			if (waitCmd((short) 57)) {

				if (netCmd.getResult() != 0) {
					bResult = true;
				} else {
					bResult = false;
				}
			}
			lock.unlock();
		}
		return bResult;
	}

	// 检查0通道配置
	public boolean getZeroChannelCfg() {
		boolean bResult = false;
		CPacket packet = new CPacket();
		lock.lock();
		netCmd.create(nLoginId, (short) 168, null);
		packet.pack(netCmd.getByteArrayData(), netCmd.getLen());
		send(packet);
		if (waitCmd((short) 168)) {
			if (netCmd.getResult() != 0) {
				bResult = true;
			} else {
				bResult = false;
			}
			if (bResult) {
				// No byte order is set here, so the buffer is big-endian. A nonzero test on the
				// first int gives the same answer in either order.
				ByteBuffer byBuf = ByteBuffer.wrap(netCmd.getLparam());
				if (byBuf.limit() >= 4 && byBuf.getInt(0) != 0)
					bResult = true;
				else
					bResult = false;
				if (bResult) {
					int nChannelCounts = getChannelCounts();
					for (int i = 0; i < nChannelCounts; i++) {
						// Bytes 4 onward hold one flag per channel, and all of them must be
						// nonzero. For example, with 4 channels, bytes 4–7 are checked, and a
						// reply shorter than 8 bytes fails.
						if (i + 4 >= byBuf.limit() || byBuf.get(i + 4) == 0) {
							bResult = false;
							break;
						}
					}
				}
			}
		}
		lock.unlock();
		return bResult;
	}
	
	
	public boolean setVideoParam(byte nChannel, byte streamType, int frameRate, int bitRate, byte audio){
		boolean bResult = false;
		// Any devType other than 0, 1 or 2 returns false without sending anything.
		switch(devType){
		case 0: // DVR
			bResult = setDVRVideoParam(nChannel,streamType, frameRate, bitRate,audio);
			break;
		case 1: // IPC
			bResult = setIPCVideoParam(nChannel,streamType, frameRate, bitRate,audio);
			break;
		case 2: // NVR
			bResult = setNVRVideoParam(nChannel,streamType, frameRate, bitRate,audio);
			break;
		default:
			break;
		}
		return bResult;
	}
	
	private boolean setNVRVideoParam(byte nChannel, byte streamType, int frameRate, int bitRate, byte audio){
		boolean bResult = false;
		CPacket packet = new CPacket();
		// The request carries the channel and stream type. The reply must be at least 779 bytes,
		// and exactly that many are copied.
		byte[] sendData = { nChannel, streamType} ;
		lock.lock();
		netCmd.create(nLoginId, (short) 212, sendData);
		packet.pack(netCmd.getByteArrayData(), netCmd.getLen());
		send(packet);
		if (waitCmd((short) 212)) {
			if (netCmd.getResult() != 0) {
				bResult = true;
			} else {
				bResult = false;
			}
			int size = 779;
			if (bResult && netCmd.getLparam().length < size) {
				bResult = false;
			}
			if (bResult) {
				boolean bModify = false;
				byte[] byVideoParam = new byte[size];
				System.arraycopy(netCmd.getLparam(), 0, byVideoParam, 0, size);
				// 帧率
				if (frameRate != (byte) -1 && byVideoParam[564] != frameRate) {
					bModify = true;
					byVideoParam[564] = (byte) frameRate;
				}
				// 比特率
				if (bitRate != -1 && byVideoParam[565] != bitRate) {
					bModify = true;

					// Changing the bitrate also sets byte 561 to 1.
					byVideoParam[561] = 1;
					byVideoParam[565] = (byte) bitRate;
				}
				// 伴音
				if (audio != -1 && byVideoParam[566] != audio) {
					bModify = true;
					byVideoParam[566] = audio;
				}
				// Command 213 is sent only if a byte changed. When nothing differs, the successful
				// read alone returns true.
				if(bModify)
				{
					bResult = false;
					netCmd.create(nLoginId,
							(short) 213, byVideoParam);
					packet.pack(netCmd.getByteArrayData(), netCmd.getLen());
					send(packet);
					if (waitCmd((short) 213)) {
						if (netCmd.getResult() != 0) {
							bResult = true;
						} else {
							bResult = false;
						}
					}
				}
			}
		}
		lock.unlock();
		return bResult;
	}
	private boolean setDVRVideoParam(byte nChannel, byte streamType, int frameRate, int bitRate, byte audio){
		boolean bResult = false;
		CPacket packet = new CPacket();
		int size = 30;

		byte[] byVideoParam = new byte[size];
		// The request is a 30-byte block carrying the channel in byte 0, the block size in byte 1
		// and 15 in byte 5. The reply then overwrites the whole block.
		byVideoParam[0] = nChannel;
		byVideoParam[1] = (byte)size;
		byVideoParam[5] = 15;
		
		lock.lock();
		netCmd.create(nLoginId, (short) 44, byVideoParam);
		packet.pack(netCmd.getByteArrayData(), netCmd.getLen());
		send(packet);

		if (waitCmd((short) 44)) {
			if (netCmd.getResult() != 0)
				bResult = true;
			else
				bResult = false;
			if (bResult && netCmd.getLparam().length < size) {
				bResult = false;
			}
			if (bResult) {
				System.arraycopy(netCmd.getLparam(), 0, byVideoParam, 0, size);
				boolean bModify = false;
				if (audio != -1
						&& byVideoParam[18] != audio) {
					bModify = true;
					byVideoParam[18] = audio;
				}

				// Unlike audio and frame rate, any bitrate other than -1 marks the block modified,
				// even if it equals the current value.
				if(bitRate != -1)
				{
					bModify = true;
					
					byVideoParam[20] = 1;
					// The bitrate fills bytes 22–25 using NetDataTypeTransform's int encoding, and
					// byte 20 is set to 1.
					System.arraycopy(NetDataTypeTransform.Int2ByteArray(bitRate), 0, byVideoParam, 22, 4);
				}
				if (frameRate != -1
						&& byVideoParam[26] != frameRate) {
					bModify = true;
					byVideoParam[26] = (byte) frameRate;
				}
				if (bModify) {
					bResult = false;
					netCmd.create(nLoginId,
							(short) 45, byVideoParam);
					packet.pack(netCmd.getByteArrayData(), netCmd.getLen());
					send(packet);
					if (waitCmd((short) 45)) {
						if (netCmd.getResult() != 0) {
							bResult = true;
						} else {
							bResult = false;
						}
					}
				}
			}
		}
		lock.unlock();
		return bResult;
	}
	
	
	private boolean setIPCVideoParam(byte nChannel, byte streamType, int frameRate, int bitRate, byte audio){
		boolean bResult = false;
		CPacket packet = new CPacket();
		byte[] sendData = new byte[4] ;
		// The stream type is sent plus one, so 0 becomes 1.
		sendData[0] = (byte)(streamType + 1);
		lock.lock();
		netCmd.create(nLoginId, (short) 176, sendData);
		packet.pack(netCmd.getByteArrayData(), netCmd.getLen());
		send(packet);
		if (waitCmd((short) 176)) {

			if (netCmd.getResult() != 0) {
				bResult = true;
			} else {
				bResult = false;
			}
			int size = 556;
			if (bResult && netCmd.getLparam().length < size) {
				bResult = false;
			}
			if (bResult) {
				byte[] byVideoParam = new byte[size];
				System.arraycopy(netCmd.getLparam(), 0, byVideoParam, 0, size);
				// Byte 4 is always set to 2, so this block is sent back even when no argument asks
				// for a change.
				byVideoParam[4] = 2;
				
				// 伴音
				if (byVideoParam[6] != 0 && audio != -1) {
					byVideoParam[6] = (byte) (1 + audio);
				}
				// 帧率
				if (frameRate != -1) {
					byVideoParam[10] = (byte) frameRate;
				}
				// 比特率
				if (bitRate != -1) {
					System.arraycopy(
							NetDataTypeTransform.Int2ByteArray(bitRate), 0,
							byVideoParam, 508, 4);
					// The bitrate goes into bytes 508–511, and byte 533 is set to 2 alongside it.
					byVideoParam[533] = 2;
				}
				// Command 177 is always sent after a successful read, so the result reflects the
				// write rather than the read.
				bResult = false;
				netCmd.create(nLoginId,
						(short) 177, byVideoParam);
				packet.pack(netCmd.getByteArrayData(), netCmd.getLen());
				send(packet);
				if (waitCmd((short) 177)) {
					if (netCmd.getResult() != 0) {
						bResult = true;
					} else {
						bResult = false;
					}
				}
			}
		}
		lock.unlock();
		return bResult;
	}
}
