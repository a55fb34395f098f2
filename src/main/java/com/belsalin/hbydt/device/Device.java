/*
 * Keeps one networked video device logged in and keeps its Channel objects in step with that
 * login. loginDevice runs a fixed chain of attempts under mLockLogin: LAN address, VV tunnel,
 * virtual IP and domain, then, unless bAdded is set, the stream media server. The chain stops at
 * the first success, and attachDevice then reads device details and builds or refreshes the
 * channels. A chain that runs out of options, a failed attach, or data type 4608 arriving while
 * online schedules the one-shot reconnect timer, whose task logs out if online and then logs in
 * again. logoutDevice sets mbLogout so that any later attempt exits at its first step.
 */
package com.belsalin.hbydt.device;

import android.util.Log;

import com.belsalin.hbydt.service.YDTService;
import com.belsalin.hbydt.user.DataBaseManager;
import com.belsalin.netsdk.CDevCtrl;
import com.belsalin.netsdk.IStreamDataCallback;
import com.belsalin.netsdk.StreamMedia;
import com.vveye.T2u;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The caller must fill mLocalIP, mnPort, mUserName and mPassword before loginDevice, since the
 * constructor leaves them unset; the other address fields may stay empty, and their login steps
 * are then skipped with -20.
 */
public class Device {

    private final String TAG = "Device";

    /**
     * 登录断开后，重连的时间间隔
     */
    private static final int RECONNECT_INTERVAL = 15000;

    /**
     * 通道列表
     */
    private Channel[] mChannelArray;
    /**
     * 零通道
     */
    private Channel mZeroChannel;

    /**
     * 服务器名
     */
    public String mYDTSvrName;

    public String mYDTDeviceName;

    /**
     * 用户名
     */
    public String mUserName;

    /**
     * 密码
     */
    public String mPassword;

    /**
     * 序列号
     */
    public String mSerialNo;

    /**
     * 设备名
     */
    public String mDeviceName;

    /*
     * 流媒体IP
     */
    public String mStreamIP;

    /*
     * 流媒体端口
     */
    public int mnStreamPort;

    /*
     * 流媒体 设备ID
     */
    public String mDeviceId;

    /**
     * 设备IP
     */
    public String mLocalIP;

    /**
     * 域名
     */
    public String mDomain;
    /**
     * 端口
     */
    public int mnPort;
    /**
     * 端口
     */
    public int mnMapPort;
    /**
     * 媒体信息端口
     */
    public int mnMediaPort;

    /**
     * 虚拟IP
     */
    public String mVirtualIP;
    /**
     * VN部署类型
     */
    public String mVNType;

    /**
     * VV设备ID
     */
    public String mVVId;

    /**
     * VV设备通过代理登录的端口
     */
    public int mnVVPort;

    /**
     * 通道数量
     */
    public int mnChannelNum;

    /**
     * 用于设备被删除的标志，true表示正在删除，false不是
     */
    public boolean mbDelete;

    /**
     * 用于设置设备是否要退出服务
     */
    private boolean mbLogout;

    /**
     * 若注册设备失败,用于提供错误码
     */
    private int mnErrorCode;

    /**
     * 设备类型
     */
    public int mnDevType;

    /**
     * 在线状态
     */
    private boolean mbOnline;

    /**
     * 记录当前登录的类型
     */
    private LoginNetType mLoginType;

    /**
     * Records which step of the login chain produced mDevCtrl: STREAMDEDIA means the handle is a
     * StreamMedia, every other known value means a CDevCtrl, and UNKNOWN means there is no handle.
     */
    public enum LoginNetType {
        LOGIN_TYPE_UNKNOWN, LOGIN_TYPE_LAN, LOGIN_TYPE_VV, LOGIN_TYPE_VIRTUALNET, LOGIN_TYPE_DDNS, LOGIN_TYPE_STREAMDEDIA
    }

