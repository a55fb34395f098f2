/*
 * Shows a help screen of question-and-answer entries that expand and collapse in place when their
 * header row is tapped. onCreate inflates activity_help and calls initView. initView looks up the
 * header rows, the scroll container and three divider images, then attaches one shared listener,
 * mylistener, to every header row. That listener switches on the tapped view's id, finds the
 * matching answer panel and arrow icon, flips the panel between GONE and VISIBLE and swaps the
 * icon's background; a few entries also show or hide a divider, and the AutoPlay entry scrolls the
 * page to its bottom. Both the system back key and the on-screen back view leave with a slide
 * animation.
 */
package com.belsalin.hbydt.activity.me;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;

/**
 * 常见问题解答页面(帮助)
 */
public class HelpActivity extends BaseActivity {

	/**
	 * Inflates the layout before initView because initView finds every view by id with
	 * findViewById. Before setContentView those lookups return null, and the setOnClickListener
	 * calls would then throw NullPointerException.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		initView();
	}

	/**
	 * Calls super first, which finishes the activity, then overrides the transition for that
	 * finish. The enter and exit animations are slide_in_left and slide_out_right.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	/**
	 * Header rows of the first group. Each row's id is a case label in mylistener, and initView
	 * assigns every one before any click can arrive.
	 */
	private RelativeLayout mRegistLayout, mNologinLayout, mLoginWayLayout,
			mLogin_see_sametimeLayout, mAddDeviceLayout, mAddWayLayout,
			mNoLineLayout, mSolveNetLayout, mLookVideoLayout, mVideoFailLayout,
			mBiggerVideoLayout, mCrossScreenLayout, mHistoryLayout,
			mAddedLayout, mAddFailLayout, mSortLayout, mModifyLayout,
			mDeleteLayout, mAdd_no_registerLayout;

	/**
	 * Outer scroll container. Only the AutoPlay case in mylistener uses it, to jump to the bottom
	 * after toggling.
	 */
	private ScrollView mScrollView;

	/**
	 * Divider images that belong to no header row of their own. Each is switched together with one
	 * answer panel: mAboutLoginLine with text_time_login, mAboutSameTimeLoginLine with
	 * text_see_sametime_login, and mAboutDeviceLine with text_solve_no_net.
	 */
	private ImageView mAboutLoginLine, mAboutDeviceLine,
			mAboutSameTimeLoginLine;

	/**
	 * Header rows of the friend, sharing and settings entries. They are declared one per line but
	 * wired exactly like the group above: a click reaches mylistener, which toggles the panel
	 * matched to the row's id.
	 */
	private RelativeLayout mOpenUpLayout;
	private RelativeLayout mAddFriendWayLayout;
	private RelativeLayout mAdminAddFriendLayout;
	private RelativeLayout mMyQRLayout;
	private RelativeLayout mCircleQRLayout;
	private RelativeLayout mWhichCanShareDeviceLayout;
	private RelativeLayout mHowToShareDeviceLayout;
	private RelativeLayout mSettingAlarmLayout;
	private RelativeLayout mSettingDoubleSwitchLayout;
	private RelativeLayout mCompoundChannelLayout;
	private RelativeLayout mSettingAutoPlaySwitchLayout;

