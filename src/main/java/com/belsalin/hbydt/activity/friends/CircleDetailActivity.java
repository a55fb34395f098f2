/*
 * Shows a group chat's details: its name, a member grid, a QR entry, and a button that dismisses
 * the group for its owner or leaves it for anyone else. initData loads the circle named by the
 * "circleId" extra and the current account. initView compares the account id with the circle's
 * owner id to choose the button label and whether the name row is editable. MumberAdapter shows
 * the members followed by a synthetic "add" cell and, for the owner only, a "delete" cell, which
 * open the invite and removal screens. onResume rebuilds the adapter and the grid height each
 * time, so membership changes made on those screens appear on return. A renamed circle comes back
 * through onActivityResult.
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
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;
import com.belsalin.hbydt.activity.me.MyQRActivity;
import com.belsalin.hbydt.manager.account.AccountInfo;
import com.belsalin.hbydt.manager.callback.FinishCallback;
import com.belsalin.hbydt.manager.communication.Circle;
import com.belsalin.hbydt.manager.communication.CircleParam;
import com.belsalin.hbydt.manager.communication.Friend;
import com.belsalin.hbydt.manager.error.ManagerError;
import com.belsalin.hbydt.widget.PromptDialog;
import com.belsalin.ydtsdk.YdtCircleMemberParam;

import java.util.ArrayList;
import java.util.List;

/**
 * 群聊详情页面
 *
 */
public class CircleDetailActivity extends BaseActivity {

    GridView mMumberView;
    TextView mGroupName;
    RelativeLayout mGroupNameLayout;
    ImageView mGroupQr;
    TextView mDeleteBtn;
    RelativeLayout mNickNameLayout, mQrLayout;
    LinearLayout mClearMsgLayout;

    /**
     * Raw member list from the circle. The synthetic add and delete entries exist only in the
     * adapter's own copy.
     */
    List<YdtCircleMemberParam> mMemberList;
    Circle mCircle;
    String mCircleId;
    MumberAdapter mAdapter;
    String mUserID;

    AccountInfo mAccountInfo;
    CircleParam mCircleParam;
    /**
     * Progress dialog kept in a field so the async callbacks can dismiss it.
     */
    private PromptDialog mPromptDlg;

    /**
     * 成员下标是加号
     */
    public static final String NICKNAME_IN_CIRCLE_ADD = "add";
    /**
     * 成员下标是减号
     */
    public static final String NICKNAME_IN_CIRCLE_DELETE = "delete";

