// Stand-in for the analytics SDK's referral receiver, which no registry serves. It replaces the
// SDK class that takes the install-referrer broadcast: here the referrer is kept and logged.
package com.gameanalytics.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class ReferralReceiver extends BroadcastReceiver {
	// the last referrer received, null before any
	public static String referrer;

	public abstract String getGameKey();

	public abstract String getSecretKey();

	// 0 = no debug output
	public int getDebugMode() {
		return 0;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String value = intent != null ? intent.getStringExtra("referrer") : null;
		if (value == null)
			return;
		referrer = value;
		android.util.Log.i("ReferralReceiver", "Install referrer: " + value);
	}
}