	/**
	 * Called once from onCreate after the layout is inflated. It must run before any click so that
	 * the fields mylistener reads, mScrollView and the three divider images, are non-null. It only
	 * caches views and registers listeners and opens no panel, so each answer starts in whatever
	 * visibility the layout gives it.
	 */
	public void initView() {
		// The back view gets its own listener that only delegates to onBackPressed, so this exit
		// plays the same slide animation as the hardware back key.
		View menuBack=findViewById(R.id.menu_back);
		menuBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// Each lookup casts to the widget type the code later uses. If the layout declared a
		// different widget under one of these ids, the cast would throw ClassCastException when
		// the screen opens, not on the first tap.
		mScrollView = (ScrollView) findViewById(R.id.help_scroll);

		mSettingAlarmLayout = (RelativeLayout) findViewById(R.id.layout_setting_alarm);
		mSettingDoubleSwitchLayout = (RelativeLayout) findViewById(R.id.layout_setting_double_switch);
		mCompoundChannelLayout = (RelativeLayout) findViewById(R.id.layout_compound_channel);
		mSettingAutoPlaySwitchLayout = (RelativeLayout) findViewById(R.id.layout_setting_AutoPlay_switch);
		mOpenUpLayout = (RelativeLayout) findViewById(R.id.layout_how_open_up);
		mAddFriendWayLayout = (RelativeLayout) findViewById(R.id.layout_how_add_friend);
		mAdminAddFriendLayout = (RelativeLayout) findViewById(R.id.layout_how_admin_add_friend);
		mMyQRLayout = (RelativeLayout) findViewById(R.id.layout_how_find_my_QR);
		mCircleQRLayout = (RelativeLayout) findViewById(R.id.layout_how_find_circle_QR);
		mWhichCanShareDeviceLayout = (RelativeLayout) findViewById(R.id.layout_which_can_share_device);
		mHowToShareDeviceLayout = (RelativeLayout) findViewById(R.id.layout_how_to_share_device);
		mRegistLayout = (RelativeLayout) findViewById(R.id.layout_how_regist);
		mNologinLayout = (RelativeLayout) findViewById(R.id.layout_how_no_login);
		mLoginWayLayout = (RelativeLayout) findViewById(R.id.layout_how_time_login);
		mLogin_see_sametimeLayout = (RelativeLayout) findViewById(R.id.layout_see_sametime_login);
		mAddDeviceLayout = (RelativeLayout) findViewById(R.id.layout_device_add_or_deleate);
		mAddWayLayout = (RelativeLayout) findViewById(R.id.layout_device_add_choices);
		mNoLineLayout = (RelativeLayout) findViewById(R.id.layout_how_no_line);
		mSolveNetLayout = (RelativeLayout) findViewById(R.id.layout_how_solve_no_net);
		mLookVideoLayout = (RelativeLayout) findViewById(R.id.layout_video_how_look);
		mVideoFailLayout = (RelativeLayout) findViewById(R.id.layout_video_fail);
		mBiggerVideoLayout = (RelativeLayout) findViewById(R.id.layout_video_bigger);
		mCrossScreenLayout = (RelativeLayout) findViewById(R.id.layout_video_cross_screen);
		mHistoryLayout = (RelativeLayout) findViewById(R.id.layout_video_look_history);
		mAddedLayout = (RelativeLayout) findViewById(R.id.layout_device_added);
		mAddFailLayout = (RelativeLayout) findViewById(R.id.layout_device_add_fail);
		mSortLayout = (RelativeLayout) findViewById(R.id.layout_device_sort);
		mModifyLayout = (RelativeLayout) findViewById(R.id.layout_device_modify);
		mDeleteLayout = (RelativeLayout) findViewById(R.id.layout_device_delete);
		mAdd_no_registerLayout = (RelativeLayout) findViewById(R.id.layout_device_add_no_register);
		// The divider images are cached here rather than looked up per click, because three
		// separate cases in mylistener switch them.
		mAboutLoginLine = (ImageView) findViewById(R.id.about_login_bottom_line);
		mAboutDeviceLine = (ImageView) findViewById(R.id.about_device_bottom_line);
		mAboutSameTimeLoginLine = (ImageView) findViewById(R.id.about_sametime_login_bottom_line);

		// All rows share one listener instance, which tells them apart only by view id. A row
		// registered here without a matching case falls into default and does nothing. A case
		// whose row is never registered here is never reached.
		mSettingAlarmLayout.setOnClickListener(mylistener);
		mSettingDoubleSwitchLayout.setOnClickListener(mylistener);
		mCompoundChannelLayout.setOnClickListener(mylistener);
		mSettingAutoPlaySwitchLayout.setOnClickListener(mylistener);
		mOpenUpLayout.setOnClickListener(mylistener);
		mAddFriendWayLayout.setOnClickListener(mylistener);
		mAdminAddFriendLayout.setOnClickListener(mylistener);
		mMyQRLayout.setOnClickListener(mylistener);
		mCircleQRLayout.setOnClickListener(mylistener);
		mWhichCanShareDeviceLayout.setOnClickListener(mylistener);
		mHowToShareDeviceLayout.setOnClickListener(mylistener);

		// The second group is registered the same way. The order of these calls has no effect,
		// since each row keeps its own id.
		mRegistLayout.setOnClickListener(mylistener);
		mNologinLayout.setOnClickListener(mylistener);
		mLoginWayLayout.setOnClickListener(mylistener);
		mLogin_see_sametimeLayout.setOnClickListener(mylistener);
		mAddDeviceLayout.setOnClickListener(mylistener);
		mAddWayLayout.setOnClickListener(mylistener);
		mNoLineLayout.setOnClickListener(mylistener);
		mSolveNetLayout.setOnClickListener(mylistener);
		mLookVideoLayout.setOnClickListener(mylistener);
		mVideoFailLayout.setOnClickListener(mylistener);
		mBiggerVideoLayout.setOnClickListener(mylistener);
		mCrossScreenLayout.setOnClickListener(mylistener);
		mHistoryLayout.setOnClickListener(mylistener);
		mAddedLayout.setOnClickListener(mylistener);
		mAddFailLayout.setOnClickListener(mylistener);
		mSortLayout.setOnClickListener(mylistener);
		mModifyLayout.setOnClickListener(mylistener);
		mDeleteLayout.setOnClickListener(mylistener);
		mAdd_no_registerLayout.setOnClickListener(mylistener);
	}

