/*
 * Account page with entries for the shop, the help manual, about and logout, where the logout
 * button names the signed-in account. Logout shows a non-cancelable progress dialog, sets
 * mIsLogouting and asks YDTService to log out. The receiver registered on the activity in
 * onCreateView waits for the "com.hbydt.message.YDTLogoutFinish" broadcast, then clears the dialog
 * through the handler, opens LoginActivity and finishes the activity. mIsLogouting lets onResume
 * show the dialog again if the page comes back while logout is still running.
 */
package com.belsalin.hbydt.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.UpdateSoftwareManager;
import com.belsalin.hbydt.activity.AboutHBYDTActivity;
import com.belsalin.hbydt.activity.LoginActivity;
import com.belsalin.hbydt.activity.MainActivity;
import com.belsalin.hbydt.activity.WebViewActivity;
import com.belsalin.hbydt.application.CrashApplication;
import com.belsalin.hbydt.service.YDTService;
import com.belsalin.hbydt.widget.PromptDialog;
import com.umeng.analytics.MobclickAgent;

public class MeFragment extends Fragment implements View.OnClickListener{
	
	private final String TAG = "MeFragment";
	private View mMeView;
	private ImageView mUpdateTip;
	private MainActivity mParentActivity;
	private Button mLogout;
	private LogoutAccountReceiver mLogoutAccountReceiver;
	private Handler mMyFragmentHandler;
	private PromptDialog mProgressDialog;
	/**
	 * True from the logout click until the runnable posted by the finish broadcast runs.
	 */
	private boolean mIsLogouting = false;
	private YDTService mYdtService;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with no parent, so the root's layout params from the XML are not resolved
		// against a container.
		mMeView = inflater.inflate(R.layout.fragment_me, null);
		mParentActivity = (MainActivity) getActivity();
		mYdtService = CrashApplication.getCrashApplicationInstance().getMyYDTService(mParentActivity);
		mProgressDialog = new PromptDialog(mParentActivity);
		mProgressDialog.setDialogMessage(getResources().getString(R.string.waiting_logout));
		mProgressDialog.setCancelable(false);
		mMyFragmentHandler = new Handler();
		// Registers at most once per instance; onDestroy unregisters this same receiver on the
		// same activity.
		if (mLogoutAccountReceiver == null) {
			mLogoutAccountReceiver = new LogoutAccountReceiver();
			IntentFilter filter = new IntentFilter("com.hbydt.message.YDTLogoutFinish");
			mParentActivity.registerReceiver(mLogoutAccountReceiver, filter);
		}
		initView();
		return mMeView;
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG); 
		if(mIsLogouting){
			mProgressDialog.show();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mParentActivity.unregisterReceiver(mLogoutAccountReceiver);
	}

	private void initView(){
		mUpdateTip = (ImageView) mMeView.findViewById(R.id.update_tip2);
		mLogout = (Button) mMeView.findViewById(R.id.logout);
		RelativeLayout taoBaoShop = (RelativeLayout)mMeView.findViewById(R.id.taobao_shop);
		RelativeLayout about = (RelativeLayout) mMeView.findViewById(R.id.about);
		RelativeLayout manual = (RelativeLayout) mMeView.findViewById(R.id.help_document);
		//设置监听器
		taoBaoShop.setOnClickListener(this);
		about.setOnClickListener(this);
		manual.setOnClickListener(this);
		mLogout.setOnClickListener(this);
		if(CrashApplication.getCrashApplicationInstance().getLanguage(mParentActivity).equals("zh_CN")){
			taoBaoShop.setVisibility(View.VISIBLE);
		}else{
			taoBaoShop.setVisibility(View.GONE);
		}
		
		if (mYdtService != null) {
			String accountName = mYdtService.getLoginAccountName();
			// A null account name leaves the button with the text from its layout.
			if(accountName != null){
				//如果是快速登录模式
				if(accountName.equals("Browser")){
					mLogout.setText(String.format(getString(R.string.my_exit), getString(R.string.quick_look)));
				} else {
					mLogout.setText(String.format(getString(R.string.my_exit), accountName));
				}
			}
		}
	}
	
	/**
	 * INVISIBLE, unlike GONE, keeps the tip's space in the layout when there is no update.
	 */
	public void updateMeFragmentUI(){
		if (UpdateSoftwareManager.getUpdateFlag()) {
			mUpdateTip.setVisibility(View.VISIBLE);
		} else {
			mUpdateTip.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.help_document:
			intent = new Intent(mParentActivity, WebViewActivity.class);
			intent.putExtra("web_view_title", getString(R.string.my_help_manual));
			intent.putExtra("web_view_url", getString(R.string.help_document_url));
			startActivity(intent);
			break;
		case R.id.taobao_shop:
			if(mParentActivity!=null){
				mParentActivity.startURLUseBrowser(getString(R.string.tao_bao_shop_url));
			}
			break;
		case R.id.about:
			Intent aboutIntent = new Intent(mParentActivity, AboutHBYDTActivity.class);
			startActivity(aboutIntent);
			break;
		case R.id.logout:
			// Fetched again here and shadows the field; when it is null the click does nothing and
			// no dialog appears.
			YDTService mYdtService = CrashApplication.getCrashApplicationInstance().getMyYDTService(mParentActivity);
			if(mYdtService != null){
				// The dialog cannot be cancelled, so it blocks the page until the finish broadcast
				// dismisses it.
				mProgressDialog.show();
				mIsLogouting = true;
				mYdtService.handleLogoutYDT();
			}
			break;
		}
	}
	
	private class LogoutAccountReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent != null){
				if (intent.getAction().equals("com.hbydt.message.YDTLogoutFinish")) {
					// Dialog state is reset through the handler, while the login screen starts at
					// once in onReceive; finishing the parent activity also ends this page.
					mMyFragmentHandler.post(new Runnable() {
						
						@Override
						public void run() {
							mProgressDialog.dismiss();
							mIsLogouting = false;
						}
					});
					Intent loginIntent = new Intent(mParentActivity, LoginActivity.class);
					startActivity(loginIntent);
					mParentActivity.finish();
				}
			}
		}
	}
}
