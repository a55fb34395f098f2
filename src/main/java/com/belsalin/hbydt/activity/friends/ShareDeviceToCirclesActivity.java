/*
 * Lists the user's circles in an expandable list grouped by index key, and lets the user pick one
 * to share a device with. onCreate copies each Circle's CircleParam into mCircleParams, then
 * initView builds CirclesAdapter. The adapter files those params into a CirclesPinyinList, sorts
 * the keys and each group's members, and fills the side AssortView with the keys. Touching a key
 * in AssortView jumps to its group and shows the key in a centered popup. Tapping a circle starts
 * ShareDeviceActivity for a result, and a "finish" reply is passed back to this screen's own
 * caller before it closes.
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

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;
import com.belsalin.hbydt.manager.communication.Circle;
import com.belsalin.hbydt.manager.communication.CircleParam;
import com.belsalin.hbydt.manager.communication.CirclesPinyinList;
import com.belsalin.hbydt.manager.communication.YdtCirclesComparator_CN;
import com.belsalin.hbydt.widget.AssortView;
import com.belsalin.hbydt.widget.PromptDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 功能：分享给共享组
 * 
 */
public class ShareDeviceToCirclesActivity extends BaseActivity {

	/**
	 * Request code for ShareDeviceActivity; onActivityResult forwards a finish only when the reply
	 * comes back under this code.
	 */
	static final int RESULT_ACTIVITY_CODE_FINISH = 50;
	