    /**
     * 设备断线重连定时器
     */
    private java.util.Timer mReconnectTimer;

    /**
     * 网络请求
     */
    private Object mDevCtrl;

    /**
     * 操作网络的锁
     */
    private Lock mLockLogin = new ReentrantLock();

    /**
     * Optional; while it is null, the connect and disconnect notices are skipped.
     */
    private YDTService mService;

    /**
     * Passed to every CDevCtrl login. Data type 4608 while online forces an immediate reconnect,
     * which then runs on the timer thread instead of the SDK's callback thread.
     */
    private IStreamDataCallback mCallback = new IStreamDataCallback() {
        @Override
        public void dataCallback(int nDataType, byte[] byDataBuf, int nOffset,
                                 int nDataLen) {
            // 在线时收到该类型的数据，立即触发重连
            if (4608 == nDataType
                    && isOnline()) {
                setTimer(0);
            }
        }
    };

    /**
     * Starts offline with empty address strings, so the empty checks in the VV, virtual IP, domain
     * and stream media steps fail cleanly for any address the caller never filled in.
     */
    public Device() {
        mYDTDeviceName = "";
        mYDTSvrName = "";
        mDeviceName = "";
        mVirtualIP = "";
        mVNType = "";
        mVVId = "";
        mDomain = "";
        mStreamIP = "";
        mDeviceId = "";
        mnChannelNum = 0;
        mnErrorCode = 0;
        mbDelete = true;
        mbOnline = false;
        mLoginType = LoginNetType.LOGIN_TYPE_UNKNOWN;

    }

    /**
     * 设备是否在线
     *
     * @return true表示在线，false不在线
     */
    public boolean isOnline() {
        return mbOnline;
    }

    /**
     * 注册设备
     *
     * @return 0表示成功,负数表示失败
     */
    public int loginDevice(boolean bAdded) {
        // Clears the flag set by an earlier logoutDevice, otherwise handleException would stop the
        // chain at its first step.
        mbLogout = false;
        return login(bAdded);
    }

    /**
     * Example: LAN returns -20, so the chain goes on; VV returns 0, so handleException throws, the
     * catch sees code 0, and attachDevice runs with mLoginType VV. When every step leaves -20, no
     * exception occurs and a retry is scheduled.
     */
    private int login(boolean bAdded) {
        mLockLogin.lock();
        try {
        if (mbOnline) {
            // 避免重复注册
            mnErrorCode = 0;
        } else {
            boolean bCatchException = false;
            try {
                // A fresh CDevCtrl is made for each attempt; loginStreamMedia may replace it with
                // a StreamMedia.
                mDevCtrl = new CDevCtrl(null);
                // -20 marks "not yet logged in", and handleException only lets the chain continue
                // while the code is something other than 0, -1 or -2.
                mnErrorCode = -20;
                loginLAN();
                loginVV();
                loginVirtualIP();
                loginDDNS();
                if (!bAdded) {
                    loginStreamMedia();
                }
            } catch (Exception e) {
                // The catch is reached both on success (handleException throws on code 0) and on a
                // stop for -1, -2, a logout or an SDK error.
                bCatchException = true;
            }
            if (0 == mnErrorCode) {
                if (!attachDevice()) {
                    // 附着设备失败了，需要注销设备，重新登录
                    logout();
                    mnErrorCode = -20;
                    setTimer(RECONNECT_INTERVAL);
                }
            } else {
                mLoginType = LoginNetType.LOGIN_TYPE_UNKNOWN;
                mDevCtrl = null;
                // A chain stopped by an exception with a nonzero code schedules no retry; only a
                // chain that ran to its end without success retries.
                if (!bCatchException) {
                    setTimer(RECONNECT_INTERVAL);
                }
            }
        }
        } finally {
            mLockLogin.unlock();
        }
        return mnErrorCode;
    }

