/*
 * Stand-in for the support library's AppCompatActivity. The support library is served only as an
 * AAR, which needs Android's resource merging that this build does not run, so the game's
 * activity extends this plain android.app.Activity subclass instead. It adds nothing.
 */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