	CirclesAdapter mAdapter;
	/**
	 * Circles as returned by mCommunication; null or empty makes the touch listener ignore index
	 * touches. Inside CirclesAdapter the name mCircles means the adapter's own CircleParam list
	 * instead.
	 */
	List<Circle> mCircles; 
	AssortView mAssortView;
	ExpandableListView mCirlcesList;
	/**
	 * Filled in onCreate before initView runs, so the adapter receives the complete list; it stays
	 * empty when there are no circles.
	 */
	List<CircleParam> mCircleParams = new ArrayList<CircleParam>();
	private PromptDialog mPromptDlg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_device_circles);
		mCircles = mCommunication.getCircles();
		// A null or empty result leaves mCircleParams empty, which gives the adapter zero groups.
		if (mCircles != null && mCircles.size() > 0) {
			for (Circle circle : mCircles) {
				mCircleParams.add(circle.getCircleParam());
			}
		}
		initView();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Slides this screen out to the right, the reverse of the slide_in_right transition used
		// when these screens are opened.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	};

	private void initView() {
		findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			}
		});
		mCirlcesList  = (ExpandableListView) findViewById(R.id.firiends_list);
		// mAssortView must be found before CirclesAdapter is built below, because the adapter's
		// sort() writes the index keys straight into it.
		mAssortView = (AssortView) findViewById(R.id.assortview);
		mAssortView.setOnTouchAssortListener(new AssortView.OnTouchAssortListener() {
			// One popup and one inflated layout are reused across touches; popupWindow is null
			// whenever no key is being shown.
			PopupWindow popupWindow;
			View layoutView = LayoutInflater.from(ShareDeviceToCirclesActivity.this).inflate(R.layout.alert_dialog_menu_layout, null);
			TextView text = (TextView) layoutView.findViewById(R.id.content);

			@Override
			public void onTouchAssortUP() {
				if (popupWindow != null)
					popupWindow.dismiss();
				popupWindow = null;
			}

			@Override
			public void onTouchAssortListener(String s) {
				if (mCircles == null || mCircles.size() == 0) {
					return;
				}
				// Maps the touched key to its group position; -1 means no group has that key, and
				// the list is left where it is. Example: keys sorted as A, C, M and a touch on C
				// selects group 1.
				int positon = mAdapter.getFriendsPinyinList().getHashList().indexOfKey(s);
				if (positon != -1) {
					mCirlcesList.setSelectedGroup(positon);
				}
				if (popupWindow != null) {
					text.setText(s);
				} else {
					// Created only on the first touch event after a release, 300 by 300 pixels and
					// not focusable; later moves only change the text until onTouchAssortUP
					// dismisses it.
					popupWindow = new PopupWindow(layoutView, 300, 300, false);
					popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);

				}
				text.setText(s);
			}
		});
		mAdapter = new CirclesAdapter(this, mCircleParams);
		mCirlcesList.setAdapter(mAdapter);
		// Every group is expanded up front; groupCount is zero when there are no circles, so the
		// loop does nothing.
		int groupCount = mAdapter.getGroupCount();
		for (int i = 0; i < groupCount; i++) {
			mCirlcesList.expandGroup(i);
		}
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
		// Chains the close: when ShareDeviceActivity answers this request with intent_data
		// "finish", this screen returns the same extra as RESULT_OK to its caller and goes back,
		// so a caller with the same check closes as well.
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
	 * Holds a row's views on convertView's tag so recycled rows skip findViewById; the three line
	 * views draw separators around each group's rows.
	 */
	class ViewHolder {
		ImageView mHeadImg;
		TextView mNickName;

		ImageView bottomLine,topLine,bottomLine1;
	}

	public class CirclesAdapter extends BaseExpandableListAdapter {
		/**
		 * mYdtSort orders circles inside one group; strSort orders the group keys.
		 */
		private YdtCirclesComparator_CN mYdtSort = new YdtCirclesComparator_CN();
		private StringComparator_CN strSort = new StringComparator_CN();
		private Context mContext;
		private LayoutInflater inflater;
		private CirclesPinyinList mCirclesPinyinList;
		private List<CircleParam> mCircles;

		public CirclesAdapter(Context context, List<CircleParam> circles) {
			this.mContext = context;
			inflater = LayoutInflater.from(context);
			this.mCircles = circles;
			mCirclesPinyinList = new CirclesPinyinList();
			if(mCircles == null)
				mCircles  = new ArrayList<CircleParam>();
			sort();
		}
		/**
		 * Files every CircleParam under its key, sorts the keys, passes each toArray element as
		 * text to the index bar, then sorts each group. It also runs for an empty list, which
		 * yields an empty index.
		 */
		private void sort() {
			for(CircleParam circle : mCircles){
				mCirclesPinyinList.getHashList().add(circle);
			}
			mCirclesPinyinList.getHashList().sortKeyComparator(strSort);
			Object[] array = mCirclesPinyinList.getHashList().toArray();
			String[] assort = new String[array.length];
			for (int i = 0; i < array.length; i++) {
				assort[i] = array[i].toString();
			}
			mAssortView.setAssort(assort, ShareDeviceToCirclesActivity.this);
			int size = mCirclesPinyinList.getHashList().size();			
			for (int i = 0; i < size; i++) {
				Collections.sort(mCirclesPinyinList.getHashList().getValueListIndex(i), mYdtSort);
			}
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return mCirclesPinyinList.getHashList().getValueIndex(groupPosition, childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			// Final so the click listener set below refers to the circle bound in this call; each
			// rebind of a recycled row replaces the listener.
			final CircleParam circleParam = mCirclesPinyinList.getHashList().getValueIndex(groupPosition, childPosition);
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
			vh.mNickName.setText(circleParam.mCircleName);
			vh.mHeadImg.setImageResource(R.drawable.label_grouplist);
			// The first row shows topLine, the last row shows bottomLine, and the others show
			// bottomLine1. Example: in a group of 3, row 0 shows topLine and bottomLine1, row 1
			// only bottomLine1, row 2 only bottomLine; a one-row group shows topLine and
			// bottomLine.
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
					// The serial is read from this screen's launching intent at click time and
					// sent along with the circle's id as circleId.
					String deviceSn = getIntent().getStringExtra("device_sn");
					Intent intent = new Intent(ShareDeviceToCirclesActivity.this, ShareDeviceActivity.class);
					intent.putExtra("come_from_video", true);
					intent.putExtra("device_sn", deviceSn);
					intent.putExtra("circleId", circleParam.mCircleId);
					startActivityForResult(intent, RESULT_ACTIVITY_CODE_FINISH);
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
			});

			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return mCirclesPinyinList.getHashList().getValueListIndex(groupPosition).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return mCirclesPinyinList.getHashList().getValueListIndex(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return mCirclesPinyinList.getHashList().size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			// Recycled header views keep their old text, so visibility and text are set on every
			// call, not only after inflating.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_group_item, null);
				convertView.setClickable(true);
			}
			TextView name = (TextView) convertView.findViewById(R.id.name);
			// The header key comes from the group's first child; a "?" result hides the text,
			// leaving an unlabeled header.
			String sUserName = mCirclesPinyinList.getFirstChar(mCirclesPinyinList.getHashList().getValueIndex(groupPosition, 0));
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

		public CirclesPinyinList getFriendsPinyinList() {
			return mCirclesPinyinList;
		}
	}
}
