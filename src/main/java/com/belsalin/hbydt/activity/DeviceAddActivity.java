/*
 * Lets the user add a device to the account in four ways: scanning a QR code with the camera,
 * picking a device from a LAN search, typing a serial number, or typing a domain or IP with a
 * port. Tab clicks call setDeviceAddWay to restyle the tabs and toggle which layout is visible,
 * while the camera scanner is opened and closed around tab switches and the activity lifecycle.
 * Each way ends in YDTService.handleAddDevice. The result comes back as a broadcast, is relayed
 * through ToastHandler to the main thread and is shown by deviceAddFinishToast, which may move the
 * user to serial-number entry. LAN searches run off the main thread on their own list and hand it
 * to the same handler, which copies it into mLanDevInfoList before the adapter is rebuilt.
 */
package com.belsalin.hbydt.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.belsalin.hbydt.R;
import com.belsalin.hbydt.application.CrashApplication;
import com.belsalin.hbydt.common.LANSearch;
import com.belsalin.hbydt.service.YDTService;
import com.belsalin.hbydt.widget.DeviceListSlideView;
import com.belsalin.hbydt.widget.HelpDialog;
import com.belsalin.hbydt.widget.LanDeviceListView;
import com.belsalin.hbydt.widget.PromptDialog;
import com.belsalin.hbydt.zxing.camera.CameraManager;
import com.belsalin.hbydt.zxing.decoding.CaptureActivityHandler;
import com.belsalin.hbydt.zxing.decoding.InactivityTimer;
import com.belsalin.hbydt.zxing.view.ViewfinderView;
import com.belsalin.ydtsdk.CommonMethod;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import junit.framework.Assert;

/**
 * 设备添加界面类
 * 
 */
public class DeviceAddActivity extends Activity implements SurfaceHolder.Callback, View.OnClickListener {

    private final String TAG = "DeviceAddActivity";

    /********************消息定义********************/
    private final int DEVICE_ADD_FINISH_MSG = 0x0100;

    /**
     * Sent by the thread started from the LAN tab. Its handling also dismisses the progress dialog
     * that the tab click showed.
     */
    private final int LAN_INIT_FINISH_MSG = 0x0200;

    /**
     * Sent after a pull-to-refresh search. Its handling leaves the prompt dialog alone because a
     * refresh never shows it.
     */
    private final int LAN_REFRESH_FINISH_MSG = 0x0300;

    /********************控件定义********************/
    private ViewfinderView mViewfinderView; // 二维码扫描预览前景View

    private SurfaceView mPreviewSurfaceView; // 二维框扫描预览View

    private TextView mActivityTitle; // 标题栏TextView

    private Button mDeviceAddInDomain; // 域名添加界面的添加设备Button

    private Button mAddDeviceToAccount; // 序列号添加界面的添加设备Button

    private LinearLayout mBackMainActivity; // 标题栏返回LinearLayout

    private View mLanAddLayout; // 局域网添加布局View

    private View mSerialNumAddLayout; // 序列号添加布局View

    private View mDomianAddLayout; // 域名添加布局View

    private LinearLayout mQrcodeTab; // 二维码添加方式切换LinearLayout

    private ImageView mQrcodeIcon; // 二维码添加方式切换ImageView

    private LinearLayout mLanTab; // 局域网添加方式切换LinearLayout

    private ImageView mLanIcon; // 局域网添加方式切换ImageView

    private LinearLayout mSerialNumTab; // 序列号添加方式切换LinearLayout

    private ImageView mSerialNumIcon; // 序列号添加方式切换ImageView

    private LinearLayout mDdnsTab; // 域名添加方式切换LinearLayout

    private ImageView mDdnsIcon; // 域名添加方式切换ImageView

    private TextView mQrcodeText; // 二维码添加方式切换TextView

    private TextView mLanText; // 局域网添加方式切换TextView

    private TextView mSerialNumText; // 序列号添加方式切换TextView

    private TextView mDdnsText; // 域名添加方式切换TextView

    private LinearLayout mLanHelp; // 局域网添加界面帮助LinearLayout

    private LinearLayout mSerialNumHelp; // 序列号添加界面帮助LinearLayout

    private LinearLayout mQrcodeHelp; // 二维码添加界面帮助LinearLayout

    private LinearLayout mDomainHelp; // 域名添加界面帮助LinearLayout

    private EditText mUserNameInDomain; // 输入登录设备用户名

    private EditText mPasswordInDomain; // 输入登录设备密码

    private EditText mUserName; // 输入登录设备用户名

    private EditText mPassword; // 输入登录设备密码

    private EditText mMapPort; // 输入域名端口的EditText

    private EditText mSerialNum; // 输入序列号的EditText

    private EditText mDomain; // 输入域名Ip的EditText

    private PromptDialog mPromptDialog; // 自定义进行提示的Dialog

    private HelpDialog mHelpDialog; // 自定义帮助内容的Dialog

    private LanDeviceListView mLanNetworkDeviceListView; // 下拉控件，用于展示局域网设备信息

    private TextView mNoDevToast; // 局域网未搜索到设备时，提示用户的TextView

    private DeviceAdapter mDeviceAdapter; // 适配器

    /**
     * Set in initUIControl to two thirds of the display width and passed to CameraManager.init
     * together with mScreenHeight.
     */
    private int mScreenWidth; // 摄像头预览宽度

    /**
     * Set in initUIControl to one third of the display height.
     */
    private int mScreenHeight; // 摄像头预览高度

    /********************变量定义********************/
    enum MAIN_WAY {
        /**
         * Each value selects one tab in setDeviceAddWay. mMainWay holds the current one and
         * decides what onPause and deviceAddFinishToast close or restart.
         */
        QRCODE, LAN, SERIALNUM, DOMAIN
    }

    // 设备添加方式标志位，默认为二维码添加
    public MAIN_WAY mMainWay = MAIN_WAY.QRCODE;

    /**
     * Obtained once in onCreate from the application object. Every add and search path checks it
     * for null and quietly does nothing when it is null.
     */
    private YDTService mYdtService; // YDTService对象