    /**
     * 用于外网登录时判断是否异常退出登录流程，若在登录时发现error则抛出一个异常提前推出
     *
     * @return 未抛出异常时始终为false
     */
    private boolean handleException() throws Exception {
        // Throws instead of returning false so that it can jump out of the remaining steps. It is
        // called before each step, which skips the step after a success or stop, and again after
        // each attempt.
        boolean bException = false;
        if (mbLogout || 0 == mnErrorCode || -1 == mnErrorCode
                || -2 == mnErrorCode) {
            throw new Exception();
        }
        return bException;
    }

    /**
     * 局域网登录设备
     *
     */
    private int loginLAN() throws Exception {
        // 之前没有登录成功的情况下才可以
        if (!handleException()) {
            // 若是参数非法，设备初始化时也应该抛异常给上层，不在此捕获，而在外网登录前捕获
            mnErrorCode = ((CDevCtrl) mDevCtrl).login(mLocalIP, mnPort,
                    mUserName, mPassword, mCallback);
            // This is set even on failure; later steps overwrite it, and login resets it to
            // UNKNOWN when the whole chain fails.
            mLoginType = LoginNetType.LOGIN_TYPE_LAN;
            // 根据应用需求局域网登陆失败可以提前退出
            handleException();
        }
        Log.d(TAG, mSerialNo + " 局域网登录  " + mnErrorCode);
        return mnErrorCode;
    }

    /**
     * vv登录设备
     */
    private int loginVV() throws Exception {
        // 之前没有登录成功的情况下才可以
        if (!handleException()) {
            if (null == mVVId || mVVId.equals("")) {
                // 设备的vv id不对，登录失败
                mnErrorCode = -20;
            } else {
                mnErrorCode = -20;
                // The tunnel is used only when T2u.Status() is 1 and Query gives a positive result
                // for the id; otherwise the code stays -20 and the chain moves on.
                if (1 == T2u.Status() && T2u.Query(mVVId) > 0) {
                    String strAddress = "127.0.0.1";
                    mnVVPort = T2u.AddPortV3(mVVId, "", strAddress,
                            (char) mnPort, '\0');
                    if (mnVVPort > 0) {
                        mnErrorCode = ((CDevCtrl) mDevCtrl).login(strAddress,
                                mnVVPort, mUserName, mPassword, mCallback);
                        if (0 != mnErrorCode) {
                            T2u.DelPort((char) mnVVPort);
                            mnVVPort = 0;
                        }
                    }
                }
                mLoginType = LoginNetType.LOGIN_TYPE_VV;
                // VV通道建立失败就不需要再尝试登录了
                handleException();
            }
        }
        Log.d(TAG, mSerialNo + " VV登录  " + mnErrorCode);
        return mnErrorCode;
    }

    /**
     * 虚拟IP登录设备
     */
    private int loginVirtualIP() throws Exception {
        // 之前没有登录成功的情况下才可以
        if (!handleException()) {
            if (null == mVirtualIP || mVirtualIP.equals("")) {
                // 设备的虚拟ip不存在，登录失败
                mnErrorCode = -20;
            } else {
                // Unlike the domain step, this uses mnPort rather than mnMapPort.
                mnErrorCode = ((CDevCtrl) mDevCtrl).login(mVirtualIP, mnPort,
                        mUserName, mPassword, mCallback);
                mLoginType = LoginNetType.LOGIN_TYPE_VIRTUALNET;
                handleException();
            }
        }
        Log.d(TAG, mSerialNo + " 虚拟IP登录  " + mnErrorCode);
        return mnErrorCode;
    }

    /**
     * 域名登录设备
     */
    private int loginDDNS() throws Exception {
        // 之前没有登录成功的情况下才可以
        if (!handleException()) {
            if (null == mDomain || mDomain.equals("")) {
                // 域名不存在
                mnErrorCode = -20;
            } else {
                // The domain is paired with mnMapPort, not mnPort.
                mnErrorCode = ((CDevCtrl) mDevCtrl).login(mDomain, mnMapPort,
                        mUserName, mPassword, mCallback);
                mLoginType = LoginNetType.LOGIN_TYPE_DDNS;
                handleException();
            }
        }
        Log.d(TAG, mSerialNo + " 域名登录  " + mnErrorCode);
        return mnErrorCode;
    }

