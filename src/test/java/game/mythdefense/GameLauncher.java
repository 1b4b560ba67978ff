package game.mythdefense;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: runs the game under Robolectric with an 800x480 display and reads the user's
 * input from standard input, one command a line:
 *   tap X Y | drag X1 Y1 X2 Y2 | back | menu | key CODE | wait SECONDS | shot FILE.png
 *   press yes|no|neutral | type TEXT | grant | deny | quit (the user leaves, the system ends the app)
 * It does the device's part: the app's data folder, the external storage and the granted
 * permissions are kept between runs in the device folder (device-data, or -Dgame.device.dir);
 * each Android dialog, permission request and started activity is printed when it comes, and
 * press, type, grant and deny answer them. It ends at "quit", at the end of the input, or when
 * the game finishes its activity (exit code 0). Frames have pixels where Robolectric's native
 * graphics load (x86_64); elsewhere the game runs without frames.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class GameLauncher {
    private Device device;
    private File folder;
    private final Map<Object, Boolean> printed = new IdentityHashMap<>();
    private ShadowActivity.PermissionsRequest request;

    public static void main(String[] args) {
        String arch = System.getProperty("os.arch", "");
        if (System.getProperty("robolectric.graphicsMode") == null && (arch.equals("amd64") || arch.equals("x86_64")))
            System.setProperty("robolectric.graphicsMode", "NATIVE");
        Result result = JUnitCore.runClasses(GameLauncher.class);
        for (Failure f : result.getFailures())
            System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        folder = new File(System.getProperty("game.device.dir", "device-data"));
        copy(new File(folder, "data"), app.getDataDir());
        copy(new File(folder, "external"), Environment.getExternalStorageDirectory());
        File granted = new File(folder, "granted");
        if (granted.isFile())
            shadowOf(app).grantPermissions(Files.readAllLines(granted.toPath()).toArray(new String[0]));
        device = new Device(800, 480).start();
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; )
                    lines.add(line);
            } catch (Exception ignored) {
            }
            lines.add("quit");
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        System.out.println("ready: tap X Y | drag X1 Y1 X2 Y2 | back | menu | key CODE | wait SECONDS | shot FILE.png"
                + " | press yes|no|neutral | type TEXT | grant | deny | quit");
        while (true) {
            showNews();
            if (device.activity.isFinishing()) {
                device.stop();
                keepStorage();
                System.out.println("the game ended");
                return;
            }
            String line = lines.poll(20, TimeUnit.MILLISECONDS);
            if (line == null) {
                device.run(0.02);
                continue;
            }
            String[] w = line.trim().split("\\s+");
            try {
                switch (w[0]) {
                    case "tap": device.tap(Float.parseFloat(w[1]), Float.parseFloat(w[2])); break;
                    case "drag": device.drag(Float.parseFloat(w[1]), Float.parseFloat(w[2]),
                            Float.parseFloat(w[3]), Float.parseFloat(w[4])); break;
                    case "back": device.key(KeyEvent.KEYCODE_BACK); break;
                    case "menu": device.key(KeyEvent.KEYCODE_MENU); break;
                    case "key": device.key(Integer.parseInt(w[1])); break;
                    case "wait": device.runUntil(Double.parseDouble(w[1]), device.activity::isFinishing); break;
                    case "shot": device.shot(w[1]); System.out.println("saved " + w[1]); break;
                    case "press": press(w[1]); break;
                    case "type": type(line.trim().substring(4).trim()); break;
                    case "grant": case "deny": answer(w[0].equals("grant")); break;
                    case "quit": device.leave(); keepStorage(); return;
                    case "": break;
                    default: System.out.println("unknown command: " + line);
                }
            } catch (RuntimeException e) {
                System.out.println("bad command: " + line + " (" + e + ")");
            }
        }
    }

    /** Prints each dialog, permission request and started activity that came since the last call. */
    private void showNews() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && printed.put(dialog, true) == null) {
                List<String> out = new ArrayList<>();
                for (View v : shownViews(dialog)) {
                    String line = describe(v, dialog);
                    if (line != null)
                        out.add(line);
                }
                System.out.println("dialog:\n  " + String.join("\n  ", out));
            }
        }
        ShadowActivity.PermissionsRequest asked = shadowOf(device.activity).getLastRequestedPermission();
        if (asked != null && printed.put(asked, true) == null) {
            request = asked;
            System.out.println("permission request: " + String.join(", ", asked.requestedPermissions) + " (grant | deny)");
        }
        // the system's permission screen comes as the permission request
        for (Intent started; (started = shadowOf(device.activity).getNextStartedActivity()) != null; )
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction()))
                System.out.println("activity started: " + started.toUri(0));
    }

    /** The visible views of a dialog that are no groups, in screen order. */
    private static List<View> shownViews(Dialog dialog) {
        List<View> out = new ArrayList<>();
        addShown(dialog.getWindow().getDecorView(), out);
        return out;
    }

    private static void addShown(View v, List<View> out) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (!(v instanceof ViewGroup))
            out.add(v);
        else
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                addShown(((ViewGroup) v).getChildAt(i), out);
    }

    /** A line for a text, a button or an entry field of the dialog, or null for any other view. */
    private static String describe(View v, Dialog dialog) {
        if (v instanceof EditText)
            return "entry: \"" + ((EditText) v).getText() + "\" (type TEXT)";
        if (v instanceof Button && dialog instanceof AlertDialog) {
            AlertDialog a = (AlertDialog) dialog;
            String which = v == a.getButton(AlertDialog.BUTTON_POSITIVE) ? "yes"
                    : v == a.getButton(AlertDialog.BUTTON_NEGATIVE) ? "no" : "neutral";
            return "press " + which + ": " + ((Button) v).getText();
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            return ((TextView) v).getText().toString();
        return null;
    }

    /** The dialog on top, or null. */
    private static Dialog topDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing())
                return shown.get(i);
        return null;
    }

    private void press(String which) {
        Dialog top = topDialog();
        int button = which.equals("yes") ? AlertDialog.BUTTON_POSITIVE
                : which.equals("no") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
        Button b = top instanceof AlertDialog ? ((AlertDialog) top).getButton(button) : null;
        if (b == null || b.getVisibility() != View.VISIBLE) {
            System.out.println("no " + which + " button is shown");
            return;
        }
        b.performClick();
        device.run(0.1);
    }

    private void type(String text) {
        Dialog top = topDialog();
        for (View v : top == null ? List.<View>of() : shownViews(top)) {
            if (v instanceof EditText) {
                ((EditText) v).setText(text);
                System.out.println("entry: \"" + ((EditText) v).getText() + "\"");
                return;
            }
        }
        System.out.println("no entry field is shown");
    }

    /** Answers the permission request as the system does; granted permissions stay on the device. */
    private void answer(boolean grant) throws IOException {
        if (request == null) {
            System.out.println("no permission request is open");
            return;
        }
        String[] permissions = request.requestedPermissions;
        int[] results = new int[permissions.length];
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
            File granted = new File(folder, "granted");
            folder.mkdirs();
            Files.write(granted.toPath(), List.of(permissions), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } else {
            Arrays.fill(results, -1);
        }
        int code = request.requestCode;
        request = null;
        device.activity.onRequestPermissionsResult(code, permissions, results);
        device.run(0.1);
    }

    /** Keeps the ended app's storage in the device folder. */
    private void keepStorage() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        replace(app.getDataDir(), new File(folder, "data"));
        replace(Environment.getExternalStorageDirectory(), new File(folder, "external"));
    }

    private static void replace(File from, File to) throws IOException {
        if (to.exists())
            try (Stream<Path> all = Files.walk(to.toPath())) {
                for (Path p : (Iterable<Path>) all.sorted(Comparator.reverseOrder())::iterator)
                    Files.delete(p);
            }
        copy(from, to);
    }

    private static void copy(File from, File to) throws IOException {
        if (!from.exists())
            return;
        try (Stream<Path> all = Files.walk(from.toPath())) {
            for (Path p : (Iterable<Path>) all::iterator) {
                Path target = to.toPath().resolve(from.toPath().relativize(p).toString());
                if (Files.isDirectory(p))
                    Files.createDirectories(target);
                else
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
