/*
 * Lets the user pick which of a device's video-disabled channels should have video turned back on.
 * The constructor collects those channels, marks each one checked in mChannelPreviewState (keyed
 * by list position), and shows them four to a row through ChannelListAdapter. Every checkbox and
 * both buttons share CheckBoxClickListtener, which stores a box's new state, updates
 * mSelectedCount and keeps the select-all box in step with it. Confirm writes each stored state to
 * its channel with setEnableVideo and sends the "com.hbydt.message.YDTChannelSetFinish" broadcast.
 * Cancel only dismisses, so the channels keep their current settings.
 */
package com.belsalin.hbydt.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.application.CrashApplication;
import com.belsalin.hbydt.device.Channel;
import com.belsalin.hbydt.device.Device;
import com.belsalin.hbydt.service.YDTService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 显示屏蔽的通道
 */
public class ShowForbidChannelDialog extends Dialog
{
	private ListView mChannelList;
	private ChannelListAdapter mAdapter;
	private List<Channel> mChannels;
	private LayoutInflater mInflater;
	private Button mCancelModify, mEnsureModify;
	private Context mContext;
	private CheckBox mSelectAll;
	
	private YDTService mService;
	private Device mDevice;
	
	/**
	 * Maps a position in mChannels to whether its box is checked. The constructor fills keys 0 to
	 * size-1; the adapter reads any key past the end of the list as unchecked.
	 */
	private Map<Integer, Boolean> mChannelPreviewState;
	/**
	 * Count of checked boxes, compared with mChannels.size() after every click to set or clear the
	 * select-all box. It is static, so all instances of this dialog share it.
	 */
	private static int mSelectedCount;

	public ShowForbidChannelDialog(Context context, Device device)
	{
		this(context, R.style.HelpDialog, device);
	}

	@SuppressLint("UseSparseArrays")
	public ShowForbidChannelDialog(Context context, int theme, Device device)
	{
		super(context, theme);
		this.setContentView(R.layout.dialog_show_forbid_channel_layout);
		this.getWindow().getAttributes().gravity = Gravity.CENTER;

		mSelectAll = (CheckBox) findViewById(R.id.all_selected);
		mChannelList = (ListView) findViewById(R.id.channel_list);
		mCancelModify = (Button) findViewById(R.id.cancel_mofidy);
		mEnsureModify = (Button) findViewById(R.id.ensure_mofidy);

		mSelectAll.setChecked(true);

		// One listener class serves the grid cells, select-all, cancel and confirm alike, and
		// onClick branches on the view id. Position and slot -1 with null boxes mark a control
		// that is not a grid cell.
		mSelectAll.setOnClickListener(new CheckBoxClickListtener(-1, -1, null, null, null, null));
		mCancelModify.setOnClickListener(new CheckBoxClickListtener(-1, -1, null, null, null, null));
		mEnsureModify.setOnClickListener(new CheckBoxClickListtener(-1, -1, null, null, null, null));

		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mDevice = device; 
		
		// The cast requires the context passed in to be an Activity.
		mService = CrashApplication.getCrashApplicationInstance().getMyYDTService((Activity)mContext);

		mChannels = new ArrayList<Channel>();
		// Only channels whose video is disabled are listed. A null device or a null channel array
		// leaves the list empty, so the grid shows no rows.
		if (device != null)
		{
			Channel[] channels = device.getAllChannel();
			if (channels != null)
			{
				for (int i = 0; i < channels.length; i++)
				{
					if (channels[i] != null 
							&& !channels[i].isEnableVideo())
					{
						mChannels.add(channels[i]);
					}
				}
			}
		}
		
		mChannelPreviewState = new HashMap<Integer, Boolean>();
		// Every listed channel starts checked, which matches the select-all box being set checked
		// above.
		mSelectedCount = mChannels.size();
		for (int i = 0; i < mChannels.size(); i++)
		{
			mChannelPreviewState.put(i, true);
		}
		
		mAdapter = new ChannelListAdapter();
		mChannelList.setAdapter(mAdapter);
	}

