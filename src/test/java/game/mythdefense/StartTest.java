package game.mythdefense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import game.engine.GameState;
import game.engine.GameView;

/** The app opens, runs its loading screen and fades into the main menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class StartTest {

    @Test
    public void loadingScreenRunsIntoTheMainMenu() throws Exception {
        Device d = new Device(800, 480).start();
        try {
            assertTrue("loading screen", d.runUntil(15, () -> GameManager.resourceManager != null
                    && GameManager.resourceManager.getCurrentLevel() == 0));
            // without EGL the render thread falls back to Canvas mode
            assertEquals(2, GameState.mode);
            assertTrue("main menu", d.runUntil(20, () -> GameManager.resourceManager.getCurrentLevel() == 1
                    && GameScreen.instance.isLoaded()));
            // leaving the loading screen marks the start as done
            assertEquals(2, GameView.readSavedState());
        } finally {
            d.stop();
        }
    }
}
