/*
 * Builds the "me" page of the app: a header with the user's avatar and name, and rows that open
 * settings, help, app update, about-us, the product shop and a service telephone dialog. onCreate
 * prepares the round-avatar image options, and onCreateView inflates the layout, takes the default
 * feedback conversation and the current account, then calls init to wire every view. Each time the
 * page becomes visible, through onResume or onHiddenChanged, showRedOval and showUserView refresh
 * the update and feedback badges and the user header. accountInfo is read only once per view
 * creation, so those refreshes redraw from that same object; mAccount and mVersionUpdate come from
 * the base class and are shared with it.
 */
package com.belsalin.hbydt.fragment;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.login.LoginYdtActivity;
import com.belsalin.hbydt.activity.me.AboutUsActivity;
import com.belsalin.hbydt.activity.me.HelpActivity;
import com.belsalin.hbydt.activity.me.SettingActivity;
import com.belsalin.hbydt.activity.me.UserInfoActivity;
import com.belsalin.hbydt.manager.account.AccountInfo;
import com.belsalin.hbydt.util.Log;
import com.belsalin.hbydt.widget.ConfirmDialog;
import com.jauker.widget.BadgeView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.SyncListener;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.Reply;

import java.io.File;
import java.util.List;

public class MainMeFragment extends BaseFragment{
    private static final String TAG = "MeFragment";
    NotificationCompat.Builder mBuilder;
    public NotificationManager mNotificationManager;
    LinearLayout mNameParent;
    TextView mNickNameText;
    private TextView userNameView;
    private TextView userPhoneView;
    private ImageView userImg;
    private ImageView mTitleRightImage;
    /**
     * Red-dot badge on the feedback row; only getFeedbackPushStatus shows or hides it after init.
     */
    public BadgeView mRedOvalFB;
    /**
     * Red-dot badge on the update row; showRedOval sets its visibility from the pending-update
     * status.
     */
    BadgeView mRedOvalUpdate;
    /**
     * Captured in onCreateView before init, because init calls showUserView, which reads it
     * immediately.
     */
    private AccountInfo accountInfo;
    /**
     * Feedback conversation; it must exist before showRedOval runs, since getFeedbackPushStatus
     * syncs it.
     */
    private Conversation mComversation;

    DisplayImageOptions mDisplayImageOptions;

