/*
 * Runs one chat screen, either with a circle (group) or with a single friend, chosen by which id
 * arrives in the intent extras. It also shows a video grid of the devices shared into that chat.
 * initData resolves mChatType, mChatId, the messages and the shared devices. initView and the
 * circle- or friend-specific setup then wire the views, and onResume rebuilds devices, messages
 * and the list adapter each time the screen returns. Text, image and recorded voice messages go
 * out through mCommunication, with media uploaded first and the returned path sent as the message
 * body. New messages arrive through a local broadcast that is registered in onResume and
 * unregistered in onPause. Rotating to landscape, or pressing the full-screen button, passes the
 * current device channels to a landscape video activity.
 */
package com.belsalin.hbydt.activity.friends;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;
import com.belsalin.hbydt.activity.MainActivity;
import com.belsalin.hbydt.activity.video.VideoIntent;
import com.belsalin.hbydt.activity.video.VideoLandscapeActivity;
import com.belsalin.hbydt.manager.account.AccountInfo;
import com.belsalin.hbydt.manager.callback.FinishCallback;
import com.belsalin.hbydt.manager.communication.Circle;
import com.belsalin.hbydt.manager.communication.CircleParam;
import com.belsalin.hbydt.manager.communication.Communication;
import com.belsalin.hbydt.manager.communication.Friend;
import com.belsalin.hbydt.manager.communication.FriendParam;
import com.belsalin.hbydt.manager.device.Channel;
import com.belsalin.hbydt.manager.device.Device;
import com.belsalin.hbydt.manager.device.DeviceChannel;
import com.belsalin.hbydt.util.ScreenOrientation;
import com.belsalin.hbydt.widget.GesturePlaySurfaceView;
import com.belsalin.hbydt.widget.VideoGridPagerView;
import com.belsalin.ydtsdk.YdtCircleMemberParam;
import com.belsalin.ydtsdk.YdtCircleResourceInfo;
import com.talnorix.ydtimsdk.ChatMessageInfo;
import com.talnorix.ydtimsdk.YdtIMSdk;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Acts as the list's scroll listener so that reaching the top row pulls older history into the
 * same message list the adapter shows.
 */
public class ChatActivity extends BaseActivity implements AbsListView.OnScrollListener {

    /**
     * Orders messages oldest first by timeStamp, returning -1, 0 or 1 from explicit comparisons
     * rather than subtracting the longs. For example, timestamps 5 and 9 give -1, so 5 sorts
     * first.
     */
    class ChatMessageComparator implements Comparator<ChatMessageInfo> {

        @Override
        public int compare(ChatMessageInfo lhs, ChatMessageInfo rhs) {
            // Subtracting two long timestamps and narrowing the result to int could overflow and
            // flip the sign, so the three-way ternary is used instead.
            return lhs.timeStamp == rhs.timeStamp ? 0 : lhs.timeStamp < rhs.timeStamp ? -1 : 1;
        }
    }

    /**
     * These are the message bodies that getView compares against for system messages of
     * messageType 11. They are matched as exact strings and are never parsed as numbers.
     */
    static final String TYPE_JOIN_CIRCLE = "0x100";
    static final String TYPE_LEAVE_CIRCLE = "0x101";
    static final String TYPE_SHARE_DEVICE_CHANGED = "0x102";

    static final String TAG = ChatActivity.class.getSimpleName();

    /**
     * These are request codes for startActivityForResult, and onActivityResult switches on them.
     * Each value must stay distinct from the codes declared below, or a result would be routed to
     * the wrong case.
     */
    static final int RESULT_ACTIVITY_CODE_IMG = 1;
    static final int RESULT_ACTIVITY_CODE_CHANNEL = 2;

    static final int REQUEST_VIDEO_LANDSCAPE_ACTIVITY = 3;
    static final int REQUEST_INFO_ACTIVITY = 4;
    static final int REQUEST_PHOTO_ACTIVITY = 5;
    static final int REQUEST_SHARE_DEVICE = 6;

    /**
     * This is the width-to-height ratio that the layout listener enforces on the video panel. A
     * 1080-pixel-wide panel gets 1080 / 1.7778 = 607 pixels of height after the int cast.
     */
    static final float DEFAULT_VIDEO_RATIO = 16.0f / 9.0f;

    FrameLayout mDeivceVideoView;//视频显示层
    VideoGridPagerView mVideoGridPagerView;

    RelativeLayout mMediaLayout;//多媒体选择层
    RelativeLayout mEditLayout;//编辑层

    EditText mMsgEdit;//文字编辑框
    TextView mVoiceBtn;//录制语音按钮

    Button mSendBtn;//发送按钮
    ImageView mSendImg;//图片选择按钮
    ImageView mEditType;//选择文字还是语音

    ImageView mPullProgress;//加载状态图
    LinearLayout mProgressLayout;//进度条
    LinearLayout mTopLayout;//设备共享界面
    TextView mTopText;
    Button mShareBtn;
    RelativeLayout mShareDeviceLayout;

    ImageView mDismissVideo;//隐藏视频层按钮；
    ImageView mFullBtn;//全屏按钮；
    ImageView showLayout;

    AnimationDrawable mLoadingAnimation;

    ListView mMessgaeList;

    /**
     * This is a two-state recording latch for onTouchEvent. 1 means idle and allows a press to
     * start recording; 2 means recording and allows the release to finish it. This keeps a second
     * ACTION_DOWN from starting a new recording on top of the first.
     */
    private int flag = 1;
    private View rcChat_popup;

    private String mVoicePath;
    /**
     * Set when a recording lasted under one second. While it is true, the delayed runnable posted
     * on press does not swap the loading hint for the recording hint. It is cleared one second
     * later, together with hiding the too-short hint.
     */
    private boolean isShosrt = false;

    /**
     * Wall-clock milliseconds at press and at release. Their difference becomes mVoiceTime.
     */
    private long startVoiceT, endVoiceT;
    private LinearLayout voice_rcd_hint_loading, voice_rcd_hint_rcding,
            voice_rcd_hint_tooshort;

    private ImageView volume;

    /**
     * Created with the activity, so it posts onto the main looper. It carries the hint delays and
     * the amplitude poll, and onDestroy clears everything it holds.
     */
    private Handler mHandler = new Handler();

    UpdateUIBroadcastReceiver mBroadcastReceiver;
    InputMethodManager mManager;

    List<YdtCircleMemberParam> mMemberParams = new ArrayList<YdtCircleMemberParam>();
    CircleParam mCircleParam;

    TextView memberNumText;

    boolean isMediaLayoutVisible;
    boolean isComeFromVideo;
    boolean isVoiceInput;
    private String voiceName;
    private ArrayList<String> mImgPaths = new ArrayList<String>();


    MediaPlayer mVoicePlayer;
    AnimationDrawable mBeforeVoiceAnimotion;

    /**
     * Five minutes in milliseconds (300000). getView shows a time header above a message only when
     * the gap from the previous message exceeds this value.
     */
    private static final long MSG_TIME = 5 * 60 * 1000l;

    List<ChatMessageInfo> mMessages;
    ChatAdapter mChatAdapter;
    /**
     * Length of the last recording in milliseconds. sendMediaMessage reads it and passes it as
     * whole seconds.
     */
    private long mVoiceTime = 0;

    List<Device> mShareDevices = new ArrayList<Device>();

    String mImageFilePath;

    /**
     * getViewTypeCount reports these two types, so the ListView recycles own-message rows and
     * friend-message rows separately. That lets getView reuse a convertView without checking which
     * layout it was inflated from.
     */
    private final int VIEW_TYPE_COUNT = 2;
    private final int VIEW_TYPE_USER = 0;
    private final int VIEW_TYPE_FRIEND = 1;
    String mCircleId;
    String mFriendId;
    String mUserId;
    Circle mCircle;
    Friend mFriend;
    boolean isShowShareClicked = false;
    boolean isCircleChat = false;
    /**
     * Id of the voice message that is playing now, or "" when nothing plays. getView uses it to
     * decide which row shows a running animation, and playVoice uses it to treat a second tap on
     * the same message as stop.
     */
    String mMsgId = "";
    /**
     * Milliseconds between amplitude polls while recording, so the volume icon updates about ten
     * times a second.
     */
    private static final int POLL_INTERVAL = 100;
    String mChatId;
    /**
     * -1 until initData finds an id; then 1 for a circle chat and 0 for a friend chat. If neither
     * extra is present, it stays -1 and neither the circle-specific nor the friend-specific setup
     * runs.
     */
    int mChatType = -1;
    ScreenOrientation mScreenOrientation;
    List<DeviceChannel> mDeviceChannels = new ArrayList<DeviceChannel>();

