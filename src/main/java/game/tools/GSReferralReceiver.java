/*
 * Extends the analytics library's referral receiver, supplying its game key and secret key from
 * StringDecoder entries and returning 0 for debug mode; onReceive passes the broadcast straight to
 * the base class.
 */
package game.tools;

import android.content.Context;
import android.content.Intent;

import com.gameanalytics.android.ReferralReceiver;

import game.mythdefense.StringDecoder;

public class GSReferralReceiver extends ReferralReceiver {
	@Override
	public String getGameKey() {
		return StringDecoder.decodeString(384);
	}

	@Override
	public String getSecretKey() {
		return StringDecoder.decodeString(385);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
	}
	
	@Override
	public int getDebugMode() {
		return 0;
	}

}
