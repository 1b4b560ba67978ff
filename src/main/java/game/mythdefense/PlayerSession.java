package game.mythdefense;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.listeners.ActionListener;
import local.signin.SignInService;

/**
 * Client of the sign-in (licence) service. main creates it with the package, the player name and
 * the device key and gives it the locally built credential; GameManager.initStore connects it and
 * GameManager.submitStore sends the request. The service's answer reaches the listener on the UI
 * thread: an issued token as dispatchTag (its JSON claims), a refusal as dispatchText.
 */
public class PlayerSession {

    private static final String TAG = "PlayerSession";

    private static PlayerSession instance;

    private final String packageName;
    private final String playerName;
    private final String deviceKey;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SignInService service;
    private ActionListener listener;
    private String userToken;
    private boolean loggedIn;
    private String status;

    private PlayerSession(String packageName, String playerName, String deviceKey) {
        this.packageName = packageName;
        this.playerName = playerName;
        this.deviceKey = deviceKey;
    }

    public static void init(String packageName, String playerName, String deviceKey) {
        instance = new PlayerSession(packageName, playerName, deviceKey);
    }

    public static PlayerSession getInstance() {
        return instance;
    }

    /** The receiver of the service's answers. */
    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    public synchronized void setUserToken(String token, boolean loggedIn) {
        this.userToken = token;
        this.loggedIn = loggedIn;
    }

    public void onStatus(String status) {
        this.status = status;
        Log.i(TAG, "status: " + status);
    }

    public synchronized boolean isLoggedIn() {
        return loggedIn;
    }

    public synchronized String getUserToken() {
        return userToken;
    }

    void connect() {
        if (service == null) {
            service = new SignInService();
        }
    }

    void requestSignIn() {
        connect();
        service.requestToken(packageName, playerName, deviceKey, getUserToken(), new SignInService.Callback() {
            @Override
            public void onToken(final String claimsJson) {
                setUserToken(claimsJson, true);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.dispatchTag(claimsJson);
                        }
                    }
                });
            }

            @Override
            public void onRefused(final String reason) {
                synchronized (PlayerSession.this) {
                    loggedIn = false;
                }
                Log.i(TAG, reason);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.dispatchText(reason);
                        }
                    }
                });
            }
        });
    }
}
