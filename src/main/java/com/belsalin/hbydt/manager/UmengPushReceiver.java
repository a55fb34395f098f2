/*
 * Broadcast receiver that only writes to the log: every broadcast gives one line, and an intent
 * whose action is "open_activity" gives a second.
 */
package com.belsalin.hbydt.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belsalin.hbydt.util.Log;

public class UmengPushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e("Notification", "getReceiver");
		// equals is called on the literal, so an intent with a null action just fails the test.
		if ("open_activity".equals(intent.getAction())) {
			Log.e("Notification", "goToAction");
		}

	}

}
