/*
 * Runs a full-screen phone-camera live stream and shares it with a circle or with one friend. Each
 * resume binds the controls, builds a fresh streaming Session and registers the phone as a local
 * camera; the registration result gives the stream server address and a Device that shareDevice
 * publishes. Only after the share and the refresh that follows it succeed is the session
 * configured; onSessionConfigured then logs an SmsCameraNetCtrl in to that server and starts the
 * session, whose encoded frames onEncodeDataOutput forwards to it. Pausing withdraws the share,
 * stopping stops the session, and destroying releases it and logs the connection out.
 */
package com.belsalin.hbydt.activity.friends;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;
import com.belsalin.hbydt.manager.account.Account;
import com.belsalin.hbydt.manager.callback.FinishCallback;
import com.belsalin.hbydt.manager.communication.Circle;
import com.belsalin.hbydt.manager.communication.Friend;
import com.belsalin.hbydt.manager.device.Device;
import com.belsalin.hbydt.manager.device.DeviceParam;
import com.belsalin.hbydt.util.ScreenOrientation;
import com.belsalin.hbydt.widget.RealViewDialog;
import com.belsalin.netsdk.BaseNetControl;
import com.belsalin.netsdk.SmsCameraNetCtrl;
import com.belsalin.netsdk.SmsCameraParam;
import com.belsalin.ydtsdk.YdtCircleResourceInfo;
import com.belsalin.ydtsdk.YdtLocalCameraInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import net.majorkernelpanic.streaming.Session;
import net.majorkernelpanic.streaming.SessionBuilder;
import net.majorkernelpanic.streaming.audio.AudioQuality;
import net.majorkernelpanic.streaming.gl.SurfaceView;
import net.majorkernelpanic.streaming.video.VideoQuality;

/**
 * Serves as the Session.Callback that drives login and frame forwarding, and as a
 * SurfaceHolder.Callback whose three methods only log.
 */
