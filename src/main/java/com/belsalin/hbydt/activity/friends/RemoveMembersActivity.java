/*
 * Lets the user pick members of the circle whose id comes in the "circleId" intent extra, and
 * remove them. initData loads the circle's members and drops the owner. MembersAdapter groups the
 * rest through MembersPinyinList, sorts the group keys with StringComparator_CN and each group
 * with YdtMembersComparator_CN, and all groups start expanded. Tapping a row toggles that member
 * in mMemberChecked and updates the count on the title-right button. Tapping the button passes
 * mMemberChecked to Circle.removeMembers behind a PromptDialog, and the activity finishes when the
 * callback's list is null or empty.
 */
package com.belsalin.hbydt.activity.friends;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;
import com.belsalin.hbydt.manager.communication.Circle;
import com.belsalin.hbydt.manager.communication.MembersPinyinList;
import com.belsalin.hbydt.manager.communication.YdtMembersComparator_CN;
import com.belsalin.hbydt.widget.PromptDialog;
import com.belsalin.ydtsdk.YdtCircleMemberParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class RemoveMembersActivity extends BaseActivity {

    MembersAdapter mAdapter;

    String mCircleId;
    TextView mRemoveBtn;
    Circle mCircle;
    List<YdtCircleMemberParam> mMemberParams;
    ExpandableListView mMemberList;
    /**
     * The row click handler adds a member only when its checkbox is unchecked, and the checkbox
     * state is taken from this list, so each memberId appears here once.
     */
    List<YdtCircleMemberParam> mMemberChecked = new ArrayList<YdtCircleMemberParam>();
    private PromptDialog mPromptDlg;
    /**
     * Kept in step with mMemberChecked by the row click handler and used only to build the remove
     * button's label.
     */
    int mCheckedNum = 0;// 被选中的成员数目

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_remove_members);
        initData();
        initView();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private void initData(){
        mCircleId = getIntent().getStringExtra("circleId");
        mCircle = mCommunication.getCircleById(mCircleId);
        mMemberParams = mCircle.getMemberParams();

        // Drops every entry whose memberId equals the circle's owner id, so the owner never
        // appears and can't be selected.
        Iterator<YdtCircleMemberParam> iterator = mMemberParams.iterator();
        while (iterator.hasNext()) {
            YdtCircleMemberParam ycmp = iterator.next();
            if (ycmp.memberId.equals(mCircle.getCircleParam().mOwnerId)) {
                iterator.remove();
            }
        }
    }

    private void initView(){
        TextView titleView = (TextView) findViewById(R.id.title_center);
        // The count in the title comes from the circle's mMemberCount, not from the list size
        // after the owner is dropped.
        titleView.setText(getResources().getString(R.string.friend_chat_members) + "("+ mCircle.getCircleParam().mMemberCount + ")");
        View menuBack = findViewById(R.id.menu_back);
        menuBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //返回
                onBackPressed();
            }
        });
        mMemberList = (ExpandableListView) findViewById(R.id.member_list);
        mRemoveBtn = (TextView)findViewById(R.id.title_right);

        mAdapter = new MembersAdapter(this,mMemberParams);
        mMemberList.setAdapter(mAdapter);
        // Every group is expanded once here, so all members are visible without tapping headers.
        int length = mAdapter.getGroupCount();
        for(int i=0;i<length;i++) {
            mMemberList.expandGroup(i);
        }
        mRemoveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //移除圈子成员
                mPromptDlg= PromptDialog.show(RemoveMembersActivity.this,R.string.translate,false);
                mCircle.removeMembers(mCircleId, mMemberChecked, new Circle.RemoveMembersCallBack() {
                    @Override
                    public void OnRemoveMembers(List<YdtCircleMemberParam> memberParams, Object tag) {
                        if (mPromptDlg != null) {
                            mPromptDlg.dismiss();
                            mPromptDlg = null;
                        }
                        // A non-null, non-empty result keeps the activity open with the selection
                        // unchanged; only a null or empty list finishes it with the slide-out
                        // animation.
                        if (memberParams == null || memberParams.size() <= 0) {
                            finish();
                            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                        }
                    }
                }, null);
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPromptDlg != null) {
            mPromptDlg.dismiss();
            mPromptDlg = null;
        }
    }

    /* 圈子所有成员的适配器*/
    public class MembersAdapter extends BaseExpandableListAdapter {

        private Context mContext;
        private LayoutInflater inflater;
        private List<YdtCircleMemberParam> strList;
        private MembersPinyinList mMembersPinyinList;
        private YdtMembersComparator_CN mYdtSort = new YdtMembersComparator_CN();
        private StringComparator_CN strSort = new StringComparator_CN();

        public MembersAdapter(Context c, List<YdtCircleMemberParam> list) {
            this.mContext = c;
            inflater = LayoutInflater.from(c);
            strList = list;
            mMembersPinyinList = new MembersPinyinList();

            // A null member list becomes empty, so sort and the count methods work on zero groups.
            if (strList == null) {
                strList = new ArrayList<YdtCircleMemberParam>();
            }
            sort();
        }

        /**
         * Fills the grouped hash list and sorts the group keys and then each group's members. The
         * constructor runs it before the list asks for any group, because every getter reads this
         * hash list.
         */
        private void sort(){
            for(YdtCircleMemberParam memberParam : strList){
                mMembersPinyinList.getHashList().add(memberParam);
            }
            mMembersPinyinList.getHashList().sortKeyComparator(strSort);
            int length = mMembersPinyinList.getHashList().size();
            for (int i = 0;i<length;i++) {
                Collections.sort(mMembersPinyinList.getHashList().getValueListIndex(i), mYdtSort);
            }
        }

        @Override
        public Object getChild(int group, int child) {
            return mMembersPinyinList.getHashList().getValueIndex(group, child);
        }

        @Override
        public long getChildId(int group, int child) {
            return child;
        }

        @Override
		public View getChildView(int group, int child, boolean isLastChild, View contentView,
				ViewGroup parent) {


            final YdtCircleMemberParam memberParam = mMembersPinyinList.getHashList().getValueIndex(group, child);

            ViewHolder viewHolder;
			if (contentView == null) {
                viewHolder = new ViewHolder();
                contentView = inflater.inflate(R.layout.child_item_initiate_group, null);
                viewHolder.mHeadImg = (ImageView) contentView.findViewById(R.id.head);
                viewHolder.mNickName = (TextView) contentView.findViewById(R.id.name);
                viewHolder.mCheckBox = (CheckBox) contentView.findViewById(R.id.group_checkbox);
                viewHolder.bottomLine = (ImageView) contentView.findViewById(R.id.bottom_line);
                viewHolder.topLine = (ImageView) contentView.findViewById(R.id.top_line);
                viewHolder.bottomLine1 = (ImageView) contentView.findViewById(R.id.bottom_line1);
                contentView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) contentView.getTag();
            }

            // Child rows hide all three divider lines, whatever their position in the group.
            viewHolder.bottomLine.setVisibility(View.GONE);
            viewHolder.bottomLine1.setVisibility(View.GONE);
            viewHolder.topLine.setVisibility(View.GONE);

            // The checkbox takes no taps of its own, so every toggle goes through the row's click
            // handler, which also updates mMemberChecked and mCheckedNum.
            viewHolder.mCheckBox.setClickable(false);
            // a recycled row must show this member's own selection state
            boolean checked = false;
            // The check state comes from a memberId match in mMemberChecked rather than from the
            // recycled checkbox, which may still show another member's state.
            for (YdtCircleMemberParam ycmp : mMemberChecked) {
                if (ycmp.memberId.equals(memberParam.memberId)) {
                    checked = true;
                    break;
                }
            }
            viewHolder.mCheckBox.setChecked(checked);
            String avatarUrl = memberParam.avatarUrl;
            Glide.with(RemoveMembersActivity.this)
                    .load(avatarUrl)
                    .error(Glide.with(RemoveMembersActivity.this)
                            .load(R.drawable.default_image))
                    .into(viewHolder.mHeadImg);
            viewHolder.mNickName.setText(memberParam.nickNameInCircle);

            final ViewHolder finalViewHolder = viewHolder;
            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With two members selected the button reads the confirm text plus "(2)".
                    // Unchecking one gives "(1)", and unchecking the last leaves the plain confirm
                    // text.
                    if(finalViewHolder.mCheckBox.isChecked()){
                        finalViewHolder.mCheckBox.setChecked(false);
                        mCheckedNum--;
                        Iterator<YdtCircleMemberParam> iterator = mMemberChecked.iterator();
                        while (iterator.hasNext()) {
                            YdtCircleMemberParam ycmp = iterator.next();
                            if (ycmp.memberId.equals(memberParam.memberId)) {
                                iterator.remove();
                            }
                        }
                    }else{
                        finalViewHolder.mCheckBox.setChecked(true);
                        mCheckedNum++;
                        mMemberChecked.add(memberParam);
                    }
                    String confirm = RemoveMembersActivity.this.getResources().getString(R.string.public_ok);
                    if(mCheckedNum == 0){
                        mRemoveBtn.setText(confirm);
                    }else{
                        mRemoveBtn.setText(confirm + "(" + mCheckedNum + ")");
                    }
                }
            });
			return contentView;
		}

        class ViewHolder {
            ImageView mHeadImg;
            TextView mNickName;
            CheckBox mCheckBox;
            ImageView bottomLine;
            ImageView topLine;
            ImageView bottomLine1;
        }

        @Override
        public int getChildrenCount(int group) {
            // The child count is the size of that group's value list in the hash list.
            return mMembersPinyinList.getHashList().getValueListIndex(group).size();
        }

        @Override
        public Object getGroup(int group) {
            return mMembersPinyinList.getHashList().getValueListIndex(group);
        }

        @Override
        public int getGroupCount() {
            return mMembersPinyinList.getHashList().size();
        }

        @Override
        public long getGroupId(int group) {
            return group;
        }



        @Override
        public View getGroupView(int group, boolean isExpanded, View contentView,
                                 ViewGroup parent) {
            if (contentView == null) {
                contentView = inflater.inflate(R.layout.list_group_item, null);
                // A clickable header takes the tap itself, so the ExpandableListView gets no group
                // click and groups stay expanded.
                contentView.setClickable(true);
            }
            TextView starTextView = (TextView) contentView.findViewById(R.id.name);
            ImageView bottomLine = (ImageView) contentView.findViewById(R.id.bottom_line);

            // The header text comes from getFirstChar of the group's first member, so each group
            // must hold at least one member. A "?" result hides the header text.
            String groupStr = mMembersPinyinList.getFirstChar(mMembersPinyinList.getHashList().getValueIndex(group, 0));
            if("?".equals(groupStr)){
                starTextView.setVisibility(View.GONE);
            }else{
                starTextView.setVisibility(View.VISIBLE);
                starTextView.setText(groupStr);
            }
            bottomLine.setVisibility(View.GONE);
            return contentView;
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
         * Returns the adapter's MembersPinyinList object itself.
         */
        public MembersPinyinList getFriendsPinyinList() {
            return mMembersPinyinList;
        }

    }
}
