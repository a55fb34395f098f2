/*
 * Shows the friend requests that getFriendsByFlag(2) returns and lets the user accept each one, or
 * swipe its row to refuse it. The list is loaded in onCreate. It is reloaded on each onResume and
 * on each local "action_friend_changed" broadcast that arrives while the activity is resumed, and
 * every reload builds a new adapter over the fresh list. Accepting or refusing goes through
 * mCommunication behind a PromptDialog that the callback dismisses. On success the entry is
 * removed from mFriends in place and the adapter is notified. The activity is also the swipe
 * listener for every row and tracks open rows in unClosedSwipeView so that opening one closes the
 * others.
 */
package com.belsalin.hbydt.activity.friends;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;
import com.belsalin.hbydt.manager.callback.FinishCallback;
import com.belsalin.hbydt.manager.communication.Communication;
import com.belsalin.hbydt.manager.communication.Friend;
import com.belsalin.hbydt.manager.communication.FriendParam;
import com.belsalin.hbydt.manager.error.ManagerError;
import com.belsalin.hbydt.widget.PromptDialog;
import com.belsalin.hbydt.widget.SwipeView;
import com.belsalin.ydtsdk.YdtFriendInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NewFriendsActivity extends BaseActivity implements SwipeView.OnSwipeStatusChangeListener{
    /**
     * Each reload replaces this list, and it is handed to the adapter built right after, so the
     * adapter's mLists is this same object and removals made here change what that adapter shows.
     */
    public List<Friend> mFriends;
    ListView mNewFriendsList;
    NewFriendsAdapter mFriendsAdapter;
    View mNewFriendListLayout;
    TextView mNoFriendView;
    /**
     * A new receiver is made in each onResume and unregistered in onPause, so broadcasts only
     * reach it while the activity is resumed.
     */
    UpdateUIBroadcastReceiver mBroadcastReceiver;
    /**
     * Only the dialog for the most recent accept or refuse is held here; the callback and
     * onDestroy both dismiss it and set it to null.
     */
    private PromptDialog mPromptDlg;
    /**
     * Rows that are open or being swiped. Each row is tracked at most once.
     */
    private ArrayList<SwipeView> unClosedSwipeView = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_friends);
        // Loaded before initView, which reads it to choose between the empty text and the list.
        mFriends = mCommunication.getFriendsByFlag(2);
        initView();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super.onBackPressed so the finishing activity slides out to the right
        // instead of using the default transition.
        this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private void initView(){
        TextView ydtTitle = (TextView) findViewById(R.id.title_center);
        ydtTitle.setText(R.string.friend_new_friends);
        View menuBack = findViewById(R.id.menu_back);
        menuBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mNewFriendListLayout = findViewById(R.id.new_friend_list_layout);
        mNoFriendView = (TextView)findViewById(R.id.no_friend);
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        int screenHeight = metric.heightPixels;
        int mTitleHeight = (int)getResources().getDimension(R.dimen.title_height);
        // Puts the empty text two fifths of the way down the space below the title. For example,
        // 1920 px height and a 144 px title give (1776 * 2) / 5 = 710 px; multiplying before the
        // integer division keeps the lost remainder under one pixel.
        int mNoFriendTop = (screenHeight - mTitleHeight)*2/5;
        // The cast requires the no-friend view's parent to be a LinearLayout, otherwise it throws
        // ClassCastException.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mNoFriendView.getLayoutParams();
        params.setMargins(0, mNoFriendTop, 0, 0);
        mNoFriendView.setLayoutParams(params);

        mNewFriendsList = (ListView)findViewById(R.id.apply_friends_list);
        // The choice between the empty text and the list is made here from the list as loaded
        // in onCreate, and again in the receiver after each reload.
        if(mFriends == null || mFriends.size() == 0){
            mNoFriendView.setVisibility(View.VISIBLE);
            mNewFriendListLayout.setVisibility(View.GONE);
        }else{
            mNoFriendView.setVisibility(View.GONE);
            mNewFriendListLayout.setVisibility(View.VISIBLE);
        }
        mFriendsAdapter = new NewFriendsAdapter(NewFriendsActivity.this,mFriends);
        mNewFriendsList.setAdapter(mFriendsAdapter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, since each resume registers a new receiver
        // instance.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        // Only local broadcasts sent through LocalBroadcastManager with exactly this action string
        // reach the receiver.
        intentFilter.addAction("action_friend_changed");
        mBroadcastReceiver = new UpdateUIBroadcastReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, intentFilter);
        // Reloads the requests, since changes broadcast while paused were not received.
        mBroadcastReceiver.onReceive(this, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPromptDlg != null) {
            mPromptDlg.dismiss();
            mPromptDlg = null;
        }
    }

    @Override
    public void onOpen(SwipeView openedSwipeView) {
        // Closes every tracked row except the one just opened, then adds the opened row unless it
        // is already tracked, so it appears in the list at most once.
        for (int i = 0; i < unClosedSwipeView.size(); i++) {
            if (unClosedSwipeView.get(i) != openedSwipeView) {
                unClosedSwipeView.get(i).close();
            }
        }
        if (!unClosedSwipeView.contains(openedSwipeView)) {
            unClosedSwipeView.add(openedSwipeView);
        }
    }

    @Override
    public void onClose(SwipeView closedSwipeView) {
        // remove(Object) does nothing when the row was never tracked.
        unClosedSwipeView.remove(closedSwipeView);
    }

    @Override
    public void onSwiping(SwipeView swipingSwipeView) {
        // A swipe on a row not yet tracked first closes all open rows. The row is then added
        // once.
        if (!unClosedSwipeView.contains(swipingSwipeView)) {
            closeAllOpenedSwipeView();
            unClosedSwipeView.add(swipingSwipeView);
        }
    }

    /**
     * Calls close only on tracked rows whose status is not already Close; rows stay in the list
     * until onClose removes them.
     */
    private void closeAllOpenedSwipeView() {
        for (int i = 0; i < unClosedSwipeView.size(); i++) {
            if (unClosedSwipeView.get(i).getSwipeStatus() != SwipeView.SwipeStatus.Close) {
                unClosedSwipeView.get(i).close();
            }
        }
    }

    private class UpdateUIBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent){
            // The intent is never read, which is why onResume can pass null.
            mFriends = mCommunication.getFriendsByFlag(2);
            mFriendsAdapter = new NewFriendsAdapter(NewFriendsActivity.this,mFriends);
            mNewFriendsList.setAdapter(mFriendsAdapter);
            boolean empty = mFriends == null || mFriends.size() == 0;
            mNoFriendView.setVisibility(empty ? View.VISIBLE : View.GONE);
            mNewFriendListLayout.setVisibility(empty ? View.GONE : View.VISIBLE);
        }
    }

    /* 申请添加的公用的适配器*/
    public class NewFriendsAdapter extends BaseAdapter {

        private Context mContext;
        private List<Friend> mLists;

        public NewFriendsAdapter(Context c, List<Friend> list) {
            mContext = c;
            mLists = list;
        }

        public int getCount() {
            // Returns 0 for a null or empty list, so the list never asks getView for rows of a
            // null list.
            return (mLists != null && mLists.size() > 0) ? mLists.size() : 0;
        }

        public Object getItem(int relativePosition) {
            return mLists.get(relativePosition);
        }

        public long getItemId(int relativePosition) {
            // The id is the position, so after an entry is removed the rows below it take new ids.
            return relativePosition;
        }

        class ViewHolder {
            SwipeView mSwipeView;
            ImageView mUserImg;
            Button mAddBtn;
            TextView mUserNameText;
            TextView mDeleteBtn;
            ImageView bottomLine;
            ImageView bottomLine_full;
            ImageView headLine;
            TextView mApplyDecs;
        }

        /**
         * Rows are recycled through the ViewHolder stored as the tag, so every visibility, text,
         * image and listener below is set again on each call so that nothing is left over from the
         * row's earlier position.
         */
        public View getView(final int relativePosition, View convertView, ViewGroup parent) {
            LayoutInflater mInflater = LayoutInflater.from(mContext);
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = mInflater.inflate(
                        R.layout.new_friends_list_item, null);

                viewHolder.mSwipeView = (SwipeView) convertView.findViewById(R.id.friends_swipeview);
                viewHolder.mUserImg = (ImageView) convertView.findViewById(R.id.user_img);
                viewHolder.mAddBtn = (Button) convertView.findViewById(R.id.add_new_friend);
                viewHolder.mUserNameText = (TextView) convertView.findViewById(R.id.new_user_name);
                viewHolder.mDeleteBtn = (TextView) convertView.findViewById(R.id.delete);
                viewHolder.bottomLine = (ImageView) convertView.findViewById(R.id.bootom_line);
                viewHolder.bottomLine_full = (ImageView) convertView.findViewById(R.id.bootom_line_full);
                viewHolder.headLine = (ImageView) convertView.findViewById(R.id.header_line);
                viewHolder.mApplyDecs = (TextView) convertView.findViewById(R.id.new_user_autograph);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // With three requests, position 0 shows the header line and the short bottom line,
            // position 1 the short line only, and position 2 the full-width bottom line.
            if (relativePosition == mLists.size()-1) {
                viewHolder.bottomLine.setVisibility(View.GONE);
                viewHolder.bottomLine_full.setVisibility(View.VISIBLE);
            } else {
                viewHolder.bottomLine.setVisibility(View.VISIBLE);
                viewHolder.bottomLine_full.setVisibility(View.GONE);
            }
            if(relativePosition == 0) {
                viewHolder.headLine.setVisibility(View.VISIBLE);
            }else {
                viewHolder.headLine.setVisibility(View.GONE);
            }

            Friend friend = mLists.get(relativePosition);
            String avatarUrl = friend.getFriendParam().avatarUrl;
            String applyDecs = friend.getFriendParam().applyDesc;
            // A null or empty description falls back to the someone_add_you string.
            if(applyDecs != null && !applyDecs.isEmpty()) {
                viewHolder.mApplyDecs.setText(applyDecs);
            } else {
                viewHolder.mApplyDecs.setText(R.string.someone_add_you);
            }

            // If loading the avatar URL fails, Glide's error request loads default_image into the
            // same view.
            Glide.with(NewFriendsActivity.this)
                    .load(avatarUrl)
                    .error(Glide.with(NewFriendsActivity.this)
                            .load(R.drawable.default_image))
                    .into(viewHolder.mUserImg);

            final FriendParam friendParam = mLists.get(relativePosition).getFriendParam();
            // Every row reports to the activity, and fastClose makes a recycled row start closed
            // even if its earlier position was left open.
            viewHolder.mSwipeView.setOnSwipeStatusChangeListener(NewFriendsActivity.this);
            viewHolder.mSwipeView.fastClose();
            viewHolder.mUserNameText.setText(friendParam.friendName);

            viewHolder.mAddBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {// 同意添加

                    mPromptDlg = PromptDialog.show(NewFriendsActivity.this, R.string.translate, false);
                    String friendName = friendParam.friendName;

                    // Accepting sends the friend's name, while refusing below sends the friend's
                    // id.
                    mCommunication.agreeWithFriendsApplication(friendName, "", new Communication.ApplyAndAgreeCallBack() {
                        @Override
                        public void OnApplyAndAgree(int status, YdtFriendInfo ydtFriendsInfo, Object tag) {

                            if (mPromptDlg != null) {
                                mPromptDlg.dismiss();
                                mPromptDlg = null;
                            }

                            // Status 0 is success; any other status is turned into a message by
                            // ManagerError.getErrorMessage and shown as a toast.
                            if (status == 0){
                                String str = getResources().getString(R.string.agree_friend_msg);
                                // A message with the agree_friend_msg text goes to the new
                                // friend's id before the entry is removed locally.
                                mCommunication.sendMessage(0, friendParam.friendId, str, 0, 0L);

                                // Removes every entry with this friendId, duplicates included;
                                // Iterator.remove avoids ConcurrentModificationException while
                                // looping.
                                Iterator<Friend> iterator = mFriends.iterator();
                                while (iterator.hasNext()) {
                                    Friend f = iterator.next();
                                    if (f.getFriendParam().friendId.equals(friendParam.friendId)){
                                        iterator.remove();
                                    }
                                }
                                notifyDataSetChanged();

                                Toast.makeText(NewFriendsActivity.this, getResources().getString(R.string.add_friend_suc), Toast.LENGTH_SHORT).show();

                            }else{
                                String errorMsg = ManagerError.getErrorMessage(NewFriendsActivity.this, status);
                                Toast.makeText(NewFriendsActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                            }
                        }
                    },null);
                }
            });

            viewHolder.mDeleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    mPromptDlg = PromptDialog.show(NewFriendsActivity.this, R.string.translate, false);
                    final String friendId = friendParam.friendId;

                    // A failed refusal only dismisses the dialog and shows no message.
                    mCommunication.refuseFriendApplication(friendId, new FinishCallback() {
                        @Override
                        public void onFinish(int status, Object tag) {

                            if (mPromptDlg != null) {
                                mPromptDlg.dismiss();
                                mPromptDlg = null;
                            }

                            if(status == 0) {
                                // After a successful refusal the request is also deleted through
                                // mCommunication.deleteFriend, in addition to being removed from
                                // the shown list.
                                mCommunication.deleteFriend(friendId);
                                Iterator<Friend> iterator = mFriends.iterator();
                                while (iterator.hasNext()) {
                                    Friend f = iterator.next();
                                    if (f.getFriendParam().friendId.equals(friendId)){
                                        iterator.remove();
                                    }
                                }
                                // View.post queues the refresh on the UI thread's message queue,
                                // so the adapter is notified on the main thread after this
                                // callback returns.
                                mNewFriendsList.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        notifyDataSetChanged();
                                    }
                                });
                            }
                        }
                    },null);
                }
            });

            return convertView;
        }
    }
}