public class LivingActivity extends BaseActivity implements Session.Callback,
        SurfaceHolder.Callback {

    String TAG = "LivingActivity";
    Circle mCircle;
    /**
     * Read from the intent in initdata; when non-empty it selects the circle path in shareDevice,
     * otherwise the friend path with mFriendId is taken.
     */
    String mCircleId;
    Friend mFriend;
    String mFriendId;

    private SurfaceView mSurfaceView;
    private ImageView mSwitch;
    private ImageView mFlash;
    private ImageView mTakePhone;
    private ImageView mRecordVideo;
    private ImageView mClose;

    /**
     * Replaced on every resume by initdata, which releases the previous instance first.
     */
    private Session mSession;
    private TextView mState;
    /**
     * Gates the blink and timer loops: they repost themselves only while this is true.
     */
    private boolean mRecording = false;

    /**
     * True from onPreviewStarted or onSessionStarted until onSessionStopped or a camera switch;
     * the flash button acts only while it is true.
     */
    private boolean mLiving = false;

    private boolean mFlashState = false;
    /**
     * Set once a session has started and never cleared, so the switch button prompts to wait only
     * before the first start.
     */
    private boolean mFirstLiving = false;

    /**
     * mDestination and mPort come from the camera registration result and are what doSmsLogin
     * connects to.
     */
    protected String mDestination;
    protected int mPort;
    /**
     * The current stream connection; doSmsLogin logs out and replaces any previous one, and
     * onEncodeDataOutput writes every frame to it.
     */
    protected SmsCameraNetCtrl socket = null;

    /**
     * Maps a device serial to the channel indexes shared for it; registration stores channel 0
     * under the phone's serial.
     */
    Map<String, List<Integer>> mShareChannelsMap = new HashMap<String, List<Integer>>();
    /**
     * Holds at most the one Device from the latest registration; onPause passes it to shareDevice
     * to withdraw the share.
     */
    final List<Device> deviceList = new ArrayList<Device>();
    /**
     * Stream description sent at login; initdata sets defaults, registration adds serial and name,
     * doSmsLogin sets the real size and frame interval.
     */
    SmsCameraParam mCameraParam = new SmsCameraParam();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_living);
        mScreenOrientation = new ScreenOrientation(this);
        // The listener returns early while getTokenState() is false, so orientation changes reach
        // the session only then.
        mScreenOrientation.setScreenOrientationListener(new ScreenOrientation.OnScreenOrientationListener() {
            @Override
            public void onScreenOrientation(int screenOrientation) {
                Log.i(TAG, "screenOrientation == " + screenOrientation);
                if (!getTokenState()) {
                    return;
                }
                // Only orientations 0 and 8 are forwarded to the preview; any other reported value
                // leaves it unchanged.
                switch (screenOrientation) {
                    case 0:
                        mSession.setPreviewOrientation(0);
                        break;
                    case 8:
                        mSession.setPreviewOrientation(8);
                        break;
                }
            }
        });

        Log.i(TAG, "onCreate");
    }

    /**
     * Fades the panel in only when it is not already visible, so repeat calls don't restart the
     * animation, then starts the blink and the clock from the current time.
     */
    void showRecordTime() {
        View view = findViewById(R.id.layout_record_time);
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);

            Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
            view.startAnimation(animation);
        }

        updateRecordOval(true);
        updateRecordTime(System.nanoTime());
    }

    /**
     * Sets the oval from showOval; while mRecording is true it reposts itself every 750 ms with
     * the opposite flag, so the oval blinks on a 1.5 s cycle, and once mRecording turns false the
     * chain ends with the oval in its last state.
     */
    void updateRecordOval(final boolean showOval) {
        View oval = findViewById(R.id.record_oval);
        oval.setVisibility(showOval ? View.VISIBLE : View.INVISIBLE);

        if (mRecording) {
            oval.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateRecordOval(!showOval);
                }
            }, 750);
        }
    }

    /**
     * Whole seconds since startTime, from System.nanoTime; for example 125,400,000,000 ns gives
     * 125 s, so minute 2, second 5 and the text "02:05".
     */
    void updateRecordTime(final long startTime) {
        int seconds = (int) ((System.nanoTime() - startTime) / 1000000000L);

        int minute = seconds / 60;
        int second = seconds % 60;

        String text = String.format("%02d:%02d", minute, second);

        TextView duration = (TextView) findViewById(R.id.record_duration);
        duration.setText(text);

        // Reposting every 500 ms keeps the shown time within about half a second of the real one;
        // minutes past 99 print with three digits.
        if (mRecording) {
            duration.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateRecordTime(startTime);
                }
            }, 500);
        }
    }

    @Override
    public void onBackPressed() {
        // Back and the close button both go through the confirmation dialog instead of leaving at
        // once.
        promptBack();
    }

    private void promptBack(){
        final RealViewDialog dialog = new RealViewDialog(this);
        // The dialog can only be closed through its two buttons.
        dialog.setCancelable(false);
        dialog.mTitle.setText(R.string.me_alarm_reminder);
        dialog.mText1.setText(R.string.leave);
        dialog.mText2.setVisibility(View.GONE);
        dialog.mButton1.setText(R.string.cancle);
        dialog.mButton2.setText(R.string.confirm);
        dialog.mButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.mButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Calls the superclass method directly, because calling onBackPressed here would
                // just open this dialog again.
                LivingActivity.super.onBackPressed();
            }
        });
        dialog.show();
    }

    /**
     * Fades the panel out only when it is showing, so calling this while hidden does nothing.
     */
    void hideRecordTime() {
        View view = findViewById(R.id.layout_record_time);
        if (view.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.GONE);

            Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
            view.startAnimation(animation);
        }
    }

    /**
     * Runs on every resume after initView, so the new Session is built around the SurfaceView that
     * was just looked up.
     */
    private void initdata() {
        mCircleId = getIntent().getStringExtra("circleId");
        mFriendId = getIntent().getStringExtra("user_id");
        if (mCircleId != null && !mCircleId.isEmpty()) {
            mCircle = mCommunication.getCircleById(mCircleId);
        }
        if (mFriendId != null && !mFriendId.isEmpty()) {
            mFriend = mCommunication.getFriendById(mFriendId);
        }
        // The old session is released before a new one is built, so only one session holds the
        // camera.
        if (mSession != null) {
            mSession.release();
        }
        // Preview starts at orientation 0; audio is 44100 Hz at 16000 bit/s and video 720x405 at
        // 15 fps with a bit rate of 524288, with the flash off.
        mSession = SessionBuilder.getInstance()
                .setCallback(this)
                .setSurfaceView(mSurfaceView)
                .setPreviewOrientation(0)
                .setContext(getApplication())
                .setAudioEncoder(5)
                .setAudioQuality(new AudioQuality(44100, 16000))
                .setVideoEncoder(1)
                .setVideoQuality(new VideoQuality(720, 405, 15, 524288))
                .setFlashEnabled(false)
                .build();

        // Defaults until registration and doSmsLogin overwrite serial, name, size and frame
        // interval; sample rate, audio bitrate and channels keep these values.
        mCameraParam.deviceSn = "";
        mCameraParam.deviceName = "";
        mCameraParam.channelCount = 1;
        mCameraParam.channelIndex = 0;
        mCameraParam.videoEncodeType = 0x1c;
        mCameraParam.videoWidth = 640;
        mCameraParam.videoHeight = 480;
        mCameraParam.frameInterval = 33;
        mCameraParam.audioEncodeType = 0x15002;
        mCameraParam.sampleRate = 44100;
        mCameraParam.audioFormat = 16;
        mCameraParam.audioChannel = 1;
        mCameraParam.audioBitrate = 16000;
        mCameraParam.accountGroup = 1;

        // The share and streaming setup happens only inside this callback, after the phone is
        // registered as a camera.
        mAccount.registerLocalCamara(getString(R.string.phonecamera_name),new Account.registerLocalCamaraCallback() {
            @Override
            public void OnRegisterLocalCamara(final YdtLocalCameraInfo infor) {
                Log.i(TAG, "infor.deviceId ==" + infor.deviceId + "   infor.deviceSn" + infor.deviceSn);
                // A nonzero error code shows a toast and stops here, so no device is shared and
                // the session is never configured.
                if (infor.nErrorCode != 0) {
                    // Posting to a view runs the toast on the main thread.
                    mFlash.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(LivingActivity.this, getString(R.string.connect_faile), Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }

                DeviceParam param = new DeviceParam();
                mCameraParam.deviceSn = infor.deviceSn;
                mCameraParam.deviceName = infor.deviceName;
                param.deviceId = infor.deviceId;
                param.deviceSn = infor.deviceSn;
                param.deviceName = infor.deviceName;
                param.channelCount = infor.nChannelCount;
                param.smsIp = infor.streamIp;
                param.smsPort = infor.streamPort;
                // Kept for doSmsLogin, which logs in to this address once the session is
                // configured.
                mPort = infor.streamPort;
                mDestination = infor.streamIp;
                List<Integer> shareChannel = new ArrayList<Integer>();
                shareChannel.add(new Integer(0));
                mShareChannelsMap.put(infor.deviceSn, shareChannel);

                Device device = new Device(param);
                device.loginDevice(200753, true);
                // Clearing before adding keeps only the device from the latest registration in the
                // list.
                deviceList.clear();
                deviceList.add(device);

                // Sets the session target and shares the device on the main thread, through
                // View.post.
                mSurfaceView.post(new Runnable() {
                    @Override
                    public void run() {
                        mSession.setDestination(infor.streamIp);
                        // Each track is given the stream port only if the session built it.
                        if (mSession.getVideoTrack() != null) {
                            mSession.getVideoTrack().setDestinationPorts(infor.streamPort);
                        }
                        if (mSession.getAudioTrack() != null) {
                            mSession.getAudioTrack().setDestinationPorts(infor.streamPort);
                        }
                        if (deviceList.size() == 0) {
                            return;
                        }
                        shareDevice(true, deviceList);
                    }
                });
            }
        });
    }

    static final String  SYS_MSG_BODY = "0x102";
    /**
     * On sharing, a fully successful share and refresh ends with mSession.configure(), which leads
     * to onSessionConfigured, login and session start; on withdrawal the notification is still
     * sent but the session is not configured.
     */
    void shareDevice(final boolean isShare, List<Device> devices) {
        // The share runs on a pool thread, so it gets a copy: a resume clears and refills deviceList.
        devices = new ArrayList<Device>(devices);
        // A non-empty circle id shares to that circle; otherwise the device goes to the single
        // friend from the intent.
        if (mCircleId != null && !mCircleId.isEmpty()) {    // 分享资源给圈子
            mCircle.shareResourcesToCircle(isShare, mCircleId, "0", devices, mShareChannelsMap, new Circle.ShareResourcesToCircleCallBack() {
                @Override
                public void OnShareResourcesToCircle(List<Device> errorDeviceParams, Object tag) {
                    // A null or empty error list counts as success and leads to a refresh of the
                    // circle's resources.
                    if (errorDeviceParams != null && errorDeviceParams.size() > 0) {
                        Toast.makeText(LivingActivity.this, getResources().getString(R.string.share_fail),
                                Toast.LENGTH_LONG).show();
                    } else {
                        mCircle.refreshAllResourcesInCircle(mCircleId, new Circle.RefreshAllResourcesInCircleCallBack() {
                            @Override
                            public void OnRefreshAllResourcesInCircle(int error, YdtCircleResourceInfo ydtCircleResourceInfo, Object tag) {
                                if (error == 0) {
                                    // Notifies the circle with SYS_MSG_BODY only when the refresh
                                    // reported 0; the friend path sends the same body with 0 as
                                    // the first argument instead of 1.
                                    mCommunication.sendMessage(1, mCircleId, SYS_MSG_BODY, 11, 0);
                                    if (isShare) {
                                        mSession.configure();
                                    }
                                }
                            }
                        }, null);
                    }
                }
            }, null);
        } else {                                            // 分享资源给朋友
            List<String> friendIds = new ArrayList<String>();
            friendIds.add(mFriendId);
            // The friend path mirrors the circle path: share, and on no errors refresh that
            // friend's shared devices, then notify.
            mFriend.shareDeviceToOther(isShare, friendIds, "0", devices, mShareChannelsMap, new Friend.ShareDeviceToOthersCallBack() {
                @Override
                public void OnShareDeviceToOthers(List<DeviceParam> errorDevices, Object tag) {
                    if (errorDevices != null && errorDevices.size() > 0) {
                        Toast.makeText(LivingActivity.this, getResources().getString(R.string.share_fail),
                                Toast.LENGTH_LONG).show();
                    } else {
                        mFriend.refreshAllShareDevice(mFriendId, new FinishCallback() {
                            @Override
                            public void onFinish(int error, Object tag) {
                                if (error == 0) {
                                    mCommunication.sendMessage(0, mFriendId, SYS_MSG_BODY, 11, 0);
                                    if (isShare) {
                                        mSession.configure();
                                    }
                                }
                            }
                        }, null);
                    }
                }
            }, null);
        }
    }

    /**
     * Runs on every resume, so the views are looked up and their listeners set again each time.
     */
    private void initView() {
        mSurfaceView = (SurfaceView) findViewById(R.id.surface);
        mState = (TextView) findViewById(R.id.title_left_text);

        mSwitch = (ImageView) findViewById(R.id.switchcamera);
        mFlash = (ImageView) findViewById(R.id.flash);
        mTakePhone = (ImageView) findViewById(R.id.takepicture);
        mRecordVideo = (ImageView) findViewById(R.id.record_video);
        mClose = (ImageView) findViewById(R.id.close);

        mClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through onBackPressed so the close button shows the same confirmation
                // dialog.
                onBackPressed();
            }
        });

        mTakePhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Toast.makeText(LivingActivity.this,"暂不支持抓图功能",Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        mRecordVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(LivingActivity.this,"暂不支持录像功能",Toast.LENGTH_SHORT).show();
                // Only flips the flag that the record blink and timer loops check.
                mRecording = !mRecording;
                if (mRecording) {
                }
            }
        });

        mFlash.setImageResource(R.drawable.button_flashclose);
        mFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flash toggles only while live and when the session's camera is not 1; the
                // icon follows mFlashState.
                if(mSession.getCamera() != 1 && mLiving){
                    mSession.toggleFlash();
                    mFlashState = !mFlashState;
                    if(mFlashState){
                        mFlash.setImageResource(R.drawable.button_flashopen);
                    }else{
                        mFlash.setImageResource(R.drawable.button_flashclose);
                    }
                }
            }
        });

        mSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before the first session start this only asks the user to wait; while the
                // session is not streaming it reports the press as too frequent.
                if(!mFirstLiving){
                    Toast.makeText(getApplication(),getString(R.string.prepare),Toast.LENGTH_SHORT).show();
                }else if(!mSession.isStreaming()){
                    Toast.makeText(getApplication(),getString(R.string.operationfrequently), Toast.LENGTH_SHORT).show();
                }else{
                    // Clearing mLiving blocks the flash button until onPreviewStarted runs for the
                    // new camera.
                    mLiving = false;
                    // A lit flash is turned off and its icon reset before switching, so the flash
                    // state matches the new camera.
                    if (mFlashState){
                        mSession.toggleFlash();
                        mFlashState = false;
                        mFlash.setImageResource(R.drawable.button_flashclose);
                    }
                    mSession.switchCamera();
                }
            }
        });
    }


    @Override
    protected void onResume() {
        // initView must come before initdata, because the session builder takes the SurfaceView it
        // sets.
        initView();
        initdata();
        mScreenOrientation.enable();
        super.onResume();
        Log.i(TAG,"onResume");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG,"onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only stops the session; it is released in onDestroy or replaced by the next onResume.
        mSession.stop();
        Log.i(TAG,"onStop");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Withdraws the share on every pause, before onStop stops the session.
        shareDevice(false, deviceList);
        mScreenOrientation.disable();
        Log.i(TAG,"onPause");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // If no socket was ever created, nothing else is torn down here.
        mSession.release();
        if (socket != null) {
            // The logout runs on a pool thread, off the main thread.
            Executors.newCachedThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    socket.logout();
                    socket = null;
                }
            });
        }
        Log.i(TAG,"onDestroy");
    }

    @Override
    public void onBitrateUpdate(long bitrate) {
        Log.i(TAG,"onBitrateUpdate");
    }

    @Override
    public void onSessionError(int reason, int streamType, Exception e) {
        // Only reason 0 shows the camera-open toast; every other reason is only logged.
        if (reason == 0) {
            Toast.makeText(this, R.string.device_open_camera_abnormal, Toast.LENGTH_SHORT).show();
        }
        Log.i(TAG,"onSessionError");
    }

    @Override
    public void onPreviewStarted() {
        mLiving = true;
        Log.i(TAG,"onPreviewStarted");
    }

    @Override
    public void onSessionConfigured() {
        Log.i(TAG,"onSessionConfigured");
        // Login runs before start, so socket already exists when the first encoded frame reaches
        // onEncodeDataOutput.
        doSmsLogin();
        mSession.start();
    }

    private void doSmsLogin() {
        // Any previous connection is logged out before a new one is made, so each configure leaves
        // one live socket.
        if (socket != null) {
            socket.logout();
            socket = null;
        }
        socket = new SmsCameraNetCtrl();
        // The pool-thread login and the disconnect handler use this local copy, so a later
        // doSmsLogin replacing socket does not redirect them.
        final SmsCameraNetCtrl netCtrl = socket;

        // Width and height come from the video track's quality, replacing the 640x480 defaults.
        mCameraParam.videoWidth = mSession.getVideoTrack().getVideoQuality().resX;
        mCameraParam.videoHeight = mSession.getVideoTrack().getVideoQuality().resY;
        SharedPreferences sp = mSession.getVideoTrack().getPreferences();
        int framerate;
        // A framerate saved under "mQuality.framerate" wins over the track's quality; without
        // preferences the quality value is used.
        if (sp != null) {
            framerate = sp.getInt("mQuality.framerate", mSession.getVideoTrack().getVideoQuality().framerate);
        } else {
            framerate = mSession.getVideoTrack().getVideoQuality().framerate;
        }
        // Integer division: 15 fps gives 1000 / 15 = 66 ms; a framerate of 0 would throw
        // ArithmeticException.
        mCameraParam.frameInterval = 1000 / framerate;
        Log.e(TAG, "doSmsLogin: FI:" + mCameraParam.frameInterval + " /// SR:" + mCameraParam.sampleRate + " /// BR:" + mCameraParam.audioBitrate + " W:" + mCameraParam.videoWidth + " H:" + mCameraParam.videoHeight);
        // The login runs on a pool thread with the address and port saved at registration.
        Executors.newCachedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                netCtrl.login(mDestination, mPort, mCameraParam, new BaseNetControl.NetDataCallback() {
                    @Override
                    public void onNetData(DataType type, byte[] data, int nOffset, int nValidLength, long nTimestamp) {

                    }

                    @Override
                    public void onDisconnected() {
                        Log.e(TAG, "onDisconnected: >>>>>>");
                        Executors.newCachedThreadPool().execute(new Runnable() {
                            @Override
                            public void run() {
                                netCtrl.logout();
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // The log line is written whatever the grant results are.
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        Log.i(TAG, "未授权");
    }

    @Override
    public void onSessionStarted() {
        Log.i(TAG, "onSessionStarted");
        mState.setText(getString(R.string.living_text));
        // mLiving and mFirstLiving are set only once the session has really started, which enables
        // the flash and switch buttons.
        mLiving = true;
        mFirstLiving = true;
    }

    @Override
    public void onSessionStopped() {
        Log.i(TAG, "onSessionStopped");
        mLiving = false;
    }

    @Override
    public void onEncodeDataOutput(byte[] data, int frameType, long ts, int frameLen) {
        // Forwards each encoded frame to the current socket, with the frame type narrowed to a
        // byte.
        socket.sendData((byte)frameType, data, frameLen, ts);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i(TAG, "surfaceCreated");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.i(TAG, "surfaceChanged");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i(TAG, "surfaceDestroyed");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }
    /**
     * Created in onCreate, enabled in onResume and disabled in onPause, so orientation events
     * arrive only while the activity is in the foreground.
     */
    ScreenOrientation mScreenOrientation;

    long oldTs;
    long newTs;
    long chargeTs;
    long chargrTsSum = 0;
}
