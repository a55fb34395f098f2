/*
 * Shows the signed-in user's conversation list as a tab, with title-bar buttons for the friends
 * list and an add menu, plus a marker for pending friend entries. Each time the tab becomes
 * visible, showView rebuilds the screen from the communication layer. A local-broadcast receiver
 * is then registered so chat, friend and circle changes rebuild it again, and it is unregistered
 * when the tab is hidden. A local account gets a go-to-login placeholder whose action logs out.
 * MessageAdapter binds each Conversation to a row, turning message types and codes into readable
 * previews and turning timestamps into relative labels through getLastMsgTime and daysBetween.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseFragment;
import com.belsalin.hbydt.activity.login.LoginYdtActivity;
import com.belsalin.hbydt.manager.callback.FinishCallback;
import com.belsalin.hbydt.manager.communication.Circle;
import com.belsalin.hbydt.manager.communication.Conversation;
import com.belsalin.hbydt.manager.communication.Friend;
import com.belsalin.hbydt.util.Log;
import com.belsalin.hbydt.widget.NoContentView;
import com.belsalin.hbydt.widget.PromptDialog;
import com.belsalin.hbydt.widget.YdtPopupWindow;
import com.belsalin.hbydt.widget.YdtTwinklingHeadView;
import com.belsalin.ydtsdk.YdtCircleMemberParam;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainFriendFragment extends BaseFragment {
    private final static String TAG = MainFriendFragment.class.getSimpleName();

    /**
     * Marker beside the friends button, visible while getFriendsByFlag(2) returns a non-empty
     * list.
     */
    ImageView mRedOval;
    ListView mMessageList;
    View mMsgListHeaderView;
    View mAddBtn;
    View mFriendsBtn;
    NoContentView mNoFriendView;
    /**
     * One instance for the fragment's lifetime, so the unregister call in onUserInvisibleHint
     * receives the same object that onUserVisibleHint registered.
     */
    UpdateUIBroadcastReceiver mBroadcastReceiver;
    TwinklingRefreshLayout mTwinklingRefreshLayout;

    /**
     * showView replaces this with whatever list the communication layer returns, and the adapter
     * is handed that same reference.
     */
    List<Conversation> mConversations = new ArrayList<Conversation>();

    /**
     * Codes held in mLastMsg of a type-11 conversation; getView compares against these three to
     * choose a preview string, and any other text is shown as stored.
     */
    static final String TYPE_JOIN_CIRCLE = "0x100";
    static final String TYPE_LEAVE_CIRCLE = "0x101";
    static final String TYPE_SHARE_DEVICE = "0x102";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        // Built in onCreate rather than on each visibility change, because registration and
        // unregistration must pair up on one object.
        mBroadcastReceiver = new UpdateUIBroadcastReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_friend, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.i(TAG, "onViewCreated");
        // All view fields are looked up here, and showView reads them, so showView must not run
        // before this point.
        initView(view);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
    }

    @Override
    public void onUserInvisibleHint() {
        super.onUserInvisibleHint();
        Log.i(TAG, "onUserInvisibleHint");
        // Stops broadcasts from rebuilding the list while the tab is hidden; the next
        // onUserVisibleHint rebuilds it and registers again.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public void onUserVisibleHint() {
        super.onUserVisibleHint();
        Log.i(TAG, "onUserVisibleHint");
        // Rebuilds first, so changes that happened while the tab was hidden and unregistered still
        // appear.
        showView();
        List<Friend> mApplyFriends = mCommunication.getFriendsByFlag(2);
        if (mApplyFriends == null || mApplyFriends.size() == 0)
            mRedOval.setVisibility(View.GONE);
        else
            mRedOval.setVisibility(View.VISIBLE);
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_chat_message");
        filter.addAction("action_friend_changed");
        filter.addAction("action_circle_changed");
        // All three actions lead to the same showView rebuild in UpdateUIBroadcastReceiver.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, filter);
    }

    private void initView(View view) {
        View titleFriend = view.findViewById(R.id.title_friend);
        mMessageList = (ListView) view.findViewById(R.id.message_list);
        LayoutInflater inflater = LayoutInflater.from(view.getContext());
        // Inflated against the list only for layout params, then attached as a header row; it is
        // added here, before showView ever calls setAdapter.
        mMsgListHeaderView = inflater.inflate(R.layout.item_search_listview_header, mMessageList, false);
        mMessageList.addHeaderView(mMsgListHeaderView);
        titleFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 当前是消息列表
                if (mMessageList.getVisibility() == View.VISIBLE)
                    try {
                        // Only acts while the conversation list is shown; any exception from
                        // scrolling is printed and swallowed so a title tap cannot crash the tab.
                        scrollToTop();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            }
        });
        mFriendsBtn = view.findViewById(R.id.title_friends);
        mFriendsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), FriendsListActivity.class);
                startActivity(intent);
                // Slide-in from the right, matching the animation used when a conversation row
                // opens a chat.
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
        mRedOval = (ImageView) view.findViewById(R.id.new_friend);
        mAddBtn = view.findViewById(R.id.title_add);
        mAddBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new popup menu per tap, given mAccount and anchored below the add button.
                YdtPopupWindow menuWindow = new YdtPopupWindow(getActivity(), mAccount);
                menuWindow.showAsDropDown(v);
            }
        });
        mNoFriendView = (NoContentView) view.findViewById(R.id.no_friend);
        // In the local-account state this button reads go-to-login; in the empty-conversation
        // state showView hides it.
        mNoFriendView.mNoContentAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final PromptDialog dlg = PromptDialog.show(v.getContext(), R.string.logout, false);
                // The callback ignores errCode, so the dialog closes, the login screen opens and
                // the host activity finishes whether or not logout succeeded.
                mAccount.logoutAccount(new FinishCallback() {
                    @Override
                    public void onFinish(int errCode, Object tag) {
                        dlg.dismiss();
                        Intent intent = new Intent(getActivity(), LoginYdtActivity.class);
                        startActivity(intent);
                        getActivity().finish();
                        getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
                    }
                }, null);
            }
        });
        View searchLayout = mMsgListHeaderView.findViewById(R.id.search_friend_layout);
        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Animates the tapped search bar into the next screen as a shared element named
                // "TRANSITION_IMAGE".
                ActivityOptionsCompat ao = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        getActivity(), v, "TRANSITION_IMAGE");
                Intent intent = new Intent(getActivity(), SearchLocalFriendsActivity.class);
                intent.putExtra("is_come_from_circle", false);
                ActivityCompat.startActivity(getActivity(),intent, ao.toBundle());
            }
        });

        mTwinklingRefreshLayout = (TwinklingRefreshLayout) view.findViewById(R.id.refresh_msg_list);
        YdtTwinklingHeadView headView = new YdtTwinklingHeadView(getActivity());
        mTwinklingRefreshLayout.setHeaderView(headView);
        // Only pull-down refresh is used; the remaining overrides just defer to the adapter base
        // class.
        mTwinklingRefreshLayout.setEnableLoadmore(false);

        mTwinklingRefreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onPullingDown(TwinklingRefreshLayout refreshLayout, float fraction) {
                super.onPullingDown(refreshLayout, fraction);
            }

            @Override
            public void onRefresh(final TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                // A pull does not reload any data; it only keeps the refresh header showing for a
                // fixed delay, with a new Timer for each pull.
                final Timer timer = new Timer();
                TimerTask task = new TimerTask() {

                    @Override
                    public void run() {
                        // TimerTask runs on the Timer's own thread, so finishRefreshing is posted
                        // to the UI thread through a view; cancel then ends that thread after its
                        // single run.
                        mAddBtn.post(new Runnable() {
                            @Override
                            public void run() {
                                mTwinklingRefreshLayout.finishRefreshing();
                            }
                        });
                        timer.cancel();
                    }
                };

                // 1500 ms, so the header collapses about one and a half seconds after the pull.
                timer.schedule(task, 1500);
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
     * Chooses one of three states: a local-account placeholder, an empty-conversation placeholder,
     * or the populated list. It sets visibilities explicitly in each branch, because it runs
     * repeatedly on visibility changes and broadcasts.
     */
    void showView() {
        // Local accounts get no conversations: list, refresh layout and both title buttons are
        // hidden in favour of the login prompt.
        if (mAccount.getCurrentAccount().isLocalAccount()) {
            mNoFriendView.mNoContentDescription.setText(R.string.not_supported);
            mNoFriendView.mNoContentImage.setImageResource(R.drawable.no_login);
            mNoFriendView.mNoContentAction.setText(R.string.go_to_login);
            mNoFriendView.setVisibility(View.VISIBLE);
            mMessageList.setVisibility(View.GONE);
            mTwinklingRefreshLayout.setVisibility(View.GONE);
            mAddBtn.setVisibility(View.GONE);
            mFriendsBtn.setVisibility(View.GONE);
        }
        else {
            mAddBtn.setVisibility(View.VISIBLE);
            mFriendsBtn.setVisibility(View.VISIBLE);
            // History is loaded before the conversations are read, so the returned list includes
            // it.
            mAccount.getCommunication().loadHistoryOpenChater();
            mConversations = mAccount.getCommunication().getAllConversations();
            // With no conversations, the placeholder shows a no-message text and hides its action
            // button, which only the local-account state uses.
            if (mConversations == null || mConversations.size() == 0) {
                mNoFriendView.setVisibility(View.VISIBLE);
                mNoFriendView.mNoContentDescription.setText(R.string.no_message);
                mNoFriendView.mNoContentImage.setImageResource(R.drawable.no_dialogue);
                mNoFriendView.mNoContentAction.setVisibility(View.GONE);
                mMessageList.setVisibility(View.GONE);
                mTwinklingRefreshLayout.setVisibility(View.GONE);
            } else {
                mNoFriendView.setVisibility(View.GONE);
                mTwinklingRefreshLayout.setVisibility(View.VISIBLE);
                mMessageList.setVisibility(View.VISIBLE);
                // A fresh adapter on every rebuild, bound to the list just fetched, rather than
                // notifying an existing one.
                MessageAdapter messageAdapter = new MessageAdapter(getActivity(), mConversations);
                mMessageList.setAdapter(messageAdapter);
            }
        }
        // Runs in both account branches, so the marker is refreshed on every rebuild.
        List<Friend> mApplyFriends = mCommunication.getFriendsByFlag(2);
        if (mApplyFriends == null || mApplyFriends.size() == 0)
            mRedOval.setVisibility(View.GONE);
        else
            mRedOval.setVisibility(View.VISIBLE);
    }

    /**
     * Maps a millisecond timestamp to a label by calendar-day distance from now: 0 gives "HH:mm",
     * 1 yesterday, 2 the day before yesterday, more than 2 "MM-dd". Example: a message from 09:05
     * today shows "09:05"; one from five days ago shows its month and day.
     */
    private String getLastMsgTime(long lastMsgTime){
        String msgTime = "";
        Date now = new Date();
        Date msgDate = new Date(lastMsgTime);
        int days = daysBetween(msgDate,now);
        // A timestamp on a later calendar day than now gives a negative count, matches no branch,
        // and returns the empty string.
        if(days == 0) {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            msgTime = sdf.format(msgDate);
        }else if(days == 1) {
            msgTime = getResources().getString(R.string.yesterday);
        }else if(days == 2){
            msgTime = getResources().getString(R.string.before_yesterday);
        }else if(days > 2){
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd");
            msgTime = sdf.format(msgDate);
        }
        return msgTime;
    }

    /**
     * Both dates are cut to local midnight by format/parse, then the difference is divided by
     * 86,400,000 ms and rounded, so a 23- or 25-hour day at a clock change counts as 1. Example:
     * 23:50 yesterday and 00:10 today are 20 minutes apart but count as 1 day. The format output
     * always parses back, so the catch leaves the dates unchanged only in theory.
     */
    private int daysBetween(Date smdate,Date bdate) {
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
        try {
            smdate=sdf.parse(sdf.format(smdate));
            bdate=sdf.parse(sdf.format(bdate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(smdate);
        long time1 = cal.getTimeInMillis();
        cal.setTime(bdate);
        long time2 = cal.getTimeInMillis();
        long between_days=Math.round((time2-time1)/(double)(1000*3600*24));
        // Converts the long through a string, so a value outside int range would throw
        // NumberFormatException instead of wrapping.
        return Integer.parseInt(String.valueOf(between_days));
    }

    /**
     * Position 0 is the search header, added without data, so getItemAtPosition returns null
     * there. The loop therefore scrolls the first conversation row to the top, leaving the header
     * above it. With no conversations the loop ends without scrolling.
     */
    void scrollToTop() {
        for (int i = 0; i < mMessageList.getCount(); i++) {
            Object item = mMessageList.getItemAtPosition(i);
            if (item != null) {
                mMessageList.smoothScrollToPositionFromTop(i, 0);
                break;
            }
        }
    }

    /**
     * Every listened action triggers the same full rebuild; actions not in the switch are ignored.
     */
    private class UpdateUIBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "action_chat_message":
                case "action_friend_changed":
                case "action_circle_changed":
                    showView();
                    break;
            }
        }
    }

    /**
     * Binds conversations to rows by position; positions here exclude the search header, because
     * ListView offsets them itself.
     */
    public class MessageAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        List<Conversation> items;

        public MessageAdapter(Context context, List<Conversation> conversations) {
            this.mInflater = LayoutInflater.from(context);
            items = conversations;
        }

        @Override
        public int getCount() {
            // Treats a null list as empty, so a null from getAllConversations cannot crash
            // getCount.
            return items == null || items.size() == 0 ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            // No bounds check; callers pass positions below getCount.
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are all 0 and are not used by this fragment.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                // Inflated with a null parent, so the row root's own layout params are dropped and
                // the list supplies defaults.
                convertView = mInflater.inflate(R.layout.message_list_item, null);

                viewHolder.messageImg = (ImageView) convertView.findViewById(R.id.head_img);
                viewHolder.messageName = (TextView) convertView.findViewById(R.id.message_name_text);
                viewHolder.messageContext = (TextView) convertView.findViewById(R.id.message_context_text);
                viewHolder.timeText = (TextView) convertView.findViewById(R.id.time_text);
                viewHolder.bottomLine = (ImageView) convertView.findViewById(R.id.bootom_line);
                viewHolder.bottomLine_full = (ImageView) convertView.findViewById(R.id.bootom_line_full);
                viewHolder.headLine = (ImageView) convertView.findViewById(R.id.header_line);
                viewHolder.msgNum = (ImageView) convertView.findViewById(R.id.msg_num);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Rows are recycled, so both branches set both dividers. Example: with 3 items,
            // position 2 gets the full-width line and positions 0 and 1 get the short one.
            if (position == items.size() - 1) {
                viewHolder.bottomLine.setVisibility(View.GONE);
                viewHolder.bottomLine_full.setVisibility(View.VISIBLE);
            } else {
                viewHolder.bottomLine.setVisibility(View.VISIBLE);
                viewHolder.bottomLine_full.setVisibility(View.GONE);
            }
            // Only the first row draws the top line, again set in both branches for recycled
            // views.
            if (position == 0) {
                viewHolder.headLine.setVisibility(View.VISIBLE);
            } else {
                viewHolder.headLine.setVisibility(View.GONE);
            }

            final Conversation conversation = items.get(position);
            viewHolder.messageName.setText(conversation.mFriendNickName);
            // A plain unread indicator: the count itself is not shown, only whether it is above
            // zero.
            if (conversation.mUnreadNum > 0) {
                viewHolder.msgNum.setVisibility(View.VISIBLE);
            } else {
                viewHolder.msgNum.setVisibility(View.GONE);
            }
            String lastMsg = conversation.mLastMsg;
            // Type 1 and 2 previews become fixed picture and voice labels, type 11 decodes the
            // codes above, and other types show mLastMsg unchanged.
            switch (conversation.mMsgType) {
                case 1:
                    lastMsg = getResources().getString(R.string.last_msg_pic);
                    break;
                case 2:
                    lastMsg = getResources().getString(R.string.last_msg_voice);
                    break;
                case 11:
                    if (TYPE_JOIN_CIRCLE.equals(lastMsg)) {
                        lastMsg = getResources().getString(R.string.join_circle);
                    } else if (TYPE_LEAVE_CIRCLE.equals(lastMsg)) {
                        lastMsg = getResources().getString(R.string.sign_out_circle);
                    } else if (TYPE_SHARE_DEVICE.equals(lastMsg)) {
                        // In a circle chat the sharer is named by nickNameInCircle; without the
                        // circle or the member, the share text appears with no name.
                        if (conversation.mChatType == 1) {
                            Circle circle = mAccount.getCommunication().getCircleById(conversation.mConversationId);
                            YdtCircleMemberParam param = circle == null ? null : circle.getMemberById(conversation.mFromUserId);
                            if (param != null)
                                lastMsg = "\"" + param.nickNameInCircle + "\"" + getResources().getString(R.string.share_to_others);
                            else
                                lastMsg = getResources().getString(R.string.share_to_others);
                        }
                        else {
                            // In a one-to-one chat, a share the current user sent shows their own
                            // nickname in quotes; otherwise the friend's display name, or no name
                            // when the friend is unknown.
                            if (conversation.mFromUserId.equals(mAccount.getCurrentAccount().accountId)) {
                                lastMsg = "\"" + mAccount.getCurrentAccount().nickname + "\"" +
                                        getResources().getString(R.string.share_to_others);
                            }
                            else {
                                Friend friend = mAccount.getCommunication().getFriendById(conversation.mFromUserId);
                                if (friend != null)
                                    lastMsg = "\"" + friend.getFriendShowName() + "\"" + getResources().getString(R.string.share_to_others);
                                else
                                    lastMsg = getResources().getString(R.string.share_to_others);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
            viewHolder.messageContext.setText(lastMsg);
            // Computed on each bind, so "today" and "yesterday" labels stay relative to when the
            // row is drawn.
            String lastMsgTime = getLastMsgTime(conversation.mLastMsgTime);
            viewHolder.timeText.setText(lastMsgTime);
            String avatarUrl = conversation.mAvatarUrl;
            // A null URL gets the group-list drawable; both paths use circle cropping so all
            // avatars look alike.
            if(avatarUrl == null){
                Glide.with(MainFriendFragment.this).load(R.drawable.label_grouplist).apply(RequestOptions.circleCropTransform()).into(viewHolder.messageImg);
            }
            else {
                // A failed URL load falls back to default_image, also circle-cropped.
                Glide.with(MainFriendFragment.this).load(avatarUrl)
                        .error(Glide.with(MainFriendFragment.this).load(R.drawable.default_image).apply(RequestOptions.circleCropTransform()))
                        .apply(RequestOptions.circleCropTransform())
                        .into(viewHolder.messageImg);
            }
            // The listener is reattached on every bind, so a recycled row always opens the
            // conversation it currently shows.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String intentCode = "";
                    // Chat type 0 opens by "user_id" and 1 by "circleId"; if the friend or circle
                    // is not found locally, the tap does nothing.
                    if (conversation.mChatType == 0) {
                        intentCode = "user_id";
                        Friend friend = mCommunication.getFriendById(conversation.mConversationId);
                        if (friend == null)
                            return;
                    }
                    else if (conversation.mChatType == 1) {
                        intentCode = "circleId";
                        Circle circle = mCommunication.getCircleById(conversation.mConversationId);
                        if (circle == null)
                            return;
                    }
                    Intent intent = new Intent(getActivity(), ChatActivity.class);
                    intent.putExtra(intentCode, conversation.mConversationId);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    // Marked read after the chat opens; this row's unread dot changes only when
                    // showView next rebuilds the list.
                    mAccount.getCommunication().markMsgAsRead(conversation.mChatType, conversation.mConversationId);
                }
            });
            return convertView;
        }

        /**
         * Caches the row's views on its tag so recycled rows skip the findViewById lookups.
         */
        public class ViewHolder {
            ImageView messageImg;
            TextView messageName;
            TextView messageContext;
            TextView timeText;
            ImageView bottomLine;
            ImageView headLine;
            ImageView msgNum;
            ImageView bottomLine_full;
        }
    }

}
