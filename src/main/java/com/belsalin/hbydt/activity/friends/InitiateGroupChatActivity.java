/*
 * Lets the user pick friends, either to create a new group chat circle or, when a "circleId" extra
 * is passed, to invite them into that existing circle. Friends are grouped by pinyin initial in an
 * always-expanded ExpandableListView. An AssortView letter bar jumps to a group and shows the
 * touched letter in a popup. Taps on a row or its checkbox update three shared selection fields
 * (ids, display names and a count) and the confirm button's label. The confirm button shows a
 * PromptDialog and calls creatCircle or addMembers, whose callbacks dismiss it and then open the
 * chat or finish; onCreate must call initView before getFriends, because building the adapter
 * pushes index letters into mAssortView.
 */
package com.belsalin.hbydt.activity.friends;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;
import com.belsalin.hbydt.manager.communication.Circle;
import com.belsalin.hbydt.manager.communication.Communication;
import com.belsalin.hbydt.manager.communication.Friend;
import com.belsalin.hbydt.manager.communication.FriendParam;
import com.belsalin.hbydt.manager.communication.FriendsPinyinList;
import com.belsalin.hbydt.manager.communication.YdtFriendsComparator_CN;
import com.belsalin.hbydt.manager.error.ManagerError;
import com.belsalin.hbydt.widget.AssortView;
import com.belsalin.hbydt.widget.PromptDialog;
import com.belsalin.ydtsdk.YdtCircleMemberInfo;
import com.belsalin.ydtsdk.YdtCircleMemberParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The screen is in add mode when mCircleId is non-null and non-empty, and in create mode
 * otherwise; most branches below test exactly that condition.
 */
public class InitiateGroupChatActivity extends BaseActivity {