	private class ChannelListAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			// Rows are size/4 rounded up. For example, 9 channels give 2 full rows plus 1 for the
			// remainder, so 3 rows.
			int count = mChannels.size() / 4;
			if (mChannels.size() % 4 != 0)
			{
				count++;
			}
			return count;
		}

		@Override
		public Channel getItem(int position)
		{
			// Returns the first channel of the row. Row 2 maps to mChannels index 8.
			return mChannels.get(position * 4);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ItemViewHolder viewHolder = new ItemViewHolder();
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.item_show_forbid_channel_list, null);
				viewHolder.mSelect1 = (CheckBox) convertView.findViewById(R.id.select_1);
				viewHolder.mSelect2 = (CheckBox) convertView.findViewById(R.id.select_2);
				viewHolder.mSelect3 = (CheckBox) convertView.findViewById(R.id.select_3);
				viewHolder.mSelect4 = (CheckBox) convertView.findViewById(R.id.select_4);
				convertView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (ItemViewHolder) convertView.getTag();
			}

			// Recycled rows may carry hidden or unchecked boxes from an earlier position, so every
			// bind resets them to visible and to their stored state.
			viewHolder.mSelect1.setVisibility(View.VISIBLE);
			viewHolder.mSelect2.setVisibility(View.VISIBLE);
			viewHolder.mSelect3.setVisibility(View.VISIBLE);
			viewHolder.mSelect4.setVisibility(View.VISIBLE);
			
			// Box k of row p shows the stored state for key p*4+k. For example, row 1, box 3 reads
			// key 6.
			viewHolder.mSelect1.setChecked(Boolean.TRUE.equals(mChannelPreviewState.get(position * 4)));
			viewHolder.mSelect2.setChecked(Boolean.TRUE.equals(mChannelPreviewState.get(position * 4 + 1)));
			viewHolder.mSelect3.setChecked(Boolean.TRUE.equals(mChannelPreviewState.get(position * 4 + 2)));
			viewHolder.mSelect4.setChecked(Boolean.TRUE.equals(mChannelPreviewState.get(position * 4 + 3)));
			
			// The nested checks walk the row's four slots in order. The first slot past the end of
			// mChannels is hidden along with every slot after it, so with 9 channels row 2 shows
			// only its first box.
			int index = position * 4;
			
			if (index < mChannels.size())
			{
				Channel channel = mChannels.get(index);
				if (channel != null)
				{
					// Labels show the channel index plus one, padded to two digits. Index 4 shows
					// "05" and index 11 shows "12".
					int channelNo = channel.getChannelIndex() + 1;
					String channelNoStr = "";
					if (channelNo < 10)
					{
						channelNoStr = "0" + channelNo;
					}
					else
					{
						channelNoStr = "" + channelNo;
					}
					viewHolder.mSelect1.setText(channelNoStr);
				}
				index++;
				if (index < mChannels.size())
				{
					Channel channel2 = mChannels.get(index);
					if (channel2 != null)
					{
						int channelNo = channel2.getChannelIndex() + 1;
						String channelNoStr = "";
						if (channelNo < 10)
						{
							channelNoStr = "0" + channelNo;
						}
						else
						{
							channelNoStr = "" + channelNo;
						}
						viewHolder.mSelect2.setText(channelNoStr);
					}
					index++;
					if (index < mChannels.size())
					{
						Channel channel3 = mChannels.get(index);
						if (channel3 != null)
						{
							int channelNo = channel3.getChannelIndex() + 1;
							String channelNoStr = "";
							if (channelNo < 10)
							{
								channelNoStr = "0" + channelNo;
							}
							else
							{
								channelNoStr = "" + channelNo;
							}
							viewHolder.mSelect3.setText(channelNoStr);
						}
						index++;
						if (index < mChannels.size())
						{
							Channel channel4 = mChannels.get(index);
							if (channel4 != null)
							{
								int channelNo = channel4.getChannelIndex() + 1;
								String channelNoStr = "";
								if (channelNo < 10)
								{
									channelNoStr = "0" + channelNo;
								}
								else
								{
									channelNoStr = "" + channelNo;
								}
								viewHolder.mSelect4.setText(channelNoStr);
							}
						}
						else
						{
							viewHolder.mSelect4.setVisibility(View.INVISIBLE);
						}
					}
					else
					{
						viewHolder.mSelect3.setVisibility(View.INVISIBLE);
						viewHolder.mSelect4.setVisibility(View.INVISIBLE);
					}
				}
				else
				{
					viewHolder.mSelect2.setVisibility(View.INVISIBLE);
					viewHolder.mSelect3.setVisibility(View.INVISIBLE);
					viewHolder.mSelect4.setVisibility(View.INVISIBLE);
				}
			}
			else
			{
				viewHolder.mSelect1.setVisibility(View.INVISIBLE);
				viewHolder.mSelect2.setVisibility(View.INVISIBLE);
				viewHolder.mSelect3.setVisibility(View.INVISIBLE);
				viewHolder.mSelect4.setVisibility(View.INVISIBLE);
			}
			
			// Listeners are rebuilt on every bind, so a recycled row's boxes report this row's
			// position and not an earlier one.
			viewHolder.mSelect1.setOnClickListener(new CheckBoxClickListtener(position, 0, viewHolder.mSelect1,
					viewHolder.mSelect2, viewHolder.mSelect3, viewHolder.mSelect4));
			viewHolder.mSelect2.setOnClickListener(new CheckBoxClickListtener(position, 1, viewHolder.mSelect1,
					viewHolder.mSelect2, viewHolder.mSelect3, viewHolder.mSelect4));
			viewHolder.mSelect3.setOnClickListener(new CheckBoxClickListtener(position, 2, viewHolder.mSelect1,
					viewHolder.mSelect2, viewHolder.mSelect3, viewHolder.mSelect4));
			viewHolder.mSelect4.setOnClickListener(new CheckBoxClickListtener(position, 3, viewHolder.mSelect1,
					viewHolder.mSelect2, viewHolder.mSelect3, viewHolder.mSelect4));

			return convertView;
		}

		private class ItemViewHolder
		{
			CheckBox mSelect1;
			CheckBox mSelect2;
			CheckBox mSelect3;
			CheckBox mSelect4;
		}
	}

	private class CheckBoxClickListtener implements View.OnClickListener
	{
		/**
		 * Grid row of the clicked cell, or -1 for controls outside the grid.
		 */
		private int mPosition;
		/**
		 * Slot 0 to 3 within the row.
		 */
		private int mIndex;
		private CheckBox mSelect1;
		private CheckBox mSelect2;
		private CheckBox mSelect3;
		private CheckBox mSelect4;

		public CheckBoxClickListtener(int position, int index, CheckBox select1, CheckBox select2,
				CheckBox select3, CheckBox select4)
		{
			mPosition = position;
			mIndex = index;
			mSelect1 = select1;
			mSelect2 = select2;
			mSelect3 = select3;
			mSelect4 = select4;
		}

		@Override
		public void onClick(View v)
		{
			boolean isChecked = false;
			// Maps the clicked cell to its mChannels index. For controls outside the grid this
			// gives -1*4 + -1 = -5, which the range checks below skip.
			int index = mPosition * 4 + mIndex;
			switch (v.getId())
			{
			case R.id.select_1:
				if (mSelect1 != null)
				{
					if (index < mChannels.size() && index >= 0)
					{
						// A CheckBox toggles itself before its click listener runs, so isChecked()
						// already holds the new value stored here.
						mChannelPreviewState.put(index, mSelect1.isChecked());
					}
					if (mSelect1.isChecked())
					{
						isChecked = true;
					}
				}
				break;
			case R.id.select_2:
				if (mSelect2 != null)
				{
					if (index < mChannels.size() && index >= 0)
					{
						mChannelPreviewState.put(index, mSelect2.isChecked());
					}
					if (mSelect2.isChecked())
					{
						isChecked = true;
					}
				}
				break;
			case R.id.select_3:
				if (mSelect3 != null)
				{
					if (index < mChannels.size() && index >= 0)
					{
						mChannelPreviewState.put(index, mSelect3.isChecked());
					}
					if (mSelect3.isChecked())
					{
						isChecked = true;
					}
				}
				break;
			case R.id.select_4:
				if (mSelect4 != null)
				{
					if (index < mChannels.size() && index >= 0)
					{
						mChannelPreviewState.put(index, mSelect4.isChecked());
					}
					if (mSelect4.isChecked())
					{
						isChecked = true;
					}
				}
				break;
			case R.id.all_selected:
				// Select-all sets every stored state to its own new value and sets the count to
				// all or none. The adapter is told to redraw the visible rows.
				mAdapter.notifyDataSetChanged();
				if (mSelectAll.isChecked())
				{
					mSelectedCount = mChannels.size();
				}
				else
				{
					mSelectedCount = 0;
				}
				for (int i = 0; i < mChannels.size(); i++)
				{
					mChannelPreviewState.put(i, mSelectAll.isChecked());
				}
				break;
			case R.id.ensure_mofidy:
				// Each listed channel takes its stored state, so checked channels get video
				// enabled again and unchecked ones stay disabled. The broadcast then tells
				// receivers the change is done.
				dismiss();
				for (int i = 0; i < mChannels.size(); i++)
				{
					if (mChannelPreviewState.containsKey(i))
					{
						mChannels.get(i).setEnableVideo(mChannelPreviewState.get(i));
					}
				}
				Intent intent = new Intent("com.hbydt.message.YDTChannelSetFinish");
				mContext.sendBroadcast(intent);
				break;
			case R.id.cancel_mofidy:
				dismiss();
				break;
			default:
				break;
			}
			// For any control other than select-all, a checked result adds one to the count and
			// anything else subtracts one. Example: with 3 channels all checked, unchecking one
			// gives 2, which is not 3, so select-all clears. Checking it again gives 3, and
			// select-all is set.
			if (v.getId() != R.id.all_selected)
			{
				if (isChecked)
				{
					mSelectedCount++;
				}
				else
				{
					mSelectedCount--;
				}
			}
			if (mSelectedCount == mChannels.size())
			{
				mSelectAll.setChecked(true);
			}
			else
			{
				mSelectAll.setChecked(false);
			}
		}
	}
}
