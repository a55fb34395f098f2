/*
 * Checks the server for a newer app build, keeps the result, and downloads and verifies the APK on
 * Account's thread pool, reporting through local broadcasts. queryNewVersion compares the server
 * versionCode with the installed one and broadcasts ACTION_VERSION_UPDATE. At most once per three
 * days it then reuses a verified APK from the cache directory or, only on Wi-Fi, calls
 * downLoadAPK. Both paths name the file from app_name plus versionDescription and check it with
 * testingVersion before broadcasting. The parent Account is held weakly and dereferenced without
 * null checks, so it must outlive these calls.
 */
package com.belsalin.hbydt.manager.account;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.belsalin.hbydt.R;
import com.belsalin.ydtsdk.ParamClass.YdtVersionInfo;
import com.belsalin.ydtsdk.YdtDownloadFileInfo;

import java.io.File;
import java.lang.ref.WeakReference;

public class VersionUpdate {
    private final WeakReference<Account> mParentAccount;
    public static final String ACTION_VERSION_UPDATE = "version_update";
    public static final String ACTION_APP_DOWMLOAD = "action_ydt_update_app";
    public static final String ACTION_APP_INSTALL = "action_ydt_install_app";
    public static final String HAVE_LOCAL_APK = "have_local_apk";
    /**
     * Written on the worker thread; set true together with updateInfo only when the server build
     * is newer.
     */
    public boolean updateStatus = false;
    public YdtVersionInfo updateInfo;
    Context mContext;
    /**
     * Target APK path. downLoadAPK sets it before the download starts, so getApkPath can return a
     * path whose file is missing or incomplete until the success broadcast.
     */
    String mApkPath = "";

    public YdtVersionInfo getUpdateInfo() {
        return updateInfo;
    }

    public boolean getUpdateStatus() {
        return updateStatus;
    }

    public String getApkPath() {
        return mApkPath;
    }

    /**
     * get() is called immediately, so parentAccount must be non-null. mContext is captured here,
     * but the other methods read the context through the Account.
     */
    public VersionUpdate(Account parentAccount) {
        mParentAccount = new WeakReference<>(parentAccount);
        mContext = mParentAccount.get().getContext();

    }