    static final int ITEM_HEIGHT_MIN = 14;
    static final int ITEM_HEIGHT_MAX = 20;
    /**
     * 自定义SortAdapter
     */
    GroupFriendsAdapter mAdapter;
    ExpandableListView mFriendsList;
    AssortView mAssortView;
    /**
     * Friends returned for flag 0. In add mode, getFriends removes current circle members from
     * this list itself before handing it to the adapter.
     */
    List<Friend> mFriends;
    /**
     * Ids of the checked friends, sent as the member list to registerNewCircle or
     * inviteFriendsToCircle; getChildView also reads it to restore each recycled row's checkbox.
     */
    List<String> mFriendsId;
    /**
     * Display names of the checked friends in the order they were checked, later joined into the
     * new circle's name; it changes together with mFriendsId, but entries are removed by name
     * rather than by id.
     */
    List<String> mFriendNickNames;
    TextView mTitleRight;
    String mCircleId;
    Circle mCircle;
    /**
     * Count of checked rows, shown in the confirm label and passed to ChatActivity as "circleNum";
     * it goes up or down by one on each check toggle.
     */
    int mCheckedNum = 0;
    private PromptDialog mPromptDlg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initiate_group_chat);

        mFriendsId = new ArrayList<>();
        mFriendNickNames = new ArrayList<>();

        // A missing extra leaves mCircleId null, which selects create mode; mCircle is only used
        // in add mode.
        mCircleId = getIntent().getStringExtra("circleId");
        mCircle = mCommunication.getCircleById(mCircleId);

        mFriends = mCommunication.getFriendsByFlag(0);
        // Order matters: initView assigns mAssortView and mFriendsList, and getFriends plus the
        // adapter constructor both use them.
        initView();
        getFriends();
    }

    /**
     * Pairs the normal finish with a fade-in/slide-out-bottom transition; the back arrow in the
     * title bar also goes through here.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom);
    }

    private void initView() {
        TextView titleCenter = findViewById(R.id.title_center);
        if (mCircleId != null && mCircleId.length() > 0) {
            titleCenter.setText(R.string.select_contacts);
        } else {
            titleCenter.setText(R.string.initate_group_chat);
        }
        mTitleRight = findViewById(R.id.title_right);
        View menuBack = findViewById(R.id.menu_back);
        menuBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mFriendsList = findViewById(R.id.firiends_list);
        mAssortView = findViewById(R.id.assortview);
        // The popup and its text view are fields of this listener, so one inflated layout is
        // reused for every touch.
        mAssortView.setOnTouchAssortListener(new AssortView.OnTouchAssortListener() {
            View layoutView = LayoutInflater.from(InitiateGroupChatActivity.this).inflate(
                    R.layout.alert_dialog_menu_layout, null);
            TextView text = layoutView.findViewById(R.id.content);
            PopupWindow popupWindow;

            // Called with the touched index letter. indexOfKey gives that letter's group position:
            // with groups "?","A","B", touching "B" selects group 2. A letter with no group
            // returns -1, so the list stays put, but the popup still shows the letter.
            public void onTouchAssortListener(String str) {
                if (mFriends == null || mFriends.size() == 0) {
                    return;
                }

                int index = mAdapter.getFriendsPinyinList().getHashList().indexOfKey(str);
                if (index != -1) {
                    mFriendsList.setSelectedGroup(index);
                }
                // The first touch creates a 300x300 non-focusable popup centred on the window;
                // later moves only change its text.
                if (popupWindow != null) {
                    text.setText(str);
                } else {
                    popupWindow = new PopupWindow(layoutView, 300, 300, false);
                    popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                }
                text.setText(str);
            }

            // Lifting the finger dismisses the popup and clears the field, so the next touch
            // creates a new one.
            public void onTouchAssortUP() {
                if (popupWindow != null)
                    popupWindow.dismiss();
                popupWindow = null;
            }
        });

        // The dialog is kept in mPromptDlg so that the request callbacks and onDestroy can dismiss
        // it.
        mTitleRight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mPromptDlg = PromptDialog.show(InitiateGroupChatActivity.this, R.string.translate, false);
                if (mCircleId != null && mCircleId.length() > 0) {
                    addMembers();
                } else {
                    creatCircle();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Dismisses a dialog that is still showing if the activity is destroyed before a callback
     * arrives, so its window is not leaked.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mPromptDlg != null) {
            mPromptDlg.dismiss();
            mPromptDlg = null;
        }
    }

    /**
     * Creates a circle from mFriendsId. The name is the checked display names joined by commas, so
     * checking "Li" then "Wang" gives "Li,Wang". With nothing checked, the name falls back to the
     * current account's nickname and an empty member list is sent.
     */
    private void creatCircle() {
        String circleName;
        if (mCheckedNum > 0) {
            circleName = stringListToString(mFriendNickNames);
        } else {
            circleName = mAccount.getCurrentAccount().nickname;
        }

        mCommunication.registerNewCircle(circleName, mFriendsId, new Communication.RegisterNewCircleCallBack() {

            @Override
            public void OnRegisterNewCircle(int errorCode, final Circle ydtCircle, Object tag) {
                if (mPromptDlg != null) {
                    mPromptDlg.dismiss();
                    mPromptDlg = null;
                }

                // Success with a circle starts a member refresh whose result is ignored, then
                // opens ChatActivity for the new circle and finishes this screen. Success without
                // a circle, or any non-zero code, shows a toast and leaves the screen open.
                if (errorCode == 0) {
                    if (ydtCircle != null) {
                        ydtCircle.refreshAllMembersInCircle(ydtCircle.getCircleParam().mCircleId, new Circle.RefreshAllMembersInCircleCallBack() {

                            @Override
                            public void OnRefreshAllMembersInCircle(int error, YdtCircleMemberInfo ydtCircleMemberInfo, Object tag) {

                            }
                        }, null);

                        Intent intent = new Intent(InitiateGroupChatActivity.this, ChatActivity.class);
                        intent.putExtra("circleNum", mCheckedNum);
                        intent.putExtra("circleId", ydtCircle.getCircleParam().mCircleId);
                        startActivity(intent);
                        finish();
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    } else {
                        String tipErrorString = getResources().getString(R.string.init_circle_fail);
                        Toast.makeText(InitiateGroupChatActivity.this, tipErrorString, Toast.LENGTH_SHORT).show();
                    }

                } else {
                    String errorMsg = ManagerError.getErrorMessage(InitiateGroupChatActivity.this, errorCode);
                    Toast.makeText(InitiateGroupChatActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                }

            }
        }, null);
    }

    /**
     * Invites mFriendsId into the existing circle. On success the screen closes only inside the
     * member-refresh callback, whatever error value that callback receives; on failure a toast
     * shows the error message.
     */
    private void addMembers() {
        mCircle.inviteFriendsToCircle(mCircleId, mFriendsId, new Circle.InviteFriendsToCircleCallBack() {
            @Override
            public void OnInviteFriendsToCircle(int error, List<Friend> list, Object tag) {
                if (mPromptDlg != null) {
                    mPromptDlg.dismiss();
                    mPromptDlg = null;
                }

                if (error == 0) {
                    mCircle.refreshAllMembersInCircle(mCircleId, new Circle.RefreshAllMembersInCircleCallBack() {

                        @Override
                        public void OnRefreshAllMembersInCircle(int error, YdtCircleMemberInfo ydtCircleMemberInfo, Object tag) {

                            finish();
                            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                        }
                    }, null);

                } else {
                    String errorMsg = ManagerError.getErrorMessage(InitiateGroupChatActivity.this, error);
                    Toast.makeText(InitiateGroupChatActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                }

            }
        }, null);
    }

    /**
     * Builds the adapter and expands every group. Add mode drops each friend whose id matches a
     * current member id, ignoring case. Create mode puts a synthetic friend with id "circle_list",
     * labelled with the group-list string, ahead of mFriends; the adapter then files it by key
     * like any other entry.
     */
    private void getFriends() {
        List<Friend> newFriendsList = new ArrayList<>();

        if (mCircleId != null && !mCircleId.isEmpty()) {
            List<YdtCircleMemberParam> memberParams = mCircle.getMemberParams();
            Iterator<Friend> interator = mFriends.iterator();
            Iterator<YdtCircleMemberParam> interatorCM;

            while (interator.hasNext()) {
                Friend f = interator.next();
                interatorCM = memberParams.iterator();
                while (interatorCM.hasNext()) {
                    YdtCircleMemberParam ycmp = interatorCM.next();
                    if (f.getFriendParam().friendId.equalsIgnoreCase(ycmp.memberId)) {
                        interator.remove();
                    }
                }
            }
            mAdapter = new GroupFriendsAdapter(InitiateGroupChatActivity.this, mFriends);
            mFriendsList.setAdapter(mAdapter);
        } else {
            FriendParam friendParam = new FriendParam();
            friendParam.friendId = "circle_list";
            friendParam.friendNickname = getResources().getString(R.string.friend_group_list);
            Friend friend = new Friend(mCommunication, friendParam);
            newFriendsList.add(friend);
            newFriendsList.addAll(mFriends);

            mAdapter = new GroupFriendsAdapter(InitiateGroupChatActivity.this, newFriendsList);
            mFriendsList.setAdapter(mAdapter);
        }

        // Expanding every group makes the list read as one sectioned list; getGroupView also makes
        // headers clickable so taps do not collapse them.
        int count = mAdapter.getGroupCount();
        for (int i = 0; i < count; i++) {
            mFriendsList.expandGroup(i);
        }
    }

    /**
     * Joins with commas and no trailing separator: ["A","B","C"] gives "A,B,C", a single item
     * gives itself, and null or empty gives "".
     */
    private String stringListToString(List<String> stringList) {
        if (stringList == null || stringList.size() == 0) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < stringList.size(); i++) {
            result.append(stringList.get(i));
            // Breaking before the append keeps a comma from following the last item.
            if (i == stringList.size() - 1) {
                break;
            }
            result.append(",");
        }
        return result.toString();
    }

    /**
     * Inner class, so it can reach the activity's selection fields, mAssortView, mCircleId and
     * mTitleRight. Groups and children come from mFriendsPinyinList's hash list, keyed by pinyin
     * initial.
     */
    public class GroupFriendsAdapter extends BaseExpandableListAdapter {

        /**
         * 一种Comparator的实现 按名字拼音排序
         */
        private YdtFriendsComparator_CN mYdtSort = new YdtFriendsComparator_CN();
        private StringComparator_CN strSort = new StringComparator_CN();
        private LayoutInflater inflater;
        private List<Friend> strList;
        private Context mContext;
        private FriendsPinyinList mFriendsPinyinList;

        /**
         * A null list is replaced with an empty one, so sort and the count methods also work with
         * zero friends.
         */
        public GroupFriendsAdapter(Context context, List<Friend> strings) {
            mContext = context;
            inflater = LayoutInflater.from(context);
            strList = strings;
            mFriendsPinyinList = new FriendsPinyinList(context);
            if (strList == null)
                strList = new ArrayList<Friend>();
            sort();
        }

        /**
         * Files each friend under its key in the hash list, orders the keys with
         * StringComparator_CN and sends the key strings to the index bar. Then it sorts the
         * friends inside each group with YdtFriendsComparator_CN; this runs once, from the
         * constructor.
         */
        private void sort() {
            // Add element to HashMap
            for (Friend fri : strList) {
                mFriendsPinyinList.getHashList().add(fri);
            }
            mFriendsPinyinList.getHashList().sortKeyComparator(strSort);

            Object[] objs = mFriendsPinyinList.getHashList().toArray();

            // A leading "?" group is left out of the index bar
            if (objs.length > 0 && "?".equals(objs[0].toString())) {
                // With keys "?","A","B" the bar receives {"A","B"}, while group positions still
                // count "?" as group 0.
                String[] strs = new String[objs.length - 1];
                for (int l = 1; l < objs.length; l++) {
                    strs[l - 1] = objs[l].toString();
                }
                mAssortView.setAssort(strs, InitiateGroupChatActivity.this);
            } else {
                String[] strs = new String[objs.length];
                for (int l = 0; l < objs.length; l++) {
                    strs[l] = objs[l].toString();
                }
                mAssortView.setAssort(strs, InitiateGroupChatActivity.this);
            }
            // Sort each group
            for (int m = 0, length = mFriendsPinyinList.getHashList().size(); m < length; m++) {
                Collections.sort(mFriendsPinyinList.getHashList().getValueListIndex(m), mYdtSort);
            }
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return mFriendsPinyinList.getHashList().getValueIndex(groupPosition, childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        /**
         * Rows are recycled through ViewHolder, so each call resets every visual state for the
         * current friend: divider, checkbox, avatar, checkbox visibility and both click listeners.
         */
        @Override
        public View getChildView(final int group, int child, boolean isLastChild, View convertView,
                                 ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.child_item_initiate_group, null);

                holder.mHeadImg = convertView.findViewById(R.id.head);
                holder.mNickName = convertView.findViewById(R.id.name);
                holder.mCheckBox = convertView.findViewById(R.id.group_checkbox);

                holder.bottomLine = convertView.findViewById(R.id.bottom_line);
                holder.topLine = convertView.findViewById(R.id.top_line);
                holder.bottomLine1 = convertView.findViewById(R.id.bottom_line1);
                holder.mItemLayout = convertView.findViewById(R.id.item_friend_info);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final Friend friend = mFriendsPinyinList.getHashList().getValueIndex(group, child);
            final FriendParam ydtFriendParam = friend.getFriendParam();

            // The last child of a group shows bottomLine and hides bottomLine1; every other child
            // does the reverse.
            if (child == getChildrenCount(group) - 1) {// This is the last one
                holder.bottomLine.setVisibility(View.VISIBLE);
                holder.bottomLine1.setVisibility(View.GONE);
            } else {
                holder.bottomLine.setVisibility(View.GONE);
                holder.bottomLine1.setVisibility(View.VISIBLE);
            }
            // The checked state comes from mFriendsId, not from the recycled checkbox, so a row
            // scrolled back into view shows its real selection.
            if (mFriendsId.contains(ydtFriendParam.friendId)) {
                holder.mCheckBox.setChecked(true);
            } else {
                holder.mCheckBox.setChecked(false);
            }
            // A null avatar URL, and every row of group 0 in create mode, loads the group-list
            // icon; a failed load shows default_image, and both are circle-cropped.
            Object loadRrc = ydtFriendParam.avatarUrl;
            if ((mCircleId == null || mCircleId.isEmpty()) && group == 0) {
                loadRrc = null;
            }
            // setPadding takes raw pixels, so this 14 is not scaled by screen density.
            holder.mItemLayout.setPadding(0, 14, 0, 14);
            Glide.with(InitiateGroupChatActivity.this)
                    .load(loadRrc == null ? R.drawable.label_grouplist : loadRrc)
                    .apply(RequestOptions
                            .circleCropTransform())
                    .error(Glide.with(InitiateGroupChatActivity.this)
                            .load(R.drawable.default_image)
                            .apply(RequestOptions
                                    .circleCropTransform()))
                    .into(holder.mHeadImg);
            // In create mode, group 0 rows have no checkbox and act as a link instead.
            if ((mCircleId == null || mCircleId.isEmpty()) && group == 0) {
                holder.mCheckBox.setVisibility(View.GONE);
            } else {
                holder.mCheckBox.setVisibility(View.VISIBLE);
            }
            holder.mNickName.setText(friend.getFriendShowName());
            final ViewHolder finalViewHolder = holder;
            // Tapping the row body toggles the checkbox by hand. It reads the state before the
            // change, so "checked" means the friend is being deselected. Deselecting removes every
            // matching id from mFriendsId but only the first matching name.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In create mode a group 0 row opens CirclesListActivity and leaves the
                    // selection unchanged.
                    if (!((mCircleId == null || mCircleId.isEmpty()) && group == 0)) {
                        if (finalViewHolder.mCheckBox.isChecked()) {
                            finalViewHolder.mCheckBox.setChecked(false);
                            mCheckedNum--;
                            Iterator<String> interator = mFriendsId.iterator();
                            String fID = null;
                            while (interator.hasNext()) {
                                fID = interator.next();
                                if (fID.equals(ydtFriendParam.friendId)) {
                                    interator.remove();
                                }
                            }
                            // Names are matched by display name, so only one checked entry with
                            // the same display name is removed.
                            Iterator<String> interator_nick = mFriendNickNames.iterator();
                            while (interator_nick.hasNext()) {
                                fID = interator_nick.next();
                                if (fID.equals(friend.getFriendShowName())) {
                                    interator_nick.remove();
                                    break;
                                }
                            }
                        } else {
                            finalViewHolder.mCheckBox.setChecked(true);
                            mCheckedNum++;
                            mFriendsId.add(ydtFriendParam.friendId);
                            mFriendNickNames.add(friend.getFriendShowName());
                        }
                        // The label is the plain OK string when the count is zero; otherwise the
                        // count is appended, e.g. three checked friends show the OK text followed
                        // by "(3)".
                        String ok = getResources().getString(R.string.public_ok);
                        if (mCheckedNum == 0) {
                            mTitleRight.setText(ok);
                        } else {
                            mTitleRight.setText(ok + "(" + mCheckedNum + ")");
                        }
                    } else {
                        Intent intent = new Intent(InitiateGroupChatActivity.this, CirclesListActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                }
            });

            // A CheckBox toggles itself before its click listener runs, so isChecked here is the
            // new state: unchecked means the user just cleared it. The bookkeeping below follows
            // the row listener above.
            holder.mCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!finalViewHolder.mCheckBox.isChecked()) {
                        finalViewHolder.mCheckBox.setChecked(false);
                        mCheckedNum--;
                        Iterator<String> interator = mFriendsId.iterator();
                        String fID = null;
                        while (interator.hasNext()) {
                            fID = interator.next();
                            if (fID.equals(ydtFriendParam.friendId)) {
                                interator.remove();
                            }
                        }
                        Iterator<String> interator_nick = mFriendNickNames.iterator();
                        while (interator_nick.hasNext()) {
                            fID = interator_nick.next();
                            if (fID.equals(friend.getFriendShowName())) {
                                interator_nick.remove();
                                break;
                            }
                        }
                    } else {
                        finalViewHolder.mCheckBox.setChecked(true);
                        mCheckedNum++;
                        mFriendsId.add(ydtFriendParam.friendId);
                        mFriendNickNames.add(friend.getFriendShowName());
                    }
                    String ok = getResources().getString(R.string.public_ok);
                    if (mCheckedNum == 0) {
                        mTitleRight.setText(ok);
                    } else {
                        mTitleRight.setText(ok + "(" + mCheckedNum + ")");
                    }
                }
            });
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return mFriendsPinyinList.getHashList().getValueListIndex(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mFriendsPinyinList.getHashList().getValueListIndex(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return mFriendsPinyinList.getHashList().size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * The header text is the first character of the group's first friend; the "?" group gets
         * no visible title.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_group_item, null);
                // A clickable header consumes taps, so the list's default group click does not
                // collapse the group.
                convertView.setClickable(true);
            }

            TextView tvTitle = convertView.findViewById(R.id.name);

            String name = mFriendsPinyinList.getFirstChar(mFriendsPinyinList.getHashList()
                    .getValueIndex(groupPosition, 0));
            if ("?".equals(name)) {
                tvTitle.setVisibility(View.GONE);
            } else {
                tvTitle.setVisibility(View.VISIBLE);
                tvTitle.setText(name);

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

        /**
         * Holds the row's views in the convertView tag, so the findViewById lookups run only when
         * a row is first inflated.
         */
        class ViewHolder {
            ImageView mHeadImg;
            TextView mNickName;
            CheckBox mCheckBox;
            LinearLayout mItemLayout;
            ImageView bottomLine, topLine, bottomLine1;
        }

        /**
         * Used by the index bar listener to turn a touched letter into a group position.
         */
        public FriendsPinyinList getFriendsPinyinList() {
            return mFriendsPinyinList;
        }
    }

}
