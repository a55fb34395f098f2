/*
 * Lets the user choose which of their own devices, and which channels of each, are shared with the
 * one circle or the one friend named in the launching intent, and then sends the matching unshare
 * and share requests. initData builds the shared state from the intent and from account data: the
 * devices already shared, the devices currently selected, the devices queued for unsharing, and a
 * map from each device serial to its selected channel indexes. ShareDeviceAdapter shows one row
 * per device with a select-all image and a channel grid. The grid is driven by
 * ShareChannelAdapter. Both adapters edit those same lists and the map in place, and then call
 * showShareBtnText to refresh the count on the confirm button. The confirm button calls
 * shareDevice, which runs the unshare first and the share second. After the last request succeeds,
 * it refreshes the circle or friend data, sends a system message, and either closes the screen or
 * shows a success dialog, depending on where the screen was opened from.
 */
package com.belsalin.hbydt.activity.friends;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;
import com.belsalin.hbydt.manager.callback.FinishCallback;
import com.belsalin.hbydt.manager.communication.Circle;
import com.belsalin.hbydt.manager.communication.Friend;
import com.belsalin.hbydt.manager.device.Channel;
import com.belsalin.hbydt.manager.device.Device;
import com.belsalin.hbydt.manager.device.DeviceParam;
import com.belsalin.hbydt.widget.ConfirmDialog;
import com.belsalin.hbydt.widget.NoContentView;
import com.belsalin.hbydt.widget.PromptDialog;
import com.belsalin.hbydt.widget.ShareDeviceView;
import com.belsalin.ydtsdk.YdtCircleResourceInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ShareDeviceActivity extends BaseActivity {
    /**
     * Message body passed to sendMessage, together with the fixed value 11, after the final share
     * request and the refresh have both succeeded.
     */
    static final String SYS_MSG_BODY = "0x102";
    /**
     * Request code used when the success dialog opens ChatActivity. onActivityResult only reacts
     * to results that carry this code.
     */
    final static int RESULT_ACTIVITY_CODE = 50;
    /**
     * Column count assumed by the height math. Both setGridViewHeight and the channel cell sizing
     * divide the available width by it, after taking off three gaps of maginItem.
     */
    final static int COLUMNCOUNT = 4;
    /**
     * The same value also serves as the extra height added per grid row in setGridViewHeight.
     */
    final static int maginItem = 5;     // 每个图像之间的间隙
    /**
     * A non-empty value sends shareDevice down the circle path and puts circleId into the chat
     * intent. mFriendId is only used when this is null or empty.
     */
    String mCircleId;                //分享设备选择的圈子ID，ShareDeviceActivity只传一个参数过来（圈子ID或好友ID）
    /**
     * Serial of the single device offered when the screen is opened from the video page. In that
     * case it also filters which selected devices are counted and sent.
     */
    String mDeviceSN;
    String mFriendId; //用户ID
    boolean isComeFromVideo;          //是否从视频控制页面跳转到此页面
    boolean isComeFromChat;           //是否从chatActivity跳转过来
    /**
     * Entries stay unique by serial because additions go through updateCheckedDevice. A device
     * leaves this list when its last selected channel is cleared, or when it is deselected as a
     * whole.
     */
    List<Device> mCheckedDevices = new ArrayList<>(); //当前选中要分享的设备
    /**
     * Set once in initData and not changed afterwards. It decides whether deselecting a device has
     * to be sent as an unshare, because a device that was never shared has nothing to remove.
     */
    List<Device> mSharedDevices = new ArrayList<>();  //记录已经分享出去的设备
    /**
     * Devices are only added here when they also appear in mSharedDevices. A serial is dropped
     * again as soon as any of its channels is selected.
     */
    List<Device> mRemoveDeivces = new ArrayList<>();  //记录需要取消的设备
    ListView mShareDeviceList;
    ShareDeviceAdapter mDeviceAdapter;
    Friend mFriend;
    Circle mCircle;
    boolean isCircle = false;        //whether current is share to circle
    /**
     * The channel lists stored here are changed in place by addAll, removeAll and clear. Any
     * reference read from the map therefore sees later edits.
     */
    Map<String, List<Integer>> mShareChannelsMap = new HashMap<>(); // KEY=deviceSn，value=已选定的通道号
    /**
     * Usable width of a channel grid, computed in ShareDeviceAdapter.getView as the parent width
     * minus the grid's side margins. It is a single field, so every channel adapter uses the width
     * from the most recently bound row. It is 0 until the first row binds.
     */
    int mViewWidth = 0;
    NoContentView mNoDeviceView;
    /**
     * Devices shown in the list. From the video page this is only the device matching mDeviceSN;
     * otherwise it is all of the account's own devices.
     */
    List<Device> mDevices;
    /**
     * Right-hand title view that acts as the confirm button. Its text shows how many channels are
     * selected.
     */
    TextView mShareBtn;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share_device);
        // initData must run before initView, because the adapter, the button text and showMainView
        // all read mDevices, mCheckedDevices and mShareChannelsMap.
        initData();
        initView();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The exit animation mirrors how the screen was entered: it slides back to the right when
        // opened from the video page, and otherwise fades and slides down.
        if(isComeFromVideo) {
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        } else {
            overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom);
        }
    }
    private void initData(){
        // Every extra has a default: both flags default to false and the ids and serial default to
        // null. A missing id therefore simply skips its branch below.
        isComeFromVideo = getIntent().getBooleanExtra("come_from_video", false);
        isComeFromChat = getIntent().getBooleanExtra("come_from_chat", false);
        mCircleId = getIntent().getStringExtra("circleId");
        mFriendId = getIntent().getStringExtra("user_id");
        mDeviceSN = getIntent().getStringExtra("device_sn");
        // The current account id is only used in the circle branch, to tell the user's own devices
        // apart from devices other members put into the circle.
        String userId = mAccount.getCurrentAccount().accountId;
        // From the video page, only the device with mDeviceSN is listed. If the account has no
        // such device, the list stays empty and showMainView shows the no-device view instead of
        // the list.
        if(isComeFromVideo) {
            mDevices = new ArrayList<>();
            Device device = mAccount.findDeviceBySn(mDeviceSN);
            if(device != null) {

                mDevices.add(device);
            }
        } else {
            mDevices = mAccount.getMyDevices();
        }
        // A non-empty circle id switches on circle mode and preselects this user's devices that
        // are already shared into that circle.
        if(mCircleId!= null && !mCircleId.isEmpty()) {
            isCircle = true;
            mCircle = mCommunication.getCircleById(mCircleId);
            //只取自己分享出去的
            List<Device> circleShareDevices = mAccount.getSharedDevices(mCircleId);
            for(Device device : circleShareDevices) {
                if(userId.equals(device.getDeviceParam().ownerAccountId)){
                    mCheckedDevices.add(device);
                }

            }

        }
        // When a friend id is also present, this block runs after the circle block and sets
        // isCircle back to false. As a result, getShareChannels in the loop below reads channels
        // from the friend, not the circle.
        if(mFriendId != null && !mFriendId.isEmpty()) {
            isCircle = false;
            mFriend = mCommunication.getFriendById(mFriendId);
            List<Device> toFriendDevices = mFriend.getShareDevicesToFriend(); //只取自己分给对方的设备
            mCheckedDevices.addAll(toFriendDevices);
        }

        // Seeds the channel map with the channels each preselected device shares right now, so
        // those channels start out checked in the grid and are counted on the button.
        for(Device device : mCheckedDevices) {
            List<Integer> shareChannels = getShareChannels(device);
            mShareChannelsMap.put(device.getDeviceSn(), shareChannels);
        }

        // From the video page, the map is rebuilt so it holds only the focused device, and only
        // that device counts as already shared. Other entries stay in mCheckedDevices but have no
        // map entry.
        if(isComeFromVideo) {
            mShareChannelsMap.clear();
            for(Device device : mCheckedDevices) {
                if(device.getDeviceSn().equals(mDeviceSN)) {
                    mSharedDevices.add(device);
                    List<Integer> shareChannels = getShareChannels(device);
                    mShareChannelsMap.put(device.getDeviceSn(), shareChannels);

                }
            }
        }else {
            // Otherwise every preselected device counts as already shared, so deselecting it later
            // queues an unshare for it.
            mSharedDevices.addAll(mCheckedDevices);
        }
    }

    private void initView() {

        //Title
        TextView title = (TextView)findViewById(R.id.title_center);
        title.setText(R.string.friend_share_device);

        View titleBack = findViewById(R.id.menu_back);
        // Calls onBackPressed rather than finishing directly, so the same exit animation applies
        // as with the system back key.
        titleBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView titleLeft = (TextView)findViewById(R.id.title_back_text);
        // The left caption reads as "previous step" when opened from the video page, and as cancel
        // otherwise.
        if(isComeFromVideo) {
            titleLeft.setText(R.string.share_device_previous_step);

        } else {
            titleLeft.setText(R.string.public_cancel);
        }

        mShareBtn = (TextView)findViewById(R.id.title_right);

        mShareDeviceList = (ListView)findViewById(R.id.share_device_list); //设备列表
        // The adapter holds the same mDevices list object, so it reflects whatever initData put
        // there.
        mDeviceAdapter = new ShareDeviceAdapter(this, mDevices);
        mShareDeviceList.setAdapter(mDeviceAdapter);

        //没有设备
        mNoDeviceView = (NoContentView) findViewById(R.id.no_device);
        mNoDeviceView.setMarginBootom();
        mNoDeviceView.mNoContentImage.setImageResource(R.drawable.no_device);
        mNoDeviceView.mNoContentDescription.setText(R.string.device_no_device_add);
        mNoDeviceView.mNoContentAction.setVisibility(View.GONE);

        mShareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing when there is neither anything to share nor anything to unshare.
                // Unshare is requested first; the share request follows from its success callback,
                // so only the last request closes the screen. Both use the same progress dialog.
                if( (mRemoveDeivces != null && mRemoveDeivces.size() != 0) || (mCheckedDevices != null && mCheckedDevices.size() != 0) ) {
                    final PromptDialog mPromptDlg = PromptDialog.show(ShareDeviceActivity.this, R.string.translate, false);
                    if(mRemoveDeivces != null && mRemoveDeivces.size() > 0 ) {
                        shareDevice(false, mRemoveDeivces, mPromptDlg);
                    } else if(mCheckedDevices != null && mCheckedDevices.size() > 0) {
                        shareDevice(true, mCheckedDevices, mPromptDlg);
                    }
                }
            }
        });

        // Sets the initial count from the channels that initData preselected.
        showShareBtnText();

        showMainView();
    }

    private void showMainView(){
        // The confirm button is hidden together with the list when there are no devices, so no
        // request can start from an empty screen.
        if(mDevices.size() > 0) {
            mNoDeviceView.setVisibility(View.GONE);
            mShareDeviceList.setVisibility(View.VISIBLE);
            mShareBtn.setVisibility(View.VISIBLE);
        } else {
            mNoDeviceView.setVisibility(View.VISIBLE);
            mShareDeviceList.setVisibility(View.GONE);
            mShareBtn.setVisibility(View.GONE);

        }
    }
    // 分享或取消分享设备
    void shareDevice(boolean isShare, List<Device> devices, final PromptDialog dialog){
        // From the video page, only the entry matching mDeviceSN is sent, even if the passed list
        // holds more devices. Otherwise every passed device goes into a new list.
        List<Device> checkedDevices = new ArrayList<>();
        if(isComeFromVideo) {
            for(Device device : devices) {
                if(device.getDeviceSn().equals(mDeviceSN)) {
                    checkedDevices.add(device);
                }
            }

        } else {
            checkedDevices.addAll(devices);

        }


        // The circle path is chosen by the circle id itself, not by isCircle.
        if(mCircleId!= null && !mCircleId.isEmpty()) {
            // Sends the selected devices together with the whole channel map. The callback
            // receives the devices that failed, and a null or empty failure list is treated as
            // success.
            mCircle.shareResourcesToCircle(
                    isShare,     //分享/取消分享
                    mCircleId,              //圈子ID
                    "0",
                    checkedDevices,
                    mShareChannelsMap,   //通道集合
                    new Circle.ShareResourcesToCircleCallBack() {
                        @Override
                        public void OnShareResourcesToCircle(List<Device> errorDeviceParams, Object tag) {
                            if(errorDeviceParams != null && errorDeviceParams.size() > 0) { // 失败
                                if(dialog != null) {
                                    dialog.dismiss();
                                }
                                // Posting to the button runs the failure dialog on the UI thread.
                                // The friend callback below calls showShareFailedView without
                                // posting.
                                mShareBtn.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showShareFailedView();
                                    }
                                });

                            } else if(!isShare && mCheckedDevices.size() > 0) { // 取消成功，再分享
                                // Chains the share request after a successful unshare and reuses
                                // the same progress dialog. When no device is left selected, the
                                // unshare itself is treated as the final step.
                                shareDevice(true, mCheckedDevices, dialog);
                            } else { // 成功
                                // After the final successful request, the circle's resources are
                                // reloaded before the screen reacts. The dialog is dismissed
                                // whatever the outcome; on a nonzero error nothing else happens
                                // and the screen stays open.
                                mCircle.refreshAllResourcesInCircle(mCircleId, new Circle.RefreshAllResourcesInCircleCallBack() {
                                    @Override
                                    public void OnRefreshAllResourcesInCircle(int error, YdtCircleResourceInfo ydtCircleResourceInfo, Object tag) {
                                        if(dialog != null) {
                                            dialog.dismiss();
                                        }
                                        if(error == 0) {
                                            // Sends the system message to the circle id. The
                                            // friend path makes the same call with 0 and the
                                            // friend id.
                                            mCommunication.sendMessage(1, mCircleId, SYS_MSG_BODY, 11, 0L);

                                            // From the video page, the success dialog is shown and
                                            // the screen stays open. From chat, RESULT_OK is
                                            // reported to the caller and the screen closes.
                                            // Otherwise the screen just closes.
                                            if(isComeFromVideo) {
                                                showShareSucView();
                                            } else if(isComeFromChat) {
                                                setResult(RESULT_OK);
                                                onBackPressed();
                                            } else {
                                                onBackPressed();
                                            }
                                        }

                                    }
                                }, null);
                            }
                        }
                    },
                    null
            );
        } else {
            // The call accepts a list of friends, but this screen only ever targets one, so the
            // list holds just mFriendId.
            List<String> friendIds = new ArrayList<>(); //需要将自己的设备分享给哪些好友，可选多个
            friendIds.add(mFriendId);
            mFriend.shareDeviceToOther(isShare,       //设置分享/取消分享
                    friendIds,  //自己想要将哪些好友拉入分享列表
                    "0",
                    checkedDevices,
                    mShareChannelsMap,    //通道集合
                    new Friend.ShareDeviceToOthersCallBack() {
                        @Override
                        public void OnShareDeviceToOthers(List<DeviceParam> errorDevices, Object tag) {
                            if(errorDevices != null && errorDevices.size() > 0){ // 失败
                                if(dialog != null) {
                                    dialog.dismiss();
                                }
                                // Failure shows the retry dialog right away; the progress dialog
                                // has already been dismissed above.
                                showShareFailedView();
                            } else if(!isShare && mCheckedDevices.size() > 0) { // 取消成功，再分享
                                shareDevice(true, mCheckedDevices, dialog);
                            } else {        // 成功
                                // Reloads this friend's shared devices before finishing. As in the
                                // circle path, a nonzero error only dismisses the dialog.
                                mFriend.refreshAllShareDevice(mFriendId,//将对应好友的所有设备重新刷新
                                        new FinishCallback() {
                                            @Override
                                            public void onFinish(int error, Object tag) {
                                                if(dialog != null) {
                                                    dialog.dismiss();
                                                }
                                                if(error == 0) {
                                                    mCommunication.sendMessage(0, mFriendId, SYS_MSG_BODY, 11, 0L);
                                                    if(isComeFromVideo) {
                                                        showShareSucView();
                                                    } else if(isComeFromChat) {
                                                        setResult(RESULT_OK);
                                                        onBackPressed();
                                                    } else {
                                                        onBackPressed();
                                                    }

                                                }
                                            }
                                        }, null);
                            }
                        }
                    }, null

            );
        }
    }

    /**
     * These lifecycle overrides only delegate to the base class.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Sizes the grid to fit all channel rows. Rows = ceil(count / 4). For example, with mViewWidth
     * 335: cellHeight = (335 - 15) / 4 = 80, so 6 channels make 2 rows and a height of 2*80 + 2*5
     * = 170.
     */
    private void setGridViewHeight(List<Channel> channels, GridView channelView) {
        int rowCount = channels.size() / COLUMNCOUNT;
        if(channels.size() % COLUMNCOUNT != 0) {
            rowCount = rowCount + 1;
        }
        ViewGroup.LayoutParams imgParam = channelView.getLayoutParams();
        int cellHeight = (mViewWidth - 3 * maginItem) / COLUMNCOUNT;
        imgParam.height = cellHeight * rowCount + maginItem * rowCount;
        channelView.setLayoutParams(imgParam);
    }

    /**
     * Adds the device unless an entry with the same serial is already there. Matching is by
     * serial, so a different Device object for the same device still counts as present.
     */
    void updateCheckedDevice(List<Device> checkedDevices, Device device) {
        boolean haveChannel = false;
        for(Device d : checkedDevices) {
            if(d.getDeviceSn().equals(device.getDeviceSn())) {
                haveChannel = true;
            }
        }
        if(!haveChannel) {
            checkedDevices.add(device);
        }
    }
    /**
     * Shows the check mark for the grid cell at position when the device is selected and its
     * stored list contains position. position is boxed to an Integer, so contains compares by
     * value. The stored values come from Channel.getIndex, so a mark appears only where a channel
     * index equals the cell position.
     */
    private void updateView(Device device, ImageView isCheckedImg, int position) {
        List<Integer> shareChannels = new ArrayList<>();
        for(Device d : mCheckedDevices) {
            if(d.getDeviceSn().equals(device.getDeviceSn())) {
                shareChannels.clear();
                shareChannels.addAll(mShareChannelsMap.get(device.getDeviceSn()));
            }
        }

        // A device that is not selected leaves shareChannels empty, which hides the mark.
        if(shareChannels != null && shareChannels.size() != 0 ) {
            if(shareChannels.contains(position)) {
                isCheckedImg.setVisibility(View.VISIBLE);
            } else {
                isCheckedImg.setVisibility(View.GONE);
            }
        } else {
            isCheckedImg.setVisibility(View.GONE);
        }
    }

    /**
     * Sums the stored channel counts of the selected devices. For example, device A with [0,1] and
     * device B with [2] give the confirm text followed by (3). From the video page, only the
     * focused device is counted. A total of 0 shows the plain confirm text.
     */
    void showShareBtnText() {

        String confirm = getResources().getString(R.string.public_ok);
        int checkedChannelNum = 0;
        if(isComeFromVideo) {
            for(Device device : mCheckedDevices) {
                if(device.getDeviceSn().equals(mDeviceSN)) {
                    List<Integer> shareChannels = mShareChannelsMap.get(device.getDeviceSn());
                    checkedChannelNum = checkedChannelNum + shareChannels.size();
                }
            }

         }else {
            for (Device device : mCheckedDevices) {
                List<Integer> shareChannels = mShareChannelsMap.get(device.getDeviceSn());
                checkedChannelNum = checkedChannelNum + shareChannels.size();
            }
         }
        if(checkedChannelNum == 0) {
            mShareBtn.setText(confirm);
        } else {
            mShareBtn.setText(confirm + "(" + checkedChannelNum + ")");
        }
    }
    /**
     * Turns channels into their index numbers, which is the form stored in mShareChannelsMap and
     * compared in updateView.
     */
    private List<Integer> getShareChannels(List<Channel> mChannels) {
        List<Integer> channels = new ArrayList<>();
        for(Channel channel : mChannels) {
            channels.add(channel.getIndex());
        }
        return channels;
    }

    /**
     * Asks the circle or the friend, depending on isCircle, which channels of the device are
     * shared at the moment. initData uses this to seed the map.
     */
    private List<Integer> getShareChannels(Device device) {
        List<Integer> shareChannels = null;
        if(isCircle) {
            shareChannels = mCircle.getShareChannelsBySn(device.getDeviceSn());
        } else {
            shareChannels = mFriend.getShareChannelsBySn(device.getDeviceSn());
        }
        return shareChannels;
    }

    /*
    删除列表中某个deviceSn的设备
     */
    void deleteDeviceBySn(List<Device> deviceParams, String deviceSn) {
        // Uses the iterator's own remove so entries can be dropped while walking the list. Every
        // entry with the serial is removed, not just the first.
        Iterator<Device> it = deviceParams.iterator();
        while(it.hasNext()){
            Device x = it.next();
            if(x.getDeviceSn().equals(deviceSn)) {
                it.remove();
            }
        }
    }

    /**
     * One row per device in the given list. Each row has a name, a select-all image and a channel
     * grid backed by its own ShareChannelAdapter.
     */
    public class ShareDeviceAdapter extends BaseAdapter {
        private Context mContext;
        private List<Device> devices;

        public ShareDeviceAdapter(Context context, List<Device> devices) {
            mContext = context;
            this.devices = devices;
        }

        @Override
        public int getCount() {
            return devices == null ? 0 : devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices == null ? null : devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ShareDeviceView shareDeviceView;

            // Reuses a recycled row when it is a ShareDeviceView, and builds a new one otherwise.
            if ((convertView != null) && (convertView instanceof ShareDeviceView)) {

                shareDeviceView = (ShareDeviceView) convertView;
            } else {
                shareDeviceView = new ShareDeviceView(ShareDeviceActivity.this);
            }

            // Only the first row shows the top divider line.
            if (position == 0) {
                shareDeviceView.mTopLine.setVisibility(View.VISIBLE);
            } else {
                shareDeviceView.mTopLine.setVisibility(View.GONE);
            }

            final Device item = (Device) getItem(position);
            if (item != null) {
                shareDeviceView.deviceNameView.setText(devices.get(position).getName());

                // Outside the video page, a device counts as fully selected when the number of
                // stored channels equals its channel count, for example 4 of 4. Any other count
                // shows the partial image.
                if(!isComeFromVideo) {
                    for (Device device : mCheckedDevices) {
                        if (device.getDeviceSn().equals(devices.get(position).getDeviceSn())) {
                            List<Integer> shareChannels = mShareChannelsMap.get(device.getDeviceSn());
                            if (shareChannels.size() == devices.get(position).getChannels().size()) {
                                shareDeviceView.isSelectedImg.setImageResource(R.drawable.buttn_chooseall);
                                shareDeviceView.setIsChecked(true);
                            } else {
                                shareDeviceView.isSelectedImg.setImageResource(R.drawable.buttn_notchooseall);
                                shareDeviceView.setIsChecked(false);
                            }
                        } else {
                            shareDeviceView.isSelectedImg.setImageResource(R.drawable.buttn_notchooseall);
                            shareDeviceView.setIsChecked(false);
                        }
                    }
                }

                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)shareDeviceView.channelView.getLayoutParams();
                // Recomputed on each bind, just before the grid height and the cell sizes are
                // derived from it.
                mViewWidth = parent.getWidth() - lp.leftMargin - lp.rightMargin;
                final Device device = devices.get(position);
                // A new channel adapter is created on every bind, so its add and remove scratch
                // lists always start out empty.
                final ShareChannelAdapter channelAdapter = new ShareChannelAdapter(mContext, device);
                shareDeviceView.channelView.setAdapter(channelAdapter);
                List<Channel> channels = device.getChannels();
                setGridViewHeight(channels,shareDeviceView.channelView);
                final ShareDeviceView finalShareDeviceView = shareDeviceView;
                // Select-all toggle for the whole device. It edits the same selection lists and
                // map that single-channel clicks edit.
                shareDeviceView.isSelectedImg.setOnClickListener(new View.OnClickListener() {  //设备全选
                    @Override
                    public void onClick(View v) {
                        List<Integer> channels = getShareChannels(device.getChannels());
                        // The toggle flips the row's current checked state.
                        boolean isDeviceChecked = (finalShareDeviceView.isChecked()) ? false : true;

                        for (Device device : mCheckedDevices) {
                            DeviceParam deviceParam = device.getDeviceParam();
                            if (deviceParam.deviceSn.equals(device.getDeviceSn())) {
                                List<Integer> shareChannels = new ArrayList<Integer>(); //用于存放已经包含的通道id
                                shareChannels.addAll(getShareChannels(device));
                            }
                        }
                        // Select-all stores every channel index of the device as a new list, marks
                        // the device selected, and drops any queued unshare for it.
                        if(isDeviceChecked) {   //全选
                            mShareChannelsMap.put(device.getDeviceSn(), channels);
                            Device d = mAccount.findDeviceBySn(device.getDeviceSn());
                            updateCheckedDevice(mCheckedDevices, d);
                            deleteDeviceBySn(mRemoveDeivces, device.getDeviceSn());
                            channelAdapter.notifyDataSetChanged();
                        } else { //全取消
                            // Deselect-all queues an unshare only if the device was shared when
                            // the screen opened. It then empties the stored channel list in place
                            // and removes the device from the selection.
                            Device d = mAccount.findDeviceBySn(device.getDeviceSn());
                            for(Device sharedDevice : mSharedDevices) {
                                if(d.getDeviceSn().equals(sharedDevice.getDeviceSn())) {
                                    updateCheckedDevice(mRemoveDeivces, d);
                                }
                            }

                            mShareChannelsMap.get(device.getDeviceSn()).clear();
                            deleteDeviceBySn(mCheckedDevices, device.getDeviceSn());
                            channelAdapter.notifyDataSetChanged();
                        }
                        // Updates the row's state and image to match, then refreshes the button
                        // count.
                        finalShareDeviceView.setIsChecked(isDeviceChecked);
                        finalShareDeviceView.updateView(isDeviceChecked);
                        showShareBtnText();
                    }
                });
                // The device keeps a reference to its current row view in its tag.
                // ShareChannelAdapter reads that tag to update the select-all image, and the click
                // handler checks getDevice so that a recycled row now showing another device is
                // left alone.
                shareDeviceView.setDevice(device);
                device.setTag(shareDeviceView);
            }
            return shareDeviceView;
        }
    }

    /**
     * Grid of one device's channels. addChannels and removeChannels are scratch lists that a
     * single click fills and then clears at its end.
     */
    public class ShareChannelAdapter extends BaseAdapter {
        private Context mContext;
        private List<Channel> mChannels;
        List<Channel> addChannels = new ArrayList<>();
        List<Channel> removeChannels = new ArrayList<>();

        public ShareChannelAdapter(Context context, Device device) {
            mContext = context;
            mChannels = device.getChannels();
        }

        @Override
        public int getCount() {
            return mChannels == null ? 0 : mChannels.size();
        }

        @Override
        public Object getItem(int position) {
            return mChannels == null ? null : mChannels.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            final ViewHolder viewHolder;
            // Standard holder pattern: child views are looked up once per inflated cell and read
            // back from the tag when the cell is recycled.
            if (convertView == null) {
                viewHolder = new ViewHolder();

                convertView = inflater.inflate(R.layout.item_share_channel_list, null);
                viewHolder.isCheckedImg = (ImageView)convertView.findViewById(R.id.checked_img);
                viewHolder.channelPicView = (ImageView)convertView.findViewById(R.id.channel_img);
                viewHolder.channelIndex = (TextView)convertView.findViewById(R.id.channel_index);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // The thumbnail height equals the same cell height that setGridViewHeight uses per
            // row, so the grid height fits the cells.
            ViewGroup.LayoutParams imgParam = viewHolder.channelPicView.getLayoutParams();
            int cellHeight = (mViewWidth - 3 * maginItem) / COLUMNCOUNT;
            imgParam.height = cellHeight;
            viewHolder.channelPicView.setLayoutParams(imgParam);

            final Device parentDevice = mChannels.get(position).getParentDevice();
            Object deviceTag = parentDevice.getTag();
            // Each time a channel cell binds, it re-syncs the parent row's select-all image with
            // the stored channel count.
            if((deviceTag != null) && (deviceTag instanceof ShareDeviceView)) {
                ShareDeviceView deviceView = (ShareDeviceView)deviceTag;
                List<Integer> channels = mShareChannelsMap.get(parentDevice.getDeviceSn());
                if(channels != null && channels.size() == mChannels.size()) {
                    deviceView.updateView(true);
                    deviceView.setIsChecked(true);
                } else {
                    deviceView.updateView(false);
                    deviceView.setIsChecked(false);
                }
            }

            // Loads the last saved picture only when a file exists; otherwise the image view is
            // left unchanged.
            File lastPicFile = mChannels.get(position).getLastPictureFile();
            if(lastPicFile != null) {
                Glide.with(ShareDeviceActivity.this)
                        .load(lastPicFile)
                        .into(viewHolder.channelPicView);
            }

            // Labels are 1-based, so position 0 shows "1".
            viewHolder.channelIndex.setText((position + 1) + "");
            // With no device selected, the mark is hidden here; updateView then sets the final
            // state for this cell.
            if(mCheckedDevices == null || mCheckedDevices.size() == 0) {
                viewHolder.isCheckedImg.setVisibility(View.GONE);
            }
            updateView(parentDevice, viewHolder.isCheckedImg, position);
            convertView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // The mark's current visibility drives the toggle: a visible mark means this
                    // click unselects the channel. isShown is only true when every ancestor view
                    // is visible as well.
                    if(viewHolder.isCheckedImg.isShown()){
                        viewHolder.isCheckedImg.setVisibility(View.GONE);
                        removeChannels.add(mChannels.get(position));
                    } else {
                        viewHolder.isCheckedImg.setVisibility(View.VISIBLE);
                        addChannels.add(mChannels.get(position));
                    }
                    String deviceSn = parentDevice.getDeviceSn();

                    // Adding merges the new index into the stored list, or stores a new list when
                    // none exists or the stored one is empty. The device becomes selected and any
                    // queued unshare for it is dropped. For example, stored [0,2] plus channel
                    // index 1 gives [0,2,1].
                    if(addChannels.size() > 0) {
                        List<Integer> channels;
                        channels = getShareChannels(addChannels);

                        List<Integer> shareChannels = mShareChannelsMap.get(deviceSn);

                        if(shareChannels == null || shareChannels.size() == 0) {
                            mShareChannelsMap.put(deviceSn, channels);
                        } else {
                            shareChannels.addAll(channels);
                            mShareChannelsMap.put(deviceSn, shareChannels);
                        }
                        updateCheckedDevice(mCheckedDevices, parentDevice);
                        deleteDeviceBySn(mRemoveDeivces, deviceSn);

                    }

                    // Removing takes the index out of the stored list by value. When the list
                    // becomes empty, the device leaves the selection and, if it was shared at
                    // start, is queued for unsharing.
                    if(removeChannels.size() > 0) {
                        List<Integer> channels = getShareChannels(removeChannels);
                        List<Integer> shareChannels = mShareChannelsMap.get(deviceSn);

                        if(shareChannels != null && shareChannels.size() > 0) {
                            shareChannels.removeAll(channels);
                            mShareChannelsMap.put(deviceSn, shareChannels);
                        }
                        if(shareChannels.size() == 0) {
                            deleteDeviceBySn(mCheckedDevices, deviceSn);
                            Device device = mAccount.findDeviceBySn(deviceSn);
                            for(Device sharedDevice : mSharedDevices) {
                                if(device.getDeviceSn().equals(sharedDevice.getDeviceSn())) {
                                    mRemoveDeivces.add(device);
                                }
                            }
                        }
                    }
                    // Refreshes the select-all image only when the row view still shows this
                    // device. The early return also skips clearing the scratch lists and updating
                    // the button count.
                    Object deviceTag = parentDevice.getTag();
                    if((deviceTag != null) && (deviceTag instanceof ShareDeviceView)) {
                        ShareDeviceView deviceView = (ShareDeviceView)deviceTag;
                        if(parentDevice != deviceView.getDevice()) {
                            return;
                        }

                        if(mShareChannelsMap.get(parentDevice.getDeviceSn()).size() == mChannels.size()) {
                            deviceView.updateView(true);
                            deviceView.setIsChecked(true);
                        } else {
                            deviceView.updateView(false);
                            deviceView.setIsChecked(false);
                        }
                    }

                    // Clears the scratch lists so the next click starts from the stored map alone,
                    // then updates the count.
                    addChannels.clear();
                    removeChannels.clear();
                    showShareBtnText();
                }
            });

            return convertView;
        }

        /**
         * Cached child views of one channel cell, kept in the cell's tag.
         */
        public class ViewHolder {
            TextView channelIndex;
            ImageView isCheckedImg;
            ImageView channelPicView;
        }



    }
    /**
     * 显示分享失败界面
     */
    void showShareFailedView() {
        // Non-cancelable dialog that offers to leave or to retry. Leaving sets RESULT_OK with
        // intent_data "finish" so the caller can react. Retrying repeats the confirm-button logic
        // with a new progress dialog, unsharing first when removals are queued.
        final ConfirmDialog confirmDialog = new ConfirmDialog(ShareDeviceActivity.this);
        confirmDialog.setCancelable(false);
        confirmDialog.mTitle.setText(getResources().getString(R.string.friend_share_device_failed));
        confirmDialog.mText1.setText(getResources().getString(R.string.friend_share_device_failed_content));
        // The second text line and the date and time pickers of the shared dialog layout are
        // hidden because this dialog does not use them.
        confirmDialog.mText2.setVisibility(View.GONE);
        confirmDialog.mDatePicker.setVisibility(View.GONE);
        confirmDialog.mTimePicker.setVisibility(View.GONE);
        confirmDialog.mButton1.setText(getResources().getString(R.string.friend_share_device_failed_btn1));
        confirmDialog.mButton2.setText(getResources().getString(R.string.friend_share_device_failed_btn2));

        confirmDialog.mButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("intent_data", "finish");
                setResult(RESULT_OK, intent);
                onBackPressed();
                confirmDialog.dismiss();
            }
        });

        confirmDialog.mButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The failed dialog is dismissed right after the new request starts, so the
                // progress dialog takes over the screen.
                final PromptDialog mPromptDlg = PromptDialog.show(ShareDeviceActivity.this, R.string.translate, false);
                if(mRemoveDeivces != null && mRemoveDeivces.size() > 0) {
                    shareDevice(false, mRemoveDeivces, mPromptDlg);
                } else if(mCheckedDevices != null && mCheckedDevices.size() > 0) {
                    shareDevice(true, mCheckedDevices, mPromptDlg);
                }
                confirmDialog.dismiss();
            }
        });

        confirmDialog.show();
    }

    /**
     * 显示分享成功界面
     */
    void showShareSucView() {
        // Non-cancelable dialog shown after a successful share from the video page. The first
        // button closes with the same "finish" result; the second opens ChatActivity for the same
        // circle or friend and waits for its result.
        final ConfirmDialog confirmDialog = new ConfirmDialog(ShareDeviceActivity.this);
        confirmDialog.setCancelable(false);
        confirmDialog.mTitle.setText(getResources().getString(R.string.friend_share_device_suc_title));
        confirmDialog.mText1.setText(getResources().getString(R.string.friend_share_device_suc_content));
        confirmDialog.mText2.setVisibility(View.GONE);
        confirmDialog.mDatePicker.setVisibility(View.GONE);
        confirmDialog.mTimePicker.setVisibility(View.GONE);
        confirmDialog.mButton1.setText(getResources().getString(R.string.friend_share_device_suc_btn1));
        confirmDialog.mButton2.setText(getResources().getString(R.string.friend_share_device_suc_btn2));

        confirmDialog.mButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("intent_data", "finish");
                setResult(RESULT_OK, intent);
                onBackPressed();
                confirmDialog.dismiss();
            }
        });

        confirmDialog.mButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ShareDeviceActivity.this, ChatActivity.class);
                // The circle id takes priority when both ids are set, which matches the path
                // shareDevice took.
                if(mCircleId != null && !mCircleId.isEmpty()) {
                    intent.putExtra("circleId", mCircleId);
                }else if(mFriendId!= null && !mFriendId.isEmpty()) {
                    intent.putExtra("user_id", mFriendId);
                }
                intent.putExtra("come_from_video", true);
                startActivityForResult(intent, RESULT_ACTIVITY_CODE);
                overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
            }
        });

        confirmDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a "finish" result from the chat screen opened with RESULT_ACTIVITY_CODE is handled.
        // The same "finish" result is passed on to this screen's caller and the screen closes.
        if (resultCode == RESULT_OK) {
            if (requestCode == RESULT_ACTIVITY_CODE) {
                String result = data.getStringExtra("intent_data");
                if (result.equals("finish")) {
                    Intent intent = new Intent();
                    intent.putExtra("intent_data", "finish");
                    setResult(RESULT_OK, intent);
                    onBackPressed();
                }
            }
        }
    }
}
