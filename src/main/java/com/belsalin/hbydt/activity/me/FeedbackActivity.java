/*
 * Chat-style feedback screen built on the Umeng feedback SDK's default Conversation. onCreate
 * loads the stored replies into ReplyAdapter, scrolls to the newest one and starts a sync loop
 * that repeats every 10 seconds; the loop is stopped in onStop and restarted in onRestart. Sending
 * adds a user reply, refreshes the list, syncs, and then uploads the user's name as contact info
 * on a background thread. The adapter takes its row count and view types from the conversation. It
 * inflates separate layouts for developer and user replies and shows a timestamp only where there
 * is a long gap before the next reply.
 */
package com.belsalin.hbydt.activity.me;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;
import com.belsalin.hbydt.activity.MainActivity;
import com.belsalin.hbydt.manager.account.AccountInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.SyncListener;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.Reply;
import com.umeng.fb.model.UserInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedbackActivity extends BaseActivity {

	private EditText inputEdit;
	private ListView mListView;
	private ReplyAdapter adapter;
	private TextView sendBtn;
	/**
	 * ReplyAdapter's count, items and view types are all read from this conversation on each call.
	 */
	private Conversation mComversation;
	private FeedbackAgent mAgent;
	private Context mContext;
	private DisplayImageOptions mOptions;
	private AccountInfo mAccountInfo;
	private Handler mHandler;
    private Runnable mRunnable;
	ImageView mTitleleftImage;
	private UserInfo mInfo;
	Map<String, String> contact;
	static final String USER_NAME = "用户名"; /* 为用户设置的key, 用来收集用户反馈信息 */
	private String userName = "";
	
	/**
	 * getItemViewType must return a value from 0 up to VIEW_TYPE_COUNT - 1, so the user and
	 * developer constants have to stay inside that range.
	 */
	private final int VIEW_TYPE_COUNT = 2;
	private final int VIEW_TYPE_USER = 0;
	private final int VIEW_TYPE_DEV = 1;

	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		mContext = this;
        // Portraits are cached in memory, drawn cropped to a circle and decoded as RGB_565, which
        // uses 2 bytes per pixel and has no alpha.
        mOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.displayer(new CircleBitmapDisplayer())
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
        
        MainActivity.isShowFeedback = true;
		mAgent = new FeedbackAgent(this);
        // 获取对话，首次使用时初始化FeedbackAgent对象
		mComversation = mAgent.getDefaultConversation();
		// 获取用户信息
		mInfo = mAgent.getUserInfo();
		initView();
		List<Reply> listReplys = mComversation.getReplyList();
		List<Reply> newListReplys = getNewList(listReplys);
		adapter = new ReplyAdapter(newListReplys);
		mListView.setAdapter(adapter);
		// getView reads mAccountInfo, and the ListView lays out its rows only after onCreate
		// returns, so this assignment comes in time even though setAdapter runs first.
		mAccountInfo = mAccount.getCurrentAccount();
		scrollMyListViewToBottom();
		
		mHandler = new Handler();
        // The runnable posts itself again after each sync, giving one sync every 10 * 1000 = 10000
        // ms. removeCallbacks in onStop and onDestroy ends the loop; onRestart starts it again.
        mRunnable = new Runnable() {
            public void run() {                
                sync();                
                mHandler.postDelayed(this, 10 * 1000);
            }           
        };        
        // The first sync happens 10 seconds after creation, not at once.
        mHandler.postDelayed(mRunnable, 10 * 1000);
	};
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
	}
	
	/**
     * 去除 reply_id 重复的回复
     */
    private List<Reply> getNewList(List<Reply> listReplys) {
        for (int i = 0; i < listReplys.size() - 1; i++) {
            // j counts down, so removing index j does not shift the indexes still to be checked;
            // the outer bound is read again after each removal.
            for (int j = listReplys.size() - 1; j > i; j--) {
            	String reply_id_j = listReplys.get(j).reply_id;
            	String reply_id_i = listReplys.get(i).reply_id;
            	if (reply_id_j.equals(reply_id_i)) {
            		listReplys.remove(j); 
                }
            } 
        }
        return listReplys;
    }
	
	@Override
	protected void onDestroy() {
		mHandler.removeCallbacks(mRunnable);
		super.onDestroy();
	}
	
	@Override
	protected void onStop() {
		mHandler.removeCallbacks(mRunnable);
		super.onStop();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// The pending run is removed first so that restarting never leaves two copies of the loop
		// queued.
		mHandler.removeCallbacks(mRunnable);
		mHandler.postDelayed(mRunnable, 10 * 1000);
	}
	
	private void initView() {
		mTitleleftImage = (ImageView)findViewById(R.id.title_left);
		mTitleleftImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FeedbackActivity.this.finish();
				FeedbackActivity.this.overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
			}
		});
	 	mListView = (ListView) findViewById(R.id.fb_reply_list);
	 	sendBtn = (TextView) findViewById(R.id.fb_send_btn);
		inputEdit = (EditText) findViewById(R.id.fb_send_content);
		sendBtn.setOnClickListener(new OnClickListener() {
 
			@Override
			public void onClick(View v) {
				String content = inputEdit.getText().toString();
				// The text is already copied into content, so the box can be cleared before the
				// empty check.
				inputEdit.getEditableText().clear();
				if (!TextUtils.isEmpty(content)) {
					mComversation.addUserReply(content);
					// The refresh and scroll are posted so that they run after the conversation
					// has the new user reply.
					mListView.post(new Runnable() {
						@Override
						public void run() {
							adapter.notifyDataSetChanged();
							scrollMyListViewToBottom();
						}
					});
					sync();
                    // The user info is re-sent with every message, so the server-side contact info
                    // keeps the current user name.
                    sendUserInfo();
				}
			}
		});
	}


	private void sync(){
		mComversation.sync(new SyncListener() {
			@Override
			public void onReceiveDevReply(final List<Reply> replyList) {
				// The list is refreshed on every sync result, but it only scrolls to the bottom
				// when at least one developer reply arrived.
				adapter.notifyDataSetChanged();
				
				if(replyList != null && replyList.size() >= 1){
					scrollMyListViewToBottom();
				}
			}
			
			@Override
			public void onSendUserReply(final List<Reply> replyList) {	
			}
		});
	}

    public void sendUserInfo() {
        // mInfo and contact are made non-null on the UI thread before the background thread
        // touches them.
        if (mInfo == null)
        {
            mInfo = new UserInfo();
        }
        contact = mInfo.getContact();
        if (contact == null) {
            contact = new HashMap<String, String>();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
            	// getUserName writes the userName field from this background thread, and the next
            	// line reads it there.
            	getUserName();
                contact.put(USER_NAME, userName);
                mInfo.setContact(contact);
                mAgent.setUserInfo(mInfo);
                mAgent.updateUserInfo();
            }
        }).start();

    }

    public void getUserName() {
            // Account type 2 takes the login name from a fresh getCurrentAccount() call, type 1
            // uses a fixed label, and any other type uses the login name cached in mAccountInfo.
            if (mAccountInfo.accountType == 2) {
                userName = mAccount.getCurrentAccount().loginName;
            } else if (mAccountInfo.accountType == 1) {
                userName = "快速查看账户";
            } else {
                userName = mAccountInfo.loginName;
        }
    }

    private void scrollMyListViewToBottom() {
		mListView.post(new Runnable() {
			@Override
			public void run() {
				// Posting waits for the ListView to pick up adapter changes; with zero replies the
				// selection index is -1.
				mListView.setSelection(adapter.getCount() - 1);
			}
		});
	}
    
	class ReplyAdapter extends BaseAdapter{ 
		List<Reply> mReplys = new ArrayList<Reply>();
		
		public ReplyAdapter(List<Reply> mDatas) {
			mReplys = mDatas;
		}

		@Override
		public int getCount() {
			
			return mComversation.getReplyList().size();
		}

		@Override
		public Object getItem(int position) {
			return mComversation.getReplyList().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return VIEW_TYPE_COUNT;
		}

		@Override
		public int getItemViewType(int position) {
			Reply reply = mComversation.getReplyList().get(position);
			// Developer replies get type 1 and all others type 0, so a recycled convertView always
			// comes from a row of the same kind.
			if ("dev_reply".equals(reply.type)) {
				return VIEW_TYPE_DEV;
			} else {
				return VIEW_TYPE_USER;
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Reply reply = mReplys.get(position);
			ViewHolder holder = null;
			// A new view is inflated only when there is nothing to recycle; because of
			// getItemViewType, a reused view already has the right layout and a ViewHolder in its
			// tag.
			if(convertView == null){
				if ("dev_reply".equals(reply.type)) {
					convertView = LayoutInflater.from(mContext).inflate(R.layout.custom_fb_dev_reply, null);
				}else {
					convertView = LayoutInflater.from(mContext).inflate(R.layout.custom_fb_user_reply, null);
				}
				holder = new ViewHolder();
				holder.replyContent = (TextView)convertView.findViewById(R.id.fb_reply_content);
				holder.replyProgressBar = (ProgressBar)convertView.findViewById(R.id.fb_reply_progressBar);
				holder.replyStateFailed = (ImageView)convertView.findViewById(R.id.fb_reply_state_failed);
				holder.replyData = (TextView) convertView.findViewById(R.id.fb_reply_date);
				holder.userPortrait = (ImageView) convertView.findViewById(R.id.user_portrait);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
		    //判断类型
			holder.replyContent.setText(reply.content);
			// Only user replies show a send state: "not_sent" shows the failed icon and "sending"
			// shows the progress bar. Each indicator is hidden otherwise, because recycled rows
			// may still be showing it.
			if(!"dev_reply".equals(reply.type)){
				//判断状态 未发送> 失败 重新发送
				if("not_sent".equals(reply.status)){ 
					holder.replyStateFailed.setVisibility(View.VISIBLE);
				}else {
					holder.replyStateFailed.setVisibility(View.GONE);
				}
				//发送 > loading..
				if("sending".equals(reply.status)){
					holder.replyProgressBar.setVisibility(View.VISIBLE);
				}else {
					holder.replyProgressBar.setVisibility(View.GONE);
				}
				
				if(mAccountInfo.accountType == 1){
					ImageLoader.getInstance().displayImage("drawable://"+R.drawable.me_default_portrait, holder.userPortrait, mOptions);
				}
				else {
					ImageLoader.getInstance().displayImage(mAccountInfo.avatarUrl, holder.userPortrait, mOptions);
				}
			} else {
				ImageLoader.getInstance().displayImage("drawable://"+R.drawable.kf_icon_default, holder.userPortrait, mOptions);
			}
			
			// The date is hidden first because a recycled row may still be showing one. The last
			// row never shows a date, since it has no next reply to compare with.
			holder.replyData.setVisibility(View.GONE);
			if (position + 1 < mComversation.getReplyList().size()) {
				//与下一条信息的时间间隔超过1000000毫秒时才显示时间
				Reply nextReply = mComversation.getReplyList().get(position + 1);
				// The date shows only when the next reply came more than 1000000 ms later. For
				// example, replies created at 0 and 1200000 differ by 1200000, so the first row
				// shows its time, while a gap of 600000 leaves it hidden.
				if(nextReply.created_at - reply.created_at > 1000000) {
					Date replyTime = new Date(reply.created_at); 
					SimpleDateFormat  sdf = new   SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
					holder.replyData.setText(sdf.format(replyTime));
					holder.replyData.setVisibility(View.VISIBLE);
				}
			}
		    
		return convertView;
		}
		
		class ViewHolder{
			TextView replyContent;
			TextView replyData;
			ProgressBar replyProgressBar;
			ImageView replyStateFailed;
			ImageView userPortrait;
		}
	}
	
}
