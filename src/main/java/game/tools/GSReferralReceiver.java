package game.tools;

import android.content.Context;
import android.content.Intent;

import com.gameanalytics.android.ReferralReceiver;

import game.mythdefense.StringTable;

public class GSReferralReceiver extends ReferralReceiver {
	@Override
	public String getGameKey() {
		return StringTable.get(384);
	}

	@Override
	public String getSecretKey() {
		return StringTable.get(385);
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