    /**
     * Keeps the camera from being opened twice. surfaceCreated opens it only on the change from
     * false to true, and initQrcodeParameter opens it directly when the flag is already true.
     */
    private boolean mHasSurface; // 预览Surface是否已创建

    private boolean mPlayBeep; // 是否播放提示音

    private boolean mVibrate; // 是否震动

    private MediaPlayer mMediaPlayer; // 媒体播放器对象

    /**
     * Created in initUIControl, told of activity on each decode, and shut down in onDestroy.
     */
    private InactivityTimer mInactivityTimer; // 进行提示的Timer

    /**
     * Reset to null in initQrcodeParameter and passed, together with mCharacterSet, to the
     * CaptureActivityHandler when it is created.
     */
    private Vector<BarcodeFormat> mDecodeFormats;

    private String mCharacterSet; // 字符集

    private DeviceAddReceiver mDeviceAddReceiver; // 设备添加状态的广播

    /**
     * Non-null only while the camera is open and decoding. restoreQrcodeParameter uses it as the
     * sign that the camera must be closed, and getHandler hands it to the scanning classes.
     */
    private CaptureActivityHandler mCaptureActivityHandler; // Handler

    private SurfaceHolder mSurfaceHolder;

    /**
     * Applied to both channels of the beep player: 0.10 is a tenth of full volume.
     */
    private static final float BEEP_VOLUME = 0.10f; // 播放提示音音量百分比

    private static final long VIBRATE_DURATION = 200L; // 扫码成功震动时间

    /**
     * Created as a field initialiser while the activity is built on the main thread, so its
     * messages are handled there. The background search thread, the refresh task and the broadcast
     * receiver all post to it so that UI and list changes happen on the main thread.
     */
    private final ToastHandler mHandler = new ToastHandler(); // Handler对象

    /**
     * Devices currently listed. Only ToastHandler replaces its contents. The field is final so the
     * adapter and the click listener keep reading the same instance. List view position i+1 shows
     * index i, because row 0 is a header.
     */
    private final List<LANSearch.LANDevice> mLanDevInfoList = new ArrayList<LANSearch.LANDevice>();

