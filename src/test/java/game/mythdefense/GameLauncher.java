package game.mythdefense;

import android.view.KeyEvent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start command: runs the game under Robolectric with an 800x480 display and reads the user's
 * input from standard input, one command a line:
 *   tap X Y | drag X1 Y1 X2 Y2 | back | menu | key CODE | wait SECONDS | shot FILE.png | quit
 * It ends at "quit" or at the end of the input. Frames have pixels where Robolectric's native
 * graphics load (x86_64); elsewhere the game runs without frames.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class GameLauncher {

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
        Device device = new Device(800, 480).start();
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
        System.out.println("ready: tap X Y | drag X1 Y1 X2 Y2 | back | menu | key CODE | wait SECONDS | shot FILE.png | quit");
        while (true) {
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
                    case "wait": device.run(Double.parseDouble(w[1])); break;
                    case "shot": device.shot(w[1]); System.out.println("saved " + w[1]); break;
                    case "quit": device.stop(); return;
                    case "": break;
                    default: System.out.println("unknown command: " + line);
                }
            } catch (RuntimeException e) {
                System.out.println("bad command: " + line + " (" + e + ")");
            }
        }
    }
}
