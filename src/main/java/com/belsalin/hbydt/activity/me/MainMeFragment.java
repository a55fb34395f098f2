/*
 * Shows the current account's header (avatar, nickname, account name) above a list of entries, and
 * lets the user drag that header taller or shorter by touching the scroll area. When the finger
 * lifts, the header snaps open or collapsed with an animation. onCreateView inflates the layout,
 * and initView wires a layout listener, the touch handler and the click handlers;
 * onUserVisibleHint refreshes the header and the update badge each time the page becomes visible.
 * The layout listener, touch handler and animator share the drag fields below, and the layout
 * listener must first size the header to set mInitY before a release can snap correctly. The
 * entries open other activities, a browser, the dialer, or update dialogs built on ConfirmDialog
 * and the inherited mVersionUpdate.
 */
package com.belsalin.hbydt.activity.me;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseFragment;
import com.belsalin.hbydt.activity.login.LoginYdtActivity;
import com.belsalin.hbydt.activity.me.album.AlbumBrowserActivity;
import com.belsalin.hbydt.manager.account.AccountInfo;
import com.belsalin.hbydt.manager.callback.FinishCallback;
import com.belsalin.hbydt.util.Log;
import com.belsalin.hbydt.widget.ConfirmDialog;
import com.belsalin.hbydt.widget.PromptDialog;

import java.io.File;

public class MainMeFragment extends BaseFragment {

	private static final String TAG = MainMeFragment.class.getSimpleName();

	View view;

	/**
	 * Full header height fixed at the first measured layout pass; zero means not yet measured, and
	 * on release half of it is the threshold between collapsing and expanding.
	 */
	int mInitY = 0;
	/**
	 * Last touch position in pixels; zero means no baseline, so the next move computes no fresh
	 * delta.
	 */
	int mLastX = 0;
	int mLastY = 0;
	/**
	 * Movement since the previous move event; a move without a baseline leaves these unchanged, so
	 * the previous delta is reused.
	 */
	int mDY = 0;
	int mDX = 0;
	/**
	 * Pointer id taken at ACTION_DOWN; moves whose first pointer has another id are ignored.
	 */
	int mLastPointerId = 0;

	/**
	 * True while the snap animation runs; the touch handler then consumes every event without
	 * acting on it.
	 */
	private boolean mIsMoving = false;
	/**
	 * Set on the first touch so the layout listener stops re-centering the info block, which would
	 * otherwise undo dragged positions on the next layout pass.
	 */
	private boolean mIsMarginSet = false;
        // true: the direction is up;
	private boolean mSlidingDirection = false;

