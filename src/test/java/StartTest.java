/*
 * Starts the MIDlet with SoundLog installed and waits for the menu canvas to become current. While
 * on screen 1, the first sound request must be the splash sound with loop count 1. Once screen 2
 * shows, the wipe must be at step 0, with 4 rows and row 0 selected.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the host starts GameMIDlet; the splash wipes open, then the main menu shows. */
public class StartTest {

    @Test
    public void splashWithItsSoundThenMainMenu() {
        SoundLog.install();
        GameHarness.start();
        GameHarness.waitFor("the menu canvas", () -> GameHarness.current() == GameHarness.menu());
        assertEquals(1, GameHarness.getInt(MenuScreen.class, "currentScreen"));
        // firstElement must be the splash sound, so nothing may be requested before it.
        assertEquals("splash 1", SoundLog.events.firstElement());

        GameHarness.waitFor("main menu", () -> GameHarness.getInt(MenuScreen.class, "currentScreen") == 2);
        assertEquals(0, GameHarness.getInt(MenuScreen.class, "wipeStep"));
        assertTrue(ScreenText.of(GameHarness.menu()).contains("确定"));
        assertEquals(4, GameHarness.getInt(MenuScreen.class, "rowCount"));
        assertEquals(0, GameHarness.getInt(MenuScreen.class, "selectedIndex"));
    }
}
