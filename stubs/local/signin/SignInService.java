/*
 * Stand-in for the online sign-in (licence) service that the game's PlayerSession asks for a user
 * token. The real service cannot be had here, so this one stands in for it on this machine. It
 * always refuses: it issues no token to any caller, whatever package, player, device key or
 * credential is sent, and answers every request with a refusal.
 */
package local.signin;

import android.util.Log;

public class SignInService {

    private static final String TAG = "SignInService";

    /** How the service answers a request. */
    public interface Callback {
        /** A token was issued (its claims as JSON). */
        void onToken(String claimsJson);

        /** The request was refused. */
        void onRefused(String reason);
    }

    private int requests;

    /** Handles one sign-in request and answers it through the callback before returning. */
    public void requestToken(String packageName, String playerName, String deviceKey, String credential, Callback callback) {
        requests++;
        Log.i(TAG, "request " + requests + " from " + packageName + " for player " + playerName);
        callback.onRefused("Sign-in refused for " + packageName + ": this service issues no tokens.");
    }
}