    /**
     * Order matters here. initData must run before initView because initView builds ChatAdapter
     * from mMessages, and the circle- and friend-specific setup reads mCircleParam or mFriend,
     * which initData fills. The orientation listener is created last, and it stays inactive until
     * enable is called when the video panel is opened.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_chat);
        mManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        mVoicePlayer = new MediaPlayer();
        initData();
        initView();
        if (mChatType == 1){
            initCircleChatView();
        }
        if (mChatType == 0){
            initFriendChatView();
        }
        mScreenOrientation = new ScreenOrientation(this);
        mScreenOrientation.setScreenOrientationListener(new ScreenOrientation.OnScreenOrientationListener() {
            @Override
            public void onScreenOrientation(int screenOrientation) {
                // Rotation is ignored unless getTokenState() reports true, so the landscape player
                // is not launched in that state.
                if (!getTokenState()) {
                    return;
                }

                // Only the two landscape orientations open the landscape player; any other
                // reported orientation falls through and is ignored.
                switch (screenOrientation) {
                    case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                    case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                        onScreenOrientationLandscape();
                        break;
                }
            }
        });
    }

    private void initView() {
        TextView choiceImg = (TextView) findViewById(R.id.choice_img);
        TextView photoBtn = (TextView) findViewById(R.id.to_photograph);

        mDeivceVideoView = (FrameLayout) findViewById(R.id.layout_device_videos);

        mEditType = (ImageView) findViewById(R.id.edit_type);

        mShareDeviceLayout = (RelativeLayout) findViewById(R.id.share_device_rela);

        mSendBtn = (Button) findViewById(R.id.btn_send);
        mMsgEdit = (EditText) findViewById(R.id.message_edit);
        mMessgaeList = (ListView) findViewById(R.id.message_list);

        mEditLayout = (RelativeLayout) findViewById(R.id.edit_layout);
        mVoiceBtn = (TextView) findViewById(R.id.voice_input);
        rcChat_popup = findViewById(R.id.rcChat_popup);
        voice_rcd_hint_rcding = (LinearLayout) findViewById(R.id.voice_rcd_hint_rcding);

        voice_rcd_hint_loading = (LinearLayout) findViewById(R.id.voice_rcd_hint_loading);
        voice_rcd_hint_tooshort = (LinearLayout) findViewById(R.id.voice_rcd_hint_tooshort);
        volume = (ImageView) findViewById(R.id.volume);

        mSendImg = (ImageView) findViewById(R.id.send_type);
        mMediaLayout = (RelativeLayout) findViewById(R.id.media_layout);

        showLayout = (ImageView) findViewById(R.id.show_share_layout);
        mProgressLayout = (LinearLayout) findViewById(R.id.progress);
        mTopLayout = (LinearLayout) findViewById(R.id.chat_top_layout);
        mTopText = (TextView) findViewById(R.id.top_text);
        mShareBtn = (Button) findViewById(R.id.share_btn);
        mDismissVideo = (ImageView) findViewById(R.id.up_video_btn);
        mFullBtn = (ImageView) findViewById(R.id.menu_full_screen);

        mPullProgress = (ImageView) findViewById(R.id.pull_progress);
        mLoadingAnimation = (AnimationDrawable) mPullProgress.getDrawable();

        // Keeps the video panel at 16:9 whatever width it gets. The height is set only when it
        // differs from the wanted value, because setLayoutParams triggers another layout pass, and
        // without that check the listener would keep resetting the height. A width of 0 gives a
        // wanted height of 0, which the positive-height guard skips.
        mDeivceVideoView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int width = right - left;
                int height = bottom - top;
                int desiredHeight = (int) (width / DEFAULT_VIDEO_RATIO);
                if (desiredHeight > 0 && desiredHeight != height) {
                    ViewGroup.LayoutParams params = v.getLayoutParams();
                    if (params != null) {
                        params.height = desiredHeight;
                        v.setLayoutParams(params);
                    }
                }
            }
        });

        mVideoGridPagerView = (VideoGridPagerView) findViewById(R.id.video_grid_pager_view);
        mVideoGridPagerView.setPageMargin(new ColorDrawable(Color.BLACK), getResources().getDimensionPixelSize(R.dimen.padding_huge));
        mVideoGridPagerView.setVideoViewMargin(getResources().getDimensionPixelSize(R.dimen.padding_line), getResources().getDimensionPixelSize(R.dimen.padding_line));
        mVideoGridPagerView.setAutoPlayPreviewVideo(true);
        mVideoGridPagerView.setScaleType(GesturePlaySurfaceView.ScaleType.FIT_XY);
        mVideoGridPagerView.setVideoType(Channel.VIDEO_TYPE_SPEED);
        mVideoGridPagerView.setSound(true);
        mVideoGridPagerView.setVideoGesture(true);
        mVideoGridPagerView.setAdjustBrightnessGesture(true);
        mVideoGridPagerView.setAdjustVolumeGesture(true);

        // The adapter holds the same list object as mMessages, so later additions and sorts of
        // mMessages in onScroll show up after notifyDataSetChanged.
        mChatAdapter = new ChatAdapter(ChatActivity.this, mMessages);
        mMessgaeList.setAdapter(mChatAdapter);
        // Jumps to the last row so the newest message is visible. With an empty list this is
        // position -1.
        mMessgaeList.setSelection(mMessgaeList.getCount() - 1);
        mMessgaeList.setOnScrollListener(this);
        View menuBack = findViewById(R.id.menu_back);
        menuBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the chat was opened from the video screen, MainActivity is started before
                // this screen closes, so going back lands on the main screen.
                if (isComeFromVideo) {
                    Intent intent = new Intent(ChatActivity.this, MainActivity.class);
                    startActivity(intent);
                    onBackPressed();
                } else {
                    onBackPressed();
                }
            }
        });
        showLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rotation is watched only while some device is shared. Each click flips
                // isShowShareClicked, which decides whether the panel is being opened (and loaded)
                // or collapsed.
                if (mShareDevices.size() > 0) {
                    mScreenOrientation.enable();
                }
                // isShowShareClicked is also read in onResume and after the landscape player
                // returns. The hide-video button flips it back, so it has to track whether the
                // panel is meant to be open.
                isShowShareClicked = !isShowShareClicked;
                if (isShowShareClicked) {
                    showLayout.setBackgroundResource(R.drawable.btn_show_share_up_selector);
                    if (mChatType == 1){
                        initMucChatVideo();
                    }
                    if (mChatType == 0){
                        initSucChatVideo();
                    }
                }else {
                    mTopLayout.setVisibility(View.GONE);
                    showLayout.setBackgroundResource(R.drawable.btn_show_share_down_selector);
                }
            }
        });


        TextView goToShareBtn = (TextView) findViewById(R.id.go_to_share);
        goToShareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChatActivity.this, ShareDeviceActivity.class);
                intent.putExtra("come_from_video", false);
                intent.putExtra("come_from_chat", true);
                intent.putExtra("user_id", mFriendId);
                intent.putExtra("circleId", mCircleId);
                startActivityForResult(intent, REQUEST_SHARE_DEVICE);
                overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
            }
        });

        // Toggles between text input and hold-to-talk voice input. On return to text, the send
        // button appears only if the box already holds text; otherwise the media button takes its
        // place, matching the TextWatcher rule.
        mEditType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isVoiceInput) {
                    mVoiceBtn.setVisibility(View.GONE);
                    mMsgEdit.setVisibility(View.VISIBLE);
                    mMsgEdit.setFocusable(true);
                    if ("".equals(mMsgEdit.getText().toString())) {
                        mSendBtn.setVisibility(View.GONE);
                        mSendImg.setVisibility(View.VISIBLE);
                    } else {
                        mSendBtn.setVisibility(View.VISIBLE);
                        mSendImg.setVisibility(View.GONE);
                    }
                    mEditType.setImageResource(R.drawable.chatting_type_msg_btn);
                    isVoiceInput = false;
                } else {
                    mVoiceBtn.setVisibility(View.VISIBLE);
                    mMsgEdit.setVisibility(View.GONE);
                    mSendImg.setVisibility(View.VISIBLE);
                    mSendBtn.setVisibility(View.GONE);
                    // The media panel can be open when switching to voice. It is closed, and the
                    // edit bar is re-anchored to the bottom, because showBottomView had placed the
                    // bar above media_layout.
                    if (mMediaLayout.getVisibility() == View.VISIBLE) {
                        Animation mHiddenAction = AnimationUtils.loadAnimation(ChatActivity.this, R.anim.slide_out_bottom);
                        mMediaLayout.startAnimation(mHiddenAction);
                        mMediaLayout.setVisibility(View.GONE);
                    }
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    mEditLayout.setLayoutParams(layoutParams);
                    isMediaLayoutVisible = false;
                    mEditType.setImageResource(R.drawable.chatting_type_voice_btn);

                    isVoiceInput = true;
                }
            }
        });

        // Tapping into the text box closes the media panel and moves the edit bar back to the
        // bottom, the same way the voice switch does.
        mMsgEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMediaLayout.getVisibility() == View.VISIBLE) {
                    Animation mHiddenAction = AnimationUtils.loadAnimation(ChatActivity.this, R.anim.slide_out_bottom);
                    mMediaLayout.startAnimation(mHiddenAction);
                    mMediaLayout.setVisibility(View.GONE);

                }
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                mEditLayout.setLayoutParams(layoutParams);
                isMediaLayoutVisible = false;
            }
        });

        mMsgEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The rule here is that an empty box shows the media button and any text shows the
                // send button, checked after every change, including the programmatic clear after
                // sending.
                if ("".equals(mMsgEdit.getText().toString())) {
                    mSendBtn.setVisibility(View.GONE);
                    mSendImg.setVisibility(View.VISIBLE);
                } else {
                    mSendBtn.setVisibility(View.VISIBLE);
                    mSendImg.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        mSendImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBottomView();
            }
        });

        choiceImg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(ChatActivity.this, ChoiceImgActivity.class);
                startActivityForResult(intent, RESULT_ACTIVITY_CODE_IMG);
                overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
            }
        });
        photoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 创建File对象，用于存储拍照后的图片
                mImageFilePath = mAccount.getPictureDir() + "/" + System.currentTimeMillis() + ".jpg";
                File temp = new File(mImageFilePath);
                // Passing a file Uri as EXTRA_OUTPUT makes the camera app write the full image to
                // that path instead of returning a thumbnail.
                Uri imageFileUri = Uri.fromFile(temp); // 获取文件的Uri
                Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); // 启动系统相机
                it.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri); // 告诉相机拍摄完毕输出图片到指定的Uri
                startActivityForResult(it, REQUEST_PHOTO_ACTIVITY);
            }
        });
        // Collapses the video panel and stops playback. It also flips isShowShareClicked back, so
        // the next tap on showLayout reopens and reloads the panel instead of just hiding the top
        // bar.
        mDismissVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mScreenOrientation.disable();
                Animation mHiddenAction = AnimationUtils.loadAnimation(ChatActivity.this, R.anim.slide_out_top);
                mDeivceVideoView.startAnimation(mHiddenAction);
                mDeivceVideoView.setVisibility(View.GONE);
                showLayout.setVisibility(View.VISIBLE);
                showLayout.setBackgroundResource(R.drawable.btn_show_share_down_selector);
                mVideoGridPagerView.stopVideo();
                isShowShareClicked = !isShowShareClicked;
            }
        });

        mFullBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onScreenOrientationLandscape();
            }
        });


        // Sends the typed text as message type 0 with a length of 0. Clearing the box afterwards
        // fires the TextWatcher, which swaps the send button back to the media button.
        mSendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = mMsgEdit.getText().toString();
                if (message.length() == 0) {
                    Toast.makeText(ChatActivity.this, "消息不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    mCommunication.sendMessage(mChatType,mChatId, message, 0, 0);
                    mMsgEdit.setText("");
                }
            }
        });

        View living_layout = findViewById(R.id.to_living);
        living_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(ChatActivity.this, LivingActivity.class);
                // The live screen receives whichever target this chat has: the friend id for a
                // friend chat, the circle id for a circle chat.
                if ( mFriendId!=null && !mFriendId.isEmpty() ) {
                    intent.putExtra("user_id", mFriendId);
                }
                if ( mCircleParam!=null && !mCircleParam.mCircleId.isEmpty() ) {
                    intent.putExtra("circleId", mCircleParam.mCircleId);
                }
                startActivity(intent);
            }
        });
    }

    /**
     * Decides the chat target from the intent. If both extras are set, the friend block runs
     * second and overwrites mChatId, mChatType and the shared devices, so the friend wins.
     * Messages come from the local store first; only when that is null or empty are the latest 10
     * history messages before the current time fetched. onActivityResult calls this again after
     * sharing changes.
     */
    private void initData() {
        isComeFromVideo = getIntent().getBooleanExtra("come_from_video", false);
        mCircleId = getIntent().getStringExtra("circleId");
        mFriendId = getIntent().getStringExtra("user_id");
        mUserId = mAccount.getCurrentAccount().accountId;
        mMessages = new ArrayList<ChatMessageInfo>();

        if (mCircleId!=null && !mCircleId.isEmpty()) {
            //获取圈子信息
            mCircle = mCommunication.getCircleById(mCircleId);
            // For a circle chat, the member list and shared devices are taken from the circle
            // fetched just above, and getDeviceItems then reads channel filters from mCircle.
            mCircleParam = mCircle.getCircleParam();
            mChatId = mCircleId;
            isCircleChat = true;
            mChatType = 1;
            mMemberParams = mCircle.getMemberParams();
            mShareDevices = mAccount.getSharedDevices(mCircleId);
            getDeviceItems(isCircleChat);
        }
        if (mFriendId!=null && !mFriendId.isEmpty()) {
            mChatId = mFriendId;
            mFriend = mCommunication.getFriendById(mFriendId);
            isCircleChat = false;
            mChatType = 0;
            mShareDevices = mAccount.getSharedDevices(mFriendId);
            getDeviceItems(isCircleChat);
        }

        mMessages = mCommunication.getChatMsgsByUserId(mChatId);
        if ( mMessages==null || mMessages.size()==0 ) {
            long time = System.currentTimeMillis();
            mMessages = mCommunication.getHistoryMsg(isCircleChat,mChatId,time,10);
        }
    }
    /**
     * Builds one DeviceChannel per shared device and narrows it to the channel indexes shared with
     * this circle or friend, looked up by device serial. The list is cleared first so that
     * repeated calls from onResume, initData and the refresh callbacks do not add duplicates. It
     * needs mCircle or mFriend set to match isCircleChat.
     */
    void getDeviceItems(boolean isCircleChat) {
        mDeviceChannels.clear();
        for (Device shareDevice : mShareDevices ) {

            List<Integer> shareChannels;
            if (isCircleChat){
                shareChannels = mCircle.getShareChannelsBySn(shareDevice.getDeviceSn());
            }else {
                shareChannels = mFriend.getShareChannelsBySn(shareDevice.getDeviceSn());
            }
            DeviceChannel dc = new DeviceChannel();
            dc.device = shareDevice;
            dc.channelFilter.addAll(shareChannels);
            mDeviceChannels.add(dc);
        }
    }