	/**
	 * Snap animation length in milliseconds.
	 */
	private int mAnimationDuration = 200;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");
		view = inflater.inflate(R.layout.fragment_me, container, false);
		initView(view);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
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
	}

	/**
	 * Refreshes the badge and header on every show, so an account or update change made while the
	 * page was hidden appears; getView() must already exist.
	 */
	@Override
	public void onUserVisibleHint() {
		super.onUserVisibleHint();
		Log.i(TAG, "onUserVisibleHint");
		showNewVersionRedOval();
		initTitle();
	}

	/**
	 * A local account gets the default picture, the login prompt and an empty account name;
	 * otherwise the avatar URL is circle-cropped, with a separate circle-cropped error request,
	 * the nickname is also kept as the view's tag, and the account name fills the formatter
	 * string.
	 */
	private void initTitle() {
		AccountInfo accountInfo = mAccount.getCurrentAccount();

		ImageView userAvatar = (ImageView)getView().findViewById(R.id.user_avatar);
		TextView nickname = (TextView)getView().findViewById(R.id.nickname);
		TextView username = (TextView)getView().findViewById(R.id.user_name);
		if(accountInfo.isLocalAccount()){
			Glide.with(this)
				.load(R.drawable.default_image)
				.apply(RequestOptions.circleCropTransform())
				.into(userAvatar);
			nickname.setText(R.string.me_click_login);
			username.setText("");
		}else{
			Glide.with(this)
				.load(accountInfo.avatarUrl)
				.error(Glide.with(this)
					.load("drawable://2130837758")
					.apply(RequestOptions.circleCropTransform()))
				.apply(RequestOptions.circleCropTransform())
				.into(userAvatar);
			nickname.setText(accountInfo.nickname);
			nickname.setTag(accountInfo.nickname);
			String formatter = getString(R.string.user_name_formatter);
			username.setText(String.format(formatter,accountInfo.accountName));
		}

	}

	/**
	 * Called from onCreateView before the view is returned, so it uses contentView and not
	 * getView(); listeners created here capture the local views and the account read now.
	 */
	void initView(final View contentView) {
		AccountInfo accountInfo = mAccount.getCurrentAccount();
		final View scrollView    = contentView.findViewById(R.id.scrollview_layout);
		final View Title         = contentView.findViewById(R.id.title_2);
		final View headView      = contentView.findViewById(R.id.title);
		final View userBasicInfo = contentView.findViewById(R.id.user_basic_info);
		final View userBasicInfoLayout = contentView.findViewById(R.id.user_basic_info_layout);
		// Global layout callbacks fire on every layout pass, so each step inside is guarded to run
		// only when needed.
		userBasicInfo.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {
						// Runs once, on the first pass with a real height: the header becomes a
						// third of the content height but no less than the dimension resource.
						// Example: content 1800 px gives 600; if the dimension is 700, the header
						// is 700, and mInitY stores it.
						if (mInitY == 0 && contentView.getMeasuredHeight() != 0) {
							final int height = contentView.getMeasuredHeight();
							final android.view.ViewGroup.LayoutParams params = headView.getLayoutParams();
							params.height = height / 3;
							int defaultSize = (int) getResources()
								.getDimension(R.dimen.main_me_userbasic_background);
							params.height = Math.max(params.height, defaultSize);
							mInitY = params.height;
							headView.setLayoutParams(params);
						}
						if (!mIsMarginSet) {
							RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) userBasicInfo.getLayoutParams();
							// Places the info block centered in the header and 20 px higher.
							// Example: header 600 and block 200 give (600-200)/2-20 = 180. It is
							// only set when different, because setLayoutParams triggers another
							// layout pass and so another callback.
							if ( params.bottomMargin != (headView.getMeasuredHeight() - userBasicInfo.getMeasuredHeight())/2 - 20 ) {
								params.bottomMargin = (headView.getMeasuredHeight() - userBasicInfo.getMeasuredHeight())/2 - 20;
								userBasicInfo.setLayoutParams(params);
							}
						}
					}
				});

		scrollView.setOnTouchListener(new View.OnTouchListener(){

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean isBeingDragged = false;
					Log.i(TAG, "mIsMoving = " + mIsMoving);

					mIsMarginSet = true;
					if (!mIsMoving) {

						switch (event.getAction()) {

						case MotionEvent.ACTION_DOWN:
							Log.i(TAG, "ACTION_DOWN " );
							mLastX = (int) event.getX();
							mLastY = (int) event.getY();

							if (event.getPointerCount() > 0) {
								mLastPointerId = event.getPointerId(0);
							}
							// Consuming the down event keeps the rest of the gesture coming to
							// this listener.
							return true;

						case MotionEvent.ACTION_UP: {
							final android.view.ViewGroup.LayoutParams params = headView.getLayoutParams();
							Log.i(TAG, "ACTION_UP : params.height = " + params.height + "  mInitY = " + mInitY);
							ValueAnimator animator = null;
							// Chooses the snap target. Example: with mInitY 600, a height of 250
							// is below 300 and animates to 0 as an upward slide; a height of 400
							// animates back to 600.
							if( params.height < mInitY/2 ) {
								animator = ValueAnimator.ofInt(params.height, 0);
								mSlidingDirection = true;
							}else {
								animator = ValueAnimator.ofInt(params.height, mInitY);
								mSlidingDirection = false;
							}
							animator.setDuration(mAnimationDuration);
							animator.setTarget( headView );

							// Each frame sets the header height and moves the info block's top
							// padding by the frame's height change (mDpadding), but only while the
							// header is below full height.
							animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
									@SuppressWarnings("deprecation")
									@Override
									public void onAnimationUpdate(ValueAnimator animation) {
										android.view.ViewGroup.LayoutParams paramAnimation = headView.getLayoutParams();
										final int middleHeight = (Integer) animation.getAnimatedValue();
										final int mDpadding = middleHeight - paramAnimation.height;
										Log.i(TAG, "mDpadding = " + mDpadding );
										Log.i(TAG, "middleHeight = " + middleHeight);
										Log.i(TAG, "paramAnimation.height = " + paramAnimation.height);
										Log.i(TAG, "Title.getMeasuredHeight() = " + Title.getMeasuredHeight());
										paramAnimation.height = middleHeight;
										if(params.height <= Title.getMeasuredHeight()){
											paramAnimation.height = Title.getMeasuredHeight();
											Title.setVisibility(0);
										}
										if(paramAnimation.height < mInitY) {
											final int paddingTop = userBasicInfoLayout.getPaddingTop() + mDpadding;
											Log.i(TAG, "AnimationUpdate : paddingTop = " + paddingTop);
											// Top padding is clamped so it is never positive: zero
											// or a negative offset that pulls the block upward.
											userBasicInfoLayout.setPadding(0, paddingTop > 0 ? 0 : paddingTop, 0, 0);
										}
										headView.setLayoutParams(paramAnimation);
									}
								});

							// mIsMoving blocks touch handling for the whole animation; after an
							// expand, the padding is reset to zero to clear leftover offset from
							// rounding of per-frame deltas.
							animator.addListener(new Animator.AnimatorListener() {
									@Override
									public void onAnimationStart(Animator animation) {
										mIsMoving = true;
										Log.i(TAG, "AnimationStart");

									}
									@Override
									public void onAnimationEnd(Animator animation) {
										mIsMoving = false;
										if (!mSlidingDirection) {
											Log.i(TAG, "AnimationEnd headView.setPadding( 0, 0, 0, 0 )" );
											userBasicInfoLayout.setPadding(0, 0, 0, 0);
										}
										Log.i(TAG, "AnimationEnd");
									}
									@Override
									public void onAnimationCancel(Animator animation) {
										mIsMoving = false;
									}
									@Override
									public void onAnimationRepeat(Animator animation) {
									}
								});

							// Already at full height means nothing to animate, so mIsMoving is
							// never set and touches keep working.
							if( params.height != mInitY){
								animator.start();
							}

							isBeingDragged = true;
							// Clears the baseline so the next gesture's first move does not
							// measure from this gesture's last point.
							mLastX = 0;
							mLastY = 0;
							Log.i(TAG, "MotionEvent.ACTION_UP : params.height = " + params.height);
							break;
						}
						case MotionEvent.ACTION_MOVE:
							Log.i(TAG, "ACTION_MOVE " );
							// A move led by a different pointer is passed to the scroll view and
							// leaves the header alone.
							if (event.getPointerCount() > 0
								&& mLastPointerId != event.getPointerId(0)) {
								break;
							}

							isBeingDragged = true;

							// Without a baseline from ACTION_DOWN or a previous move, no new delta
							// is computed.
							if (mLastX != 0 && mLastY != 0) {
								mDX = (int) (event.getX() - mLastX);
								mDY = (int) (event.getY() - mLastY);
							}

							mLastX = (int) event.getX();
							mLastY = (int) event.getY();

							// A mainly downward drag grows the header by half the delta up to half
							// the screen height and by a third beyond that, capped at two thirds.
							// Example: screen 1920, header 800, mDY 30 gives 815; at header 1000
							// it gives 1010; the cap is 1280.
							if (mDY > 0 && mDY > mDX) {
								final WindowManager wm = getActivity().getWindowManager();
								final int height = wm.getDefaultDisplay().getHeight();
								final android.view.ViewGroup.LayoutParams params = headView.getLayoutParams();

								if ( params.height <= height/2 ) {
									params.height = headView.getHeight() + mDY / 2;
								}else{
									params.height = headView.getHeight() + mDY / 3;
								}
								Title.setVisibility(View.GONE);
								if( params.height > height*2/3 ){
									params.height = height*2/3;
								}
								int paddingTop = userBasicInfoLayout.getPaddingTop();
								Log.i(TAG, "ACTION_MOVE : paddingTop = " + paddingTop);
								// Dragging down moves the negative padding back toward zero by
								// half the delta, clamped at zero.
								paddingTop += mDY / 2;
								userBasicInfoLayout.setPadding(0, paddingTop > 0 ? 0 : paddingTop, 0, 0);
								Log.i(TAG, "params.height = " + params.height);
								headView.setLayoutParams(params);
							}
							// A mainly upward drag shrinks the header by half the delta, not below
							// zero, and below full height shifts the info padding upward by the
							// same half delta.
							if ( mDY < 0 && mDY < mDX ) {
								final android.view.ViewGroup.LayoutParams params = headView.getLayoutParams();

								params.height = headView.getHeight() + mDY/2;

								if (params.height < 0) {
									params.height = 0;
								}
                                                                if(params.height < mInitY){
									userBasicInfoLayout.setPadding(0, userBasicInfoLayout.getPaddingTop() + mDY/2, 0, 0);
                                                                }

								Log.i(TAG, "params.height = " + params.height);
								headView.setLayoutParams(params);

								// The title may be GONE after a downward drag and so lack a fresh
								// measurement; measuring with UNSPECIFIED gives its natural height
								// to compare against.
								final  int hMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
								final  int wMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

								Title.measure(wMeasureSpec, hMeasureSpec);

								// Once the header is no taller than the compact title, the title
								// is shown in its place.
								if (params.height <= Title.getMeasuredHeight()) {
									Title.setVisibility(View.VISIBLE);
								}

							}
							break;

						// Other actions, such as cancel, also go on to the scroll view.
						default:
							isBeingDragged = true;
							break;
						}

					}
					// false lets the scroll view handle the event as well
					return !isBeingDragged;
				}
			});

		ImageView titleBackground = (ImageView) contentView.findViewById(R.id.title_background);
		Glide.with(this).load(R.drawable.me_brackground).into(titleBackground);
		userBasicInfo.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(accountInfo.isLocalAccount()) { // logout user account
						// The progress dialog stays until the logout callback, which closes it,
						// opens the login screen and finishes the host activity, whatever error
						// code comes back.
						final PromptDialog dlg = PromptDialog.show(v.getContext(), R.string.logout, false);
						mAccount.logoutAccount(new FinishCallback(){
								@Override
								public void onFinish(int error, Object tag){
									dlg.dismiss();
									Intent intent = new Intent(getActivity(), LoginYdtActivity.class);
									startActivity(intent);
									getActivity().finish();
									getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
								}
							}, null);
					}else { // user account modify
						Intent intent = new Intent(getActivity(), UserInfoActivity.class);
						startActivity(intent);
						getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					}
				}
			});

		View titleSetting = contentView.findViewById(R.id.title_setting);
		titleSetting.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), SettingActivity.class);
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
			});

		View ydtHelp = contentView.findViewById(R.id.ydt_help);
		ydtHelp.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), ActivityFAQHtml1.class);
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
			});

		View ydtPic = contentView.findViewById(R.id.ydt_pic);
		ydtPic.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), AlbumBrowserActivity.class);
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
			});

		View ydtProduct = contentView.findViewById(R.id.ydt_product);
		ydtProduct.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startURLUseBrowser(getString(R.string.me_tao_bao_shop_url));
				}
			});

		View ydtUpdate = contentView.findViewById(R.id.ydt_update);
		ydtUpdate.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// With an update available, an already cached package leads to the install
					// dialog and a missing one to the download dialog; with none, only a toast is
					// shown.
					File file = new File(mVersionUpdate.getApkPath());
					if(mVersionUpdate.getUpdateStatus()){
						if(file.exists()){
							startUpdate(file,true);
						}else{
							startUpdate(null,false);
						}
					}else{
						Toast.makeText(getActivity(), R.string.me_update_toast, Toast.LENGTH_SHORT).show();
					}
				}
			});

		View ydtAboutUs= contentView.findViewById(R.id.ydt_about_us);
		ydtAboutUs.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent aboutIntent = new Intent(getActivity(), AboutUsActivity.class);
					startActivity(aboutIntent);
					getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
			});

		View ydtTelephone= contentView.findViewById(R.id.ydt_telephone);
		ydtTelephone.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					promptTelephone();
				}
			});

    }

	/**
	 * Reuses ConfirmDialog with the second text and both pickers hidden; it cannot be cancelled,
	 * so only its two buttons close it.
	 */
	private void promptTelephone(){
		final ConfirmDialog dialog = new ConfirmDialog(getActivity());
		dialog.setCancelable(false);

		dialog.mTitle.setText(R.string.service_telephone_content);
		dialog.mText1.setText(R.string.service_telephone_num);

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)dialog.mText1.getLayoutParams();
		params.setMargins(0,5,0,5);
		dialog.mText1.setLayoutParams(params);
		dialog.mText1.setGravity(Gravity.CENTER_HORIZONTAL);
		dialog.mText2.setVisibility(View.GONE);
		dialog.mDatePicker.setVisibility(View.GONE);
		dialog.mTimePicker.setVisibility(View.GONE);

		dialog.mButton1.setText(R.string.public_cancel);
		dialog.mButton2.setText(R.string.make_telephone);

		dialog.mButton1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.mButton2.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
						dialog.dismiss();
						String number = getString(R.string.service_telephone_num);
						// ACTION_DIAL opens the dialer with the number filled in, so it needs
						// no call permission.
						Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:" + number));
						startActivity(intent);
						getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
		});
		dialog.show();
	}

	/**
	 * isExist selects between installing the cached file and downloading the new version; file is
	 * used only in the install branch, so callers pass null otherwise.
	 */
	public void startUpdate(final File file , boolean isExist) {

		String versionName = mVersionUpdate.getUpdateInfo().versionDescription;

		final ConfirmDialog mConfirmDeleteDlg = new ConfirmDialog(getActivity());
		mConfirmDeleteDlg.mButton1.setText(R.string.me_new_version_update_later);
		mConfirmDeleteDlg.mButton2.setText(R.string.me_new_version_update_immediately);
		mConfirmDeleteDlg.mDatePicker.setVisibility(View.GONE);
		mConfirmDeleteDlg.mTimePicker.setVisibility(View.GONE);

		// The cached case asks to install now; the other case builds its message from the version
		// description placed between two string resources and relabels the second button.
		if (isExist) {
			mConfirmDeleteDlg.mTitle.setText(R.string.has_been_cached);
			mConfirmDeleteDlg.mText1.setText(R.string.has_been_cached_centent);
			mConfirmDeleteDlg.mButton2.setText(R.string.me_new_version_update_immediately);
		} else {
			mConfirmDeleteDlg.mTitle.setText(R.string.me_new_version_title);
			String centent = getResources().getString(R.string.me_new_version) + versionName + getResources()
				.getString(R.string.go_to_download_centet);
			mConfirmDeleteDlg.mText1.setText(centent);
			mConfirmDeleteDlg.mButton2.setText(R.string.go_to_download);
		}

		mConfirmDeleteDlg.mText2.setVisibility(View.GONE);

		// Both cancel routes are disabled, so the user must choose later or now.
		mConfirmDeleteDlg.setCanceledOnTouchOutside(false);
		mConfirmDeleteDlg.setCancelable(false);

		mConfirmDeleteDlg.mButton1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mConfirmDeleteDlg.dismiss();
				}
			});
		mConfirmDeleteDlg.mButton2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Installs by viewing the file with the package-archive MIME type in a new
					// task; otherwise starts the download through the update manager, and the
					// dialog closes in both cases.
					if (isExist) {
						Intent intent = new Intent();
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setAction(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
						startActivity(intent);
					} else {
						mVersionUpdate.downLoadAPK(mVersionUpdate.getUpdateInfo(), true);
					}
					mConfirmDeleteDlg.dismiss();
				}
			});
		mConfirmDeleteDlg.show();
	}

	/**
	 * Any exception from starting the view intent, such as no app handling the URL, is caught and
	 * reported with a toast instead of crashing.
	 */
	public void startURLUseBrowser(String url) {
		Intent intentBrowser = new Intent();
		intentBrowser.setAction(Intent.ACTION_VIEW);
		Uri contentUrl = Uri.parse(url);
		intentBrowser.setData(contentUrl);
		try {
			startActivity(intentBrowser);
			getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getActivity(), R.string.me_no_install_browser, Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * The badge is visible exactly when the update manager reports an update; it needs the
	 * fragment's view to exist.
	 */
	public void showNewVersionRedOval(){
		final View newVersion = getView().findViewById(R.id.ydt_update_red_oval);
		if(mVersionUpdate.getUpdateStatus()){
			newVersion.setVisibility(View.VISIBLE);
		}else{
			newVersion.setVisibility(View.GONE);
		}
	}
}
