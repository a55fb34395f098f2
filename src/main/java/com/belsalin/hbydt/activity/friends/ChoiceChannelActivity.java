/*
 * Shows which devices and channels are shared between the current account and one friend or one
 * circle, and lets the user pick a channel to play. initData and onResume gather the shared
 * devices into mShareTODevices, and ShareMemberAdapter groups them by owner under expandable
 * headers. Each child row is a device holding a GridView that ShareChannelAdapter fills with
 * channel thumbnails. Tapping a thumbnail returns its device serial and channel index as the
 * activity result. mViewWidth and COLUMNCOUNT are shared by both adapters and by setGridViewHeight
 * to size the grid cells.
 */
package com.belsalin.hbydt.activity.friends;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;
import com.belsalin.hbydt.manager.account.AccountInfo;
import com.belsalin.hbydt.manager.communication.Circle;
import com.belsalin.hbydt.manager.communication.Friend;
import com.belsalin.hbydt.manager.communication.FriendParam;
import com.belsalin.hbydt.manager.device.Channel;
import com.belsalin.hbydt.manager.device.Device;
import com.belsalin.hbydt.manager.device.DeviceParam;
import com.belsalin.hbydt.widget.NoContentView;
import com.belsalin.ydtsdk.YdtCircleMemberParam;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChoiceChannelActivity extends BaseActivity {
    /**
     * Set from the "user_id" extra; when non-empty, the screen runs in friend mode.
     */
    String mFriendId;
    /**
     * Set from the "circleId" extra; when non-empty, the circle and its shared devices are loaded.
     */
    String mCircleId;
    Circle mCircle;

    /**
     * Chooses circle or friend grouping and header text in ShareMemberAdapter; set in initData
     * only.
     */
    boolean mIsCircle;

    ShareMemberAdapter mAdapter;
    /**
     * Flat list of every shared device, cleared and refilled in onResume before a new adapter
     * groups it.
     */
    List<Device> mShareTODevices = new ArrayList<>();
    /**
     * Circle members in the order the circle returns them; this order sets the group order, apart
     * from the owner, who is moved to the top.
     */
    List<YdtCircleMemberParam> mMemberParams;

    ExpandableListView mShareDeviceList;
    ImageView mEditBtn;
    NoContentView mNoShareDeviceView;
    Friend mFriend;
    String mFriendAvatarUrl = "";

    /**
     * Pixel width available to a channel grid, written in getChildView and read when cells and
     * grid heights are sized; stays 0 until the first child row is built.
     */
    int mViewWidth = 0;

    /**
     * Serial and channel passed in by the caller; the channel whose serial and index both match
     * shows the animated playing marker.
     */
    String mPlayDeviceSN;
    int mPlayChannelIndex;

    /**
     * Grid columns per device row; raised from 3 to 4 on wide screens in iniView.
     */
    int COLUMNCOUNT = 3;
    /**
     * Request code for ShareDeviceActivity, checked again in onActivityResult.
     */
    static final int RESULT_ACTIVITY_CODE_FINISH = 50;

    //分享设备视频图片和间距的标准大小
    static final int GRIDVIEW_STANDARD = 280;

    /**
     * Gap in pixels between grid cells, subtracted from the width and added per row in the height
     * math.
     */
    static final int maginItem = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choice_channel);
        initData();
        iniView();
    }

    /**
     * Binds the title bar, picks the column count and attaches the adapter. It needs initData to
     * have filled mShareTODevices first, which onCreate ensures.
     */
    private void iniView() {
        ((TextView) findViewById(R.id.title_center)).setText(R.string.share_device_title);

        View menuBack = findViewById(R.id.menu_back);
        menuBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        int width = metric.widthPixels; // 屏幕宽度（像素）
        // Estimates a cell width for three columns; a 1080 px screen gives (1080 - 5*2) / 3 = 356,
        // which is at least 280, so 4 columns are used, while 720 px gives 236 and keeps 3.
        int standard = (width - maginItem * (COLUMNCOUNT - 1)) / 3;
        if (standard >= GRIDVIEW_STANDARD) {
            COLUMNCOUNT = 4;
        }

        mShareDeviceList = (ExpandableListView) findViewById(R.id.share_number_list);
        mEditBtn = (ImageView) findViewById(R.id.title_right);
        mAdapter = new ShareMemberAdapter(this, mShareTODevices);
        mShareDeviceList.setAdapter(mAdapter);
        // Every group starts expanded so device rows and their channel grids show without a tap.
        int count = mAdapter.getGroupCount();
        for (int i = 0; i < count; i++)
            mShareDeviceList.expandGroup(i);
        // Both the edit button and the empty-state action open ShareDeviceActivity with the same
        // extras and request code, so either route leads to the same result handling.
        mEditBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChoiceChannelActivity.this, ShareDeviceActivity.class);
                intent.putExtra("come_from_video", false);
                intent.putExtra("circleId", mCircleId);
                intent.putExtra("user_id", mFriendId);
                startActivityForResult(intent, RESULT_ACTIVITY_CODE_FINISH);
                overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
            }
        });
        mNoShareDeviceView = (NoContentView) findViewById(R.id.no_share_device);
        mNoShareDeviceView.setMarginBootom();
        mNoShareDeviceView.mNoContentDescription.setText(getResources().getString(R.string.share_device_no_share_device));
        mNoShareDeviceView.mNoContentAction.setText(getResources().getString(R.string.share_device_go_to_share));
        mNoShareDeviceView.mNoContentImage.setImageResource(R.drawable.no_one_share);
        mNoShareDeviceView.mNoContentAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChoiceChannelActivity.this, ShareDeviceActivity.class);
                intent.putExtra("come_from_video", false);
                intent.putExtra("circleId", mCircleId);
                intent.putExtra("user_id", mFriendId);
                startActivityForResult(intent, RESULT_ACTIVITY_CODE_FINISH);
                overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
            }
        });

        showView();
    }

    /**
     * Reads the launch extras and loads the shared devices. If both ids are present, the friend
     * branch runs second, so mIsCircle ends false while the list holds devices from both sources.
     */
    private void initData() {
        Intent intent = getIntent();
        mFriendId = intent.getStringExtra("user_id");
        mCircleId = intent.getStringExtra("circleId");
        mPlayDeviceSN = intent.getStringExtra("device_sn");
        mPlayChannelIndex = intent.getIntExtra("channel_index", 0);

        if (mCircleId != null && !mCircleId.isEmpty()){
            mIsCircle = true;
            mCircle = mCommunication.getCircleById(mCircleId);
            mMemberParams = mCircle.getMemberParams();

            List<Device> shareDevice = mAccount.getSharedDevices(mCircleId);
            mShareTODevices.addAll(shareDevice);
        }
        if (mFriendId != null && !mFriendId.isEmpty()) {
            mIsCircle = false;
            mFriend = mCommunication.getFriendById(mFriendId);
            // Devices shared to the friend and devices the friend shares are kept in one list;
            // groupDevice later splits them by owner account.
            List<Device> shareToDevice = mFriend.getShareDevicesToFriend();
            mShareTODevices.addAll(shareToDevice);
            List<Device> otherShareDevices = mFriend.getShareDevicesFromFriend();
            mShareTODevices.addAll(otherShareDevices);
        }

    }

    /**
     * Swaps the list for the empty-state view when no device is shared.
     */
    void showView() {
        if (mShareTODevices.size() > 0) {
            mShareDeviceList.setVisibility(View.VISIBLE);
            mNoShareDeviceView.setVisibility(View.GONE);

        } else {
            mShareDeviceList.setVisibility(View.GONE);
            mNoShareDeviceView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Runs after onCreate and again when returning from ShareDeviceActivity, so the list is
     * rebuilt from current circle or friend data each time.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Clearing first keeps devices already loaded in initData from being added twice.
        mShareTODevices.clear();

        if (mCircleId != null && !mCircleId.isEmpty()){
            mCircle = mCommunication.getCircleById(mCircleId);
            List<Device> shareDevice = mAccount.getSharedDevices(mCircleId);
            mShareTODevices.addAll(shareDevice);
        }
        if (mFriendId != null && !mFriendId.isEmpty()) {
            mFriend = mCommunication.getFriendById(mFriendId);
            List<Device> shareDevice = mFriend.getShareDevicesToFriend();
            mShareTODevices.addAll(shareDevice);
            List<Device> otherShareDevices = mFriend.getShareDevicesFromFriend();
            mShareTODevices.addAll(otherShareDevices);
        }

        // A new adapter is needed because ShareMemberAdapter groups devices only once, in its
        // constructor.
        mAdapter = new ShareMemberAdapter(this, mShareTODevices);
        mShareDeviceList.setAdapter(mAdapter);
        int count = mAdapter.getGroupCount();
        for (int i = 0; i < count; i++)
            mShareDeviceList.expandGroup(i);
        showView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * When ShareDeviceActivity returns "finish" in "intent_data", the same result is passed up to
     * this screen's caller and this screen closes too, so both leave together.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == RESULT_ACTIVITY_CODE_FINISH) {
                if (data.getStringExtra("intent_data").equals("finish")) {
                    Intent intent = new Intent();
                    intent.putExtra("intent_data", "finish");
                    setResult(RESULT_OK, intent);
                    onBackPressed();
                }
            }
        }
    }

    /**
     * Sets the grid height to fit every row, so the grid can sit inside an expandable list row
     * without scrolling itself.
     */
    private void setGridViewHeight(List<Channel> channels, GridView channelView) {
        // Ceiling division: 7 channels with 3 columns give 2 rows plus 1 for the remainder, so 3
        // rows.
        int row = channels.size() / COLUMNCOUNT;
        if (channels.size() % COLUMNCOUNT != 0) {
            row++;
        }
        ViewGroup.LayoutParams imgParam = channelView.getLayoutParams();
        int standard = (mViewWidth - (COLUMNCOUNT - 1) * maginItem) / COLUMNCOUNT;
        // With mViewWidth 1000 and 3 columns, a cell is (1000 - 10) / 3 = 330, so 3 rows give
        // 330*3 + 5*3 = 1005 px.
        imgParam.height = (standard * row) + maginItem * row;
        channelView.setLayoutParams(imgParam);
    }

    /*
    * channel比较器
    * */
    class ChannelComparator implements Comparator<Channel> {
        /**
         * Orders channels by ascending index; equal indexes compare as 0.
         */
        @Override
        public int compare(Channel lhs, Channel rhs) {
            return lhs.getIndex() == rhs.getIndex() ? 0 : lhs.getIndex() < rhs.getIndex() ? -1 : 1;
        }
    }

    /**
     * Fills one device's channel grid with square thumbnails; a tap on a cell returns that channel
     * to the caller.
     */
    public class ShareChannelAdapter extends BaseAdapter {
        private Context mContext;
        private List<Channel> mChannels;

        public ShareChannelAdapter(Context context, List<Channel> channels) {
            mContext = context;
            mChannels = channels;
            //根据通道从小到大 排序
            ChannelComparator comparator = new ChannelComparator();
            // Sorts the caller's list in place, so the channels list built in getChildView is
            // reordered too.
            Collections.sort(mChannels, comparator);
        }

        @Override
        public int getCount() {
            return (mChannels == null || mChannels.size() == 0) ? 0 : mChannels.size();
        }

        @Override
        public Object getItem(int position) {
            return mChannels == null ? null : mChannels.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses the view holder when a recycled view is passed in, then resizes and refills it
         * for this position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_share_channel_list, null);
                viewHolder.channelPicView = (ImageView) convertView.findViewById(R.id.channel_img);
                viewHolder.channelIndex = (TextView) convertView.findViewById(R.id.channel_index);
                viewHolder.mVideoPlayImg = (ImageView) convertView.findViewById(R.id.video_play_img);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Cell height equals the computed cell width, so thumbnails are square; it uses the
            // same formula as setGridViewHeight so the grid height matches its cells.
            int size = (mViewWidth - (COLUMNCOUNT - 1) * maginItem) / COLUMNCOUNT;
            ViewGroup.LayoutParams imgParam = viewHolder.channelPicView.getLayoutParams();
            imgParam.height = size;
            viewHolder.channelPicView.setLayoutParams(imgParam);

            ViewGroup.LayoutParams videoImgParam = viewHolder.mVideoPlayImg.getLayoutParams();
            // The playing marker is one seventh of the cell; a 330 px cell gives a 47 px marker.
            videoImgParam.width = size / 7;
            videoImgParam.height = size / 7;
            viewHolder.mVideoPlayImg.setLayoutParams(videoImgParam);

            final Channel channel = mChannels.get(position);
            final Device parentDevice = channel.getParentDevice();

            // The marker image is expected to be an AnimationDrawable; it runs only on the
            // matching cell and is stopped on the others, since recycled views may carry a running
            // animation.
            AnimationDrawable playingAnimation = (AnimationDrawable) viewHolder.mVideoPlayImg.getDrawable();
            if (mPlayDeviceSN.equals(parentDevice.getDeviceSn()) && mPlayChannelIndex == channel.getIndex()) {
                viewHolder.mVideoPlayImg.setVisibility(View.VISIBLE);
                playingAnimation.start();
            } else {
                playingAnimation.stop();
                viewHolder.mVideoPlayImg.setVisibility(View.GONE);
            }
            // A thumbnail is loaded only when the channel has a stored picture; otherwise the view
            // keeps whatever image it already shows.
            File lastPicFile = mChannels.get(position).getLastPictureFile();
            if (lastPicFile != null) {
                Glide.with(ChoiceChannelActivity.this).load(lastPicFile).into(viewHolder.channelPicView);
            }
            // Channel indexes are 0-based, so index 0 is labelled "1".
            viewHolder.channelIndex.setText("" + (channel.getIndex() + 1));

            final ViewHolder finalViewHolder = viewHolder;
            // The tap sends back the device serial and channel index as "device_sn" and
            // "channel_index", the same keys this activity reads on launch, and then closes.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finalViewHolder.channelPicView.setBackgroundColor(Color.parseColor("#000000"));

                    Intent intent = new Intent();
                    intent.putExtra("device_sn", parentDevice.getDeviceSn());
                    intent.putExtra("channel_index", channel.getIndex());
                    setResult(RESULT_OK, intent);
                    onBackPressed();
                }
            });

            return convertView;
        }

        public class ViewHolder {
            ImageView channelPicView;
            TextView channelIndex;
            ImageView mVideoPlayImg;
        }
    }

    /**
     * Groups shared devices into headers by owning account; each child is one device row with its
     * channel grid.
     */
    public class ShareMemberAdapter extends BaseExpandableListAdapter {
        private Context mContext;

        /**
         * Group order: the owner ids that get a header; only accounts owning at least one listed
         * device appear.
         */
        private List<String> memberIds = new ArrayList<>();
        /**
         * Maps each id in memberIds to that account's devices.
         */
        private Map<String, List<Device>> memDevices = new HashMap<>();
        private List<Device> shareDevices;

        public ShareMemberAdapter(Context context, List<Device> devices) {
            mContext = context;
            shareDevices = devices;
            groupDevice();
        }

        /**
         * Runs once, from the constructor. In circle mode a device belongs to the member whose id
         * equals the device's owner account id; in friend mode it is split into the friend's
         * devices and all the others.
         */
        private void groupDevice(){
            if (shareDevices != null){
                if (mIsCircle) {
                    String ownerId = mCircle.getCircleParam().mOwnerId;
                    // Members with no matching device are skipped, so they get no header.
                    for (YdtCircleMemberParam circleMemberParam : mMemberParams) {
                        boolean isExistShareDevice = false;
                        String memberId = circleMemberParam.memberId;
                        List<Device> devices = new ArrayList<>();
                        for (Device device : shareDevices) {
                            String accoutId = device.getDeviceParam().ownerAccountId;
                            if (memberId.equals(accoutId)) {
                                isExistShareDevice = true;
                                devices.add(device);
                            }
                        }
                        if (isExistShareDevice) {
                            // 圈主置顶
                            if (memberId.equals(ownerId)) {
                                memberIds.add(0, ownerId);
                            } else {
                                memberIds.add(memberId);
                            }
                            memDevices.put(memberId, devices);
                        }
                    }
                }else {
                    // In friend mode every device not owned by the friend is counted as the
                    // current account's own.
                    List<Device> friendDevices = new ArrayList<Device>();
                    List<Device> myDevices = new ArrayList<Device>();
                    for (Device device :shareDevices){
                        String accoutId = device.getDeviceParam().ownerAccountId;
                        if (mFriendId.equals(accoutId)){
                            friendDevices.add(device);
                        }else {
                            myDevices.add(device);
                        }
                    }
                    // The current account's group is added before the friend's, so it shows first.
                    if (myDevices.size()>0){
                        memberIds.add(mAccount.getCurrentAccount().accountId);
                        memDevices.put(mAccount.getCurrentAccount().accountId,myDevices);
                    }
                    if (friendDevices.size()>0){
                        memberIds.add(mFriendId);
                        memDevices.put(mFriendId,friendDevices);
                    }
                }

            }
        }

        @Override
        public int getGroupCount() {
            return memberIds == null ? 0 : memberIds.size();
        }

        /**
         * Returns 0 when the id has no entry in memDevices.
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            return memDevices.get(memberIds.get(groupPosition)) == null ? 0 : memDevices.get(memberIds.get(groupPosition)).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return memberIds.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return memDevices.get(memberIds.get(groupPosition)).get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        /**
         * Ids are positions; the adapter is replaced rather than changed on each resume.
         */
        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Children are not selectable because taps are handled by the grid cells inside each row.
         */
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

        /**
         * Fills a header with the owner's name, avatar and a note on which way the sharing goes;
         * the owner mark appears only for the circle owner.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_share_number_group_layout, null);
                // A clickable header takes the tap itself, so taps on it do not reach the list's
                // group-click handling that would collapse the group.
                convertView.setClickable(true);
            }
            ImageView mHeardImg = (ImageView) convertView.findViewById(R.id.member_head_img);
            TextView mNickNameText = (TextView) convertView.findViewById(R.id.member_nickname);
            TextView mShareNotesText = (TextView) convertView.findViewById(R.id.member_share_to_somebody);
            ImageView mKingState = (ImageView) convertView.findViewById(R.id.state_of_owner);
            String nickName;
            String headImgUrl;
            if (mIsCircle){
                if (memberIds.get(groupPosition).equals(mCircle.getCircleParam().mOwnerId)) {
                    mKingState.setVisibility(View.VISIBLE);
                } else {
                    mKingState.setVisibility(View.GONE);
                }

                // Name and avatar come from the circle member entry for this id.
                YdtCircleMemberParam ydtCircleMemberParam = mCircle.getMemberById(memberIds.get(groupPosition));
                nickName = ydtCircleMemberParam.nickNameInCircle;
                headImgUrl = ydtCircleMemberParam.avatarUrl;
            } else {
                mKingState.setVisibility(View.GONE);
                if (mFriendId.equals(memberIds.get(groupPosition))) {
                    FriendParam param = mFriend.getFriendParam();
                    nickName = mFriend.getFriendShowName();
                    headImgUrl = param.avatarUrl;
                } else {
                    AccountInfo userInfo = mAccount.getCurrentAccount();
                    nickName = userInfo.nickname;
                    headImgUrl = userInfo.avatarUrl;
                }
            }
            mNickNameText.setText(nickName);
            if (mIsCircle) {
                mShareNotesText.setText(getResources().getText(R.string.you_share_to_others));
            } else if (mFriendId.equals(memberIds.get(groupPosition))) {
                mShareNotesText.setText(getResources().getText(R.string.other_share_to_you));
            } else {
                mShareNotesText.setText(getResources().getText(R.string.you_share_to_other));
            }

            // Decodes the avatar as RGB_565 to save memory, and loads the default image if the
            // load fails.
            Glide.with(ChoiceChannelActivity.this).load(headImgUrl)
                    .apply(RequestOptions.formatOf(DecodeFormat.PREFER_RGB_565))
                    .error(Glide.with(ChoiceChannelActivity.this).load(R.drawable.default_image))
                    .into(mHeardImg);
            return convertView;
        }

        /**
         * Builds a device row: name, divider and a grid of the channels shared for that device.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ViewDeviceHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewDeviceHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_choice_device_list, null);
                viewHolder.deviceName = (TextView) convertView.findViewById(R.id.share_device_name);
                viewHolder.channelView = (GridView) convertView.findViewById(R.id.share_channel);
                viewHolder.dashLine = (ImageView) convertView.findViewById(R.id.dash_line);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewDeviceHolder) convertView.getTag();
            }
            // Set on every bind because COLUMNCOUNT may change after the holder was created.
            viewHolder.channelView.setNumColumns(COLUMNCOUNT);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) viewHolder.channelView.getLayoutParams();
            // Written here before the channel adapter and setGridViewHeight read it; every device
            // row writes the same shared field.
            mViewWidth = parent.getWidth()  - lp.leftMargin - lp.rightMargin;
            // The divider is hidden under the last device in a group.
            if (childPosition == memDevices.get(memberIds.get(groupPosition)).size() - 1) {
                viewHolder.dashLine.setVisibility(View.GONE);
            } else {
                viewHolder.dashLine.setVisibility(View.VISIBLE);
            }
            Device device = memDevices.get(memberIds.get(groupPosition)).get(childPosition);
            DeviceParam deviceParam = device.getDeviceParam();
            viewHolder.deviceName.setText(deviceParam.deviceName);
            // Shared channel indexes come from the circle or the friend, by device serial, and
            // each is turned into that device's Channel.
            List<Integer> shareChannels;
            if (mIsCircle){
                shareChannels = mCircle.getShareChannelsBySn(deviceParam.deviceSn);
            }else {
                shareChannels = mFriend.getShareChannelsBySn(deviceParam.deviceSn);
            }
            List<Channel> channels = new ArrayList<>();
            for (int i : shareChannels) {
                channels.add(device.getChannel(i));
            }
            // The grid gets a new channel adapter on every bind, including when the row view is
            // recycled.
            ShareChannelAdapter channelAdapter = new ShareChannelAdapter(mContext, channels);
            viewHolder.channelView.setAdapter(channelAdapter);
            // Called after the adapter is set, with the same channel list and column count that
            // the grid uses.
            setGridViewHeight(channels, viewHolder.channelView);
            return convertView;
        }


        class ViewDeviceHolder {
            TextView deviceName;
            GridView channelView;
            ImageView dashLine;
        }
    }

}
