/*
 * Shows the user's friends as an expandable list grouped under index letters, with a side letter
 * bar for jumping between groups and a pull-down gesture that syncs friends and joined circles.
 * Each time the screen resumes or a local "action_friend_changed" broadcast arrives, initDate
 * reloads the friend lists from mCommunication and showFriendsList rebuilds the rows.
 * showFriendsList puts three placeholder entries (search, new friends, circle list) in front of
 * the real friends and hands them to FriendsAdapter. The adapter sorts them into a
 * FriendsPinyinList and draws group 0 as those fixed rows. The adapter's sort also pushes the
 * group keys to mAssortView, so initView must assign that view before any data is set.
 */
package com.belsalin.hbydt.activity.friends;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;
import com.belsalin.hbydt.manager.callback.FinishCallback;
import com.belsalin.hbydt.manager.communication.Circle;
import com.belsalin.hbydt.manager.communication.Friend;
import com.belsalin.hbydt.manager.communication.FriendParam;
import com.belsalin.hbydt.manager.communication.FriendsPinyinList;
import com.belsalin.hbydt.manager.communication.YdtFriendsComparator_CN;
import com.belsalin.hbydt.widget.AssortView;
import com.belsalin.hbydt.widget.YdtTwinklingHeadView;
import com.belsalin.ydtsdk.YdtCircleMemberInfo;
import com.belsalin.ydtsdk.YdtCircleResourceInfo;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * 好友列表
 */

public class FriendsListActivity extends BaseActivity {

    ExpandableListView mFriendsList;
    TwinklingRefreshLayout mTwinklingRefreshLayout;
    AssortView mAssortView;
    FriendsAdapter mFriendsAdapter;
    //用来接收广播的接收者
    UpdateUIBroadcastReceiver mBroadcastReceiver;

    View mFriendListFooterView;

    /**
     * Friends loaded with flag 0; this is the list shown in the rows and counted in the footer.
     */
    List<Friend> mFriends = new ArrayList<Friend>();
    /**
     * Friends loaded with flag 2; this list is only used to decide isHasConfirm, not shown here.
     */
    List<Friend> mApplyFriends = new ArrayList<Friend>();

    /**
     * When true, the badge on the "new friends" row (group 0, child 1) is shown.
     */
    boolean isHasConfirm = false; //有待确认的好友

