/*
 * Checks pausing through the display. Setting a Form as current hides the race canvas and pauses
 * it, and either showing the canvas again or calling startApp resumes it. Each round presses NUM4
 * before hiding, so the resume can be seen to clear held steering. It reads SoundLog and the
 * player's position to tell a stopped race from a running one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * Job 14: hiding the race screen pauses it and stops the sound; showing it again resumes it with
 * the held keys cleared and the race music started again; so does startApp after a pause.
 */
public class PauseTest {

    private static boolean held(String key) {
        return ((Boolean) GameHarness.get(RaceCanvas.class, key)).booleanValue();
    }

    private static void hideAndCheckPaused(RaceCanvas race, Display display, int[] pos) {
        race.keyPressed(Canvas.KEY_NUM4);
        SoundLog.events.clear();
        display.setCurrent(new Form("pause"));
        GameHarness.waitFor("the pause", () -> race.isPaused());
        assertEquals(Arrays.asList("stop"), SoundLog.events);
        int stopped = pos[0];
        // A position unchanged after 300 ms shows the loop no longer advances the race.
        GraphicsUtil.sleep(300);
        assertEquals(stopped, pos[0]);
        SoundLog.events.clear();
    }

    private static void checkResumed(RaceCanvas race, int[] pos) {
        assertFalse(held("steerLeftHeld"));
        assertEquals(Arrays.asList("stop", "start -1"), SoundLog.events);
        int resumed = pos[0];
        GameHarness.waitFor("the race to go on", () -> pos[0] != resumed);
    }

    @Test
    public void hideShowAndStartAppResume() {
        SoundLog.install();
        RaceCanvas race = GameHarness.chooseTrack(2);
        GameHarness.withLoopParked(() -> {
            GameHarness.press(race, Canvas.KEY_NUM0);
            // Sixty ticks with the loop parked get the car moving before the first pause.
            GameHarness.step(race, 60);
        });
        int[] pos = (int[]) GameHarness.get(RaceCanvas.class, "carPos");
        Display display = Display.getDisplay(GameHarness.midlet);

        hideAndCheckPaused(race, display, pos);
        display.setCurrent(race);
        GameHarness.waitFor("the resume", () -> !race.isPaused());
        checkResumed(race, pos);

        hideAndCheckPaused(race, display, pos);
        // startApp resumes the race before it returns, so the check runs at once without waiting.
        GameHarness.midlet.startApp();
        assertFalse(race.isPaused());
        checkResumed(race, pos);
    }
}