    /**
     * Titles the screen with the friend's display name and hides the detail button in
     * title_right0. It then wires the share button and the channel picker to target this friend.
     */
    private void initFriendChatView(){
        TextView titleView = (TextView) findViewById(R.id.title_center);
        if (mFriend != null) {
            titleView.setText(mFriend.getFriendShowName());
        }
        ImageView titleRight = (ImageView) findViewById(R.id.title_right0);
        titleRight.setVisibility(View.GONE);
        findViewById(R.id.title_right0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(ChatActivity.this, FriendDetailActivity.class);
                FriendParam param = mFriend.getFriendParam();
                FriendIntent.setAccountInfo(intent, mFriendId, param.friendName, param.avatarUrl, param.friendFlag, param.mNameInCircle, param.friendNickname);
                startActivityForResult(intent, REQUEST_INFO_ACTIVITY);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
        mShareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChatActivity.this, ShareDeviceActivity.class);
                intent.putExtra("come_from_video", false);
                intent.putExtra("come_from_chat", true);
                intent.putExtra("user_id", mFriendId);
                startActivityForResult(intent, REQUEST_SHARE_DEVICE);
                overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);

            }
        });

        // title_right1 is moved to the right edge with a 10-pixel margin, taking the place of the
        // hidden title_right0.
        ImageView shareDevice = (ImageView) findViewById(R.id.title_right1);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.setMargins(0, 0, 10, 0);
        shareDevice.setLayoutParams(layoutParams);
        findViewById(R.id.title_right1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Preselects the first channel on the current grid page in the picker. With no
                // channels, it sends an empty serial and index 0. The picker's answer comes back
                // as RESULT_ACTIVITY_CODE_CHANNEL.
                List<Channel> playChannels = mVideoGridPagerView.getCurrentPageChannels();
                String deviceSn = "";
                int channelIndex = 0;
                if (playChannels != null && playChannels.size() > 0) {
                    Channel playChannel = playChannels.get(0);
                    deviceSn = playChannel.getParentDevice().getDeviceSn();
                    channelIndex = playChannel.getIndex();
                }
                if (mFriend != null) {
                    Intent intent = new Intent(ChatActivity.this, ChoiceChannelActivity.class);
                    intent.putExtra("user_id", mFriendId);
                    intent.putExtra("device_sn", deviceSn);
                    intent.putExtra("channel_index", channelIndex);
                    startActivityForResult(intent, RESULT_ACTIVITY_CODE_CHANNEL);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            }
        });

    }

    /**
     * Titles the screen with the circle name and member count. It wires the detail button, the
     * channel picker and the share button to target this circle through mCircleParam and
     * mCircleId.
     */
    private void initCircleChatView() {
        TextView titleView = (TextView) findViewById(R.id.title_center);
        memberNumText = (TextView) findViewById(R.id.member_num);
        titleView.setText(mCircleParam.mCircleName);
        // Shows the count in brackets; a circle of 5 members reads "(5)". onResume rewrites it
        // from mCircleParam.
        memberNumText.setText("(" + mCircleParam.mMemberCount + ")");
        findViewById(R.id.title_right0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(ChatActivity.this, CircleDetailActivity.class);
                intent.putExtra("circleId", mCircleParam.mCircleId);
                startActivityForResult(intent, REQUEST_INFO_ACTIVITY);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
        findViewById(R.id.title_right1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Channel> playChannels = mVideoGridPagerView.getCurrentPageChannels();
                String deviceSn = "";
                int channelIndex = 0;
                if (playChannels != null && playChannels.size() > 0) {
                    Channel playChannel = playChannels.get(0);
                    deviceSn = playChannel.getParentDevice().getDeviceSn();
                    channelIndex = playChannel.getIndex();
                }
                if (mCircle != null) {
                    Intent intent = new Intent(ChatActivity.this, ChoiceChannelActivity.class);
                    intent.putExtra("circleId", mCircleId);
                    intent.putExtra("device_sn", deviceSn);
                    intent.putExtra("channel_index", channelIndex);
                    startActivityForResult(intent, RESULT_ACTIVITY_CODE_CHANNEL);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            }
        });
        mShareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChatActivity.this, ShareDeviceActivity.class);
                intent.putExtra("come_from_video", false);
                intent.putExtra("come_from_chat", true);
                intent.putExtra("circleId", mCircleId);
                startActivityForResult(intent, REQUEST_SHARE_DEVICE);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
    }

    /**
     * Opens the circle's video panel. If channels are already known, playback starts at once, and
     * a refresh in the background only updates mShareDevices and mDeviceChannels; the grid keeps
     * its channels until setDeviceChannels runs again in onResume. If none are known, a loading
     * bar is shown, the circle's resources are refreshed, and the result decides between starting
     * video and showing the no-share prompt.
     */
    void initMucChatVideo() {
        final Animation mShowAction = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);
        if (mDeviceChannels != null && mDeviceChannels.size() > 0) {
            mDeivceVideoView.startAnimation(mShowAction);
            mDeivceVideoView.setVisibility(View.VISIBLE);
            showLayout.setVisibility(View.GONE);
            mVideoGridPagerView.setDeviceChannels(mDeviceChannels);
            mVideoGridPagerView.startVideo(0);
            if (mCircle != null) {
                mCircle.refreshAllResourcesInCircle(mCircleId, new Circle.RefreshAllResourcesInCircleCallBack() {
                    @Override
                    public void OnRefreshAllResourcesInCircle(int error, YdtCircleResourceInfo ydtCircleResourceInfo, Object tag) {
                        if (error == 0) {
                            mShareDevices = mAccount.getSharedDevices(mCircleId);
                            getDeviceItems(isCircleChat);

                        }
                    }
                }, null);
            }
        } else {
            mTopLayout.setVisibility(View.VISIBLE);
            mProgressLayout.setVisibility(View.VISIBLE);
            mLoadingAnimation.start();
            if (mCircle != null) {
                mCircle.refreshAllResourcesInCircle(mCircleId, new Circle.RefreshAllResourcesInCircleCallBack() {
                    @Override
                    public void OnRefreshAllResourcesInCircle(final int error, YdtCircleResourceInfo ydtCircleResourceInfo, Object tag) {
                        // The outcome is applied 300 ms later on the grid view's message queue, so
                        // the view changes run on the UI thread. On a nonzero error, only the
                        // progress bar is hidden, and the top bar stays as it is.
                        mVideoGridPagerView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mLoadingAnimation.stop();
                                mProgressLayout.setVisibility(View.GONE);
                                if (error == 0) {
                                    mShareDevices = mAccount.getSharedDevices(mCircleId);
                                    getDeviceItems(isCircleChat);
                                    if (mDeviceChannels != null && mDeviceChannels.size() > 0) {
                                        mDeivceVideoView.startAnimation(mShowAction);
                                        mDeivceVideoView.setVisibility(View.VISIBLE);
                                        showLayout.setVisibility(View.GONE);
                                        mTopLayout.setVisibility(View.GONE);
                                        mVideoGridPagerView.setDeviceChannels(mDeviceChannels);
                                        mVideoGridPagerView.startVideo(0);

                                    } else {
                                        // No device is shared with this chat, so the top bar shows
                                        // the no-share text and a button that opens the share
                                        // screen.
                                        mShareDeviceLayout.setVisibility(View.VISIBLE);
                                        mTopText.setText(R.string.suc_no_share_device);
                                        mShareBtn.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }, 300);


                    }
                }, null);
            }

        }
    }

    /**
     * Friend-chat counterpart of initMucChatVideo. It uses the same two paths, immediate playback
     * with a refresh in the background, or a loading bar that waits for refreshAllShareDevice, and
     * keys devices by mFriendId instead of the circle id.
     */
    void initSucChatVideo() {
        final Animation mShowAction = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);
        if (mDeviceChannels != null && mDeviceChannels.size() > 0) {
            mDeivceVideoView.startAnimation(mShowAction);
            mDeivceVideoView.setVisibility(View.VISIBLE);
            showLayout.setVisibility(View.GONE);
            mVideoGridPagerView.setDeviceChannels(mDeviceChannels);
            mVideoGridPagerView.startVideo(0);
            if (mFriend != null) {
                mFriend.refreshAllShareDevice(mFriendId, new FinishCallback() {
                    @Override
                    public void onFinish(int error, Object tag) {
                        if (error == 0) {
                            mShareDevices = mAccount.getSharedDevices(mFriendId);
                            getDeviceItems(isCircleChat);

                        }
                    }
                }, null);
            }
        } else {
            mTopLayout.setVisibility(View.VISIBLE);
            mProgressLayout.setVisibility(View.VISIBLE);
            mLoadingAnimation.start();
            if (mFriend != null) {
                mFriend.refreshAllShareDevice(mFriendId, new FinishCallback() {
                    @Override
                    public void onFinish(final int error, Object tag) {
                        // As in the circle flow, the result is applied 300 ms later on the grid
                        // view. On a nonzero error, only the progress bar is hidden.
                        mVideoGridPagerView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mProgressLayout.setVisibility(View.GONE);
                                if (error == 0) {
                                    mShareDevices = mAccount.getSharedDevices(mFriendId);
                                    getDeviceItems(isCircleChat);
                                    if (mDeviceChannels != null && mDeviceChannels.size() > 0) {
                                        mDeivceVideoView.startAnimation(mShowAction);
                                        mDeivceVideoView.setVisibility(View.VISIBLE);
                                        showLayout.setVisibility(View.GONE);
                                        mTopLayout.setVisibility(View.GONE);
                                        mVideoGridPagerView.setDeviceChannels(mDeviceChannels);
                                        mVideoGridPagerView.startVideo(0);

                                    } else {
                                        mShareDeviceLayout.setVisibility(View.VISIBLE);
                                        mTopText.setText(R.string.suc_no_share_device);
                                        mShareBtn.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }, 300);


                    }
                }, null);
            }

        }
    }

    /**
     * Opens the landscape player with every shared channel. Each channel is tagged with a label
     * built from the friend_device_come_from string plus the owner's circle nickname, or the
     * friend's display name. The first channel of the current page is marked current, and the
     * grid's row and column counts carry over. The page shown on return is restored in
     * onActivityResult.
     */
    void onScreenOrientationLandscape() {
        Intent intent = new Intent(this, VideoLandscapeActivity.class);
        VideoIntent.setDeviceChannels(intent, mDeviceChannels);

        for (int i=0; i<mDeviceChannels.size(); i++) {
            List<Channel> channels = mDeviceChannels.get(i).getChannels(false);
            for (Channel channel : channels) {
                String ownerAccountId = channel.getParentDevice().getDeviceParam().ownerAccountId;
                if (isCircleChat){
                    // In a circle, the owner's name comes from looking up ownerAccountId among the
                    // circle members. In a friend chat, every channel is labelled with the
                    // friend's name.
                    String ownerName = getResources().getString(R.string.friend_device_come_from)+mCircle.getMemberById(ownerAccountId).nickNameInCircle;
                    channel.setTag(ownerName);
                }else {
                    String ownerName = getResources().getString(R.string.friend_device_come_from)+mFriend.getFriendShowName();
                    channel.setTag(ownerName);
                }

            }

        }
        List<Channel> channelList = mVideoGridPagerView.getCurrentPageChannels();
        if (!channelList.isEmpty()) {
            Channel firstChannel = channelList.get(0);
            VideoIntent.setCurrentChannel(intent, firstChannel);
        }
        VideoIntent.setGridSize(intent, mVideoGridPagerView.getGridRowCount(), mVideoGridPagerView.getGridColumnCount());
        VideoIntent.setFunctionFlag(intent, VideoIntent.FUNCTION_FLAG_SHARED_DEVICE_DEFAULT);
        VideoIntent.setGroupByDevice(intent, false);
        startActivityForResult(intent, REQUEST_VIDEO_LANDSCAPE_ACTIVITY);
    }

    /**
     * Voice recording is handled here, on touches that reached the activity. A press whose
     * coordinates are below and to the right of the voice button's top-left corner starts
     * recording. On release, the touch position decides among three outcomes: a quiet stop, a
     * cancel, or a finish-and-send. Any ACTION_DOWN also hides the soft keyboard before the event
     * goes to the base class.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!Environment.getExternalStorageDirectory().exists()) {
            Toast.makeText(this, "No SDCard", Toast.LENGTH_LONG)
                    .show();
            return false;
        }
        if (isVoiceInput){
            int[] location = new int[2];
            // getLocationInWindow gives window coordinates, which is the frame this code compares
            // against the event's getX/getY.
            mVoiceBtn.getLocationInWindow(location); // 获取在当前窗口内的绝对坐标
            int btn_rc_Y = location[1];
            int btn_rc_X = location[0];
            int[] del_location = new int[2];
            // del_location is never filled, so del_Y and del_x are both 0. The later release check
            // therefore tests a rectangle from (0,0) the size of the recording hint.
            int del_Y = del_location[1];
            int del_x = del_location[0];
            if (event.getAction() == MotionEvent.ACTION_DOWN && flag == 1) {
                if (!Environment.getExternalStorageDirectory().exists()) {
                    Toast.makeText(this, "No SDCard", Toast.LENGTH_LONG).show();
                    return false;
                }
                if (event.getY() > btn_rc_Y && event.getX() > btn_rc_X) {//判断手势按下的位置是否是语音录制按钮的范围内
                    mVoiceBtn.setBackgroundResource(R.drawable.send_voice_btn_pressed_bg);
                    mVoiceBtn.setText(R.string.release_to_send);
                    rcChat_popup.setVisibility(View.VISIBLE);
                    voice_rcd_hint_loading.setVisibility(View.VISIBLE);
                    voice_rcd_hint_rcding.setVisibility(View.GONE);
                    voice_rcd_hint_tooshort.setVisibility(View.GONE);
                    // After 300 ms, the loading hint gives way to the recording hint, unless the
                    // previous recording was flagged as too short and its one-second message is
                    // still up.
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            if (!isShosrt) {
                                voice_rcd_hint_loading.setVisibility(View.GONE);
                                voice_rcd_hint_rcding.setVisibility(View.VISIBLE);
                            }
                        }
                    }, 300);
                    // The file name joins the user id and the start time. For user "u1" starting
                    // at 123456 ms, the name is "u1_123456.caf", and start places it under the
                    // account cache directory.
                    startVoiceT = System.currentTimeMillis();
                    //语音文件名规则(userId_时间.caf)
                    voiceName = mUserId + "_" + startVoiceT + ".caf";
                    start(voiceName);
                    // Setting flag to 2 here arms the ACTION_UP branch. A press outside the button
                    // never sets it, so its release is ignored.
                    flag = 2;
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP && flag == 2) {//松开手势时执行录制完成
                mVoiceBtn.setBackgroundResource(R.drawable.send_voice_btn_bg);
                mVoiceBtn.setText(R.string.press_to_speek);
                rcChat_popup.setVisibility(View.GONE);
                // Releasing inside the rectangle from (0,0) to the hint's width and height stops
                // recording without sending and resets flag to 1.
                if (event.getY() >= del_Y
                        && event.getY() <= del_Y + voice_rcd_hint_rcding.getHeight()
                        && event.getX() >= del_x
                        && event.getX() <= del_x
                        + voice_rcd_hint_rcding.getWidth()) {
                    stop();
                    flag = 1;
                } else if(event.getY() < btn_rc_Y){
                    rcChat_popup.setVisibility(View.GONE);
                    stop();
                    flag = 1;
                } else {
                    stop();
                    endVoiceT = System.currentTimeMillis();
                    mVoiceTime = endVoiceT - startVoiceT;
                    flag = 1;
                    // The length check uses integer seconds. 900 ms gives 0 and is rejected as too
                    // short; 1500 ms gives 1 and is sent. The early return skips the keyboard
                    // handling and the call to the base class for this event.
                    if (mVoiceTime / 1000 < 1) {
                        isShosrt = true;
                        voice_rcd_hint_loading.setVisibility(View.GONE);
                        voice_rcd_hint_rcding.setVisibility(View.GONE);
                        voice_rcd_hint_tooshort.setVisibility(View.VISIBLE);
                        mHandler.postDelayed(new Runnable() {
                            public void run() {
                                voice_rcd_hint_tooshort.setVisibility(View.GONE);
                                rcChat_popup.setVisibility(View.GONE);
                                isShosrt = false;
                            }
                        }, 1000);
                        return false;
                    }
                    // Sends the file that start() had recording collection write to mVoicePath, as
                    // message type 2 with extension "caf", and only if the file exists.
                    File file = new File(mVoicePath);
                    if (file.exists()) {
                        byte[] voiceContent = getBytesFromFile(file);
                        sendMediaMessage(voiceContent, 2, "caf");
                    }
                }
            }
        }

        // 隐藏键盘
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                mManager.hideSoftInputFromWindow(ChatActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }

        return super.onTouchEvent(event);
    }

    /**
     * Stops everything tied to the visible screen: message broadcasts, voice playback, the video
     * grid and rotation tracking. It also marks this chat read, so messages that arrived while the
     * screen was open do not stay counted as unread.
     */
    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        if (mVoicePlayer.isPlaying()) {
            mVoicePlayer.stop();
        }
        mVideoGridPagerView.onPause();
        mScreenOrientation.disable();
        mAccount.getCommunication().markMsgAsRead(mChatType,mChatId);
    }

    /**
     * Rebuilds state on every return, because the detail, share and picker screens can change
     * members, shares or messages. The receiver is registered here to pair with the unregister in
     * onPause. Devices are reloaded into the existing list, the grid gets the fresh channels, and
     * the adapter is rebuilt from stored messages and scrolled to the end.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mChatType == 1){
            memberNumText.setText("(" + mCircleParam.mMemberCount + ")");
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_chat_message");
        mBroadcastReceiver = new UpdateUIBroadcastReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, filter);
        // The list is emptied and refilled in place, so it holds only the devices returned by the
        // lookups below.
        mShareDevices.clear();
        if (mCircleId!=null && !mCircleId.isEmpty()) {
            mCircle = mCommunication.getCircleById(mCircleId);
            List<Device> shareDevice = mAccount.getSharedDevices(mCircleId);
            mShareDevices.addAll(shareDevice);
            getDeviceItems(isCircleChat);
        }
        if (mFriendId!=null && !mFriendId.isEmpty()) {
            mFriend = mCommunication.getFriendById(mFriendId);
            List<Device> shareDevice = mAccount.getSharedDevices(mFriendId);
            mShareDevices.addAll(shareDevice);
            getDeviceItems(isCircleChat);
        }
        // Rotation tracking resumes only when the panel was open and some device is still shared,
        // mirroring the check in the showLayout click handler.
        if (isShowShareClicked && mShareDevices.size() > 0) {
            mScreenOrientation.enable();
        }
        mVideoGridPagerView.setDeviceChannels(mDeviceChannels);
        mMessages = mCommunication.getChatMsgsByUserId(mChatId);
        if ( mMessages==null || mMessages.size()==0 ) {
            long time = System.currentTimeMillis();
            mMessages = mCommunication.getHistoryMsg(isCircleChat,mChatId,time,10);
        }
        mChatAdapter = new ChatAdapter(ChatActivity.this, mMessages);
        mMessgaeList.setAdapter(mChatAdapter);
        mMessgaeList.setSelection(mMessgaeList.getCount() - 1);
        mChatAdapter.notifyDataSetChanged();
        mVideoGridPagerView.onResume();
        // The grid is resumed first, then stopped when the video panel is hidden, so coming back
        // does not start playback that is not on screen.
        if (mDeivceVideoView.getVisibility() != View.VISIBLE) {
            mVideoGridPagerView.stopVideo();
        }
    }

    /**
     * Clearing the handler drops the amplitude poll and the pending hint runnables, so none of
     * them touches views after destruction. The player is nulled after release, which makes the
     * mVoicePlayer != null check in playVoice's download callback skip playback.
     */
    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        mVoicePlayer.release();
        mVoicePlayer = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The grid's channels are cleared before leaving, so it holds no device channels once this
        // screen goes.
        mVideoGridPagerView.setDeviceChannels(null);
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Toggles the media panel. Opening it switches voice input back to text, hides the keyboard,
     * and anchors the edit bar above media_layout. Closing it slides the panel out and pins the
     * bar back to the bottom. isMediaLayoutVisible records which state applies.
     */
    void showBottomView() {
        if (!isMediaLayoutVisible) {
            if(isVoiceInput){
                mVoiceBtn.setVisibility(View.GONE);
                mMsgEdit.setVisibility(View.VISIBLE);
                mMsgEdit.setFocusable(true);
                if ("".equals(mMsgEdit.getText().toString())) {
                    mSendBtn.setVisibility(View.GONE);
                    mSendImg.setVisibility(View.VISIBLE);
                } else {
                    mSendBtn.setVisibility(View.VISIBLE);
                    mSendImg.setVisibility(View.GONE);
                }
                mEditType.setImageResource(R.drawable.chatting_type_msg_btn);
                isVoiceInput=false;
            }
            // 隐藏键盘
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                mManager.hideSoftInputFromWindow(ChatActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            Animation mShowAction = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
            mMediaLayout.startAnimation(mShowAction);
            mMediaLayout.setVisibility(View.VISIBLE);
            // The edit bar spans the width and is placed with ABOVE media_layout, so it sits
            // directly over the panel while the panel is open.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ABOVE, R.id.media_layout);
            mEditLayout.setAnimation(mShowAction);
            mEditLayout.setLayoutParams(layoutParams);
            isMediaLayoutVisible = true;
        } else {
            Animation mHiddenAction = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
            mMediaLayout.startAnimation(mHiddenAction);
            mMediaLayout.setVisibility(View.GONE);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            mEditLayout.setLayoutParams(layoutParams);
            isMediaLayoutVisible = false;
        }
    }

    /**
     * Handles what each launched screen returns, keyed by the request codes above. Picked or
     * captured images are uploaded and sent. A picked channel or the landscape player's last
     * channel selects the matching grid page. An OK from a detail screen closes this chat. A
     * finished share reloads devices and reopens the video panel.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case RESULT_ACTIVITY_CODE_IMG:
                // -1 is the value of RESULT_OK. Each selected image path that still exists is read
                // whole and sent as type 1 with extension "jpg".
                if(resultCode == -1) {
                    mImgPaths = data.getStringArrayListExtra("img_path");
                    for(String path : mImgPaths){
                        File file = new File(path);
                        if (file.exists()) {
                            byte[] voiceContent = getBytesFromFile(file);
                            sendMediaMessage(voiceContent, 1, "jpg");
                        }
                    }
                }

                break;
            case RESULT_ACTIVITY_CODE_CHANNEL:

                if (resultCode == RESULT_OK) {
                    String deviceSn = data.getStringExtra("device_sn");
                    int channelIndex = data.getIntExtra("channel_index", 0);
                    // Finds the grid page holding the chosen serial and channel, then shows the
                    // panel on that page.
                    int pageIndex = mVideoGridPagerView.getPageOfChannel(deviceSn, channelIndex);
                    mDeivceVideoView.setVisibility(View.VISIBLE);
                    showLayout.setVisibility(View.GONE);
                    mVideoGridPagerView.setCurrentPage(pageIndex);
                }
                break;
            case REQUEST_VIDEO_LANDSCAPE_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    VideoIntent videoIntent = VideoIntent.from(data);
                    int pageIndex = mVideoGridPagerView.getPageOfChannel(videoIntent.getCurrentChannel());
                    // The page is restored only while the panel is meant to be open and the
                    // channel was found; a negative index means it was not.
                    if (isShowShareClicked && pageIndex >= 0) {
                        mVideoGridPagerView.setCurrentPage(pageIndex);
                    }
                }
                break;
            case REQUEST_INFO_ACTIVITY:
                // The detail screen returned OK, so this chat closes with an "intent_data" of
                // "finish" in its own result, which lets the screen that opened it react.
                if (resultCode == RESULT_OK) {
                    Intent intent = new Intent();
                    intent.putExtra("intent_data", "finish");
                    setResult(RESULT_OK, intent);
                    finish();
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                }
                break;
            case REQUEST_PHOTO_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    File file = new File(mImageFilePath);
                    if (file.exists()) {
                        byte[] voiceContent = getBytesFromFile(file);
                        sendMediaMessage(voiceContent, 1, "jpg");
                    }
                }
                break;
            case REQUEST_SHARE_DEVICE:
                if (resultCode == RESULT_OK) {
                    mDeivceVideoView.setVisibility(View.GONE);
                    mTopLayout.setVisibility(View.GONE);

                    // initData is run again so the shared devices and channel filters reflect the
                    // new sharing before the video panel is rebuilt.
                    initData();
                    if (mChatType == 1){
                        initMucChatVideo();
                    }
                    if (mChatType == 0){
                        initSucChatVideo();
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * Uploads the bytes and, when the upload reports error 0, sends the returned media path as the
     * message body with the given type. The last argument is mVoiceTime in whole seconds: 2700 ms
     * becomes 2700 / 1000 = 2 by long division, then Math.round gives 2. On an upload error,
     * nothing is sent and the user gets no notice.
     */
    private void sendMediaMessage(byte[] content, final int type, String ext) {
        mCommunication.uploadFile(content, ext, new Communication.UploadFileCallBack() {
            @Override
            public void OnUploadFile(int error, String mediaPath, Object tag) {
                if (error == 0) {
                    mCommunication.sendMessage(mChatType,mChatId, mediaPath, type, Math.round(mVoiceTime / 1000));
                }
            }
        }, null);
    }

    /**
     * Reads the whole file into memory in 1000-byte chunks. It returns null for a null file or
     * when any read fails, since the IOException is swallowed.
     */
    public byte[] getBytesFromFile(File f) {
        byte[] result = null;
        if (f == null) {
            return result;
        }
        try {
            FileInputStream stream = new FileInputStream(f);
            ByteArrayOutputStream out = new ByteArrayOutputStream(1000);
            byte[] b = new byte[1000];
            int n;
            while ((n = stream.read(b)) != -1)
                out.write(b, 0, n);
            stream.close();
            out.close();
            result = out.toByteArray();
        } catch (final IOException ioex) {
        }
        return result;
    }

    /**
     * Writes the bytes to outputFile and returns a File for that path. On failure the exception is
     * printed and the File is still returned, so callers check exists() themselves.
     */
    public File getFileFromBytes(byte[] bytes, String outputFile) {
        BufferedOutputStream stream = null;
        File file = null;
        try {
            file = new File(outputFile);
            FileOutputStream fstream = new FileOutputStream(file);
            stream = new BufferedOutputStream(fstream);
            stream.write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return file;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Fires on every scroll and layout. When row 0 is visible, up to 10 messages older than the
     * oldest timestamp held are fetched (timestamp 0 when none are held), added to the shared
     * list, resorted, and the list is moved off row 0.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        int firstItem = mMessgaeList.getFirstVisiblePosition();
        if (firstItem == 0) {
            long msgTime = 0;
            if (mMessages != null && mMessages.size() >0) {
                msgTime = mMessages.get(0).timeStamp;
            }

            List<ChatMessageInfo> messages = mCommunication.getHistoryMsg(isCircleChat,mChatId,msgTime,10);
            if ( messages.size() > 0 ) {
                // mMessages and the adapter's mMsgs are the same list object. Adding and sorting
                // here therefore changes what the adapter shows, and notifyDataSetChanged redraws
                // it.
                mMessages.addAll(messages);

                ChatMessageComparator comparator = new ChatMessageComparator();
                Collections.sort(mMessages,comparator);
                mChatAdapter.notifyDataSetChanged();
                // Selecting the position equal to visibleItemCount moves the list off row 0.
                mMessgaeList.setSelection(visibleItemCount);
            }

        }

    }

    /**
     * Binds chat messages to two row layouts, own messages versus everyone else's, decided by
     * comparing fromUserId with mUserId. It keeps the caller's list by reference and sorts it
     * oldest first on construction.
     */
    class ChatAdapter extends BaseAdapter {
        List<ChatMessageInfo> mMsgs = new ArrayList<ChatMessageInfo>();

        Context mContext;

        public ChatAdapter(Context context, List<ChatMessageInfo> mDatas) {
            this.mContext = context;
            mMsgs = mDatas;

            ChatMessageComparator comparator = new ChatMessageComparator();
            Collections.sort(mMsgs,comparator);

        }

        @Override
        public boolean hasStableIds() {
            return super.hasStableIds();
        }

        @Override
        public int getCount() {
            // A null or empty list counts as zero rows, so the ListView never indexes into a null
            // list.
            return (mMsgs == null || mMsgs.size() == 0) ? 0 : mMsgs.size();
        }

        @Override
        public Object getItem(int position) {
            return mMsgs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return VIEW_TYPE_COUNT;
        }

        /**
         * Must use the same test as the inflation in getView. The ListView then hands back only
         * convertViews of the layout that this message needs.
         */
        @Override
        public int getItemViewType(int position) {

            ChatMessageInfo msg = mMsgs.get(position);
            if (mUserId.equals(msg.fromUserId)) {
                return VIEW_TYPE_USER;
            }
            return VIEW_TYPE_FRIEND;
        }

        /**
         * An empty or null list invalidates the data set instead of just signalling a change.
         */
        void updateView(List<ChatMessageInfo> list) {

            mMsgs = list;

            if (mMsgs != null && !mMsgs.isEmpty()) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ChatMessageInfo msg = mMsgs.get(position);
            final ViewHolder holder;
            // The layout is chosen only when no row is being recycled. The holder caches every
            // child view once, so later binds skip findViewById, except for voiceBtn in the branch
            // below.
            if (convertView == null) {
                if (!mUserId.equals(msg.fromUserId)) {
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.item_message_friend, null);
                }else {
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.item_message_user, null);
                }
                holder = new ViewHolder();
                holder.replyContent = (TextView) convertView.findViewById(R.id.msg_reply_content);
                holder.replyProgressBar = (ProgressBar) convertView.findViewById(R.id.msg_reply_progressBar);
                holder.replyStateFailed = (ImageView) convertView.findViewById(R.id.msg_reply_state_failed);
                holder.replyData = (TextView) convertView.findViewById(R.id.msg_reply_date);
                holder.userPortrait = (ImageView) convertView.findViewById(R.id.user_portrait);
                holder.voiceBtn = (ImageView) convertView.findViewById(R.id.voice_btn);
                holder.imgView = (ImageView) convertView.findViewById(R.id.img_view);
                holder.mNickName = (TextView) convertView.findViewById(R.id.msg_nickname);
                holder.voiceLength = (TextView) convertView.findViewById(R.id.voice_length);
                holder.msgSystem = (TextView) convertView.findViewById(R.id.msg_system);
                holder.centerLayout = (RelativeLayout) convertView.findViewById(R.id.center_msg);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The row of the message that is playing keeps the animated drawable and restarts the
            // last started animation, so scrolling it away and back keeps it moving.
            if (!mMsgId.isEmpty() && mMsgId.equals(msg.id)) {
                if (mUserId.equals(msg.fromUserId)) {
                    holder.voiceBtn.setImageResource(R.drawable.my_voice_play_animotion);
                } else {
                    holder.voiceBtn.setImageResource(R.drawable.other_voice_play_animotion);
                }
                if(mBeforeVoiceAnimotion != null){
                    mBeforeVoiceAnimotion.start();
                }

            } else {
                //只要不是播放的话音消息id，都让语音按钮显示为静帧, 防止消息列表view重用错乱
                holder.voiceBtn = (ImageView) convertView.findViewById(R.id.voice_btn);
                // A recycled row may still hold a running animation from another message. It is
                // stopped and reset to its first frame.
                if(holder.voiceBtn.getDrawable() instanceof AnimationDrawable){
                    AnimationDrawable rowAnimotion = (AnimationDrawable) holder.voiceBtn.getDrawable();
                    rowAnimotion.stop();
                    rowAnimotion.selectDrawable(0);
                }
            }



            String memberId;
            // A null sender becomes "" so the member lookups and equals calls below have a string
            // to work with.
            if (msg.fromUserId == null) {
                memberId = "";
            } else {
                memberId = msg.fromUserId;
            }

            String headPath = "";
            // In a circle, the avatar and nickname come from the member's circle entry. The
            // nickname is hidden for your own messages and for system messages (type 11). In a
            // friend chat, the nickname is always hidden and the avatar comes from the current
            // account or from the friend record.
            if (mChatType == 1){
                YdtCircleMemberParam ycmp = mCircle.getMemberById(memberId);
                headPath = ycmp.avatarUrl;
                if (mUserId.equals(ycmp.memberId)) {
                    holder.mNickName.setVisibility(View.GONE);
                } else if (msg.messageType == 11) {
                    holder.mNickName.setVisibility(View.GONE);
                } else {
                    holder.mNickName.setVisibility(View.VISIBLE);
                    holder.mNickName.setText(ycmp.nickNameInCircle);
                }
            }else {
                holder.mNickName.setVisibility(View.GONE);
                if (memberId.equals(mAccount.getCurrentAccount().accountId)){
                    headPath = mAccount.getCurrentAccount().avatarUrl;
                }else {
                    Friend friend = mCommunication.getFriendById(memberId);
                    if (friend != null) {
                        headPath = friend.getFriendParam().avatarUrl;
                    }
                }
            }

            // The avatar is drawn circle-cropped. If loading fails, including when headPath is
            // still "", the circle-cropped default image is shown instead.
            Glide.with(ChatActivity.this).load(headPath).apply(RequestOptions.circleCropTransform())
                    .error(Glide.with(ChatActivity.this).load(R.drawable.default_image).apply(RequestOptions.circleCropTransform())).into(holder.userPortrait);

            // messageType picks the row content: 0 shows body as text, 1 loads body as an image, 2
            // shows a voice button with its length, and 11 shows a centred system line without an
            // avatar. Any other type leaves the row's visibility as it was from the recycled view.
            switch (msg.messageType) {
                case 0:
                    holder.voiceBtn.setVisibility(View.GONE);
                    holder.replyContent.setVisibility(View.VISIBLE);
                    holder.imgView.setVisibility(View.GONE);
                    holder.voiceLength.setVisibility(View.GONE);
                    holder.userPortrait.setVisibility(View.VISIBLE);
                    holder.msgSystem.setVisibility(View.GONE);
                    holder.replyContent.setText(msg.body);
                    break;
                case 1:
                    holder.voiceBtn.setVisibility(View.GONE);
                    holder.replyContent.setVisibility(View.GONE);
                    holder.imgView.setVisibility(View.VISIBLE);
                    holder.voiceLength.setVisibility(View.GONE);
                    holder.userPortrait.setVisibility(View.VISIBLE);
                    holder.msgSystem.setVisibility(View.GONE);
                    final ViewHolder finalHolder = holder;
                    final String path = msg.body;
                    finalHolder.replyProgressBar.setVisibility(View.VISIBLE);
                    finalHolder.replyStateFailed.setVisibility(View.GONE);
                    // The listener only swaps the progress spinner for the failed marker.
                    // Returning false in both callbacks lets Glide still set the image or the
                    // error result on the view itself.
                    Glide.with(ChatActivity.this).load(path).listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                finalHolder.replyProgressBar.setVisibility(View.GONE);
                                finalHolder.replyStateFailed.setVisibility(View.VISIBLE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            finalHolder.replyProgressBar.setVisibility(View.GONE);
                            finalHolder.replyStateFailed.setVisibility(View.GONE);
                            return false;
                        }
                    }).into(finalHolder.imgView);


                    break;
                case 2:
                    holder.voiceBtn.setVisibility(View.VISIBLE);
                    holder.replyContent.setVisibility(View.GONE);
                    holder.imgView.setVisibility(View.GONE);
                    holder.voiceLength.setVisibility(View.VISIBLE);
                    holder.msgSystem.setVisibility(View.GONE);
                    holder.userPortrait.setVisibility(View.VISIBLE);
                    // Shows the recording length in seconds followed by a closing quote mark; a
                    // length of 5 reads "5”".
                    holder.voiceLength.setText(msg.recordingLength + "”");
                    break;
                case 11:
                    holder.voiceBtn.setVisibility(View.GONE);
                    holder.replyContent.setVisibility(View.GONE);
                    holder.imgView.setVisibility(View.GONE);
                    holder.voiceLength.setVisibility(View.GONE);
                    holder.userPortrait.setVisibility(View.GONE);
                    holder.msgSystem.setVisibility(View.VISIBLE);
                    if ( TYPE_JOIN_CIRCLE.equals(msg.body)){
                        holder.msgSystem.setText(R.string.join_circle);
                    }else if ( TYPE_LEAVE_CIRCLE.equals(msg.body)){
                        holder.msgSystem.setText(R.string.sign_out_circle);
                    }else if ( TYPE_SHARE_DEVICE_CHANGED.equals(msg.body)){
                        // In a circle, the sharer's name is the sender's circle nickname. In a
                        // friend chat, it is your own nickname when you sent the message,
                        // otherwise the friend's display name.
                        if (msg.chatType == 1) {
                            String nameInCircle = mCircle.getMemberById(msg.fromUserId).nickNameInCircle;
                            holder.msgSystem.setText("\"" + nameInCircle + "\"" + getResources().getString(R.string.share_to_others));
                        }else {
                            if (memberId.equals(mAccount.getCurrentAccount().accountId)){
                                holder.msgSystem.setText("\"" + mAccount.getCurrentAccount().nickname + "\"" + getResources().getString(R.string.share_to_others));
                            }else {
                                holder.msgSystem.setText("\"" + mFriend.getFriendShowName() + "\"" + getResources().getString(R.string.share_to_others));
                            }

                        }
                    }
                    break;
            }
            // The failed marker is managed here only for your own messages. For other rows it
            // keeps whatever the image loading or the recycled view left.
            if (mUserId.equals(msg.fromUserId)) {
                // 3: 发送失败
                if (3 == msg.state) {
                    holder.replyStateFailed.setVisibility(View.VISIBLE);
                } else {
                    holder.replyStateFailed.setVisibility(View.GONE);
                }
            }

            // The first row always shows its time. A later row shows its time only when more than
            // five minutes separate it from the row above. With the previous message at 0 and this
            // one at 360000 ms, the gap of 6 minutes exceeds 300000, so "MM-dd HH:mm" is shown.
            if (position > 0) {
                ChatMessageInfo beforeMsg = mMsgs.get(position - 1);
                if (msg.timeStamp - beforeMsg.timeStamp > MSG_TIME) {
                    SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");//设置日期格式
                    holder.replyData.setText(sdf.format(msg.timeStamp));
                    holder.replyData.setVisibility(View.VISIBLE);
                } else {
                    holder.replyData.setVisibility(View.GONE);
                }
            } else if (position == 0) {
                SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");//设置日期格式
                holder.replyData.setText(sdf.format(msg.timeStamp));
                holder.replyData.setVisibility(View.VISIBLE);
            }



            // Opens a detail screen for the sender. Circle members are described from their circle
            // entry, your own messages from the current account, and any other message in a friend
            // chat from this chat's friend record. An OK from that screen closes the chat through
            // REQUEST_INFO_ACTIVITY.
            holder.userPortrait.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ChatActivity.this, FriendDetailActivity.class);
                    String accountID = mMsgs.get(position).fromUserId;

                    if (mChatType == 1) {
                        YdtCircleMemberParam param = mCircle.getMemberById(accountID);
                        FriendIntent.setAccountInfo(intent, param.memberId, "", param.avatarUrl, -1, param.nickNameInCircle, "");
                    } else {
                        if (mUserId.equals(msg.fromUserId)){
                            AccountInfo accountInfo = mAccount.getCurrentAccount();
                            FriendIntent.setAccountInfo(intent, mUserId, accountInfo.accountName, accountInfo.avatarUrl, -1, "", accountInfo.nickname);
                        }else {
                            FriendParam friendParam = mFriend.getFriendParam();
                            FriendIntent.setAccountInfo(intent, friendParam.friendId, friendParam.friendName, friendParam.avatarUrl, friendParam.friendFlag, friendParam.mNameInCircle, friendParam.friendNickname);
                        }
                    }
                    startActivityForResult(intent, REQUEST_INFO_ACTIVITY);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            });

            holder.imgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The tapped image view is shared with the pager under the name
                    // "TRANSITION_IMAGE", so the image animates into the full-screen view.
                    ActivityOptionsCompat ao = ActivityOptionsCompat.makeSceneTransitionAnimation(ChatActivity.this, v, "TRANSITION_IMAGE");
                    Intent intent = new Intent(ChatActivity.this, ImagePagerActivity.class);
                    intent.putExtra("img_path", msg.body);
                    ActivityCompat.startActivity(ChatActivity.this, intent, ao.toBundle());

                }
            });
            // The animated drawable is installed before playVoice runs, because playVoice casts
            // the button's current drawable to AnimationDrawable.
            holder.voiceBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mUserId.equals(msg.fromUserId)) {
                        holder.voiceBtn.setImageResource(R.drawable.my_voice_play_animotion);
                    } else {
                        holder.voiceBtn.setImageResource(R.drawable.other_voice_play_animotion);
                    }
                    playVoice(msg, holder.voiceBtn);

                }
            });
            return convertView;
        }

        /**
         * Caches the row's child views. It is stored as the row view's tag and read back when the
         * row is recycled.
         */
        class ViewHolder {
            TextView replyContent;
            TextView replyData;
            TextView voiceLength;
            ImageView userPortrait;
            ImageView voiceBtn;
            TextView msgSystem;
            ImageView imgView;
            TextView mNickName;
            RelativeLayout centerLayout;
            ProgressBar replyProgressBar;
            ImageView replyStateFailed;
        }
    }


    /**
     * Plays a voice message, or stops it when it is already playing. Any current playback and its
     * animation are stopped first. A second tap on the playing message just clears mMsgId.
     * Otherwise the file is downloaded, written to the cache directory under the message id and
     * extension, played, and recorded as the playing message with its animation. A completion
     * listener is installed on every tap to stop the animation and clear the id.
     */
    private void playVoice(final ChatMessageInfo chatMessage, final ImageView view) {
        final AnimationDrawable mVoiceAnimotion = (AnimationDrawable) view.getDrawable();
        if (mVoicePlayer.isPlaying()) {
            mVoicePlayer.stop();
            mBeforeVoiceAnimotion.stop();
        }
        // For example, tapping message "m1" while "m1" plays stops it above and clears the id
        // here, so it is not started again.
        if (this.mMsgId.equals(chatMessage.id)) {
            this.mMsgId = "";

        } else {
            mCommunication.downloadFile(chatMessage.body, new Communication.DownloadFileCallBack() {
                @Override
                public void OnDownloadFile(int error, byte[] data, String ext) {
                    if (error == 0) {
                        // A downloaded "m1" with extension "caf" is cached as "m1.caf" under the
                        // account cache directory, so playing it again overwrites the same file.
                        String mediaPath = chatMessage.id + "." + ext;

                        File file = new File(mAccount.getCacheDir(), mediaPath);
                        mediaPath = file.getPath();
                        File friendVoice = getFileFromBytes(data, mediaPath);
                        if (!friendVoice.exists()) {
                            try {
                                friendVoice.createNewFile();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        if (friendVoice.exists() && mVoicePlayer != null) {
                            try {
                                // reset returns the player to its idle state, which setDataSource
                                // needs after earlier playback. prepare is synchronous, so start
                                // follows straight after it.
                                mVoicePlayer.reset();
                                mVoicePlayer.setDataSource(file.getAbsolutePath());
                                mVoicePlayer.prepare();
                                mVoicePlayer.start();
                                ChatActivity.this.mMsgId = chatMessage.id;
                                mVoiceAnimotion.start();
                                ChatActivity.this.mBeforeVoiceAnimotion = mVoiceAnimotion;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, null);
        }


        // On completion, the animation captured for this tap stops and mMsgId is cleared, so
        // getView shows that row as still again.
        mVoicePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mVoiceAnimotion.stop();
                ChatActivity.this.mMsgId = "";
            }
        });


    }


    /**
     * Points mVoicePath at the named file in the cache directory and starts audio collection into
     * it when RECORD_AUDIO is granted. Without the permission, it only requests it. The amplitude
     * poll is scheduled in both cases, and onTouchEvent later reads mVoicePath to send the result.
     */
    private void start(String name) {
        File file = new File(mAccount.getCacheDir(), name);
        mVoicePath = file.getPath();
        if ( hasPermission(Manifest.permission.RECORD_AUDIO) ) {
            YdtIMSdk.getInstance().startAudioCollection(mVoicePath);
        }else {
            requestPermission(0, Manifest.permission.RECORD_AUDIO);
        }
        mHandler.postDelayed(mPollTask, POLL_INTERVAL);
    }

    /**
     * Removing the poll first keeps it from redrawing the volume icon after it is reset to the
     * lowest level.
     */
    private void stop() {
        mHandler.removeCallbacks(mPollTask);
        YdtIMSdk.getInstance().stopAudioCallection();
        volume.setImageResource(R.drawable.amp1);
    }

    /**
     * Reads the current amplitude, updates the icon, and reposts itself every POLL_INTERVAL. It
     * keeps running until stop() or onDestroy removes it from the handler.
     */
    private Runnable mPollTask = new Runnable() {
        public void run() {
            double amp = YdtIMSdk.getInstance().getAmplitude();
            updateDisplay(amp);
            mHandler.postDelayed(mPollTask, POLL_INTERVAL);
        }
    };

    /**
     * Truncates the amplitude to an int and maps pairs of values to icons that rise and then fall
     * again. 0–1 gives amp1, 2–3 amp2, 4–5 amp3, 6–7 amp4, 8–9 amp3 and 10–11 amp2. 6.8 truncates
     * to 6 and shows amp4; negative values and anything from 12 up show amp1.
     */
    private void updateDisplay(double signalEMA) {
        switch ((int) signalEMA) {
            case 0:
            case 1:
                volume.setImageResource(R.drawable.amp1);
                break;
            case 2:
            case 3:
                volume.setImageResource(R.drawable.amp2);
                break;

            case 4:
            case 5:
                volume.setImageResource(R.drawable.amp3);
                break;
            case 6:
            case 7:
                volume.setImageResource(R.drawable.amp4);
                break;
            case 8:
            case 9:
                volume.setImageResource(R.drawable.amp3);
                break;
            case 10:
            case 11:
                volume.setImageResource(R.drawable.amp2);
                break;
            default:
                volume.setImageResource(R.drawable.amp1);
                break;
        }
    }

    /**
     * Decodes an image file into a Bitmap. The stream is closed in finally, and null is returned
     * if opening or decoding throws.
     */
    public Bitmap getLoacalBitmap(String path) {
        try {
            FileInputStream fis = new FileInputStream(path);
            try {
                return BitmapFactory.decodeStream(fis);
            } finally {
                fis.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Refreshes the list when a chat-message broadcast arrives for this chat. The message named by
     * message_id is looked up first; the list is reloaded only when from_id equals mChatId. It
     * then gets a new adapter scrolled to the last message.
     */
    private class UpdateUIBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String fromId = intent.getStringExtra("from_id");
            int msgType = intent.getIntExtra("message_type", -1);
            String msgId = intent.getStringExtra("message_id");


            // The lookup is scoped to the current chat id. Its state is read from the returned
            // message straight away.
            ChatMessageInfo info = mCommunication.getMessageByMsgId(mChatId,msgId);
            int state = info.state;
            if (fromId.equals(mChatId)) {

                // A fresh adapter is built from the stored messages. The list is not merged with
                // history pages loaded by onScroll, so older history fetched earlier drops out of
                // view until the user scrolls up again.
                mMessages = mCommunication.getChatMsgsByUserId(mChatId);
                mChatAdapter = new ChatAdapter(ChatActivity.this, mMessages);
                mMessgaeList.setAdapter(mChatAdapter);
                mMessgaeList.setSelection(mMessgaeList.getCount() - 1);
            }


        }
    }
}