    /**
     * 流媒体方式登录设备
     */
    private int loginStreamMedia() throws Exception {
        // No handleException follows the attempt because this is the last step; a 0 or -20 code
        // flows straight back to login.
        if (!handleException()) {
            if (null == mStreamIP || 0 == mStreamIP.length() || 0 == mnStreamPort
                    || null == mDeviceId || 0 == mDeviceId.length()) {
                // IP、端口异常，登录失败
                mnErrorCode = -20;
            } else {
                // Replaces the CDevCtrl handle, so from here on mDevCtrl must be cast to
                // StreamMedia, as mLoginType records.
                mDevCtrl = new StreamMedia();
                int nChannelCounts = ((StreamMedia) mDevCtrl).getDeviceInfo(
                        mStreamIP, mnStreamPort, mYDTSvrName, mDeviceId);
                mLoginType = LoginNetType.LOGIN_TYPE_STREAMDEDIA;
                // The channel count returned by the server is the success test: zero means
                // failure, and any other count becomes mnChannelNum.
                if (0 == nChannelCounts) {
                    mnErrorCode = -20;
                } else {
                    mnChannelNum = nChannelCounts;
                    mnErrorCode = 0;
                }
            }
        }
        Log.d(TAG, mSerialNo + " 流媒体登录  " + mnErrorCode);
        return mnErrorCode;
    }

    /**
     * 附着设备到服务
     */
    private boolean attachDevice() {
        cancelTimer();
        // The device is marked online before the serial check so that on a mismatch, the logout in
        // login sees it online and closes the handle.
        mbOnline = true;
        boolean[] bVideoEnable = null;
        String[] channelName = null;
        boolean bSupportZeroChan = false;
        if (LoginNetType.LOGIN_TYPE_STREAMDEDIA != mLoginType) {
            // 透传方式登录时需获取此信息
            String strMacAddress = ((CDevCtrl) mDevCtrl).getSerialNo();
            // A stored serial is compared, ignoring case, with the one the device reports; a null
            // or empty stored serial accepts any device and is then filled in.
            if (null != mSerialNo && !mSerialNo.equals("")
                    && !mSerialNo.equalsIgnoreCase(strMacAddress)) {
                return false;
            }
            mSerialNo = strMacAddress;
            mDeviceName = ((CDevCtrl) mDevCtrl).getDevName();
            mnChannelNum = ((CDevCtrl) mDevCtrl).getChannelCounts();
            channelName = ((CDevCtrl) mDevCtrl).getAllChannelName();
            // The zero channel setting is queried only for devices with more or fewer than one
            // channel.
            if (1 != mnChannelNum) {
                bSupportZeroChan = ((CDevCtrl) mDevCtrl).getZeroChannelCfg();
            }
        }
        boolean bUseArray = true;
        // Channel objects are created only on the first attach; on a reconnect, the existing array
        // and each channel's video state are kept.
        if (mChannelArray == null) {
            if (mSerialNo.equalsIgnoreCase("5a06418e")) {
                // 5a06418e 设备固定使用2个通道
                mnChannelNum = 2;
            }
            bVideoEnable = new boolean[mnChannelNum];
            mChannelArray = new Channel[mnChannelNum];
            // 从本地获取通道数据，若有则以本地数据为准
            if (0 != DataBaseManager.getInstance(null).getVideoEnableByDevice(null, mSerialNo, bVideoEnable)) {
                bUseArray = false;
            }
        } else if (mSerialNo.equalsIgnoreCase("5a06418e")) {
            // 5a06418e 设备固定使用2个通道
            mnChannelNum = 2;
        }

        // A composite channel also clears bUseArray, forcing video on for every channel. Its index
        // is mnChannelNum, one past the last real channel; for example, 4 channels put it at index
        // 4.
        if (bSupportZeroChan) {
            bUseArray = false;
            if (mZeroChannel == null) {
                mZeroChannel = new ZeroChannel();
            }
            mZeroChannel.initBaseInfo(this, (byte) mnChannelNum);
            mZeroChannel.initChannelName("复合通道");
            mZeroChannel.initVideoEnableState(true);
            mZeroChannel.setOnline(true);
        } else if (mZeroChannel != null) {
            mZeroChannel.setOnline(false);
            mZeroChannel = null;
        }

        for (byte i = 0; i < mnChannelNum; i++) {
            if (mChannelArray[i] == null) {
                mChannelArray[i] = new Channel();
                mChannelArray[i].initBaseInfo(this, i);
                if (bUseArray) {
                    mChannelArray[i].initVideoEnableState(bVideoEnable[i]);
                }
            }

            if (!bUseArray) {
                // 本地没有通道数据，则默认启用通道视频
                mChannelArray[i].setEnableVideo(true);
            }
            // Names missing from the device list become empty strings, as do all names for stream
            // media logins, where channelName stays null.
            String strChannelName = (null == channelName || i >= channelName.length) ? "" : channelName[i];
            mChannelArray[i].initChannelName(strChannelName);
            mChannelArray[i].setOnline(true);
        }
        if (mService != null) {
            // Argument 0 reports a reconnection, paired with the 1 that the timer task sends on
            // disconnect.
            mService.sendMessage("com.hbydt.message.DeviceDisconnect", 0, mSerialNo);
            Log.e(TAG, mSerialNo + " reconnect success " + mLoginType);
        }
        return true;
    }