    /**
     * Shared singleton loader used for both the avatar and the header background.
     */
    final ImageLoader mImageLoader = ImageLoader.getInstance();
    int notifyId = 100;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // RGB_565 uses half the memory of ARGB_8888. Memory and disk caching keep the avatar from
        // being fetched again on every resume, and resetting the view clears the previous image
        // before a new load. The circle displayer draws the bitmap as a round image with a
        // 10-pixel stroke.
        mDisplayImageOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .resetViewBeforeLoading(true)
                .displayer(new CircleBitmapDisplayer(Integer.valueOf(0xFFFFFF), 10.0F))
                .build();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView");
        // A null root means the layout's root params are not resolved against the container; the
        // fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_me, null);
        // Created before init so the first showRedOval call has a conversation to sync.
        mComversation = new FeedbackAgent(getActivity()).getDefaultConversation();
        accountInfo = mAccount.getCurrentAccount();
        init(view);
        return view;
    }
    @Override
    public void onResume() {
        super.onResume();
        Log.v(TAG, "onResume");
        // A hidden fragment reports false here, so it skips the refresh; when it is shown again,
        // onHiddenChanged performs the same refresh instead.
        if (isVisible()) {
            showRedOval();
            showUserView();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "onDestroy");
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.v(TAG, "onHiddenChanged=" + hidden);
        // Only the transition to shown triggers a refresh; hiding the page leaves the views as
        // they are.
        if (!hidden) {
            showRedOval();
            showUserView();
        }
    }

    void init(View view) {
        // Declared final so the one-shot layout listener further down can read its measured
        // params.
        final RelativeLayout me_background = (RelativeLayout) view.findViewById(R.id.me_background);
        mNameParent = (LinearLayout) view.findViewById(R.id.name_parent);
        mTitleRightImage = (ImageView) view.findViewById(R.id.title_right);
        mTitleRightImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),
                        SettingActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
        userNameView = (TextView) view.findViewById(R.id.text_user_name);
        mNickNameText = (TextView) view.findViewById(R.id.text_nick_name);
        userImg = (ImageView) view.findViewById(R.id.user_img);
        TextView refreshText = (TextView) view.findViewById(R.id.text_refresh);
        TextView feedBackText = (TextView) view.findViewById(R.id.text_feedback);
        // Both badges share one style: a radius of 15, red, anchored to the top-right corner,
        // 25x25 pixels, with empty text so only a dot shows. They start GONE until showRedOval
        // decides.
        mRedOvalUpdate = new BadgeView(getActivity());
        mRedOvalUpdate.setBackground(15, 0xFFFF0000);
        mRedOvalUpdate.setBadgeGravity(Gravity.TOP | Gravity.RIGHT);
        mRedOvalUpdate.setWidth(25);
        mRedOvalUpdate.setHeight(25);
        mRedOvalUpdate.setText("");
        mRedOvalFB = new BadgeView(getActivity());
        mRedOvalFB .setBackground(15, 0xFFFF0000 );
        mRedOvalFB.setBadgeGravity(Gravity.TOP | Gravity.RIGHT);
        mRedOvalFB.setWidth(25);
        mRedOvalFB.setHeight(25);
        mRedOvalFB.setText("");
        mRedOvalUpdate.setTargetView(refreshText);
        mRedOvalFB.setTargetView(feedBackText);
        mRedOvalFB.setVisibility(View.GONE);
        mRedOvalUpdate.setVisibility(View.GONE);
        // Shared by the avatar and the nickname. A local account goes to login and finishes the
        // host activity first, so Back does not return to this page. Any other account opens the
        // user info screen.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (accountInfo.isLocalAccount()) {
                    Intent intent = new Intent(getActivity(), LoginYdtActivity.class);
                    getActivity().finish();
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
                } else {
                    Intent intent = new Intent(getActivity(), UserInfoActivity.class);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            }
        };
        userImg.setOnClickListener(listener);
        mNickNameText.setOnClickListener(listener);
        // Draws the header right away with the account read in onCreateView, before any resume
        // refresh.
        showUserView();
        RelativeLayout helpLayout = (RelativeLayout) view.findViewById(R.id.help_layout);
        helpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent helpIntent = new Intent(getActivity(), HelpActivity.class);
                startActivity(helpIntent);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        RelativeLayout updateLayout = (RelativeLayout) view.findViewById(R.id.update_layout);
        updateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Three outcomes. If an update is pending and the APK at getApkPath already
                // exists, the install prompt opens. If an update is pending with no file, the
                // download prompt opens. With no update, a toast appears.
                File file = new File(mVersionUpdate.getApkPath());
                if (mVersionUpdate.getUpdateStatus()) {
                    if (file.exists()) {
                        startUpdate(file, true);
                    } else {
                        startUpdate(null, false);
                    }
                } else {
                    Toast.makeText(getActivity(), getString(R.string.me_update_toast), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // 关于我们
        RelativeLayout aboutUsLayout = (RelativeLayout) view.findViewById(R.id.about_us_loayout);
        ImageView askBottomLine = (ImageView) view.findViewById(R.id.ask_user_line);
        // The about-us row and its divider line appear only when the locale country is exactly
        // "CN"; for example, an en_US locale gives "US", which hides both.
        String country = getResources().getConfiguration().locale.getCountry();
        if (country.equals("CN")){
            aboutUsLayout.setVisibility(View.VISIBLE);
            askBottomLine.setVisibility(View.VISIBLE);
        }else{
            aboutUsLayout.setVisibility(View.GONE);
            askBottomLine.setVisibility(View.GONE);
        }
        aboutUsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent aboutIntent = new Intent(getActivity(), AboutUsActivity.class);
                startActivity(aboutIntent);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
        // 益多特产品展示
        RelativeLayout productLayout = (RelativeLayout) view.findViewById(R.id.ydt_product);
        productLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shop address comes from a string resource; startURLUseBrowser chooses
                // between the shop app and a browser.
                startURLUseBrowser(getResources().getString(R.string.me_tao_bao_shop_url));
            }
        });
        ImageLoader.getInstance().displayImage("drawable://" + R.drawable.bg_me, (ImageView)view.findViewById(R.id.background));
        ViewTreeObserver vto = me_background.getViewTreeObserver();
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) me_background.getLayoutParams();
        // The header is sized to one third of the display height; a 1920-pixel-tall screen gives a
        // 640-pixel header.
        int height_parent = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE))
                            .getDefaultDisplay().getHeight()/3;
        params.height = height_parent;
        me_background.setLayoutParams(params);
        // Runs after layout, so the header height set above is in effect. It removes itself first,
        // so the avatar is positioned only once.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                me_background.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                LinearLayout.LayoutParams parent_params = (LinearLayout.LayoutParams) me_background.getLayoutParams();
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) userImg.getLayoutParams();
                WindowManager wm = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
                // Centres the avatar horizontally and lifts it 40 pixels above the header's
                // vertical centre. This relies on the avatar's layout width and height being fixed
                // pixel sizes. Example: a 1080-wide screen and a 200x200 avatar give left =
                // 540-100 = 440; a 640 header gives top = 320-100-40 = 180.
                params.setMargins(((wm.getDefaultDisplay().getWidth()/2) - params.width/2),
                        ((parent_params.height/2) - params.height/2) - 40,
                        0 ,0);
                userImg.setLayoutParams(params);
            }
        });
        View telephone_loayout = view.findViewById(R.id.telephone_loayout);
        telephone_loayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptTelephone();
            }
        });
    }

    /**
     * Turns the general ConfirmDialog into a call prompt: the second text, title line and pickers
     * are hidden, and only the title, number and two buttons stay. It cannot be cancelled with
     * Back, so one of the buttons must be tapped.
     */
    private void promptTelephone() {
        final ConfirmDialog dialog = new ConfirmDialog(getActivity());
        dialog.setCancelable(false);
        dialog.mTitle.setText(R.string.service_telephone_content);
        dialog.mText1.setText(R.string.service_telephone_num);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) dialog.mText1.getLayoutParams();
        int padding = 5;
        params.setMargins(0, padding, 0, padding);
        dialog.mText1.setLayoutParams(params);

        LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) dialog.mLayoutTitle.getLayoutParams();
        padding = 15;
        // The title gets a top margin of 15 and a bottom margin of 15/3 = 5; the number above got
        // 5 on both sides.
        params1.setMargins(0, padding, 0, padding/3);
        dialog.mLayoutTitle.setLayoutParams(params1);

        dialog.mText1.setGravity(Gravity.CENTER_HORIZONTAL);
        dialog.mTitleLine.setVisibility(View.GONE);
        dialog.mText2.setVisibility(View.GONE);
        dialog.mDatePicker.setVisibility(View.GONE);
        dialog.mTimePicker.setVisibility(View.GONE);
        dialog.mButton1.setText(R.string.public_cancel);
        dialog.mButton2.setText(R.string.make_telephone);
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
                String number = getString(R.string.service_telephone_num);
                // ACTION_CALL dials immediately rather than opening the dialer; it needs the
                // CALL_PHONE permission, and without it startActivity throws a SecurityException.
                Intent intent = new Intent("android.intent.action.CALL",
                        Uri.parse("tel:" + number));
                startActivity(intent);
            }
        });
        dialog.show();
    }

    /**
     * Chooses the header by accountType. Type 1 hides the name row, shows the default avatar and
     * puts a tap-to-login prompt in the nickname text. Type 2 and every other value load
     * avatarUrl, show accountName, and show the nickname only when it is non-null and non-empty.
     */
    private void showUserView() {
        switch (accountInfo.accountType) {
            case 1:
                mNameParent.setVisibility(View.GONE);
                mImageLoader.displayImage("drawable://" + R.drawable.default_user_img, userImg, mDisplayImageOptions);
                mNickNameText.setText(getResources().getString(R.string.me_click_login));
                break;
            case 2:
                // The listener falls back to the default avatar if the load fails or completes
                // without a bitmap; started and cancelled loads are ignored.
                mImageLoader.displayImage(accountInfo.avatarUrl, userImg, mDisplayImageOptions,new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri,View view) {}

                    @Override
                    public void onLoadingFailed(String imageUri,View view, FailReason failReason) {
                        mImageLoader.displayImage("drawable://" + R.drawable.default_user_img, userImg, mDisplayImageOptions);
                    }
                    @Override
                    public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
                        if (loadedImage == null) {
                            mImageLoader.displayImage("drawable://" + R.drawable.default_user_img, userImg, mDisplayImageOptions);
                        }
                    }
                    @Override
                    public void onLoadingCancelled(String imageUri,View view) {}
                });
                userNameView.setText(accountInfo.accountName);
                // An empty nickname hides the nickname text instead of showing a blank line.
                if (accountInfo.nickname != null && !accountInfo.nickname.isEmpty()) {
                    mNickNameText.setVisibility(View.VISIBLE);
                    mNickNameText.setText(accountInfo.nickname);
                } else {
                    mNickNameText.setVisibility(View.GONE);
                }
                break;
            default:
                // Same handling as type 2, so any unlisted account type is treated as a logged-in
                // user.
                mImageLoader.displayImage(accountInfo.avatarUrl, userImg, mDisplayImageOptions, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri,View view) {}

                    @Override
                    public void onLoadingFailed(String imageUri,View view, FailReason failReason) {
                        mImageLoader.displayImage("drawable://" + R.drawable.default_user_img, userImg, mDisplayImageOptions);
                    }
                    @Override
                    public void onLoadingComplete(String imageUri,View view, Bitmap loadedImage) {
                        if (loadedImage == null) {
                            mImageLoader.displayImage("drawable://" + R.drawable.default_user_img, userImg, mDisplayImageOptions);
                        }
                    }
                    @Override
                    public void onLoadingCancelled(String imageUri,View view) {}
                });
                userNameView.setText(accountInfo.accountName);
                if (accountInfo.nickname != null && !accountInfo.nickname.isEmpty()) {
                    mNickNameText.setVisibility(View.VISIBLE);
                    mNickNameText.setText(accountInfo.nickname);
                } else {
                    mNickNameText.setVisibility(View.GONE);
                }
                break;
        }
    }
    /**
     * <p> 发现新版本Dialog：安装包已缓存则直接安装，否则下载
     */
    public void startUpdate(final File file , final boolean isExist) {
        // Read even when a cached APK exists, although only the download message uses it.
        String versionName = mVersionUpdate.getUpdateInfo().versionDescription;

        final ConfirmDialog mConfirmDeleteDlg = new ConfirmDialog(getActivity());
        mConfirmDeleteDlg.mButton1.setText(R.string.me_new_version_update_later);
        mConfirmDeleteDlg.mButton2.setText(R.string.me_new_version_update_immediately);
        mConfirmDeleteDlg.mDatePicker.setVisibility(View.GONE);
        mConfirmDeleteDlg.mTimePicker.setVisibility(View.GONE);

        String centent;
        // isExist chooses the texts: a cached APK gets the already-cached title and an update-now
        // button, and a missing APK gets a message built from versionName and a go-to-download
        // button.
        if (isExist) {
            mConfirmDeleteDlg.mTitle.setText(R.string.has_been_cached);
            mConfirmDeleteDlg.mText1.setText(R.string.has_been_cached_centent);
            mConfirmDeleteDlg.mButton2.setText(R.string.me_new_version_update_immediately);
        } else {
            mConfirmDeleteDlg.mTitle.setText(R.string.me_new_version_title);
            centent = getResources().getString(R.string.me_new_version) +
                    versionName + getResources().getString(R.string.go_to_download_centet);
            mConfirmDeleteDlg.mText1.setText(centent);
            mConfirmDeleteDlg.mButton2.setText(R.string.go_to_download);
        }
        mConfirmDeleteDlg.mText2.setVisibility(View.GONE);

        // Neither touching outside nor Back closes the dialog; only its two buttons dismiss it.
        mConfirmDeleteDlg.setCanceledOnTouchOutside(false);
        mConfirmDeleteDlg.setCancelable(false);
        mConfirmDeleteDlg.mButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mConfirmDeleteDlg.dismiss();
            }
        });

        mConfirmDeleteDlg.mButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Matches the text shown: a cached APK opens the system installer through
                // ACTION_VIEW with the package-archive MIME type, and a missing APK asks
                // mVersionUpdate to download it. The dialog is dismissed in both cases.
                if (isExist) {
                    Intent intent = new Intent();
                    // NEW_TASK launches the installer in its own task rather than inside this
                    // app's stack.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(file),
                            "application/vnd.android.package-archive");
                    startActivity(intent);
                } else {
                    mVersionUpdate.downLoadAPK(mVersionUpdate.getUpdateInfo(), true);
                }
                mConfirmDeleteDlg.dismiss();
            }
        });

        mConfirmDeleteDlg.show();
    }

    /**
     * Opens settings with the same slide animation as the title-bar image listener in init, for
     * callers outside this fragment.
     */
    public void onClickTitleRight(){
        Intent intent = new Intent(getActivity(),
                SettingActivity.class);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
    static final String TAOBAO_PACKAGE = "com.taobao.taobao";
    static final String TAOBAO_SHOPURLACTIVITY = "com.taobao.tao.shop.router.ShopUrlRouterActivity";
    /**
     * First tries to open the URL directly in the shop app's router activity through an explicit
     * component. Any exception, such as the app not being installed, falls back to a plain
     * ACTION_VIEW for any browser. If no activity handles that either, a toast is shown.
     */
    public void startURLUseBrowser(String url){
        Intent intent=new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        //web地址
        Uri content_url=Uri.parse(url);
        intent.setData(content_url);
        //淘宝店启动直接访问
        intent.setClassName(TAOBAO_PACKAGE,TAOBAO_SHOPURLACTIVITY);
        //若启动直接访问成功则不会打开浏览器
        try {
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } catch (Exception e) {
            // A new intent is built because the first one is pinned to the shop app's component
            // and would fail again.
            Intent intentBrowser = new Intent();
            intentBrowser.setAction(Intent.ACTION_VIEW);
            //web地址
            Uri contentUrl = Uri.parse(url);
            intentBrowser.setData(contentUrl);
            try {
                startActivity(intentBrowser);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(getActivity(), R.string.me_no_install_browser, Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * The update badge follows getUpdateStatus directly on each call, while the feedback badge
     * updates later, when the sync calls back.
     */
    public void showRedOval(){
        if (mVersionUpdate.getUpdateStatus()) {
            mRedOvalUpdate.setVisibility(View.VISIBLE);
        } else {
            mRedOvalUpdate.setVisibility(View.GONE);
        }
        getFeedbackPushStatus();
    }

    /**
     * The sync is asynchronous, and only developer replies matter. Once the stored flag is true,
     * the badge stays visible on every later sync, because nothing here clears it. While the flag
     * is false, the badge and flag follow whether any replies arrived. Example: a first sync with
     * 2 replies sets the flag, and a later sync with 0 replies still shows the dot.
     */
    public void getFeedbackPushStatus() {
        mComversation.sync(new SyncListener() {
            @Override
            public void onSendUserReply(List<Reply> replyList) {}
            @Override
            public void onReceiveDevReply(List<Reply> replyList) {
                if (!mAccount.isHasFeedBackStatus()) {
                    if (replyList.size() > 0) {
                        // 显示提示信息
                        mRedOvalFB.setVisibility(View.VISIBLE);
                        // Sets both the in-memory flag and the persisted config value, so the dot
                        // survives a restart.
                        mAccount.setHasFeedBackStatus(true);
                        mAccount.getConfig().setFeedbackStatus(true);
                    } else {
                        mRedOvalFB.setVisibility(View.GONE);
                        mAccount.setHasFeedBackStatus(false);
                        mAccount.getConfig().setFeedbackStatus(false);
                    }
                } else {
                    mRedOvalFB.setVisibility(View.VISIBLE);
                    mAccount.setHasFeedBackStatus(true);
                    mAccount.getConfig().setFeedbackStatus(true);
                }
            }
        });
    }

    /**
     * Wraps an empty Intent with request code 1; the caller's flags decide whether an existing
     * PendingIntent with that request code is reused, updated or replaced.
     */
    public PendingIntent getDefalutIntent(int flags){
        PendingIntent pendingIntent= PendingIntent.getActivity(getActivity(), 1, new Intent(), flags);
        return pendingIntent;
    }
}
