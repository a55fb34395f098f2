/*
 * Lists the user's friends in an expandable list grouped by index key, with a side AssortView for
 * jumping between groups. The user can pick a friend or open the circle picker to share a device.
 * onCreate reads the friend list and the device serial from the launching intent, then initView
 * builds GroupFriendsAdapter only when there is at least one friend. The adapter files friends
 * into a FriendsPinyinList, sorts keys and groups, and fills the index bar, leaving out a leading
 * "?" key. Both child screens start under request code 50, and a "finish" reply is passed back to
 * this screen's caller before it closes.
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
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;
import com.belsalin.hbydt.manager.communication.Friend;
import com.belsalin.hbydt.manager.communication.FriendsPinyinList;
import com.belsalin.hbydt.manager.communication.YdtFriendsComparator_CN;
import com.belsalin.hbydt.widget.AssortView;
import com.belsalin.hbydt.widget.PromptDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 功能：分享给好友
 * 
 */
public class ShareDeviceToFriendsActivity extends BaseActivity {
	
	
	/**
	 * Request code for both screens started from here; ShareDeviceToCirclesActivity uses the same
	 * value, so a finish it forwards passes the same check in onActivityResult.
	 */
	static final int RESULT_ACTIVITY_CODE_FINISH = 50;
	
	/**
	 * When null or empty, mAdapter is never created, and the touch listener returns before
	 * reaching it.
	 */
	List<Friend> mFriends;
	GroupFriendsAdapter mAdapter;
	AssortView mAssortView;
	/**
	 * Read once in onCreate and passed unchanged to both the circle picker and
	 * ShareDeviceActivity.
	 */
	String mDeviceSn;
	ExpandableListView mFriendsList;
	private PromptDialog mPromptDlg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_device_friend);
		mFriends = mCommunication.getFriendsByFlag(0);
		mDeviceSn = getIntent().getStringExtra("device_sn");
		initView();
		
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	private void initView() {
		findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// Opens the circle picker with the same serial; if it ends with a finish, onActivityResult
		// closes this screen too.
		findViewById(R.id.circles_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ShareDeviceToFriendsActivity.this, ShareDeviceToCirclesActivity.class);
				intent.putExtra("device_sn", mDeviceSn);
				startActivityForResult(intent, RESULT_ACTIVITY_CODE_FINISH);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});
		mFriendsList = (ExpandableListView) findViewById(R.id.firiends_list);
		mAssortView = (AssortView) findViewById(R.id.assortview);
		// The adapter, its index keys and the expanded groups exist only with at least one friend;
		// otherwise mAdapter stays null.
		if(mFriends != null && mFriends.size() > 0){
			mAssortView.setVisibility(View.VISIBLE);
			mFriendsList.setVisibility(View.VISIBLE);
			mAdapter = new GroupFriendsAdapter(this, mFriends);
			mFriendsList.setAdapter(mAdapter);
			int groupCount = mAdapter.getGroupCount();
			for (int i = 0; i < groupCount; i++) {
				mFriendsList.expandGroup(i);
			}
		}else{
			mAssortView.setVisibility(View.GONE);
			mAssortView.setVisibility(View.GONE);
		}		
		// Registered even with no friends; the empty check in onTouchAssortListener is what keeps
		// it away from the null mAdapter.
		mAssortView.setOnTouchAssortListener(new AssortView.OnTouchAssortListener() {
			PopupWindow popupWindow;
			View layoutView = LayoutInflater.from(ShareDeviceToFriendsActivity.this).inflate(R.layout.alert_dialog_menu_layout, null);
			TextView text = (TextView) layoutView.findViewById(R.id.content);

			@Override
			public void onTouchAssortUP() {
				if (popupWindow != null)
					popupWindow.dismiss();
				popupWindow = null;
			}

			@Override
			public void onTouchAssortListener(String s) {
				if (mFriends == null || mFriends.size() == 0) {
					return;
				}
				// Maps the touched key to its group position, or -1 when no group has that key.
				// Example: keys A, D, W and a touch on W selects group 2.
				int positon = mAdapter.getFriendsPinyinList().getHashList().indexOfKey(s);
				if (positon != -1) {
					mFriendsList.setSelectedGroup(positon);
				}
				if (popupWindow != null) {
					text.setText(s);
				} else {
					// Created on the first touch event after a release, 300 by 300 pixels and not
					// focusable; onTouchAssortUP dismisses it and clears the field so the next
					// touch builds a new one.
					popupWindow = new PopupWindow(layoutView, 300, 300, false);
					popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);

				}
				text.setText(s);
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
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Chains the close: a RESULT_OK with intent_data "finish" for this request makes this
		// screen return the same extra as RESULT_OK and go back.
		switch (resultCode) {
		case RESULT_OK:
			if (requestCode == RESULT_ACTIVITY_CODE_FINISH) {
				String intentData = data.getStringExtra("intent_data");
				if (intentData.equals("finish")) {
					Intent intent = new Intent();
					intent.putExtra("intent_data", "finish");
					setResult(RESULT_OK, intent);
					onBackPressed();
				}
			}
			break;
		default:
			break;
		}
		
	}

	/**
	 * Holds a row's views on convertView's tag; the three line views are the separators toggled in
	 * getChildView.
	 */
	class ViewHolder {
		ImageView mHeadImg;
		TextView mNickName;

		ImageView bottomLine,topLine,bottomLine1;
	}

	public class GroupFriendsAdapter extends BaseExpandableListAdapter {
		/**
		 * mYdtSort orders friends inside one group; strSort orders the group keys.
		 */
		private YdtFriendsComparator_CN mYdtSort = new YdtFriendsComparator_CN();
		private StringComparator_CN strSort = new StringComparator_CN();
		private Context mContext;
		private LayoutInflater inflater;
		private FriendsPinyinList mFriendsPinyinList;
		/**
		 * Holds the friends passed in; a null argument becomes an empty list so the size check
		 * below can run.
		 */
		private List<Friend> strList;

		public GroupFriendsAdapter(Context context, List<Friend> ydtFriends) {
			this.mContext = context;
			inflater = LayoutInflater.from(context);
			this.strList = ydtFriends;
			mFriendsPinyinList = new FriendsPinyinList(context);
			if(strList == null)
				strList = new ArrayList<Friend>();
			// sort() is skipped for an empty list because it reads array[0] of the key array.
			if(strList != null && strList.size() > 0)
				sort();
		}
		private void sort() {
			for(Friend ydtFriend : strList){
				mFriendsPinyinList.getHashList().add(ydtFriend);
			}
			mFriendsPinyinList.getHashList().sortKeyComparator(strSort);
			Object[] array = mFriendsPinyinList.getHashList().toArray();
			String[] assort;
			// Only a "?" in first place after sorting is dropped. Example: keys ?, A, K give an
			// index of A, K with length 2, while keys A, K pass through as they are.
			String s = array[0].toString();
			// The "?" group has no index letter
			if ("?".equals(s)) {
				assort = new String[array.length - 1];
				for (int i = 1; i < array.length; i++) {
					assort[i-1] = array[i].toString();
				}
				mAssortView.setAssort(assort, ShareDeviceToFriendsActivity.this);
			} else {
				assort = new String[array.length];
				for (int i = 0; i < array.length; i++) {
					assort[i] = array[i].toString();
				}
				mAssortView.setAssort(assort, ShareDeviceToFriendsActivity.this);
			}
			int size = mFriendsPinyinList.getHashList().size();			
			for (int i = 0; i < size; i++) {
				Collections.sort(mFriendsPinyinList.getHashList().getValueListIndex(i), mYdtSort);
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

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			// Final so the click listener set below refers to the friend bound in this call; each
			// rebind of a recycled row replaces the listener.
			final Friend friend = mFriendsPinyinList.getHashList().getValueIndex(groupPosition, childPosition);
			ViewHolder vh;
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = inflater.inflate(R.layout.child_item_friends_list, null);
				vh.mHeadImg = (ImageView) convertView.findViewById(R.id.head);
				vh.mNickName = (TextView) convertView.findViewById(R.id.name);
				vh.bottomLine = (ImageView) convertView.findViewById(R.id.bootom_line);
				vh.topLine = (ImageView) convertView.findViewById(R.id.top_line);
				vh.bottomLine1 = (ImageView) convertView.findViewById(R.id.bottom_line1);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			
			// Glide loads the avatar URL into the head view, bound to this activity's lifecycle;
			// if that load fails, a second request shows default_image.
			String url = friend.getFriendParam().avatarUrl;
			Glide.with(ShareDeviceToFriendsActivity.this).load(url).error(Glide.with(ShareDeviceToFriendsActivity.this).load(R.drawable.default_image)).into(vh.mHeadImg);
			vh.mNickName.setText(friend.getFriendShowName());
			// The first row shows topLine, the last shows bottomLine, and the rest show
			// bottomLine1; a one-row group shows topLine and bottomLine.
			if (childPosition == 0) {
				vh.topLine.setVisibility(View.VISIBLE);
			} else {
				vh.topLine.setVisibility(View.GONE);
			}
			if (childPosition == getChildrenCount(groupPosition) - 1) {
				vh.bottomLine.setVisibility(View.VISIBLE);
				vh.bottomLine1.setVisibility(View.GONE);
			} else {
				vh.bottomLine.setVisibility(View.GONE);
				vh.bottomLine1.setVisibility(View.VISIBLE);
			}
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Sends mDeviceSn and the friend's friendId as user_id under request 50, so a
					// finish reply can be forwarded by onActivityResult.
					Intent intent = new Intent(ShareDeviceToFriendsActivity.this, ShareDeviceActivity.class);
					intent.putExtra("come_from_video", true);
					intent.putExtra("device_sn", mDeviceSn);
					intent.putExtra("user_id", friend.getFriendParam().friendId);
					startActivityForResult(intent, RESULT_ACTIVITY_CODE_FINISH);
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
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

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			// Recycled header views keep old state, so visibility and text are reset on every
			// call.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_group_item, null);
				convertView.setClickable(true);
			}
			TextView name = (TextView) convertView.findViewById(R.id.name);
			// The header key comes from the group's first child; "?" hides the text, matching the
			// "?" key left out of the index.
			String sUserName = mFriendsPinyinList.getFirstChar(mFriendsPinyinList.getHashList().getValueIndex(groupPosition, 0));
			if ("?".equals(sUserName)) {
				name.setVisibility(View.GONE);
			} else {
				name.setVisibility(View.VISIBLE);
				name.setText(sUserName);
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
	}
}