    /**
     * 去注销设备
     */
    public boolean logoutDevice() {
        // Set before the timer is cancelled, so a task already running exits at handleException
        // instead of logging in again.
        mbLogout = true;
        cancelTimer();
        return logout();
    }

    /**
     * Acts only while online, and always returns true. Talkback is stopped before mDevCtrl is
     * cleared because isTalking compares against that handle.
     */
    private boolean logout() {
        mLockLogin.lock();
        if (mbOnline) {
            long lTimeBegin = System.currentTimeMillis();
            enableTalkback(false);
            if (null != mChannelArray) {
                for (Channel channel : mChannelArray) {
                    if (null != channel) {
                        channel.setOnline(false);
                    }
                }
            }
            if (null != mZeroChannel) {
                mZeroChannel.setOnline(false);
            }

            // The login type decides which SDK call closes the handle.
            if (LoginNetType.LOGIN_TYPE_STREAMDEDIA != mLoginType) {
                ((CDevCtrl) mDevCtrl).logout();
            } else {
                ((StreamMedia) mDevCtrl).stop();
            }
            mDevCtrl = null;
            mLoginType = LoginNetType.LOGIN_TYPE_UNKNOWN;

            // Releases the VV tunnel port mapping that a successful VV login left in place.
            if (mnVVPort > 0) {
                T2u.DelPort((char) mnVVPort);
                mnVVPort = 0;
            }
            mbOnline = false;
            long lDura = System.currentTimeMillis() - lTimeBegin;
            Log.d(TAG, this + " 注销设备耗时:" + lDura);
        }

        mLockLogin.unlock();
        return true;
    }

    /**
     * 获取设备所有的通道
     */
    public Channel[] getAllChannel() {
        return mChannelArray;
    }

    /**
     * 获取设备指定索引的通道
     *
     * @param nChannelIndex 通道索引
     */
    public Channel getSpecifiedChannel(int nChannelIndex) {
        // An index at or beyond the array length gives null.
        return (nChannelIndex >= mChannelArray.length) ? null
                : mChannelArray[nChannelIndex];
    }