	/**
	 * Created by a field initializer, so it exists as soon as the activity object is constructed,
	 * before onCreate runs; that is why initView can pass it although it is declared further down.
	 * Each case looks up its answer panel and arrow icon, then flips the panel. Example: a panel
	 * starting GONE becomes VISIBLE with buttn_shou on the first tap, and returns to GONE with
	 * buttn_kai on the second.
	 */
	View.OnClickListener mylistener = new View.OnClickListener() {
		public void onClick(View v) {
			// Panels and icons are looked up again on every click instead of being cached. Each id
			// must exist in the inflated layout; otherwise findViewById returns null and the
			// getVisibility call throws NullPointerException.
			switch (v.getId()) {
			case R.id.layout_how_regist:
				LinearLayout mRegistText = (LinearLayout) findViewById(R.id.text_regist);
				ImageView mRegistImg = (ImageView) findViewById(R.id.login_group_img);
				// Only the panel's visibility is tested, and only GONE counts as closed. A panel
				// that is VISIBLE or INVISIBLE takes the else branch and ends up GONE. The icon is
				// never read, only set to match the new panel state.
				if (mRegistText.getVisibility() == View.GONE) {
					mRegistText.setVisibility(View.VISIBLE);
					mRegistImg.setBackgroundResource(R.drawable.buttn_shou);
				} else {
					mRegistText.setVisibility(View.GONE);
					mRegistImg.setBackgroundResource(R.drawable.buttn_kai);
				}
				// Each case ends in break; without it, one tap would fall through and also toggle
				// the next entry's panel.
				break;
			case R.id.layout_how_no_login:
				LinearLayout mNologinText = (LinearLayout) findViewById(R.id.text_no_login);
				ImageView mNologinImg = (ImageView) findViewById(R.id.no_login_group_img);
				if (mNologinText.getVisibility() == View.GONE) {
					mNologinText.setVisibility(View.VISIBLE);
					mNologinImg.setBackgroundResource(R.drawable.buttn_shou);
				} else {
					mNologinText.setVisibility(View.GONE);
					mNologinImg.setBackgroundResource(R.drawable.buttn_kai);
				}
				break;
			// Besides its panel and arrow, this entry also sets mAboutLoginLine in each branch.
			// The divider is made VISIBLE on opening and GONE on closing, whatever state it was in
			// before.
			case R.id.layout_how_time_login:
				LinearLayout mTime_loginText = (LinearLayout) findViewById(R.id.text_time_login);
				ImageView mTime_loginImg = (ImageView) findViewById(R.id.time_login_group_img);
				if (mTime_loginText.getVisibility() == View.GONE) {
					mTime_loginText.setVisibility(View.VISIBLE);
					mTime_loginImg.setBackgroundResource(R.drawable.buttn_shou);
					mAboutLoginLine.setVisibility(View.VISIBLE);
				} else {
					mTime_loginText.setVisibility(View.GONE);
					mTime_loginImg.setBackgroundResource(R.drawable.buttn_kai);
					mAboutLoginLine.setVisibility(View.GONE);
				}
				break;
			// Like the time-login entry, this one carries a divider, mAboutSameTimeLoginLine,
			// which is set in the same branch as the panel so the two change together on each tap.
			case R.id.layout_see_sametime_login:
				LinearLayout mSee_sametime_loginText = (LinearLayout) findViewById(R.id.text_see_sametime_login);
				ImageView mSee_sametime_loginImg = (ImageView) findViewById(R.id.see_sametime_login_group_img);
				if (mSee_sametime_loginText.getVisibility() == View.GONE) {
					mSee_sametime_loginText.setVisibility(View.VISIBLE);
					mSee_sametime_loginImg
							.setBackgroundResource(R.drawable.buttn_shou);
					mAboutSameTimeLoginLine.setVisibility(View.VISIBLE);
				} else {
					mSee_sametime_loginText.setVisibility(View.GONE);
					mSee_sametime_loginImg
							.setBackgroundResource(R.drawable.buttn_kai);
					mAboutSameTimeLoginLine.setVisibility(View.GONE);
				}
				break;
			// The case label must match the header id exactly as the layout declares it,
			// layout_device_add_or_deleate, while the panel it opens is text_device_add.
			case R.id.layout_device_add_or_deleate:
				LinearLayout mAddDeviceText = (LinearLayout) findViewById(R.id.text_device_add);
				ImageView mAddDeviceImg = (ImageView) findViewById(R.id.device_add_group_img);
				if (mAddDeviceText.getVisibility() == View.GONE) {
					mAddDeviceText.setVisibility(View.VISIBLE);
					mAddDeviceImg.setBackgroundResource(R.drawable.buttn_shou);
				} else {
					mAddDeviceText.setVisibility(View.GONE);
					mAddDeviceImg.setBackgroundResource(R.drawable.buttn_kai);
				}
				break;
			case R.id.layout_device_add_choices:
				LinearLayout mAddWayText = (LinearLayout) findViewById(R.id.text_device_add_choice);
				ImageView mAddWayImg = (ImageView) findViewById(R.id.device_add_choice_group_img);
				if (mAddWayText.getVisibility() == View.GONE) {
					mAddWayText.setVisibility(View.VISIBLE);
					mAddWayImg.setBackgroundResource(R.drawable.buttn_shou);
				} else {
					mAddWayText.setVisibility(View.GONE);
					mAddWayImg.setBackgroundResource(R.drawable.buttn_kai);
				}
				break;
			case R.id.layout_device_added:
				LinearLayout mAddedText = (LinearLayout) findViewById(R.id.text_device_added);
				ImageView mAddedImg = (ImageView) findViewById(R.id.device_added_group_img);
				if (mAddedText.getVisibility() == View.GONE) {
					mAddedText.setVisibility(View.VISIBLE);
					mAddedImg.setBackgroundResource(R.drawable.buttn_shou);
				} else {
					mAddedText.setVisibility(View.GONE);
					mAddedImg.setBackgroundResource(R.drawable.buttn_kai);
				}
				break;
			// Placed among the device cases, although its row is registered last in initView. Case
			// order in the switch does not matter, because each id matches exactly one label.
			case R.id.layout_device_add_no_register:
				LinearLayout mAdd_no_registerText = (LinearLayout) findViewById(R.id.text_device_add_no_register);
				ImageView mAdd_no_registerImg = (ImageView) findViewById(R.id.device_add_no_register_group_img);
				if (mAdd_no_registerText.getVisibility() == View.GONE) {
					mAdd_no_registerText.setVisibility(View.VISIBLE);
					mAdd_no_registerImg
							.setBackgroundResource(R.drawable.buttn_shou);
				} else {
					mAdd_no_registerText.setVisibility(View.GONE);
					mAdd_no_registerImg
							.setBackgroundResource(R.drawable.buttn_kai);
				}
				break;
			case R.id.layout_device_add_fail:
				LinearLayout mAddFailText = (LinearLayout) findViewById(R.id.text_device_add_fail);
				ImageView mAddFailImg = (ImageView) findViewById(R.id.device_add_fail_group_img);
				if (mAddFailText.getVisibility() == View.GONE) {
					mAddFailText.setVisibility(View.VISIBLE);
					mAddFailImg.setBackgroundResource(R.drawable.buttn_shou);
				} else {
					mAddFailText.setVisibility(View.GONE);
					mAddFailImg.setBackgroundResource(R.drawable.buttn_kai);
				}
				break;
			case R.id.layout_device_sort:
				LinearLayout mSortText = (LinearLayout) findViewById(R.id.text_device_sort);
				ImageView mSortImg = (ImageView) findViewById(R.id.device_sort_group_img);
				if (mSortText.getVisibility() == View.GONE) {
					mSortText.setVisibility(View.VISIBLE);
					mSortImg.setBackgroundResource(R.drawable.buttn_shou);
				} else {
					mSortText.setVisibility(View.GONE);
					mSortImg.setBackgroundResource(R.drawable.buttn_kai);
				}
				break;
			case R.id.layout_device_modify:
				LinearLayout mModifyText = (LinearLayout) findViewById(R.id.text_device_modify);
				ImageView mModifyImg = (ImageView) findViewById(R.id.device_modify_group_img);
				if (mModifyText.getVisibility() == View.GONE) {
					mModifyText.setVisibility(View.VISIBLE);
					mModifyImg.setBackgroundResource(R.drawable.buttn_shou);
				} else {
					mModifyText.setVisibility(View.GONE);
					mModifyImg.setBackgroundResource(R.drawable.buttn_kai);
				}
				break;
			case R.id.layout_device_delete:
				LinearLayout mDeleteText = (LinearLayout) findViewById(R.id.text_device_delete);
				ImageView mDeleteImg = (ImageView) findViewById(R.id.device_delete_group_img);
				if (mDeleteText.getVisibility() == View.GONE) {
					mDeleteText.setVisibility(View.VISIBLE);
					mDeleteImg.setBackgroundResource(R.drawable.buttn_shou);
				} else {
					mDeleteText.setVisibility(View.GONE);
					mDeleteImg.setBackgroundResource(R.drawable.buttn_kai);
				}
				break;
			case R.id.layout_how_no_line:
				LinearLayout mNoLineText = (LinearLayout) findViewById(R.id.text_no_line);
				ImageView mNoLineImg = (ImageView) findViewById(R.id.no_line_group_img);
				if (mNoLineText.getVisibility() == View.GONE) {
					mNoLineText.setVisibility(View.VISIBLE);
					mNoLineImg.setBackgroundResource(R.drawable.buttn_shou);
				} else {
					mNoLineText.setVisibility(View.GONE);
					mNoLineImg.setBackgroundResource(R.drawable.buttn_kai);
				}
				break;
			// This entry also toggles mAboutDeviceLine, set VISIBLE when the answer opens and GONE
			// when it closes, in step with the panel.
			case R.id.layout_how_solve_no_net:
				LinearLayout mSolveNetText = (LinearLayout) findViewById(R.id.text_solve_no_net);
				ImageView mSolveNetImg = (ImageView) findViewById(R.id.solve_no_net_group_img);
				if (mSolveNetText.getVisibility() == View.GONE) {
					mSolveNetText.setVisibility(View.VISIBLE);
					mSolveNetImg.setBackgroundResource(R.drawable.buttn_shou);
					mAboutDeviceLine.setVisibility(View.VISIBLE);
				} else {
					mSolveNetText.setVisibility(View.GONE);
					mSolveNetImg.setBackgroundResource(R.drawable.buttn_kai);
					mAboutDeviceLine.setVisibility(View.GONE);
				}
				break;
			// The video entries follow the plain pattern with their own panel and icon ids. None
			// of them touches a divider or the scroll position.
			case R.id.layout_video_how_look:
				LinearLayout mLookVideoText = (LinearLayout) findViewById(R.id.text_video_look);
				ImageView mLookVideoImg = (ImageView) findViewById(R.id.look_video_group_img);
				if (mLookVideoText.getVisibility() == View.GONE) {
					mLookVideoText.setVisibility(View.VISIBLE);
					mLookVideoImg.setBackgroundResource(R.drawable.buttn_shou);
				} else {
					mLookVideoText.setVisibility(View.GONE);
					mLookVideoImg.setBackgroundResource(R.drawable.buttn_kai);
				}
				break;
			case R.id.layout_video_fail:
				LinearLayout mVideoFailText = (LinearLayout) findViewById(R.id.text_video_fail);
				ImageView mVideoFailImg = (ImageView) findViewById(R.id.video_fail_group_img);
				if (mVideoFailText.getVisibility() == View.GONE) {
					mVideoFailText.setVisibility(View.VISIBLE);
					mVideoFailImg.setBackgroundResource(R.drawable.buttn_shou);
				} else {
					mVideoFailText.setVisibility(View.GONE);
					mVideoFailImg.setBackgroundResource(R.drawable.buttn_kai);
				}
				break;
			case R.id.layout_video_bigger:
				LinearLayout mBiggerText = (LinearLayout) findViewById(R.id.text_video_bigger);
				ImageView mBiggerImg = (ImageView) findViewById(R.id.video_bigger_group_img);
				if (mBiggerText.getVisibility() == View.GONE) {
					mBiggerText.setVisibility(View.VISIBLE);
					mBiggerImg.setBackgroundResource(R.drawable.buttn_shou);
				} else {
					mBiggerText.setVisibility(View.GONE);
					mBiggerImg.setBackgroundResource(R.drawable.buttn_kai);
				}
				break;
			case R.id.layout_video_cross_screen:
				LinearLayout mCrossText = (LinearLayout) findViewById(R.id.text_video_cross_screen);
				ImageView mCrossImg = (ImageView) findViewById(R.id.video_cross_screen_group_img);
				if (mCrossText.getVisibility() == View.GONE) {
					mCrossText.setVisibility(View.VISIBLE);
					mCrossImg.setBackgroundResource(R.drawable.buttn_shou);
				} else {
					mCrossText.setVisibility(View.GONE);
					mCrossImg.setBackgroundResource(R.drawable.buttn_kai);
				}
				break;
			case R.id.layout_video_look_history:
				LinearLayout mHistoryText = (LinearLayout) findViewById(R.id.text_video_look_history);
				ImageView mHistoryImg = (ImageView) findViewById(R.id.look_history_group_img);
				if (mHistoryText.getVisibility() == View.GONE) {
					mHistoryText.setVisibility(View.VISIBLE);
					mHistoryImg.setBackgroundResource(R.drawable.buttn_shou);
				} else {
					mHistoryText.setVisibility(View.GONE);
					mHistoryImg.setBackgroundResource(R.drawable.buttn_kai);
				}
				break;
			// The friend and sharing entries name their arrows friend_group_img, then
			// friend_group_img2 up to friend_group_img7 in case order. Each of their panel ids
			// ends in _text.
			case R.id.layout_how_open_up:
				LinearLayout openUpText = (LinearLayout)findViewById(R.id.friend_open_up_text);
				ImageView openUpImageView = (ImageView) findViewById(R.id.friend_group_img);
				if (openUpText.getVisibility()==View.GONE) {
					openUpText.setVisibility(View.VISIBLE);
					openUpImageView.setBackgroundResource(R.drawable.buttn_shou);
				}else {
					openUpText.setVisibility(View.GONE);
					openUpImageView.setBackgroundResource(R.drawable.buttn_kai);
				}
				break;
			case R.id.layout_how_add_friend:
				LinearLayout friendAddWayText = (LinearLayout)findViewById(R.id.friend_how_to_add_friend_text);
				ImageView friendAddWayImageView = (ImageView) findViewById(R.id.friend_group_img2);
				if (friendAddWayText.getVisibility()==View.GONE) {
					friendAddWayText.setVisibility(View.VISIBLE);
					friendAddWayImageView.setBackgroundResource(R.drawable.buttn_shou);
				}else {
					friendAddWayText.setVisibility(View.GONE);
					friendAddWayImageView.setBackgroundResource(R.drawable.buttn_kai);
				}
				break;
			case R.id.layout_how_admin_add_friend:
				LinearLayout adminFriendAddText = (LinearLayout)findViewById(R.id.friend_admin_add_friend_text);
				ImageView adminFriendImageView = (ImageView) findViewById(R.id.friend_group_img3);
				if (adminFriendAddText.getVisibility()==View.GONE) {
					adminFriendAddText.setVisibility(View.VISIBLE);
					adminFriendImageView.setBackgroundResource(R.drawable.buttn_shou);
				}else {
					adminFriendAddText.setVisibility(View.GONE);
					adminFriendImageView.setBackgroundResource(R.drawable.buttn_kai);
				}
				break;
			// From here on, each panel id is the header id with _text appended:
			// layout_how_find_my_QR opens layout_how_find_my_QR_text, and the remaining entries
			// follow the same rule.
			case R.id.layout_how_find_my_QR:
				LinearLayout findMyQRText = (LinearLayout)findViewById(R.id.layout_how_find_my_QR_text);
				ImageView findMyQRImageView = (ImageView) findViewById(R.id.friend_group_img4);
				if (findMyQRText.getVisibility()==View.GONE) {
					findMyQRText.setVisibility(View.VISIBLE);
					findMyQRImageView.setBackgroundResource(R.drawable.buttn_shou);
				}else {
					findMyQRText.setVisibility(View.GONE);
					findMyQRImageView.setBackgroundResource(R.drawable.buttn_kai);
				}
				break;
			case R.id.layout_how_find_circle_QR:
				LinearLayout findCircleQRText = (LinearLayout)findViewById(R.id.layout_how_find_circle_QR_text);
				ImageView findCircleQRImageView = (ImageView) findViewById(R.id.friend_group_img5);
				if (findCircleQRText.getVisibility()==View.GONE) {
					findCircleQRText.setVisibility(View.VISIBLE);
					findCircleQRImageView.setBackgroundResource(R.drawable.buttn_shou);
				}else {
					findCircleQRText.setVisibility(View.GONE);
					findCircleQRImageView.setBackgroundResource(R.drawable.buttn_kai);
				}
				break;
			case R.id.layout_which_can_share_device:
				LinearLayout whichCanShareDeviceText = (LinearLayout)findViewById(R.id.layout_which_can_share_device_text);
				ImageView whichCanShareDeviceImageView = (ImageView) findViewById(R.id.friend_group_img6);
				if (whichCanShareDeviceText.getVisibility()==View.GONE) {
					whichCanShareDeviceText.setVisibility(View.VISIBLE);
					whichCanShareDeviceImageView.setBackgroundResource(R.drawable.buttn_shou);
				}else {
					whichCanShareDeviceText.setVisibility(View.GONE);
					whichCanShareDeviceImageView.setBackgroundResource(R.drawable.buttn_kai);
				}
				break;
			case R.id.layout_how_to_share_device:
				LinearLayout howToShareDeviceText = (LinearLayout)findViewById(R.id.layout_how_to_share_device_text);
				ImageView howToShareDeviceImageView = (ImageView) findViewById(R.id.friend_group_img7);
				if (howToShareDeviceText.getVisibility()==View.GONE) {
					howToShareDeviceText.setVisibility(View.VISIBLE);
					howToShareDeviceImageView.setBackgroundResource(R.drawable.buttn_shou);
				}else {
					howToShareDeviceText.setVisibility(View.GONE);
					howToShareDeviceImageView.setBackgroundResource(R.drawable.buttn_kai);
				}
				break;
			case R.id.layout_setting_alarm:
				LinearLayout settingAlarmText = (LinearLayout)findViewById(R.id.layout_setting_alarm_text);
				ImageView settingAlarmImageView = (ImageView) findViewById(R.id.setting_group_img1);
				if (settingAlarmText.getVisibility()==View.GONE) {
					settingAlarmText.setVisibility(View.VISIBLE);
					settingAlarmImageView.setBackgroundResource(R.drawable.buttn_shou);
				}else {
					settingAlarmText.setVisibility(View.GONE);
					settingAlarmImageView.setBackgroundResource(R.drawable.buttn_kai);
				}
				break;
			// The setting arrows are not numbered in case order. The double-switch entry uses
			// setting_group_img3 and the compound-channel entry below uses setting_group_img2, so
			// each pairing must be checked against the layout rather than inferred from position.
			case R.id.layout_setting_double_switch:
				LinearLayout settingDoubleSwitchText = (LinearLayout)findViewById(R.id.layout_setting_double_switch_text);
				ImageView settingDoubleSwitchImageView = (ImageView) findViewById(R.id.setting_group_img3);
				if (settingDoubleSwitchText.getVisibility()==View.GONE) {
					settingDoubleSwitchText.setVisibility(View.VISIBLE);
					settingDoubleSwitchImageView.setBackgroundResource(R.drawable.buttn_shou);
				}else {
					settingDoubleSwitchText.setVisibility(View.GONE);
					settingDoubleSwitchImageView.setBackgroundResource(R.drawable.buttn_kai);
				}
				break;
			case R.id.layout_compound_channel:
				LinearLayout compoundChannelText = (LinearLayout)findViewById(R.id.layout_compound_channel_text);
				ImageView compoundChannelImageView = (ImageView) findViewById(R.id.setting_group_img2);
				if (compoundChannelText.getVisibility()==View.GONE) {
					compoundChannelText.setVisibility(View.VISIBLE);
					compoundChannelImageView.setBackgroundResource(R.drawable.buttn_shou);
				}else {
					compoundChannelText.setVisibility(View.GONE);
					compoundChannelImageView.setBackgroundResource(R.drawable.buttn_kai);
				}
				break;
			// Only this entry scrolls the page. It scrolls on both opening and closing, because
			// the post call sits after the if/else rather than inside one branch.
			case R.id.layout_setting_AutoPlay_switch:
				LinearLayout settingAutoPlaySwitchText = (LinearLayout)findViewById(R.id.layout_setting_AutoPlay_switch_text);
				ImageView settingAutoPlaySwitchImageView = (ImageView) findViewById(R.id.setting_group_img4);
				if (settingAutoPlaySwitchText.getVisibility()==View.GONE) {
					settingAutoPlaySwitchText.setVisibility(View.VISIBLE);
					settingAutoPlaySwitchImageView.setBackgroundResource(R.drawable.buttn_shou);
				}else {
					settingAutoPlaySwitchText.setVisibility(View.GONE);
					settingAutoPlaySwitchImageView.setBackgroundResource(R.drawable.buttn_kai);
				}
				// The last entry sits at the bottom, so scroll down to keep it in view
				mScrollView.post(new Runnable() {
					// Posted to the view's message queue instead of run directly, so it runs after
					// the layout pass that the visibility change triggers. An immediate scroll
					// would still measure the old content height and could stop short of the newly
					// opened answer.
					@Override
					public void run() {
						// FOCUS_DOWN moves the ScrollView to the bottom edge of its content, which
						// shows this entry's answer.
						mScrollView.fullScroll(View.FOCUS_DOWN);
					}
				});
				break;
			// Reached for any view id without a case, and such a tap changes nothing. Every row
			// registered in initView has its own case, so those rows never end up here.
			default:
				break;
			}
		}
	};

}
