/*
 * About screen that shows the installed version, opens the information pages and feedback, and
 * offers an update check. The version row hands checking to the Umeng update agent, whose listener
 * shows a toast for status 1 or 3 and is cleared in onPause. The file also holds a self-managed
 * update path. checkVersion runs UpdateSoftwareManager on a worker thread and posts to mHandler,
 * which starts a DownloadThread when the update flag is set. downLoadAPK streams the APK to
 * external storage, updateProgressNotify reports progress in a notification, and installAPK opens
 * the installer once progress reaches 100.
 */
package com.belsalin.hbydt.activity;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.UpdateSoftwareManager;
import com.belsalin.hbydt.application.CrashApplication;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AboutHBYDTActivity extends Activity implements OnClickListener {
	private final String TAG = "AboutHBYDTActivity";
	private LinearLayout mBackLastPage;
	private TextView mTitleText;
	private RelativeLayout mVersionUpdate;	//版本更新
	private RelativeLayout mSystemIntroduction;	//系统介绍
	private RelativeLayout mServiceProtocol;	//服务协议
	private RelativeLayout mPrivacyProtection;	//隐私保护
	private RelativeLayout mQuestionFeedback;	//问题反馈
	private TextView mSoftwareVersion; //软件版本
	private TextView mVersionUpdateTip; //软件更新提醒
	private ImageView mVersionDetail;	//指向图标
	
	//检查升级信息
	private Handler mHandler;
	/**
	 * Static, so it is shared by every instance of this screen; it is set to null when a download
	 * finishes or fails.
	 */
	private static Thread mCheckeUpdateThread;
	
	//获取notification
	private NotificationCompat.Builder mBuilder;

	private Notification mNotification;
	/**
	 * A single id, so each notify call replaces the previous progress notification instead of
	 * adding one.
	 */
	private final int NOTIFY_ID = 102;
	
	public NotificationManager mNotificationManager;
	
	private String mSavePath;
	/**
	 * Percentage from 0 to 100, written by the download thread and read by updateProgressNotify.
	 */
	private double mDownloadProgress = 0;
	private String mAPKFileName = "HBYDT.apk";
	/**
	 * Makes the installer launch only once per download; initNotify sets it back to true.
	 */
	private boolean mInstallFlag = true;
	private String mDownloadURL;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_hbydt);
		PushAgent.getInstance(this).onAppStart();
		CrashApplication.getCrashApplicationInstance().addActivity(this);
		// The manager must exist before any download notification is posted.
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		initUI();
		initHandler();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
		// The listener set in onClick is an inner class that holds this activity, so dropping it
		// stops the agent from calling back while the screen is not in front.
		UmengUpdateAgent.setUpdateListener(null);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches addActivity in onCreate so the application's activity list does not keep this
		// instance.
		CrashApplication.getCrashApplicationInstance().deleteActivity(this);
	}
	
	private void initHandler(){
		// Created in onCreate on the main thread, so this Handler binds to the main Looper and
		// handleMessage can show toasts.
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// The message content is ignored; only the flag stored by the last check decides
				// the branch.
				boolean updateFlag = UpdateSoftwareManager.getUpdateFlag();
				if (updateFlag) {
					// Every message starts a new thread and overwrites the shared static
					// reference.
					mCheckeUpdateThread = new DownloadThread();
	            	mCheckeUpdateThread.start();
					Toast.makeText(AboutHBYDTActivity.this, 
							AboutHBYDTActivity.this.getResources().getString(R.string.downloading), Toast.LENGTH_SHORT).show();
				}else {
					Toast.makeText(AboutHBYDTActivity.this, 
							AboutHBYDTActivity.this.getResources().getString(R.string.latest_version), Toast.LENGTH_SHORT).show();
				}
			}
		};
	}
	
	private void initUI(){
		mBackLastPage = (LinearLayout) findViewById(R.id.back_layout);
		mTitleText = (TextView) findViewById(R.id.title);
		mTitleText.setText(getResources().getString(R.string.my_about));
		
		mSoftwareVersion = (TextView) findViewById(R.id.software_version);
		
		mVersionUpdate = (RelativeLayout) findViewById(R.id.version_description);
		mVersionUpdateTip = (TextView) findViewById(R.id.lastest_version);
		mVersionDetail = (ImageView) findViewById(R.id.version_detail);
		mSystemIntroduction = (RelativeLayout) findViewById(R.id.system_introduction);
		mServiceProtocol = (RelativeLayout) findViewById(R.id.service_protocol);
		mPrivacyProtection = (RelativeLayout) findViewById(R.id.privacy_protection);
		mQuestionFeedback = (RelativeLayout) findViewById(R.id.question_feedback);
		// Shows the version cached by the last UpdateSoftwareManager check; before any check that
		// value is null.
		mSoftwareVersion.setText("v"+UpdateSoftwareManager.getCurAppVersion());
		mBackLastPage.setOnClickListener(this);
		mVersionUpdate.setOnClickListener(this);
		mSystemIntroduction.setOnClickListener(this);
		mServiceProtocol.setOnClickListener(this);
		mPrivacyProtection.setOnClickListener(this);
		mQuestionFeedback.setOnClickListener(this);
		// The cached flag chooses between a red "new version" tip and the arrow icon.
		boolean updateFlag = UpdateSoftwareManager.getUpdateFlag();
		if (updateFlag) {
			mVersionUpdateTip.setVisibility(View.VISIBLE);
			mVersionDetail.setVisibility(View.GONE);
			mVersionUpdateTip.setTextColor(getResources().getColor(R.color.red_color));
			mVersionUpdateTip.setText(getResources().getString(R.string.new_version));
		}else {
			mVersionUpdateTip.setTextColor(getResources().getColor(R.color.default_text_color));
			mVersionUpdateTip.setText(getResources().getString(R.string.latest_version));
			mVersionUpdateTip.setVisibility(View.GONE);
			mVersionDetail.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Hands the URL to whichever activity handles ACTION_VIEW for it.
	 */
	private void  startURLUseBrowser(String url) {
		Intent intent= new Intent();     
	    intent.setAction("android.intent.action.VIEW");    
	    Uri content_url = Uri.parse(url);   
	    intent.setData(content_url);  
	    startActivity(intent);
	}
	
	private void checkVersion() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Passing false skips the three-day limit. A message is sent only when the server
				// returned version data, so a failed check produces no toast.
				if (UpdateSoftwareManager.isUpdateSoftware(AboutHBYDTActivity.this, false)) {
					mHandler.sendEmptyMessage(0);
				}
			}
		}).start();
		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_layout:
			finish();
			break;
		case R.id.version_description:
			// The listener is set before forceUpdate so that this check's result reaches it.
			UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
				@Override
				public void onUpdateReturned(int updateStatus,
						UpdateResponse updateInfo) {
					switch (updateStatus) {
						case 1:
							Toast.makeText(AboutHBYDTActivity.this, R.string.latest_version, Toast.LENGTH_SHORT)
							.show();
							break;
						case 3:
							Toast.makeText(AboutHBYDTActivity.this, R.string.network_timeout, Toast.LENGTH_SHORT)
							.show();
							break;
						default:
							break;
					}	
				}
			});
			
			// Starts the Umeng check; its outcome arrives in the listener above.
			UmengUpdateAgent.forceUpdate(this);
			break;
		case R.id.system_introduction:
			// WebViewActivity receives its title and URL through the "web_view_title" and
			// "web_view_url" extras; the three page cases differ only in these strings.
			Intent webview =new Intent(this,WebViewActivity.class);
			webview.putExtra("web_view_title", getString(R.string.ydt_system_introduction));
			webview.putExtra("web_view_url", getString(R.string.ydt_system_introduction_url));
			startActivity(webview);
			break;
		case R.id.service_protocol:
			Intent webview1 =new Intent(this,WebViewActivity.class);
			webview1.putExtra("web_view_title", getString(R.string.ydt_service_protocol));
			webview1.putExtra("web_view_url", getString(R.string.ydt_service_protocol_url));
			startActivity(webview1);
			break;
		case R.id.privacy_protection:
			Intent webview2 =new Intent(this,WebViewActivity.class);
			webview2.putExtra("web_view_title", getString(R.string.ydt_privacy_protection));
			webview2.putExtra("web_view_url", getString(R.string.ydt_privacy_protection_url));
			startActivity(webview2);
			break;
		case R.id.question_feedback:
			Intent intent = new Intent(AboutHBYDTActivity.this, QuestionFeedbackActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	private void initNotify() {
		mDownloadProgress = 0;
		mInstallFlag = true;
		// Removes any earlier notification with the same id before a new builder is made.
		mNotificationManager.cancel(NOTIFY_ID);
		mBuilder = new NotificationCompat.Builder(this);
		// The empty Intent gives the notification a content intent from the start;
		// updateProgressNotify replaces it with the installer intent when the download completes.
		mBuilder.setWhen(System.currentTimeMillis())
        		.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(),
        			      PendingIntent.FLAG_CANCEL_CURRENT))
        .setPriority(Notification.PRIORITY_LOW).setOngoing(false)
        .setTicker(getResources().getString(R.string.download_ticker_text))
        .setSmallIcon(R.drawable.logo_low)
        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.logo_low));
	}
	
	private void updateProgressNotify(boolean sucessOrFail) {
		if (sucessOrFail) {
			// Progress is truncated before the test, so 99.9 counts as 99 and still shows the
			// progress bar.
			if ((int)mDownloadProgress >= 100) {
				File apkfile = new File(mSavePath, mAPKFileName);
				if (apkfile.exists()) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");
					// Tapping the finished notification opens the package installer for the saved
					// file.
					mBuilder.setContentIntent(PendingIntent.getActivity(this, 0, intent,	PendingIntent.FLAG_CANCEL_CURRENT));
				}
				mBuilder.setContentTitle(getResources().getString(R.string.notify_download_success_title))
				.setContentText(getResources().getString(R.string.notify_download_success_content))
				.setProgress(0, 0, false);
				mCheckeUpdateThread = null;
				// A completed download can reach here twice: for a known length the loop posts at
				// 100% and the end-of-stream check posts again. The flag limits installAPK to the
				// first of these calls.
				if(mInstallFlag) {
					mInstallFlag = false;
					installAPK();
				}
			} else {
				// The bar's maximum is 100, matching the percentage scale of mDownloadProgress.
				mBuilder.setContentTitle(getResources().getString(R.string.notify_download_title))
				.setProgress(100, (int) mDownloadProgress, false);
			}
		} else {
			mCheckeUpdateThread = null;
			mBuilder.setContentTitle(getResources().getString(R.string.notify_download_fail_title))
			.setContentText(getResources().getString(R.string.notify_download_fail_content))
			.setProgress(0, 0, false);
		}
		mNotification = mBuilder.build();
		mNotificationManager.notify(NOTIFY_ID, mNotification);
	}
	
	private void downLoadAPK() {
        // If external storage is not mounted, nothing is downloaded and no notification is posted.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String sdpath = Environment.getExternalStorageDirectory() + "/";
            mSavePath = sdpath + "HBYDT";
            try {
                URL url = new URL(mDownloadURL);    
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();    
                conn.connect();    
                // If the server sends no length this is -1; progress then goes negative, no
                // progress update is posted, and the end-of-stream length check fails.
                int length = conn.getContentLength();    
                InputStream is = conn.getInputStream();    
                File file = new File(mSavePath);
                // mkdir creates only the last directory, under the external storage root.
                if (!file.exists()) {    
                    file.mkdir();    
                }
                File apkFile = new File(mSavePath, mAPKFileName);    
                FileOutputStream fos = new FileOutputStream(apkFile);
                int count = 0;    
                byte[] buf = new byte[1024];
                int numread = 0; 
                double lastProgress = 0;
                boolean check = true;
                while (check) {
                    numread = is.read(buf);    
                    // read returns -1 at end of stream, which ends the loop.
                    if (numread <= 0) {    
                        // 下载完成
                        fos.close();    
                        is.close();
                        // Success is reported only when the byte count equals the reported length;
                        // a shorter stream ends without any notification.
                        if (count == length) {
                        	updateProgressNotify(true);
                        }
                        check = false;
                        break;    
                    }
                    fos.write(buf, 0, numread);    
                    count += numread;    
                    mDownloadProgress = (double)count / length * 100;
                    // The notification is refreshed only every 2 percentage points or more. For
                    // example, each 1024-byte read of a 1,024,000-byte file adds 0.1%, so it
                    // updates about every 20 reads.
                    if(mDownloadProgress - lastProgress >= 2) {
                    	lastProgress = mDownloadProgress;
                    	updateProgressNotify(true);
                    }
                }
            } catch (Exception e) {
            	e.printStackTrace();
            	updateProgressNotify(false);
            }
        }
    }
	
	private void installAPK() {
		File apkfile = new File(mSavePath, mAPKFileName);
		// Does nothing if the file is missing.
		if (apkfile.exists()) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");
			startActivity(i);
		}
	}
	
	/**
	 * Runs the download off the UI thread, so updateProgressNotify and installAPK are also called
	 * from this thread.
	 */
	class DownloadThread extends Thread{
		@Override
		public void run() {
			downLoadAPK();
		}
	}
}
