/*
 * Handles the three outcomes of an authentication attempt as listener callbacks, each acting only
 * while the game activity exists and is not finishing. Every path dismisses and clears the shared
 * loading dialog, sends a numeric message to both the activity's message handler and the resource
 * manager, and posts an event through Codec. dispatchTag encodes and stores the token's iat value.
 * dispatchText later loads and decodes that stored value to choose between continuing with message
 * 70 and signing in again with message 66, so it depends on dispatchTag having stored it first.
 */
package game.mythdefense;

import android.app.PendingIntent;

import org.json.JSONException;
import org.json.JSONObject;

import app.listeners.ActionListener;
import app.input.GameContext;

// Authentication result callbacks
public class AuthResultHandler implements ActionListener {

	@Override
	public void dispatchIntent(PendingIntent intent) {
		if(GameManager.activity != null && !GameManager.activity.isFinishing()) {
			if(GameManager.loadingDialog != null) {
				GameManager.loadingDialog.dismiss();
				GameManager.loadingDialog = null;
			}
			// This is the same reset as the sign-in-again branch of dispatchText, but it is
			// followed by message 65 instead of 66.
			game.engine.Codec.resetAuth();
			GameManager.activity.messageHandler.sendEmptyMessage(65);
			GameManager.resourceManager.handleMessage(65);
			game.engine.Codec.postEvent(StringDecoder.decodeString(1), 10);
		}
	}

	@Override
	public void dispatchTag(String json) {
		if(GameManager.activity != null && !GameManager.activity.isFinishing()) {
			try {
				if(json != null) {
					// A malformed string throws JSONException, which skips the store step but not
					// the dialog dismissal and message 70 below.
					JSONObject jo = new JSONObject(json);
					jo.optString(StringDecoder.decodeString(304));
					final String name = jo.optString(StringDecoder.decodeString(392));
					
					// keep the encoded issue time for later checks
					final long token = jo.optLong("iat");
					// The long is written into an 8-byte buffer, encoded in place with the key
					// from getKey(true) and stored under a hashed name. dispatchText reverses
					// these steps with the same key and name, so the two must stay in step.
					// optLong yields 0 when iat is absent, and that 0 is still stored.
					final byte[] buf = new byte[8];
					CryptoUtil.writeLong(token, buf, 0);
					game.engine.Codec.encode(buf, game.engine.Codec.getKey(true));
					game.engine.Codec.store(buf, CryptoUtil.hashToName("iat"), false);

					if(name == null || name.isEmpty()) {
						jo.optString(StringDecoder.decodeString(393));
					}
				}
			}
			catch (JSONException e) {
				// malformed data is ignored
			}
			
			if(GameManager.loadingDialog != null) {
				GameManager.loadingDialog.dismiss();
				GameManager.loadingDialog = null;
			}
			// Message 70 is sent whether or not parsing succeeded.
			GameManager.activity.messageHandler.sendEmptyMessage(70);
			GameManager.resourceManager.handleMessage(70);
			game.engine.Codec.postEvent(StringDecoder.decodeString(1), 10);
		}
	}

	@Override
	public void dispatchText(String message) {
		if(GameManager.activity != null && !GameManager.activity.isFinishing()) {
			if(GameManager.loadingDialog != null) {
				GameManager.loadingDialog.dismiss();
				GameManager.loadingDialog = null;
			}
			
			// sign in again when no issue time is stored, it lies in the future or is at least two days old
			boolean gd = false;
			byte[] b = game.engine.Codec.load(CryptoUtil.hashToName("iat"), false);
			if(b != null) {
				game.engine.Codec.decode(b, game.engine.Codec.getKey(true));
				long l = CryptoUtil.readLong(b, 0);
				long n = GameContext.now() / 1000L;
				// Trace: a stored 1000 with now at 173800 seconds gives a gap of 172800, exactly
				// two days, so sign-in is required. A stored value ahead of now is also reported
				// with code 16.
				if(l > n) {
					GameContext.reportError(CryptoUtil.hashToName("iat"), 16);
					gd = true;
				}
				else if(n - l >= 2*24*60*60) gd = true;
			}
			else gd = true;
			
			if(!gd) {
				GameManager.activity.messageHandler.sendEmptyMessage(70);
				GameManager.resourceManager.handleMessage(70);
				game.engine.Codec.postEvent(StringDecoder.decodeString(1), 10);
			}
			else {
				game.engine.Codec.resetAuth();
				GameManager.activity.messageHandler.sendEmptyMessage(66);
				game.engine.Codec.setState((byte)66);
				// The 60-second timer starts only when a game scene exists and Codec reports
				// availability; otherwise message 66 goes to the resource manager at once.
				if(GameManager.gameScene != null && game.engine.Codec.isAvailable()) GameManager.resourceManager.startTimer(60f);
				else {
					GameManager.resourceManager.handleMessage(66);
					game.engine.Codec.postEvent(StringDecoder.decodeString(1), 10);
				}
			}
		}
	}
}