    /**
     * Written by the refresh task's background step and read in its onPostExecute to choose arg1 0
     * (success) or -20 (failure).
     */
    private boolean mUpdateSucessFlag = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_add);

        // Reports app start to the push library and registers this activity in the application's
        // activity list; onDestroy removes it again.
        PushAgent.getInstance(this).onAppStart();
        CrashApplication.getCrashApplicationInstance().addActivity(this);

        // The service is taken from the application once. A null result disables adding and
        // searching for this activity's whole lifetime.
        mYdtService = CrashApplication.getCrashApplicationInstance().getMyYDTService(this);

        // Registered here and unregistered in onDestroy, so add results are still received while
        // the activity is paused and are handled when the handler next runs.
        mDeviceAddReceiver = new DeviceAddReceiver();
        IntentFilter iFilter = new IntentFilter("com.hbydt.message.YDTAddDeviceFinish");
        registerReceiver(mDeviceAddReceiver, iFilter);

        // 初始化UI
        initUIControl();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page and session tracking. It is paired with the matching end and pause calls in
        // onPause.
        MobclickAgent.onPageStart("DeviceAddActivity");
        MobclickAgent.onResume(this);

        // Runs on every resume whatever mMainWay is. Whether the camera opens right away depends
        // on mHasSurface, as handled in initQrcodeParameter.
        initQrcodeParameter();

    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("DeviceAddActivity");
        MobclickAgent.onPause(this);

        // 恢复二维码扫描相关参数
        if (mMainWay == MAIN_WAY.QRCODE) {
            restoreQrcodeParameter();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mMediaPlayer can be null when the ringer mode was not normal or loading the beep failed,
        // so it is checked before release.
        if (null != mInactivityTimer) {
            mInactivityTimer.shutdown();
        }
        if (null != mMediaPlayer) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        CrashApplication.getCrashApplicationInstance().deleteActivity(this);
        // 注销广播
        unregisterReceiver(mDeviceAddReceiver);
    }

    /**
     * 初始化UI
     */
    private void initUIControl() {
        // 获取摄像头预览宽度、高度
        mScreenWidth = (int) (getWindowManager().getDefaultDisplay().getWidth() / 1.5);
        // For a 1080 x 1920 display this gives a preview area of 720 x 640 (1080 / 1.5 and 1920 /
        // 3). The int cast truncates any fraction.
        mScreenHeight = getWindowManager().getDefaultDisplay().getHeight() / 3;

        // 实例化显示提示的Dialog
        mPromptDialog = new PromptDialog(this);
        // Not cancelable, so the back key cannot hide the progress message. It goes away only when
        // deviceSearchFinishToast or deviceAddFinishToast dismisses it.
        mPromptDialog.setCancelable(false);
        // 实例化显示帮助内容的Dialog
        mHelpDialog = new HelpDialog(this);

        // 设置标题栏显示
        mActivityTitle = (TextView) findViewById(R.id.title);
        // The title text is set in code rather than read from the layout.
        mActivityTitle.setText(getResources().getString(R.string.add_device));

        // 实例化添加设备的3个布局View
        mLanAddLayout = findViewById(R.id.lan_device_add);
        mSerialNumAddLayout = findViewById(R.id.serial_num_device_add);
        mDomianAddLayout = findViewById(R.id.domain_device_add);

        // 设置标题栏返回按钮事件响应
        mBackMainActivity = (LinearLayout) findViewById(R.id.back_layout);
        mBackMainActivity.setOnClickListener(this);

        // 二维码扫描添加时tabe相关控件的初始化
        mQrcodeTab = (LinearLayout) findViewById(R.id.qrcode_tab);
        mQrcodeIcon = (ImageView) findViewById(R.id.qrcode_icon);
        mQrcodeText = (TextView) findViewById(R.id.qrcode_text);
        mQrcodeTab.setOnClickListener(this);
        mQrcodeHelp = (LinearLayout) findViewById(R.id.qrcode_help);
        mQrcodeHelp.setOnClickListener(this);

        // 局域网添加时tabe相关控件的初始化
        mLanTab = (LinearLayout) findViewById(R.id.lan_tab);
        mLanIcon = (ImageView) findViewById(R.id.lan_icon);
        mLanText = (TextView) findViewById(R.id.lan_text);
        mLanTab.setOnClickListener(this);
        mLanHelp = (LinearLayout) findViewById(R.id.lan_device_list_help);
        mLanHelp.setOnClickListener(this);

        // 序列号添加时tabe相关控件的初始化
        mSerialNumTab = (LinearLayout) findViewById(R.id.id_tab);
        mSerialNumIcon = (ImageView) findViewById(R.id.id_icon);
        mSerialNumText = (TextView) findViewById(R.id.id_text);
        mSerialNumTab.setOnClickListener(this);
        mSerialNumHelp = (LinearLayout) findViewById(R.id.serial_num_help);
        mSerialNumHelp.setOnClickListener(this);

        // 域名添加时tabe相关控件的初始化
        mDdnsTab = (LinearLayout) findViewById(R.id.ddns_tab);
        mDdnsIcon = (ImageView) findViewById(R.id.ddns_icon);
        mDdnsText = (TextView) findViewById(R.id.ddns_text);
        mDdnsTab.setOnClickListener(this);
        mDomainHelp = (LinearLayout) findViewById(R.id.domain_help);
        mDomainHelp.setOnClickListener(this);

        // 通过二维码添加设备时控件初始化
        mViewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
        mPreviewSurfaceView = (SurfaceView) findViewById(R.id.preview_view);

        mHasSurface = false;
        // The timer exists before any scan starts, so handleDecode and onDestroy find it set.
        mInactivityTimer = new InactivityTimer(this);

        // 默认二维码添加方式
        mMainWay = MAIN_WAY.QRCODE;

        // 局域网搜索结果相关控件初始化
        mNoDevToast = (TextView) findViewById(R.id.no_device_toast);

        // The adapter wraps mLanDevInfoList. The list view's first row is a header, which
        // OnListViewItemListener skips at position 0.
        mLanNetworkDeviceListView = (LanDeviceListView) findViewById(R.id.lan_network_device_list);

        mDeviceAdapter = new DeviceAdapter(this, mLanDevInfoList);

        mLanNetworkDeviceListView.setAdapter(mDeviceAdapter);

        // Pull-to-refresh runs a new search through OnRefreshDevcieListView. Item clicks start an
        // add for the chosen device.
        mLanNetworkDeviceListView.setonRefreshListener(new OnRefreshDevcieListView());

        mLanNetworkDeviceListView.setOnItemClickListener(new OnListViewItemListener());

        // 序列号添加方式控件初始化
        mSerialNum = (EditText) mSerialNumAddLayout.findViewById(R.id.devcie_serial_num);
        // The ids device_user_name and device_user_password occur in both the serial and the
        // domain layouts. Each field is therefore looked up inside its own layout view, so the two
        // forms get separate fields.
        mUserName = (EditText) mSerialNumAddLayout.findViewById(R.id.device_user_name);
        mPassword = (EditText) mSerialNumAddLayout.findViewById(R.id.device_user_password);
        mAddDeviceToAccount = (Button) this.findViewById(R.id.device_add_in_serialnum);
        mAddDeviceToAccount.setOnClickListener(this);

        // 出厂时默认用户名,密码
        mUserName.setText("admin");
        mPassword.setText("888888");

        // 域名添加方式控件初始化
        mDomain = (EditText) this.findViewById(R.id.devcie_domain);
        mMapPort = (EditText) this.findViewById(R.id.devcie_port);

        mUserNameInDomain = (EditText) mDomianAddLayout.findViewById(R.id.device_user_name);
        mPasswordInDomain = (EditText) mDomianAddLayout.findViewById(R.id.device_user_password);
        mDeviceAddInDomain = (Button) this.findViewById(R.id.device_add_in_domain);
        // Both add buttons route through onClick, which reads the current text of the matching
        // fields at click time.
        mDeviceAddInDomain.setOnClickListener(this);

        // 出厂时默认端口号
        mMapPort.setText("8101");

        // 出厂时默认用户名，密码
        mUserNameInDomain.setText("admin");
        mPasswordInDomain.setText("888888");

        // 默认采用二维码添加方式
        setDeviceAddWay(MAIN_WAY.QRCODE);
    }

    /**
     * 设置4种设备添加方式对应的界面
     * 
     * @param way
     */
    protected void setDeviceAddWay(MAIN_WAY way) {
        // 根据选择的添加方式不同，显示不同的添加界面
        mMainWay = way;
        // Each case styles all four tabs: the chosen one gets the checked text color, icon and
        // background, the other three the unchecked ones. Only tab looks and mMainWay change here;
        // callers toggle the layout visibility themselves.
        switch (way) {
        case QRCODE:
            setTabStyle(mQrcodeTab, mQrcodeIcon, mQrcodeText, R.color.device_add_checked_text_color, R.drawable.qrcode,
                    R.color.device_add_layout_checked_bg_color);
            setTabStyle(mLanTab, mLanIcon, mLanText, R.color.device_add_unchecked_text_color, R.drawable.lan_unchecked,
                    R.color.device_add_layout_unchecked_bg_color);
            setTabStyle(mSerialNumTab, mSerialNumIcon, mSerialNumText, R.color.device_add_unchecked_text_color,
                    R.drawable.id_unchecked, R.color.device_add_layout_unchecked_bg_color);
            setTabStyle(mDdnsTab, mDdnsIcon, mDdnsText, R.color.device_add_unchecked_text_color,
                    R.drawable.ddns_unchecked, R.color.device_add_layout_unchecked_bg_color);
            break;
        case LAN:
            setTabStyle(mQrcodeTab, mQrcodeIcon, mQrcodeText, R.color.device_add_unchecked_text_color,
                    R.drawable.qrcode_unchecked, R.color.device_add_layout_unchecked_bg_color);
            setTabStyle(mLanTab, mLanIcon, mLanText, R.color.device_add_checked_text_color, R.drawable.lan,
                    R.color.device_add_layout_checked_bg_color);
            setTabStyle(mSerialNumTab, mSerialNumIcon, mSerialNumText, R.color.device_add_unchecked_text_color,
                    R.drawable.id_unchecked, R.color.device_add_layout_unchecked_bg_color);
            setTabStyle(mDdnsTab, mDdnsIcon, mDdnsText, R.color.device_add_unchecked_text_color,
                    R.drawable.ddns_unchecked, R.color.device_add_layout_unchecked_bg_color);
            break;
        case SERIALNUM:
            setTabStyle(mQrcodeTab, mQrcodeIcon, mQrcodeText, R.color.device_add_unchecked_text_color,
                    R.drawable.qrcode_unchecked, R.color.device_add_layout_unchecked_bg_color);
            setTabStyle(mLanTab, mLanIcon, mLanText, R.color.device_add_unchecked_text_color, R.drawable.lan_unchecked,
                    R.color.device_add_layout_unchecked_bg_color);
            setTabStyle(mSerialNumTab, mSerialNumIcon, mSerialNumText, R.color.device_add_checked_text_color,
                    R.drawable.id, R.color.device_add_layout_checked_bg_color);
            setTabStyle(mDdnsTab, mDdnsIcon, mDdnsText, R.color.device_add_unchecked_text_color,
                    R.drawable.ddns_unchecked, R.color.device_add_layout_unchecked_bg_color);
            break;
        case DOMAIN:
            setTabStyle(mQrcodeTab, mQrcodeIcon, mQrcodeText, R.color.device_add_unchecked_text_color,
                    R.drawable.qrcode_unchecked, R.color.device_add_layout_unchecked_bg_color);
            setTabStyle(mLanTab, mLanIcon, mLanText, R.color.device_add_unchecked_text_color, R.drawable.lan_unchecked,
                    R.color.device_add_layout_unchecked_bg_color);
            setTabStyle(mSerialNumTab, mSerialNumIcon, mSerialNumText, R.color.device_add_unchecked_text_color,
                    R.drawable.id_unchecked, R.color.device_add_layout_unchecked_bg_color);
            setTabStyle(mDdnsTab, mDdnsIcon, mDdnsText, R.color.device_add_checked_text_color, R.drawable.ddns,
                    R.color.device_add_layout_checked_bg_color);
            break;
        default:
            // Reached only by an enum value that has no case here. The assertion then throws.
            Assert.fail();
            break;
        }
    }

    /**
     * 通过参数设置对应的布局、图标TextView文字风格
     * 
     * @param tab
     * @param tabIcon
     * @param tabText
     * @param textColorId
     * @param imgid
     * @param bgColor
     */
    protected void setTabStyle(LinearLayout tab, ImageView tabIcon, TextView tabText, int textColorId, int imgid,
            int bgColor) {
        // Each id is resolved through getResources on every call. bgColor and textColorId must be
        // color resources and imgid a drawable resource.
        tab.setBackgroundColor(getResources().getColor(bgColor));
        tabText.setTextColor(getResources().getColor(textColorId));
        Drawable icon = getResources().getDrawable(imgid);
        tabIcon.setImageDrawable(icon);
    }

    /**
     * 各个View事件响应函数
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // Any running scan is closed before reinitialising, so clicking the QR tab while already
        // on it restarts the camera instead of opening it a second time.
        case R.id.qrcode_tab:
            // 更改显示控件
            setDeviceAddWay(MAIN_WAY.QRCODE);
            // 恢复二维码扫描参数
            restoreQrcodeParameter();
            // 初始化二维码扫描
            initQrcodeParameter();
            // 更改显示控件
            mPreviewSurfaceView.setVisibility(View.VISIBLE);
            mQrcodeHelp.setVisibility(View.VISIBLE);
            mViewfinderView.setVisibility(View.VISIBLE);
            mLanAddLayout.setVisibility(View.GONE);
            mSerialNumAddLayout.setVisibility(View.GONE);
            mDomianAddLayout.setVisibility(View.GONE);
            break;
        // Leaving QR mode closes the camera before the LAN layout is shown.
        case R.id.lan_tab:
            // 切换为局域网添加方式
            setDeviceAddWay(MAIN_WAY.LAN);
            // 恢复二维码扫描参数
            restoreQrcodeParameter();

            // 更改显示控件
            mPreviewSurfaceView.setVisibility(View.GONE);
            mViewfinderView.setVisibility(View.GONE);
            mQrcodeHelp.setVisibility(View.GONE);
            mLanAddLayout.setVisibility(View.VISIBLE);
            mSerialNumAddLayout.setVisibility(View.GONE);
            mDomianAddLayout.setVisibility(View.GONE);

            // 列表未处于刷新状态(2)时搜索设备
            if (2 != mLanNetworkDeviceListView.getRefreshState()) {
                // 显示搜索进行框
                mPromptDialog.setDialogMessage(getString(R.string.searching));
                mPromptDialog.show();
                // 开启子线程进行设备搜索
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The search fills a fresh local list on a new thread and passes it as
                        // msg.obj. mLanDevInfoList itself is touched only on the main thread in
                        // ToastHandler. arg1 is 0 on success and -20 on failure.
                        Message msg = mHandler.obtainMessage();
                        msg.what = LAN_INIT_FINISH_MSG;
                        List<LANSearch.LANDevice> tmpLanDevices = new ArrayList<LANSearch.LANDevice>();
                        if (searchDevAndCheckRegisterState(tmpLanDevices)) {
                            msg.arg1 = 0;
                        } else {
                            msg.arg1 = -20;
                        }
                        msg.obj = tmpLanDevices;
                        mHandler.sendMessage(msg);
                    }
                }).start();
            }
            break;
        // The serial and domain tabs only switch layouts. No network work starts until their add
        // buttons are pressed.
        case R.id.id_tab:
            // 切换为序列号添加方式
            setDeviceAddWay(MAIN_WAY.SERIALNUM);
            // 恢复二维码扫描参数
            restoreQrcodeParameter();

            // 更改显示控件
            mPreviewSurfaceView.setVisibility(View.GONE);
            mViewfinderView.setVisibility(View.GONE);
            mQrcodeHelp.setVisibility(View.GONE);
            mLanAddLayout.setVisibility(View.GONE);
            mSerialNumAddLayout.setVisibility(View.VISIBLE);
            mDomianAddLayout.setVisibility(View.GONE);
            break;
        case R.id.ddns_tab:
            // 切换为域名添加方式
            setDeviceAddWay(MAIN_WAY.DOMAIN);
            // 恢复二维码扫描参数
            restoreQrcodeParameter();

            // 更改显示控件
            mPreviewSurfaceView.setVisibility(View.GONE);
            mViewfinderView.setVisibility(View.GONE);
            mQrcodeHelp.setVisibility(View.GONE);
            mLanAddLayout.setVisibility(View.GONE);
            mSerialNumAddLayout.setVisibility(View.GONE);
            mDomianAddLayout.setVisibility(View.VISIBLE);
            break;
        // The four help cases reuse one HelpDialog, replacing its title and message before each
        // show.
        case R.id.qrcode_help:
            mHelpDialog.setTitle(getResources().getString(R.string.qrcode_add_help_title));
            mHelpDialog.setMessage(getResources().getString(R.string.qrcode_device_add_help));
            mHelpDialog.show();
            break;
        case R.id.back_layout:
            this.finish();
            break;
        // Reads and checks the domain form, then starts an add when the input is complete.
        case R.id.device_add_in_domain:
            domainAddDevice();
            break;
        case R.id.domain_help:
            mHelpDialog.setTitle(getResources().getString(R.string.ddns_add_help_title));
            mHelpDialog.setMessage(getResources().getString(R.string.domain_device_add_help));
            mHelpDialog.show();
            break;
        case R.id.lan_device_list_help:
            mHelpDialog.setTitle(getResources().getString(R.string.lan_add_help_title));
            mHelpDialog.setMessage(getResources().getString(R.string.lan_device_add_help));
            mHelpDialog.show();
            break;
        case R.id.device_add_in_serialnum:
            serialNumAddDevice();
            break;
        case R.id.serial_num_help:
            mHelpDialog.setTitle(getResources().getString(R.string.serial_num_add_help_title));
            mHelpDialog.setMessage(getResources().getString(R.string.serial_num_device_add_help));
            mHelpDialog.show();
            break;
        default:
            break;

        }
    }

    /**
     * 通过Toast方式，提示用户设备搜索状态
     * 
     * @param ret
     * @param msgType
     */
    private void deviceSearchFinishToast(int ret, int msgType) {
        // 提示框消失
        if (msgType == LAN_INIT_FINISH_MSG) {
            mPromptDialog.dismiss();
        }

        // When ret is 0 and the list is empty, a no_device toast appears and the refresh hint is
        // shown. Any nonzero ret shows search_fail both as a toast and in the hint. On failure the
        // handler left mLanDevInfoList unchanged, so the previous results stay listed.
        if (ret == 0) {
            if (mLanDevInfoList.isEmpty()) {
                CommonMethod.toast(this, R.string.no_device, 0);
                mNoDevToast.setText(R.string.no_device_toast_refresh);
                mNoDevToast.setVisibility(View.VISIBLE);
            } else {
                mNoDevToast.setVisibility(View.GONE);
            }
        } else {
            CommonMethod.toast(this, R.string.search_fail, -20);
            mNoDevToast.setText(R.string.search_fail);
            mNoDevToast.setVisibility(View.VISIBLE);
        }
        // The adapter keeps its own wrapper list, so it must be rebuilt from mLanDevInfoList
        // before notifying. Otherwise the row count would stay the old one.
        mDeviceAdapter.updateData(mLanDevInfoList);
        mDeviceAdapter.notifyDataSetChanged();
    }

    /**
     * 通过Toast方式，提示用户设备添加状态
     * 
     * @param ret
     * @param serialNum
     */
    private void deviceAddFinishToast(int ret, String serialNum) {
        int resId;
        // Every result first dismisses the progress dialog. ret is then mapped to a message; codes
        // without a case, including the -20 default from DeviceAddReceiver, show
        // unknown_exception.
        mPromptDialog.dismiss();

        // 根据错误信息提示用户
        switch (ret) {
        case -13:
            resId = R.string.token_is_invalid;
            CommonMethod.toast(this, resId, ret);
            // token失效后，重新回到登陆界面要求用户重新登陆
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            break;
        case -11:
            resId = R.string.device_donot_register;
            CommonMethod.toast(this, resId, ret);
            break;
        case -14:
            resId = R.string.device_has_owner;
            CommonMethod.toast(this, resId, ret);
            break;
        case -12:
            resId = R.string.username_or_password_is_wrong;
            CommonMethod.toast(this, resId, ret);
            break;
        case -1:
            resId = R.string.username_or_password_is_wrong;
            CommonMethod.toast(this, resId, ret);
            break;
        case -7:
            resId = R.string.connect_device_error;
            CommonMethod.toast(this, resId, ret);
            break;
        case -2:
            resId = R.string.limits_of_authority;
            CommonMethod.toast(this, resId, ret);
            break;
        case -21:
            resId = R.string.device_has_added;
            CommonMethod.toast(this, resId, ret);
            break;
        case -22:
            resId = R.string.network_exception;
            CommonMethod.toast(this, resId, ret);
            break;
        case -16:
            resId = R.string.random_get_error;
            CommonMethod.toast(this, resId, ret);
            break;
        case -24:
            resId = R.string.device_cannot_connect;
            CommonMethod.toast(this, resId, ret);
            break;
        case 0:
            resId = R.string.device_add_success;
            CommonMethod.toast(this, resId, ret);
            break;
        default:
            resId = R.string.unknown_exception;
            CommonMethod.toast(this, resId, ret);
            break;
        }

        // For ret -12, -7, -1 or -2 the user is moved to serial-number entry with the serial
        // filled in, so other credentials can be typed. In domain mode the domain form stays as it
        // is. Example: a QR scan that returns -12 fills mSerialNum, closes the camera and selects
        // the serial tab.
        if ((ret == -12) || (ret == -7) || (ret == -1) || (ret == -2)) {
            // 非域名添加方式时，切换为序列号添加界面
            if (mMainWay != MAIN_WAY.DOMAIN) {
                // 更改显示控件
                mSerialNum.setText(serialNum);
                mPreviewSurfaceView.setVisibility(View.GONE);
                mViewfinderView.setVisibility(View.GONE);
                mLanAddLayout.setVisibility(View.GONE);
                mSerialNumAddLayout.setVisibility(View.VISIBLE);
                mDomianAddLayout.setVisibility(View.GONE);
                // 恢复二维码扫描相关参数
                if (mMainWay == MAIN_WAY.QRCODE) {
                    restoreQrcodeParameter();
                }
                setDeviceAddWay(MAIN_WAY.SERIALNUM);
            }
        } else {
            // Any other result in QR mode closes and reopens the camera and decode handler, so the
            // next code can be scanned.
            if (mMainWay == MAIN_WAY.QRCODE) {
                // 恢复二维码扫描参数
                restoreQrcodeParameter();
                // 初始化二维码扫描
                initQrcodeParameter();
            } else if (mMainWay == MAIN_WAY.LAN) {
                // 若返回值为0，则更新设一下deviceBaseInfo.bAddible的状态，更新列表即可
                if (ret == 0) {
                    // Only the first device whose serial matches is marked as not addable.
                    // notifyDataSetChanged redraws it because the adapter's ItemData objects refer
                    // to the same LANDevice objects held in mLanDevInfoList.
                    for (int i = 0; i < mLanDevInfoList.size(); i++) {
                        LANSearch.LANDevice deviceBaseInfo = mLanDevInfoList.get(i);
                        if (deviceBaseInfo.serialNo.equals(serialNum)) {
                            deviceBaseInfo.bAddible = false;
                            break;
                        }
                    }
                    mDeviceAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * 获取二维码扫描结果
     * 
     * @param result
     * @param barcode
     */
    public void handleDecode(Result result, Bitmap barcode) {
        if (null != mInactivityTimer) {
            // Tells the inactivity timer a scan just happened. Beep and vibration follow, before
            // the result is checked.
            mInactivityTimer.onActivity();
        }
        playBeepSoundAndVibrate();
        // Stays empty for a null result, which then takes the "Scan failed!" branch.
        String resultString = "";

        // 获取二维码扫描到的结果(deviceID)
        if (result != null) {
            resultString = result.getText();
        }

        if (resultString.equals("")) {
            Toast.makeText(this, "Scan failed!", Toast.LENGTH_SHORT).show();
        } else {
            // 通过截取字符串中的字符，将获取序列号
            String serialNum = resultString.substring(resultString.lastIndexOf('=') + 1);
            if (null != mYdtService) {
                // 显示提示框，执行二维码添加
                mPromptDialog.setDialogMessage(getString(R.string.adding));
                mPromptDialog.show();
                // QR adds pass the factory default user name and password, no address and port
                // 8101. The outcome arrives later through DeviceAddReceiver.
                mYdtService.handleAddDevice("admin", "888888", serialNum, null, 8101);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The camera opens here when initQrcodeParameter ran before the surface existed.
        if (!mHasSurface) {
            mHasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so that the next surfaceCreated opens the camera again.
        mHasSurface = false;
    }

    /**
     * Accessors used by the scanning classes. getHandler returns null whenever scanning is
     * stopped.
     */
    public ViewfinderView getViewfinderView() {
        return mViewfinderView;
    }

    public Handler getHandler() {
        return mCaptureActivityHandler;
    }

    /**
     * 调用绘制矩形
     */
    public void drawViewfinder() {
        // Forwards the request to redraw the viewfinder overlay to mViewfinderView.
        mViewfinderView.drawViewfinder();
    }

    /**
     * 初始化二维码扫描相关参数
     */
    private void initQrcodeParameter() {
        // 摄像头初始化
        CameraManager.init(getApplication(), mScreenWidth, mScreenHeight);
        // CameraManager.init is called above on every invocation, with the preview size computed
        // in initUIControl.
        mSurfaceHolder = mPreviewSurfaceView.getHolder();
        // This surface type was needed for camera preview on early Android versions and is ignored
        // on later ones.
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // 是否已初始化完成
        if (mHasSurface) {
            initCamera(mSurfaceHolder);
        } else {
            mSurfaceHolder.addCallback(this);
        }

        // 二维码扫描相关参数初始化
        mDecodeFormats = null;
        mCharacterSet = null;
        mPlayBeep = true;
        AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
        // In silent or vibrate ringer mode no beep is played, and initBeepSound creates no player.
        // Vibration is switched on in every case.
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            mPlayBeep = false;
        }
        initBeepSound();
        mVibrate = true;
    }

    /**
     * 打开摄像头
     * 
     * @param surfaceHolder
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        try {
            // If the driver fails to open with an IOException or a RuntimeException, the method
            // returns before a handler exists. No decoding starts, and restoreQrcodeParameter,
            // which checks the handler, will not try to close the driver.
            CameraManager.get().openDriver(surfaceHolder);
        } catch (IOException ioe) {
            return;
        } catch (RuntimeException e) {
            return;
        }
        // Creating the handler only when it is null keeps at most one decode handler for the open
        // camera.
        if (mCaptureActivityHandler == null) {
            mCaptureActivityHandler = new CaptureActivityHandler(DeviceAddActivity.this, mDecodeFormats, mCharacterSet);
        }
    }

    /**
     * 恢复二维码扫描参数
     */
    private void restoreQrcodeParameter() {
        if (mCaptureActivityHandler != null) {
            // Decoding is stopped before the driver closes, and the field is cleared so that a
            // repeated call does nothing.
            mCaptureActivityHandler.quitSynchronously();
            mCaptureActivityHandler = null;
            CameraManager manager = CameraManager.get();
            if (manager != null) {
                manager.closeDriver();
            }
        }
    }

    /**
     * 初始化播放声音
     */
    private void initBeepSound() {
        // The player is created once and kept across resumes until onDestroy releases it.
        if (mPlayBeep && mMediaPlayer == null) {
            // 在音乐流上播放提示音
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setOnCompletionListener(beepListener);

            // 获取raw/beep资源,装载到MediaPlayer对象中
            AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
            try {
                mMediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                // The descriptor is closed after setDataSource has taken the data.
                file.close();
                mMediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
                mMediaPlayer.prepare();
            } catch (IOException e) {
                // On failure the player reference is dropped, so playBeepSoundAndVibrate skips the
                // sound.
                mMediaPlayer = null;
            }
        }
    }

    /**
     * When the beep has finished playing, rewind to queue up another one.
     */
    private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // Rewinding after completion lets the next start() replay the prepared clip without
            // preparing again.
            mediaPlayer.seekTo(0);
        }
    };

    /**
     * 扫码成功后播放提示音并震动
     */
    private void playBeepSoundAndVibrate() {
        if (mPlayBeep && mMediaPlayer != null) {
            // The player was prepared in initBeepSound, so start() plays the clip at once.
            mMediaPlayer.start();
        }
        if (mVibrate) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // Vibrates for VIBRATE_DURATION, 200 milliseconds.
            vibrator.vibrate(VIBRATE_DURATION);
        }
    }

    /**
     * 通过服务进行设备搜索
     * 
     * @param lanDevInfoList
     */
    private boolean searchDevAndCheckRegisterState(List<LANSearch.LANDevice> lanDevInfoList) {
        // Called from background threads only. Without a service it returns false without
        // searching, and callers report that as -20. The caller's list is cleared first, so on
        // return it holds only this search's results.
        boolean searchRet = false;
        if (null != mYdtService) {
            lanDevInfoList.clear();
            LANSearch search = new LANSearch();
            searchRet = search.searchDeviceAndCheckAddible(mYdtService, lanDevInfoList);
        }
        return searchRet;
    }

    /**
     * 序列号添加设备
     */
    private void serialNumAddDevice() {
        // An empty serial is reported before empty credentials. Only when all three fields are
        // filled is the add started, with no address and port 8101.
        String serialNum = mSerialNum.getText().toString();
        String userName = mUserName.getText().toString();
        String psd = mPassword.getText().toString();
        // 校验用户输入序列号、用户名、密码，并进行序列号添加设备
        if (serialNum.equals("")) {
            CommonMethod.toast(this, R.string.serial_num_is_empty, -12);
        } else {
            if (userName.equals("") || psd.equals("")) {
                CommonMethod.toast(this, R.string.user_name_or_psd_is_empty, -1);
            } else {
                if (null != mYdtService) {
                    mPromptDialog.setDialogMessage(getString(R.string.adding));
                    mPromptDialog.show();
                    mYdtService.handleAddDevice(userName, psd, serialNum, null, 8101);
                }
            }
        }
    }

    /**
     * 域名添加设备
     */
    private void domainAddDevice() {
        // Checks the domain, then user name and password, then the port. A port that is not
        // numeric shows the port-range message and stops. Example: port text "8101" parses to
        // 8101, and the add is sent with a null serial and the domain as the address.
        String domain = mDomain.getText().toString();
        String userName = mUserNameInDomain.getText().toString();
        String psd = mPasswordInDomain.getText().toString();
        String port = mMapPort.getText().toString();
        // 校验用户输入域名、端口、用户名、密码，并进行域名添加设备
        if (domain.equals("")) {
            CommonMethod.toast(this, R.string.domain_or_ip_is_empty, -12);
        } else {
            if (userName.equals("") || psd.equals("")) {
                CommonMethod.toast(this, R.string.user_name_or_psd_is_empty, -1);
            } else {
                if (port.equals("")) {
                    CommonMethod.toast(this, R.string.user_name_or_psd_is_empty, -1);
                } else {
                    int mapPort;
                    try {
                        mapPort = Integer.parseInt(port);
                    } catch (NumberFormatException e) {
                        Toast.makeText(this, R.string.device_deice_port_range, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (null != mYdtService) {
                        mPromptDialog.setDialogMessage(getString(R.string.adding));
                        mPromptDialog.show();
                        mYdtService.handleAddDevice(userName, psd, null, domain, mapPort);
                    }
                }
            }
        }
    }

    /**
     * 处理设备添加结果、局域网搜索结果消息，进行Toast提示
     * 
     */
    @SuppressLint("HandlerLeak")
    private class ToastHandler extends Handler {

        /**
         * Both LAN cases replace mLanDevInfoList only on success (arg1 0) and then call
         * deviceSearchFinishToast. The add case passes on the result code and serial from
         * DeviceAddReceiver.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case DEVICE_ADD_FINISH_MSG:
                deviceAddFinishToast(msg.arg1, (String) msg.obj);
                break;
            case LAN_INIT_FINISH_MSG:
                if (msg.arg1 == 0) {
                    mLanDevInfoList.clear();
                    mLanDevInfoList.addAll((List<LANSearch.LANDevice>) msg.obj);
                }
                deviceSearchFinishToast(msg.arg1, LAN_INIT_FINISH_MSG);
                break;
            case LAN_REFRESH_FINISH_MSG:
                if (msg.arg1 == 0) {
                    mLanDevInfoList.clear();
                    mLanDevInfoList.addAll((List<LANSearch.LANDevice>) msg.obj);
                }
                deviceSearchFinishToast(msg.arg1, LAN_REFRESH_FINISH_MSG);
                break;
            default:
                break;
            }
        }
    }

    /**
     * 自定义局域网搜索到的设备ListView的Adapter，其中ItemView采用DeviceListSlideView
     * 
     */
    private class DeviceAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        /**
         * Pairs each LANDevice with the slide view last bound to it. updateData rebuilds it.
         */
        private List<ItemData> mLanDevInfo = new ArrayList<ItemData>();

        public DeviceAdapter(Context context, List<LANSearch.LANDevice> devList) {
            updateData(devList);
            this.mInflater = ((Activity) context).getLayoutInflater();
        }

        /**
         * 更新adapter的数据
         * 
         * @param devList
         */
        public void updateData(List<LANSearch.LANDevice> devList) {
            // Stores references to the caller's LANDevice objects, not copies, so later changes
            // such as bAddible show up on the next redraw.
            mLanDevInfo.clear();
            for (int i = 0; i < devList.size(); i++) {
                ItemData itemData = new ItemData();
                itemData.deviceBaseInfo = devList.get(i);
                mLanDevInfo.add(itemData);
            }
        }

        @Override
        public int getCount() {
            return mLanDevInfo.size();
        }

        @Override
        public DeviceListSlideView getItem(int position) {
            // Returns the slide view last bound at this position, or null if that row has not been
            // drawn since the last updateData.
            return mLanDevInfo.get(position).slideView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views are the DeviceListSlideView instances created below, each holding its
            // ViewHolder in its tag.
            DeviceListSlideView slideView = (DeviceListSlideView) convertView;
            ViewHolder viewHolder = null;
            if (slideView == null) {
                slideView = new DeviceListSlideView(DeviceAddActivity.this);
                viewHolder = new ViewHolder();
                // 需要显示在Item上的控件进行初始化
                View itemView = mInflater.inflate(R.layout.item_lan_device_list, null);
                viewHolder.devName = (TextView) itemView.findViewById(R.id.device_name);
                viewHolder.devID = (TextView) itemView.findViewById(R.id.device_id);
                viewHolder.devUserName = (TextView) itemView.findViewById(R.id.device_add_state);
                viewHolder.addImageView = (ImageView) itemView.findViewById(R.id.add_device);
                slideView.setContentView(itemView);
                slideView.setTag(viewHolder);
                slideView.shrink();
            } else {
                viewHolder = (ViewHolder) slideView.getTag();
            }
            ItemData data = mLanDevInfo.get(position);
            // Records which view now shows this item. Because views are recycled, one view can end
            // up recorded in more than one ItemData.
            data.slideView = slideView;
            LANSearch.LANDevice deviceBaseInfo = data.deviceBaseInfo;

            // 对ItemView上的控件进行初始赋值
            viewHolder.devName.setText(deviceBaseInfo.deviceName);
            viewHolder.devID.setText(deviceBaseInfo.serialNo);
            // The field named devUserName shows addability text: add_state when bAddible is true,
            // other_state otherwise.
            viewHolder.devUserName.setText(deviceBaseInfo.bAddible ? getResources().getString(R.string.add_state)
                    : getResources().getString(R.string.other_state));

            if (deviceBaseInfo.bAddible) {
                viewHolder.addImageView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the icon's space, so rows line up whether or not the device can
                // be added.
                viewHolder.addImageView.setVisibility(View.INVISIBLE);
            }

            return slideView;
        }

        /**
         * Caches the row's child views so getView skips findViewById on recycled rows.
         */
        class ViewHolder {
            TextView devName;

            TextView devID;

            TextView devUserName;

            ImageView addImageView;
        }

        /**
         * One row: the device shown and the view currently showing it.
         */
        class ItemData {
            DeviceListSlideView slideView;

            LANSearch.LANDevice deviceBaseInfo;
        }

    }

    /**
     * 继承自BroadcastReceiver，实现对设备添加结果广播的监听处理
     * 
     */
    private class DeviceAddReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int ret;
            String serialNum;
            if (null != intent && intent.getAction().equals("com.hbydt.message.YDTAddDeviceFinish")) {
                // A missing result extra defaults to -20, which deviceAddFinishToast shows as
                // unknown_exception.
                ret = intent.getIntExtra("result", -20);
                serialNum = intent.getStringExtra("serialNo");
                // The result is queued on mHandler instead of being handled inline, so it is
                // processed in the same place as the search results.
                Message msg = mHandler.obtainMessage();
                msg.arg1 = ret;
                msg.obj = serialNum;
                msg.what = DEVICE_ADD_FINISH_MSG;
                mHandler.sendMessage(msg);
            }
        }
    }

    /**
     * 局域网搜索到的设备ItemView点击响应，对点击到的设备进行添加操作
     * 
     */
    private class OnListViewItemListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // 第0项为列表头部
            if (position == 0) {
                // Example: position 3 maps to mLanDevInfoList index 2. Positions past the end of
                // the list are ignored.
                return;
            }
            int index = position - 1;
            if (index < mLanDevInfoList.size()) {
                String serialNum = mLanDevInfoList.get(index).serialNo;
                boolean isCanAdd = mLanDevInfoList.get(index).bAddible;
                String devLocalIP = mLanDevInfoList.get(index).localIP;
                if (isCanAdd) {
                    if (null != mYdtService) {
                        mPromptDialog.setDialogMessage(getString(R.string.adding));
                        mPromptDialog.show();
                        // LAN adds use the default credentials and port, plus the device's local
                        // IP found by the search.
                        mYdtService.handleAddDevice("admin", "888888", serialNum, devLocalIP, 8101);
                    }
                } else {
                    // Devices marked not addable, for example one just added, only get a toast.
                    CommonMethod.toast(DeviceAddActivity.this, R.string.device_cannot_add, -20);
                }
            }
        }
    }

    /**
     * 局域网设备列表刷新响应函数 进行异步刷新操作
     * 
     */
    private class OnRefreshDevcieListView implements LanDeviceListView.OnRefreshListener {

        @Override
        public void onRefresh() {
            // doInBackground fills a list owned by this task on a worker thread. onPostExecute
            // runs on the main thread, posts the list to mHandler and ends the list view's refresh
            // state. Each refresh creates a new task with its own list.
            new AsyncTask<Void, Void, Void>() {
                List<LANSearch.LANDevice> tmpLanDevInfoList = new ArrayList<LANSearch.LANDevice>();

                @Override
                protected Void doInBackground(Void... params) {
                    if (searchDevAndCheckRegisterState(tmpLanDevInfoList)) {
                        // The shared field carries the outcome from the worker step to
                        // onPostExecute of the same task.
                        mUpdateSucessFlag = true;
                    } else {
                        mUpdateSucessFlag = false;
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    Message msg = mHandler.obtainMessage();
                    msg.what = LAN_REFRESH_FINISH_MSG;
                    if (mUpdateSucessFlag) {
                        msg.arg1 = 0;
                    } else {
                        msg.arg1 = -20;
                    }
                    msg.obj = tmpLanDevInfoList;
                    mHandler.sendMessage(msg);
                    // Ending the refresh state lets the LAN tab start a search again, since that
                    // path checks for state 2.
                    mLanNetworkDeviceListView.onRefreshComplete();
                }
            }.execute();

        }
    }
}