    /**
     * 获取零通道
     */
    public Channel getZeroChannel() {
        return mZeroChannel;
    }

    /**
     * A non-empty user name is stored only locally. A changed password is sent to the device only
     * when online over a CDevCtrl login, and is stored only if the device accepts it; offline or
     * over stream media, it is stored locally only. The result is false if either device change
     * failed.
     */
    public boolean modifyDeviceInfo(String strUserName, String strPassword,
                                    String strDevName) {
        boolean bResult = true;
        if (null != strUserName && !strUserName.equals("")) {
            mUserName = strUserName;
        }

        if (null != strPassword && !mPassword.equals(strPassword)) {
            if (mbOnline && LoginNetType.LOGIN_TYPE_STREAMDEDIA != mLoginType) {
                bResult = ((CDevCtrl) mDevCtrl).modifyUserPassword(mUserName,
                        strPassword);
            }
            if (bResult) {
                mPassword = strPassword;
            }
        }

        // The name is changed only on an online non stream media login. The result is then
        // combined with the password result in bResult.
        if (null != strDevName && !mDeviceName.equals(strDevName) && mbOnline) {
            if (LoginNetType.LOGIN_TYPE_STREAMDEDIA != mLoginType) {
                boolean bNameResult = ((CDevCtrl) mDevCtrl).setDevName(strDevName);
                if (bNameResult) {
                    mDeviceName = strDevName;
                }
                bResult = bResult && bNameResult;
            }
        }
        return bResult;
    }

    public boolean isTalking() {
        // Compares object identity of this device's handle with the one VoiceTalkback is currently
        // talking through.
        return mDevCtrl == VoiceTalkback.getInstance().getTalkingLoginId();
    }

    /**
     * Enabling works only online over a CDevCtrl login, and returns false otherwise. Disabling
     * acts only when this device owns the talkback, and returns true otherwise.
     */
    public boolean enableTalkback(boolean bEnable) {
        boolean bResult = true;
        if (bEnable) {
            if (LoginNetType.LOGIN_TYPE_STREAMDEDIA != mLoginType && mbOnline) {
                bResult = VoiceTalkback.getInstance().startVoiceTalkback(
                        (CDevCtrl) mDevCtrl);
            } else {
                bResult = false;
            }
        } else if (isTalking()) {
            bResult = VoiceTalkback.getInstance().stopVoiceTalkback();
        }
        return bResult;
    }

    /**
     * The object type follows getLoginNetType; the value is null before any login, after a failed
     * login and after logout.
     */
    public Object getLoginId() {
        return mDevCtrl;
    }

    public LoginNetType getLoginNetType() {
        return mLoginType;
    }

    public void setService(YDTService service) {
        mService = service;
    }

    public int getDeviceLoginErrorCode() {
        return mnErrorCode;
    }

    /**
     * 设置定时器
     */
    private synchronized void setTimer(long lDelay) {
        // Cancelling first keeps at most one reconnect pending; each call starts a new Timer
        // thread.
        cancelTimer();
        mReconnectTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            public void run() {
                // Only the data-type trigger reaches here while online, so the handle is closed
                // first and the service is told with argument 1.
                if (isOnline()) {
                    logout();
                    if (mService != null) {
                        mService.sendMessage("com.hbydt.message.DeviceDisconnect", 1, mSerialNo);
                        Log.e(TAG, "notify UI device disconnect " + mSerialNo);
                    }
                }
                // login(false) includes the stream media step; if the whole chain fails with -20,
                // it schedules itself again, giving a retry every RECONNECT_INTERVAL ms.
                login(false);
            }
        };
        mReconnectTimer.schedule(timerTask, lDelay);
    }

    /**
     * 取消定时器
     */
    private synchronized void cancelTimer() {
        if (mReconnectTimer != null) {
            mReconnectTimer.cancel();
            mReconnectTimer = null;
        }
    }

}