    /**
     * Request code for the name editor, matched in onActivityResult.
     */
    static final int REQUEST_MODIFY_CIRCLE_NAME = 50;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_circle_detail);

        initData();

        initView();
    }

    private void initData() {
        Intent intent = getIntent();
        mCircleId = intent.getStringExtra("circleId");
        // The extra must name a circle known to mCommunication, because the result is dereferenced
        // at once.
        mCircle = mCommunication.getCircleById(mCircleId);
        mCircleParam = mCircle.getCircleParam();
        mAccountInfo = mAccount.getCurrentAccount();
        // Compared with the circle owner id wherever owner-only behaviour is chosen.
        mUserID = mAccountInfo.accountId;
    }

    private void initView() {
        TextView titleCenter = (TextView) findViewById(R.id.title_center);
        titleCenter.setText(R.string.friend_chat_info);

        View menuBack = findViewById(R.id.menu_back);
        menuBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mMumberView = (GridView) findViewById(R.id.circle_member);
        mGroupName = (TextView) findViewById(R.id.ydt_group_name);
        mGroupNameLayout = (RelativeLayout) findViewById(R.id.group_name_layout);
        mGroupQr = (ImageView) findViewById(R.id.group_qr_img);
        mDeleteBtn = (TextView) findViewById(R.id.delete_group);
        // Uses the same view id as mGroupNameLayout, so both fields refer to one row. The click
        // listener is attached through this field.
        mNickNameLayout = (RelativeLayout) findViewById(R.id.group_name_layout);
        mQrLayout = (RelativeLayout) findViewById(R.id.qr_code_layout);
        mClearMsgLayout = (LinearLayout) findViewById(R.id.clear_msg);
        ImageView nickNameImg = (ImageView) findViewById(R.id.nickname_left_img);

        // The owner gets the dismiss label and an editable name row. Other members get the leave
        // label, and the row is disabled.
        if (mUserID.equals(mCircleParam.mOwnerId)) {
            mDeleteBtn.setText(R.string.friend_dismiss_group);
            mNickNameLayout.setEnabled(true);
            nickNameImg.setVisibility(View.VISIBLE);
        } else {
            mDeleteBtn.setText(R.string.friend_leave_group);
            // A disabled view does not deliver touch clicks, so only the owner can open the name
            // editor.
            mNickNameLayout.setEnabled(false);
            nickNameImg.setVisibility(View.GONE);
        }

        mGroupName.setText(mCircleParam.mCircleName);
        mMemberList = mCircle.getMemberParams();
        // The grid is built here and rebuilt in onResume. Because onResume follows onCreate, the
        // first display builds it twice.
        mAdapter = new MumberAdapter(this, mMemberList);
        mMumberView.setAdapter(mAdapter);
        // Gives the grid an explicit height large enough for all rows, so it shows every member
        // without scrolling itself.
        setListViewHeightBasedOnChildren(mMumberView);

        mDeleteBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Shown before the async request and dismissed in its callback whether the request
                // succeeds or fails.
                mPromptDlg = PromptDialog.show(CircleDetailActivity.this, R.string.translate, false);
                if (mUserID.equals(mCircleParam.mOwnerId)) {
                    // The owner branch deletes the whole circle.
                    mCommunication.deleteCircleofFriends(mCircleId, new FinishCallback() {
                        @Override
                        public void onFinish(int errorcode, Object data) {

                            if (mPromptDlg != null) {
                                mPromptDlg.dismiss();
                                mPromptDlg = null;
                            }

                            // On success, returns RESULT_OK with intent_data "finish" and closes
                            // this screen. On failure, the error code is mapped to a message, and
                            // the screen stays open.
                            if (errorcode == 0) {
                                Intent intent = new Intent();
                                intent.putExtra("intent_data", "finish");
                                CircleDetailActivity.this.setResult(RESULT_OK, intent);
                                CircleDetailActivity.this.finish();
                                CircleDetailActivity.this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                            } else {
                                String errorMsg = ManagerError.getErrorMessage(CircleDetailActivity.this, errorcode);
                                Toast.makeText(CircleDetailActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, null);
                } else {
                    // The non-owner branch leaves the circle. Its result handling matches the
                    // owner branch.
                    mCommunication.quitCircleOfFriends(mCircleId, new FinishCallback() {
                        @Override
                        public void onFinish(int errorcode, Object data) {
                            if (mPromptDlg != null) {
                                mPromptDlg.dismiss();
                                mPromptDlg = null;
                            }

                            if (errorcode == 0) {
                                Intent intent = new Intent();
                                intent.putExtra("intent_data", "finish");
                                CircleDetailActivity.this.setResult(RESULT_OK, intent);
                                CircleDetailActivity.this.finish();
                                CircleDetailActivity.this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                            } else {
                                String errorMsg = ManagerError.getErrorMessage(CircleDetailActivity.this, errorcode);
                                Toast.makeText(CircleDetailActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, null);
                }
            }
        });

        mNickNameLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CircleDetailActivity.this, ModifyCircleNameActivity.class);
                intent.putExtra("circleId", mCircleId);
                startActivityForResult(intent, REQUEST_MODIFY_CIRCLE_NAME);
                CircleDetailActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        mQrLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CircleDetailActivity.this, MyQRActivity.class);
                intent.putExtra("circleId", mCircleId);
                startActivity(intent);
                CircleDetailActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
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
        // The member list is re-read on every resume so that additions or removals made on the
        // invite or removal screens are shown.
        mMemberList = mCircle.getMemberParams();
        mAdapter = new MumberAdapter(this, mMemberList);
        mMumberView.setAdapter(mAdapter);
        setListViewHeightBasedOnChildren(mMumberView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        switch (requestCode) {
            case REQUEST_MODIFY_CIRCLE_NAME:
                if (RESULT_OK == resultCode) {
                    // Expects a non-null result intent whenever the result is RESULT_OK, carrying
                    // the new name under "circle_name".
                    String newName = resultData.getStringExtra("circle_name");
                    mGroupName.setText(newName);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        CircleDetailActivity.this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }


    private class ViewHolder {
        ImageView imageView;
        TextView textView;
        ImageView ownerImg;
    }

    /**
     * Grid adapter over the members plus the synthetic add and delete cells. Clicks go to invite,
     * removal or friend detail screens.
     */
    public class MumberAdapter extends BaseAdapter {

        Context mContext;
        List<YdtCircleMemberParam> mMemberParams;

        public MumberAdapter(Context ontext,
                             List<YdtCircleMemberParam> memberParams) {
            mContext = ontext;
            // For example, an owner with 3 members gets 5 cells (3 members, add, delete), while a
            // non-owner gets 4.
            mMemberParams = getMembersIsOwner(memberParams);
        }

        @Override
        public int getCount() {
            // A null or empty list gives 0. The list built by getMembersIsOwner always holds at
            // least the add entry.
            return (mMemberParams != null && mMemberParams.size() > 0) ? mMemberParams.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mMemberParams.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                // 新建一个viewHolder
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_mumber_list, null);
                viewHolder.imageView = (ImageView) convertView.findViewById(R.id.member_img);
                viewHolder.textView = (TextView) convertView.findViewById(R.id.member_nickname);
                viewHolder.ownerImg = (ImageView) convertView.findViewById(R.id.name_img_owner);
                convertView.setTag(viewHolder);
            } else {
                // 已经有view时，直接获取这个view的ViewHolder
                viewHolder = (ViewHolder) convertView.getTag();
            }

            YdtCircleMemberParam memberParam = mMemberParams.get(position);
            // Synthetic cells are recognised only by memberId matching the add or delete
            // constants. They show an icon and no name.
            if (memberParam.memberId.equals(NICKNAME_IN_CIRCLE_ADD)) {
                viewHolder.textView.setVisibility(View.GONE);
                viewHolder.imageView.setImageResource(R.drawable.buttn_addmen); // 给上加号的部分添加图片
            } else if (memberParam.memberId.equals(NICKNAME_IN_CIRCLE_DELETE)) {
                viewHolder.textView.setVisibility(View.GONE);
                viewHolder.imageView.setImageResource(R.drawable.buttn_subtractmen); // 给下减号的部分添加图片
            } else {
                viewHolder.textView.setVisibility(View.VISIBLE);

                // A friend's display name is preferred over the member's in-group nickname.
                Friend friend = mCommunication.getFriendById(mMemberParams.get(position).memberId);
                if (friend == null) {
                    // 不是好友时用群内昵称
                    viewHolder.textView.setText(mMemberParams.get(position).nickNameInCircle);
                } else {
                    // 是好友时用好友显示名
                    viewHolder.textView.setText(friend.getFriendShowName());
                }

                // The owner badge is shown only on the cell whose memberId equals the circle's
                // current owner id.
                if (mMemberParams.get(position).memberId.equals(mCircle.getCircleParam().mOwnerId)) {
                    viewHolder.ownerImg.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.ownerImg.setVisibility(View.GONE);
                }

                // Both the avatar and the default_image fallback use the same circle crop, so a
                // failed load keeps the round shape.
                RequestOptions options = RequestOptions.circleCropTransform();
                Glide.with(CircleDetailActivity.this)
                        .load(memberParam.avatarUrl)
                        .apply(options)
                        .error(Glide.with(CircleDetailActivity.this).load(R.drawable.default_image).apply(options))
                .into(viewHolder.imageView);
            }

            // The listener is replaced on every bind and captures this position, so recycled cells
            // act on the member they currently show.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mMemberParams.get(position).memberId.equals(NICKNAME_IN_CIRCLE_ADD)) {
                        Intent intent = new Intent(CircleDetailActivity.this, InitiateGroupChatActivity.class);
                        intent.putExtra("circleId", mCircleId);
                        startActivity(intent);
                        CircleDetailActivity.this.overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
                    } else if (mMemberParams.get(position).memberId
                            .equals(NICKNAME_IN_CIRCLE_DELETE)) {
                        Intent intent = new Intent(CircleDetailActivity.this, RemoveMembersActivity.class);
                        intent.putExtra("circleId", mCircleId);
                        startActivity(intent);
                        CircleDetailActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    } else {
                        Intent intent = new Intent(CircleDetailActivity.this, FriendDetailActivity.class);
                        YdtCircleMemberParam memberParam = mMemberParams.get(position);
                        // Passes the member id, avatar URL and in-group nickname, with empty
                        // strings and -1 for the remaining fields.
                        FriendIntent.setAccountInfo(intent,
                                memberParam.memberId,
                                "",
                                memberParam.avatarUrl,
                                -1,
                                memberParam.nickNameInCircle, "");
                        startActivity(intent);
                        CircleDetailActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                }
            });
            return convertView;
        }

    }

    /**
     * 在成员列表末尾添加加号项，群主另外添加减号项
     */
    private List<YdtCircleMemberParam> getMembersIsOwner(List<YdtCircleMemberParam> memberList) {
        // Builds a new list, so the appended entries do not touch the circle's own list. A null
        // memberList makes addAll throw NullPointerException.
        List<YdtCircleMemberParam> memberParams = new ArrayList<YdtCircleMemberParam>();
        memberParams.addAll(memberList);

        // 给成员列表上加号
        YdtCircleMemberParam memberParamAdd = new YdtCircleMemberParam();
        memberParamAdd.memberId = NICKNAME_IN_CIRCLE_ADD;
        memberParams.add(memberParamAdd);

        // 判断删除
        if (mUserID.equals(mCircleParam.mOwnerId)) {
            // 给成员列表下减号
            YdtCircleMemberParam memberParamDelete = new YdtCircleMemberParam();
            memberParamDelete.memberId = NICKNAME_IN_CIRCLE_DELETE;
            // Only the owner gets the delete cell, matching the owner check used in initView.
            memberParams.add(memberParamDelete);
        }
        return memberParams;
    }

    /**
     * The column count is fixed at 4 here regardless of the grid's own setting. The method
     * measures the first item of each row with unspecified constraints (measure(0,0)) and adds one
     * vertical spacing per row. For example, 6 items start rows at index 0 and 4, giving 2 × item
     * height + 2 × spacing. getVerticalSpacing needs API 16, hence the TargetApi annotation.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void setListViewHeightBasedOnChildren(GridView gridView) {
        ListAdapter listAdapter = gridView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        // 一行个数
        int col = 4;
        int totalHeight = 0;
        int verticalSpacing = 0;
        for (int i = 0; i < listAdapter.getCount(); i = i + col) {
            // 获取每一行首个item
            View listItem = listAdapter.getView(i, null, gridView);
            listItem.measure(0, 0);
            // 获取item的高度和
            totalHeight += listItem.getMeasuredHeight();
            verticalSpacing += gridView.getVerticalSpacing();

        }
        // 获取gridview的布局参数
        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        // 设置高度
        params.height = totalHeight + verticalSpacing;
        // 设置参数
        gridView.setLayoutParams(params);
    }
}
