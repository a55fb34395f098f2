/*
 * Holds app-wide state: a list of open activities that can be finished together, the current
 * YDTService, and a locale helper. getMyYDTService sends the caller to LoadingActivity when no
 * service has been set.
 */
package com.belsalin.hbydt.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.belsalin.hbydt.activity.LoadingActivity;
import com.belsalin.hbydt.service.YDTService;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class CrashApplication extends Application{
	
	private static CrashApplication mApplication = null;
	private List<Activity> mAppActivities = new LinkedList<Activity>();
	
	private YDTService myYDTService = null;

	public static CrashApplication getCrashApplicationInstance() {
		if (mApplication == null) {
			mApplication = new CrashApplication();
		}
		
		return mApplication;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	public void addActivity(Activity newActivity) {
		mAppActivities.add(newActivity);
	}
	
	public void deleteActivity(Activity delActivity) {
		if (mAppActivities.contains(delActivity)) {
			mAppActivities.remove(delActivity);
		}
	}
 
	/**
	 * Finishes each tracked activity in list order, then empties the list so a later call does not
	 * finish them again.
	 */
	public void finishAllActivity() {
		for (int nIndex=0; nIndex<mAppActivities.size(); nIndex++) {
			mAppActivities.get(nIndex).finish();
		}

		mAppActivities.clear();
	}
	
	public void setMyYDTService(YDTService current_user) {
		this.myYDTService = current_user;
	}
	
	/**
	 * With no service set and a non-null source activity, starts LoadingActivity with
	 * FLAG_ACTIVITY_CLEAR_TOP, which brings an existing instance forward and closes activities
	 * above it; the method still returns null in that case.
	 */
	public YDTService getMyYDTService(Activity sourceActivity) {
		if (myYDTService == null && sourceActivity != null) {
			Intent intent = new Intent(sourceActivity, LoadingActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			sourceActivity.startActivity(intent);
		}

		return myYDTService;
	}
	
	/**
	 * Builds a tag such as en_US from language and country; a null context or locale gives an
	 * empty string.
	 */
	public String getLanguage(Context context) {
		String strLanguage = "";
		if (context != null) {
			Locale locale = context.getResources().getConfiguration().locale;
			if (locale != null) {
				strLanguage = locale.getLanguage() + "_" + locale.getCountry();
			}
		}
		
		return strLanguage;
	}
}