    public void queryNewVersion() {
        Account.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                YdtVersionInfo yfi = mParentAccount.get().getYdtNetInstance().queryNewVersion();
                int versionCodeNow;
                // A non-zero error code ends the check without any broadcast.
                if (yfi.nErrorCode == 0) {
                    String versionName = yfi.versionDescription;
                    versionCodeNow = getPackageInfo(mParentAccount.get().getContext()).versionCode;
                    String versionCodeStr = yfi.versionCode;
                    // Versions are compared by integer build code; versionDescription serves as
                    // the version name for file naming and archive checks.
                    int versionCodeNew = Integer.parseInt(versionCodeStr);
                    if (versionCodeNew > versionCodeNow) {
                        updateStatus = true;
                        updateInfo = yfi;
                        Intent updateIntent = new Intent(ACTION_VERSION_UPDATE);
                        LocalBroadcastManager.getInstance(mParentAccount.get().getContext()).sendBroadcast(updateIntent);
                        // promptInstall allows this step at most once per three days and records
                        // the time when it returns true.
                        if (promptInstall()) {
                            // Example: with app_name "Ydt" and versionDescription "2.1", the file
                            // is Ydt2.1.apk in the Account's cache directory.
                            String appPath = mParentAccount.get().getContext().getResources().getString(R.string.app_name) + versionName + ".apk";
                            File file = new File(mParentAccount.get().getCacheDir(),appPath);
                            // A cached APK is reused only if its name has no separator, the file
                            // exists and the archive matches both version name and code. Otherwise
                            // a download starts only on Wi-Fi; off Wi-Fi nothing more happens
                            // until the next prompt window.
                            if (isPlainFileName(appPath) && file.exists() && testingVersion(file.getPath(), versionName, versionCodeStr)) {
                                mApkPath = file.getPath();
                                Intent intent = new Intent(ACTION_APP_DOWMLOAD);
                                intent.putExtra(HAVE_LOCAL_APK, true);
                                LocalBroadcastManager.getInstance(mParentAccount.get().getContext()).sendBroadcast(intent);
                            } else if (isWifi(mParentAccount.get().getContext())) {
                                downLoadAPK(yfi,false);
                            }
                        }
                    }
                }
            }
        });
    }


    /**
     * Called from queryNewVersion with isMeFragment false, or directly with either value; the flag
     * only selects the success broadcast. It returns without doing anything if the file name
     * contains a separator.
     */
    public void downLoadAPK(YdtVersionInfo yfi, boolean isMeFragment) {
        String apkPath = mParentAccount.get().getContext().getResources().getString(R.string.app_name) + yfi.versionDescription + ".apk";
        if (!isPlainFileName(apkPath)) {
            return;
        }
        File file = new File(mParentAccount.get().getCacheDir(), apkPath);
        mApkPath = file.getPath();
        // The version values are read from yfi here, at call time, and the worker task uses these
        // locals.
        String versionName = yfi.versionDescription;
        String versionCode = yfi.versionCode;
        String versionUrl = yfi.downloadUrl;
        String checkCode = yfi.checkCode;
        try {
            Account.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    Account account = mParentAccount.get();
                    YdtDownloadFileInfo ydfi = account.getYdtNetInstance().downloadFile(versionUrl, checkCode, mApkPath);
                    String fileExt = ydfi.fileExt;
                    byte[] fileContent = ydfi.fileContent;
                    // Success needs both a zero error code and a matching archive; on failure no
                    // broadcast is sent.
                    if (ydfi.nErrorCode == 0 && testingVersion(mApkPath, versionName, versionCode)) {
                        Intent intent;
                        // true sends ACTION_APP_INSTALL; false sends ACTION_APP_DOWMLOAD with
                        // HAVE_LOCAL_APK false, the counterpart of the cached-file broadcast in
                        // queryNewVersion.
                        if (isMeFragment) {
                             intent = new Intent(ACTION_APP_INSTALL);
                        } else {
                            intent = new Intent(ACTION_APP_DOWMLOAD);
                            intent.putExtra(HAVE_LOCAL_APK, false);
                        }
                        LocalBroadcastManager.getInstance(mParentAccount.get().getContext()).sendBroadcast(intent);
                    }
                }
            });
        } catch (Exception e) {
            // Only what execute itself throws reaches this catch; exceptions inside run are not
            // caught here.
            e.printStackTrace();
        }
    }

    /**
     * Rejects the platform separator and both '/' and '\\', so the name cannot point outside the
     * cache directory.
     */
    private static boolean isPlainFileName(String name) {
        return name.indexOf(File.separatorChar) < 0 && name.indexOf('/') < 0 && name.indexOf('\\') < 0;
    }

    /**
     * Returns null if the lookup fails; queryNewVersion reads versionCode from the result
     * directly.
     */
    private PackageInfo getPackageInfo(Context context) {
        PackageInfo pi = null;
        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pi;
    }

    /**
     * True only when there is an active network and it is Wi-Fi; with no active network it returns
     * false.
     */
    public boolean isWifi(Context mContext) {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(mContext.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Reads the APK's manifest from disk; a missing or unreadable archive gives null info and
     * returns false. Name and code must both match as strings, e.g. the server code "205" against
     * info.versionCode 205.
     */
    boolean testingVersion(String appPath, String versionName, String versionCode) {
        boolean isCorrect = false;
        PackageManager pm = mParentAccount.get().getContext().getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(appPath, PackageManager.GET_ACTIVITIES);
        if (info != null) {
            String versionNameNew = info.versionName;
            String versionCodeNew = String.valueOf(info.versionCode);
            if (versionNameNew != null && versionNameNew.equals(versionName) && versionCode.equals(versionCodeNew)) {
                isCorrect = true;
            }
        }
        return isCorrect;
    }

    /**
     * The first call, with stored time 0, prompts. After that, whole elapsed days are counted by
     * integer division: 71 h gives 2 days and no prompt, 72 h gives 3 and a prompt. The stored
     * time moves only when a prompt is allowed.
     */
    boolean promptInstall() {
        boolean isPrompt = false;
        long queryTime = mParentAccount.get().getConfig().getQueryVersionTime();
        long nowTime = System.currentTimeMillis();
        if (queryTime == 0) {
            isPrompt = true;
            mParentAccount.get().getConfig().setQueryVersionTime(nowTime);
        } else {
            long day = (nowTime - queryTime) / (24 * 60 * 60 * 1000);
            if (day >= 3) {
                isPrompt = true;
                mParentAccount.get().getConfig().setQueryVersionTime(nowTime);
            } else {
                isPrompt = false;
            }
        }
        return isPrompt;
    }
}