    /**
     * Vertical padding in raw pixels for rows in group 0; setPadding takes pixels, so this is not
     * converted with dip2px.
     */
    static final int ITEM_HEIGHT_MAX = 20;
    /**
     * Vertical padding in raw pixels for ordinary friend rows in every group after group 0.
     */
    static final int ITEM_HEIGHT_MIN = 14;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends_list);
        // initDate must run before initView, because the adapter is built from mFriends.
        initDate();
        initView();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super.onBackPressed so the slide-out-right transition replaces the default
        // exit animation of the finishing activity.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private void initDate() {
        mFriends = mCommunication.getFriendsByFlag(0);
        mApplyFriends = mCommunication.getFriendsByFlag(2);
        // An empty or null pending list both clear the badge flag; any non-empty list sets it.
        if (mApplyFriends == null || mApplyFriends.size() == 0) {
            isHasConfirm = false;
        } else {
            isHasConfirm = true;
        }
    }

    private void initView() {
        TextView titleCenter = (TextView) findViewById(R.id.title_center);
        titleCenter.setText(R.string.friend_contacts);
        titleCenter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Tapping the title scrolls back to the top, but only while the list is on screen.
                if (mFriendsList.getVisibility() == View.VISIBLE) {
                    int transLen = 0;
                    try {
                        // ListView.smoothScrollToPosition(position, boundPosition) with both 0
                        // scrolls to the first row; any exception it throws is printed instead of
                        // crashing the screen.
                        mFriendsList.smoothScrollToPosition(0, transLen);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        View menuBack = findViewById(R.id.menu_back);
        //返回键监听
        menuBack.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                onBackPressed();
            }
        });

        View titleRight = findViewById(R.id.title_right);
        //添加监听
        titleRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FriendsListActivity.this, AddFriendActivity.class);
                startActivity(intent);
                FriendsListActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        mAssortView = (AssortView) findViewById(R.id.assortview);
        mFriendsList = (ExpandableListView) findViewById(R.id.firiends_list);
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with the list as parent but not attached, so the layout params match the list;
        // the footer's count text is filled later by showFriendsList.
        mFriendListFooterView = inflater.inflate(R.layout.item_listview_footer, mFriendsList, false);
        mFriendsList.addFooterView(mFriendListFooterView);
        // The adapter keeps the mFriends object itself. Its pinyin list is not filled until
        // setFriendList runs sort, which first happens from onResume.
        mFriendsAdapter = new FriendsAdapter(this, mFriends);
        mFriendsList.setAdapter(mFriendsAdapter);

        // ExpandableListView starts with every group collapsed, so each group is expanded to show
        // all friends without headers needing a tap.
        int length = mFriendsAdapter.getGroupCount();
        for (int i = 0; i < length; i++) {
            mFriendsList.expandGroup(i);
        }

        mAssortView.setOnTouchAssortListener(new AssortView.OnTouchAssortListener() {

            // The popup's content view and text are inflated once per listener and reused for
            // every popup this listener shows.
            View layoutView = LayoutInflater.from(FriendsListActivity.this).inflate(R.layout.alert_dialog_menu_layout, null);
            TextView text = (TextView) layoutView.findViewById(R.id.content);
            PopupWindow popupWindow;

            @Override
            public void onTouchAssortListener(String str) {
                if ((mFriends != null) && (mFriends.size() != 0)) {
                    // indexOfKey gives -1 when the touched letter has no group, in which case the
                    // selection is left unchanged and only the letter popup is updated.
                    int index = mFriendsAdapter.getFriendsPinyinList().getHashList().indexOfKey(str);
                    if (index != -1) {
                        mFriendsList.setSelectedGroup(index);
                    }
                    // The first touch creates and shows the popup; later moves in the same gesture
                    // only change its text.
                    if (popupWindow != null) {
                        text.setText(str);
                    } else {
                        // The popup is 300 by 300 pixels, not focusable, and centered on the
                        // window's decor view.
                        popupWindow = new PopupWindow(layoutView, 300, 300, false);
                        popupWindow.showAtLocation(FriendsListActivity.this.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                    }
                    text.setText(str);
                }
            }

            @Override
            public void onTouchAssortUP() {
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
                // Cleared on release so the next touch creates and shows a new popup instead of
                // only setting text on a dismissed one.
                popupWindow = null;
            }
        });

        mTwinklingRefreshLayout = (TwinklingRefreshLayout) findViewById(R.id.refresh_friend_list);
        YdtTwinklingHeadView headView = new YdtTwinklingHeadView(this);
        mTwinklingRefreshLayout.setHeaderView(headView);
        mTwinklingRefreshLayout.setEnableLoadmore(false); // 设置不支持上拉加载更多
        mTwinklingRefreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {

            @Override
            public void onRefresh(final TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                /**
                 * 同步好友
                 */
                mCommunication.resfreshFriends(5, new FinishCallback() {

                    @Override
                    public void onFinish(int errorCode, Object data) {
                        // post on the list view queues the update on the UI thread, so views are
                        // touched there whatever thread calls onFinish.
                        mFriendsList.post(new Runnable() {

                            @Override
                            public void run() {
                                // Only the flag 0 list is reloaded here; mApplyFriends and
                                // isHasConfirm keep the values from the last initDate.
                                mFriends = mCommunication.getFriendsByFlag(0);
                                showFriendsList(mFriends);
                                // Only this friend sync ends the refresh animation; the circle
                                // refresh below runs independently and never touches it.
                                mTwinklingRefreshLayout.finishRefreshing();
                            }
                        });
                    }
                }, null);

                //手动刷新群聊列表
                mCommunication.getAllJoinedCircles(new FinishCallback() {

                    @Override
                    public void onFinish(int errorCode, Object data) {

                        // After the joined circles are fetched, each circle's resources and
                        // members are refreshed with callbacks that do nothing, so this screen's
                        // rows are not updated from that data.
                        List<Circle> circles = mCommunication.getCircles();
                        final int length = circles.size();

                        if (length > 0) {
                            Iterator<Circle> iterator = circles.iterator();

                            while (iterator.hasNext()) {

                                Circle circle = iterator.next();
                                String circleId = circle.getCircleParam().mCircleId;

                                circle.refreshAllResourcesInCircle(circleId, new Circle.RefreshAllResourcesInCircleCallBack() {
                                    @Override
                                    public void OnRefreshAllResourcesInCircle(int i, YdtCircleResourceInfo ydtCircleResourceInfo, Object o) {

                                    }
                                }, null);//刷新群组资源列表

                                circle.refreshAllMembersInCircle(circleId, new Circle.RefreshAllMembersInCircleCallBack() {
                                    @Override
                                    public void OnRefreshAllMembersInCircle(int i, YdtCircleMemberInfo ydtCircleMemberInfo, Object o) {


                                    }
                                }, null);//刷新群组成员列表

                            }
                        }
                    }
                }, null);
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
            }

            @Override
            public void onFinishRefresh() {
                super.onFinishRefresh();
            }

            @Override
            public void onFinishLoadMore() {
                super.onFinishLoadMore();
            }

        });
    }

    /**
     * Builds the full row list: three placeholder friends whose ids are "search_view",
     * "new_friend" and "circle_list", followed by the given friends. Example: with 5 real friends
     * the adapter receives 8 entries, and the footer reads 5 because it counts mFriends.
     */
    private void showFriendsList(List<Friend> friends) {
        List<Friend> friendList = new ArrayList<Friend>();
        FriendParam ydtFriendParam0 = new FriendParam();
        ydtFriendParam0.friendId = "search_view";
        Friend ydtFriend0 = new Friend(mCommunication, ydtFriendParam0);
        friendList.add(ydtFriend0);
        FriendParam ydtFriendParam1 = new FriendParam();
        ydtFriendParam1.friendId = "new_friend";
        // The nickname is the label the row displays through getFriendShowName; the search entry
        // gets none because its row shows the search layout instead.
        ydtFriendParam1.friendNickname = getResources().getString(R.string.friend_new_friends);
        Friend ydtFriend1 = new Friend(mCommunication, ydtFriendParam1);
        friendList.add(ydtFriend1);
        FriendParam ydtFriendParam2 = new FriendParam();
        ydtFriendParam2.friendId = "circle_list";
        ydtFriendParam2.friendNickname = getResources().getString(R.string.friend_group_list);
        Friend ydtFriend2 = new Friend(mCommunication, ydtFriendParam2);
        friendList.add(ydtFriend2);
        friendList.addAll(friends);
        // setFriendList re-sorts and already notifies when the contents differ; the extra notify
        // below also covers the unchanged case.
        mFriendsAdapter.setFriendList(friendList);
        mFriendsAdapter.notifyDataSetChanged();
        // Groups can be added by the new data, so expansion is repeated here, not only in
        // initView.
        int length = mFriendsAdapter.getGroupCount();
        for (int i = 0; i < length; i++) {
            mFriendsList.expandGroup(i);
        }
        TextView count = (TextView) mFriendListFooterView.findViewById(R.id.count);
        count.setText(String.format(getResources().getString(R.string.friend_friends_num), mFriends.size()));
    }

    @Override
    protected void onPause() {
        super.onPause();
        //把当前的广播接收者从管理者中移除
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up friend changes made while the broadcast receiver was
        // unregistered, such as on screens opened from here.
        initDate();
        // 初始化数据
        showFriendsList(mFriends);
        //设置意图过滤对象，然后注册广播
        IntentFilter filter = new IntentFilter();
        // Must match the action string used by whatever sends the friend-changed broadcast through
        // LocalBroadcastManager.
        filter.addAction("action_friend_changed");
        mBroadcastReceiver = new UpdateUIBroadcastReceiver();
        // A new receiver is created on each resume; onPause unregisters the one stored in
        // mBroadcastReceiver, so the two calls must stay paired.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Converts dp to pixels with rounding to the nearest integer. Example: 16 dp at density 2.0
     * gives 32.5 truncated to 32; 5 dp at density 1.5 gives 7.5 + 0.5 = 8.
     */
    public int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 广播接收者BroadcastReceiver：接收好友变更的消息，更新UI界面
     */
    private class UpdateUIBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 初始化数据
            initDate();
            // Rebuilds rows from the lists just reloaded, including the pending-request badge
            // state.
            showFriendsList(mFriends);
        }

    }


    /**
     * Adapts the friend list to ExpandableListView. Groups and children are read from the
     * FriendsPinyinList built by sort, not from strList directly, so every data change must go
     * through setFriendList.
     */
    public class FriendsAdapter extends BaseExpandableListAdapter {

        private LayoutInflater inflater;
        private Context mContext;
        private YdtFriendsComparator_CN mYdtSort = new YdtFriendsComparator_CN();
        private StringComparator_CN strSort = new StringComparator_CN();
        /**
         * Holds the caller's list object, not a copy; setFriendList clears and refills this same
         * object.
         */
        private List<Friend> strList;
        /**
         * Replaced with a new instance by every sort; all group and child lookups read from it.
         */
        private FriendsPinyinList mFriendsPinyinList;

        public FriendsAdapter(Context context, List<Friend> ydtFriends) {
            mContext = context;
            inflater = LayoutInflater.from(context);
            this.strList = ydtFriends;
            mFriendsPinyinList = new FriendsPinyinList(context);
            if (strList == null) {
                strList = new ArrayList<Friend>();
            }
        }

        void setFriendList(List<Friend> newList) {
            // When the new list equals the current contents, nothing is cleared, sorted or
            // notified.
            if (!strList.equals(newList)) {
                strList.clear();
                if (newList != null) {
                    strList.addAll(newList);
                }
                // Sorting happens before the notify, so views redraw from the rebuilt pinyin list.
                sort();
                if (strList == null || strList.isEmpty()) {
                    // An empty list invalidates the data set instead of only reporting a change.
                    notifyDataSetInvalidated();
                } else {
                    notifyDataSetChanged();
                }
            }
        }

        /**
         * Puts every friend into a fresh pinyin hash list, orders its group keys with
         * StringComparator_CN and sends the keys as strings to mAssortView. Then, within each
         * group, friends are sorted with YdtFriendsComparator_CN.
         */
        private void sort() {
            mFriendsPinyinList = new FriendsPinyinList(mContext);
            for (Friend ydtFriend : strList) {
                mFriendsPinyinList.getHashList().add(ydtFriend);
            }
            mFriendsPinyinList.getHashList().sortKeyComparator(strSort);
            Object[] strings = mFriendsPinyinList.getHashList().toArray();
            String[] str = new String[strings.length];
            for (int i = 0; i < strings.length; i++) {
                str[i] = strings[i].toString();
            }
            // The side bar's letters come from these sorted keys, which keeps indexOfKey in the
            // touch listener aligned with group positions.
            mAssortView.setAssort(str, FriendsListActivity.this);
            int length = mFriendsPinyinList.getHashList().size();
            for (int i = 0; i < length; i++) {
                // A group whose first friend's first char is "?" is left unsorted, so its children
                // keep the order the hash list holds them in.
                if (!mFriendsPinyinList.getFirstChar(mFriendsPinyinList.getHashList().getValueIndex(i, 0)).equals("?")) {
                    Collections.sort(mFriendsPinyinList.getHashList().getValueListIndex(i), mYdtSort);
                }
            }
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Same lookup as getChildView uses, by group index then position within the group.
            return mFriendsPinyinList.getHashList().getValueIndex(groupPosition, childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(final int group, final int child, boolean isLastChild, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Standard view-holder reuse: the child views are looked up once per inflated row and
            // stored in its tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.child_item_friends_list, null);
                viewHolder.mHeadImg = (ImageView) convertView.findViewById(R.id.head);
                viewHolder.mNickName = (TextView) convertView.findViewById(R.id.name);
                viewHolder.mNewFriendBage = (ImageView) convertView.findViewById(R.id.msg_num);
                viewHolder.bottomLine = (ImageView) convertView.findViewById(R.id.bootom_line);
                viewHolder.topLine = (ImageView) convertView.findViewById(R.id.top_line);
                viewHolder.bottomLine1 = (ImageView) convertView.findViewById(R.id.bottom_line1);
                viewHolder.mSearchLayout = convertView.findViewById(R.id.search_layout);
                viewHolder.mItemLayout = convertView.findViewById(R.id.item_friend_info);
                // The nickname's original layout params are kept so the row for child 2 can
                // restore them after a recycled view was given custom margins.
                viewHolder.mNickNameParams = viewHolder.mNickName.getLayoutParams();
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            //根据显示的位置设置线的显示
            if (group == 0 && child == 1) {
                viewHolder.topLine.setVisibility(View.VISIBLE);
                viewHolder.bottomLine1.setVisibility(View.GONE);
            } else {
                viewHolder.topLine.setVisibility(View.GONE);
                viewHolder.bottomLine1.setVisibility(View.VISIBLE);
            }

            // The last child of a group gets the full bottom line. Example: in a 4-child group,
            // child 3 gets bottomLine, children 0 to 2 get bottomLine1, except group 0 child 0,
            // which gets neither.
            if (child == (getChildrenCount(group) - 1)) {
                viewHolder.bottomLine.setVisibility(View.VISIBLE);
                viewHolder.bottomLine1.setVisibility(View.GONE);
            } else if (group == 0 && child == 0) {
                viewHolder.bottomLine.setVisibility(View.GONE);
                viewHolder.bottomLine1.setVisibility(View.GONE);
            } else {
                viewHolder.bottomLine.setVisibility(View.GONE);
                viewHolder.bottomLine1.setVisibility(View.VISIBLE);
            }

            Friend friend = mFriendsPinyinList.getHashList().getValueIndex(group, child);
            String value = friend.getFriendShowName();
            viewHolder.mNickName.setText(value);
            // Group 0 is drawn as the fixed rows: child 0 the search bar, child 1 new friends,
            // child 2 the circle list. Each branch sets every visibility again, because
            // convertView may be recycled from another row.
            if (group == 0) {
                viewHolder.mItemLayout.setPadding(0, ITEM_HEIGHT_MAX, 0, ITEM_HEIGHT_MAX);
                if (child == 0) {
                    viewHolder.mItemLayout.setVisibility(View.GONE);
                    viewHolder.mSearchLayout.setVisibility(View.VISIBLE);
                } else if (child == 1) {
                    viewHolder.mItemLayout.setVisibility(View.VISIBLE);
                    viewHolder.mSearchLayout.setVisibility(View.GONE);
                    viewHolder.mHeadImg.setImageResource(R.drawable.label_newfriends);
                    if (isHasConfirm) {
                        viewHolder.mNewFriendBage.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.mNewFriendBage.setVisibility(View.GONE);
                    }

                    //设置昵称的宽度
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.rightMargin = dip2px(FriendsListActivity.this, 5);
                    layoutParams.leftMargin = dip2px(FriendsListActivity.this, 16);
                    layoutParams.gravity = Gravity.CENTER_VERTICAL;
                    viewHolder.mNickName.setLayoutParams(layoutParams);
                } else if (child == 2) {
                    viewHolder.mHeadImg.setImageResource(R.drawable.label_grouplist);
                    viewHolder.mNewFriendBage.setVisibility(View.GONE);
                    // Restores the saved params so a view recycled from the new-friends row does
                    // not keep its custom margins.
                    viewHolder.mNickName.setLayoutParams(viewHolder.mNickNameParams);
                    viewHolder.mItemLayout.setVisibility(View.VISIBLE);
                    viewHolder.mSearchLayout.setVisibility(View.GONE);
                }
            } else {
                viewHolder.mItemLayout.setPadding(0, ITEM_HEIGHT_MIN, 0, ITEM_HEIGHT_MIN);
                viewHolder.mItemLayout.setVisibility(View.VISIBLE);
                viewHolder.mSearchLayout.setVisibility(View.GONE);
                viewHolder.mNewFriendBage.setVisibility(View.GONE);
                String avatarUrl = friend.getFriendParam().avatarUrl;
                // Loads the avatar URL with a circle crop; if loading fails, the default image is
                // shown with the same circle crop.
                Glide.with(FriendsListActivity.this)
                        .load(avatarUrl)
                        .apply(RequestOptions.circleCropTransform())
                        .error(Glide.with(FriendsListActivity.this)
                                .load(R.drawable.default_image)
                                .apply(RequestOptions.circleCropTransform())
                        )
                        .into(viewHolder.mHeadImg);
            }
            // A new listener is set on each bind, capturing this call's group and child, so a
            // recycled view always opens the row it currently shows.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    if (group == 0) {
                        if (child == 0) {
                            // The search row opens the local friend search with a shared-element
                            // transition named "TRANSITION_IMAGE" on the tapped view, and passes
                            // is_come_from_circle as false.
                            ActivityOptionsCompat ao = ActivityOptionsCompat.makeSceneTransitionAnimation(
                                    FriendsListActivity.this, view, "TRANSITION_IMAGE");
                            Intent intent = new Intent(FriendsListActivity.this, SearchLocalFriendsActivity.class);
                            intent.putExtra("is_come_from_circle", false);
                            ActivityCompat.startActivity(FriendsListActivity.this, intent, ao.toBundle());
                        }
                        if (child == 1) {
                            Intent intent = new Intent(mContext, NewFriendsActivity.class);
                            mContext.startActivity(intent);
                            FriendsListActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        }

                        if (child == 2) {
                            Intent intent = new Intent(mContext, CirclesListActivity.class);
                            mContext.startActivity(intent);
                            FriendsListActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        }
                    } else {
                        // The friend is looked up again at click time from the current pinyin
                        // list, and its id, name, avatar, flag, circle name and nickname are put
                        // into the intent for the detail screen.
                        FriendParam ydtFriendParam = mFriendsPinyinList.getHashList().getValueIndex(group, child).getFriendParam();
                        Intent intent = new Intent(mContext, FriendDetailActivity.class);
                        FriendIntent.setAccountInfo(intent, ydtFriendParam.friendId, ydtFriendParam.friendName, ydtFriendParam.avatarUrl, ydtFriendParam.friendFlag,
                                ydtFriendParam.mNameInCircle, ydtFriendParam.friendNickname);
                        mContext.startActivity(intent);
                        FriendsListActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                }
            });
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            if (mFriendsPinyinList == null) {
                return 0;
            } else {
                // The child count is the size of that group's value list in the pinyin list.
                return mFriendsPinyinList.getHashList().getValueListIndex(groupPosition).size();
            }
        }

        @Override
        public Object getGroup(int groupPosition) {
            if (mFriendsPinyinList == null) {
                return null;
            } else {
                return mFriendsPinyinList.getHashList().getValueListIndex(groupPosition);
            }
        }

        @Override
        public int getGroupCount() {
            if (mFriendsPinyinList == null) {
                return 0;
            } else {
                return mFriendsPinyinList.getHashList().size();
            }
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_group_item, null);
                // A clickable header view takes the tap itself, so tapping a letter header does
                // not reach the list's group-click handling.
                convertView.setClickable(true);
            }
            TextView textView = (TextView) convertView.findViewById(R.id.name);
            View bottom = convertView.findViewById(R.id.bottom_line);
            // The header text is the first char of the group's first friend. Groups keyed "?" hide
            // both the text and the bottom line, which leaves the fixed group 0 rows without a
            // header.
            String groupStr = mFriendsPinyinList.getFirstChar(mFriendsPinyinList.getHashList().getValueIndex(groupPosition, 0));
            if ("?".equals(groupStr)) {
                textView.setVisibility(View.GONE);
                bottom.setVisibility(View.GONE);
            } else {
                textView.setVisibility(View.VISIBLE);
                bottom.setVisibility(View.VISIBLE);
                textView.setText(groupStr);
            }
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        public FriendsPinyinList getFriendsPinyinList() {
            return mFriendsPinyinList;
        }

        /**
         * Caches the child views of one row; mNickNameParams holds the nickname's layout params as
         * inflated.
         */
        class ViewHolder {
            ImageView mHeadImg;
            TextView mNickName;
            ImageView mNewFriendBage;
            ImageView topLine;
            ImageView bottomLine;
            ImageView bottomLine1;
            View mSearchLayout;
            View mItemLayout;
            ViewGroup.LayoutParams mNickNameParams;
        }
    }
}
