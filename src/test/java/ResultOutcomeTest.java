import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** What follows the second half's result: a win moves on; a win on track 4 and a loss on it. */
public class ResultOutcomeTest {

    private static int screenState() {
        return GameHarness.getInt(RaceCanvas.class, "screenState");
    }

    /** Confirms the finished second half on the track, won or lost, and runs the next tick. */
    private static void confirmResult(RaceCanvas race, int track, boolean won) {
        GameHarness.set(RaceCanvas.class, "raceState", Integer.valueOf(3));
        GameHarness.set(RaceCanvas.class, "trackIndex", Integer.valueOf(track));
        GameHarness.set(RaceCanvas.class, "half", Integer.valueOf(2));
        GameHarness.set(RaceCanvas.class, "playerAhead", Boolean.valueOf(won));
        GameHarness.set(RaceCanvas.class, "screenState", Integer.valueOf(4));
        GameHarness.paint(race);
        GameHarness.press(race, -6);
        GameHarness.step(race, 1);
    }

    @Test
    public void winMovesOnLastTrackEndsInFinaleOrMenu() {
        RaceCanvas race = GameHarness.chooseTrack(2);
        GameHarness.withLoopParked(() -> {
            confirmResult(race, 2, true);
            assertEquals(3, screenState());
            assertEquals(3, GameHarness.getInt(RaceCanvas.class, "trackIndex"));

            confirmResult(race, 2, false);
            assertEquals(3, screenState());
            assertEquals(2, GameHarness.getInt(RaceCanvas.class, "trackIndex"));

            confirmResult(race, 4, true);
            assertEquals(5, screenState());
            assertTrue(ScreenText.of(race).contains("我就是赛车之王!"));

            confirmResult(race, 4, false);
            assertEquals(4, screenState());
            assertTrue(race.isPaused2());
        });
        GameHarness.waitFor("the in-game menu", () -> GameHarness.current() == GameHarness.menu()
                && GameHarness.getInt(MenuScreen.class, "currentScreen") == 5);
    }
}
