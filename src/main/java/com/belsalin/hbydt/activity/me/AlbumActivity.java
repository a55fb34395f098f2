/*
 * Shows the locally stored images from ImagesSave in a grid. Tapping an image opens
 * ClipImageActivity with that image's path, and the title's right button leaves for
 * UserInfoActivity. The activity is registered with ImagesSave before clipping starts and cleared
 * from it on cancel.
 */
package com.belsalin.hbydt.activity.me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;
import com.belsalin.hbydt.util.ImagesSave;
import com.belsalin.hbydt.util.LocalMediaLoader.LocalMedia;

import java.util.ArrayList;
import java.util.List;

public class AlbumActivity extends BaseActivity {

	private GridView mImgGrid;
	private ImgChoiceAdapter mImgAdapter;
	private TextView mCancle;
	/**
	 * Intent extra key for the text shown as the screen title.
	 */
	public static String TITLE = "title";
	List<LocalMedia> mLocalMedia;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album_img);

		// A null result is replaced by an empty list, so the grid shows nothing and item clicks
		// never index into null.
		mLocalMedia = ImagesSave.getInstance().readLocalMedias();
		if (mLocalMedia == null) {
			mLocalMedia = new ArrayList<LocalMedia>();
		}

		initView();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	private void initView() {

		TextView titleView = (TextView) findViewById(R.id.title_center);
		titleView.setText(getIntent().getStringExtra(TITLE));
		findViewById(R.id.title_left).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		mCancle = (TextView) findViewById(R.id.title_right);
		mImgGrid = (GridView) findViewById(R.id.img_grid_view);
		mImgAdapter = new ImgChoiceAdapter(this, mLocalMedia);
		mImgGrid.setAdapter(mImgAdapter);
		mImgGrid.setOnItemClickListener(new OnItemClickListener() {
			// The adapter holds a copy of mLocalMedia with the same order, so a grid position
			// indexes the same item in this list.
			public void onItemClick(AdapterView<?>  parent, View  view, int  position, long  id) {
				Intent intent = new Intent(AlbumActivity.this, ClipImageActivity.class);
				intent.putExtra(ClipImageActivity.PATH, mLocalMedia.get(position).getPath());
				// Registers this activity with ImagesSave before starting the clip screen; the
				// cancel button later calls clearActivity.
				ImagesSave.getInstance().saveAvtivity(AlbumActivity.this);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}

		});

		mCancle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel finishes this screen and opens UserInfoActivity directly instead of
				// returning through the back stack.
				finish();
				Intent intent = new Intent(
						AlbumActivity.this,
						UserInfoActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.fade_in,
						R.anim.slide_out_bottom);
				ImagesSave.getInstance().clearActivity();				
			}
		});

	}

	/**
	 * Grid adapter over a private copy of the media list; later changes to the caller's list are
	 * not reflected.
	 */
	public class ImgChoiceAdapter extends BaseAdapter {

		private List<LocalMedia> mAdapterDatas = new ArrayList<LocalMedia>();

		private Context mContext;

		public ImgChoiceAdapter(Context context, List<LocalMedia> list) {

			// With a null list or context the adapter stays empty, so getCount returns 0 and
			// getView, which needs mContext, is never called.
			if (list == null || context == null) {
				return;
			}
			mContext = context;
			mAdapterDatas.clear();
			mAdapterDatas.addAll(list);
		}

		@Override
		public int getCount() {
			return mAdapterDatas.size();
		}

		@Override
		public Object getItem(int position) {
			return mAdapterDatas.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Item ids are not used here, and every position reports 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder viewHolder;
			// New rows inflate the layout and cache their ImageView in a Holder tag; recycled rows
			// reuse that tag instead of searching the view again.
			if (convertView == null) {
				viewHolder = new Holder();
				convertView = View.inflate(mContext,
						R.layout.item_choice_img_list, null);
				viewHolder.imgView = (ImageView) convertView
						.findViewById(R.id.img_view);
				viewHolder.imgView.setScaleType(ScaleType.CENTER_CROP);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (Holder) convertView.getTag();
			}
			String path = mAdapterDatas.get(position).getPath();
			// Glide loads the image asynchronously into the recycled view, tied to this activity's
			// lifecycle, so a reused row gets the image for its new position.
			Glide.with(AlbumActivity.this).load(path).into(viewHolder.imgView);
			return convertView;
		}

		private class Holder {
			ImageView imgView;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
