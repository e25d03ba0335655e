/*
 * Fakes confirmed second-half results with confirmResult, which sets the track anew each time, so
 * four outcomes can be checked in one race. A win on track 2 advances to 3, a loss stays on 2, a
 * win on 4 opens the finale, and a loss on 4 requests a quit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** What follows the second half's result: a win moves on; a win on track 4 and a loss on it. */
public class ResultOutcomeTest {

    private static int screenState() {
        return GameHarness.getInt(RaceCanvas.class, "screenState");
    }

    @Test
    public void winMovesOnLastTrackEndsInFinaleOrMenu() {
        RaceCanvas race = GameHarness.chooseTrack(2);
        GameHarness.withLoopParked(() -> {
            GameHarness.confirmResult(race, 2, true);
            assertEquals(3, screenState());
            assertEquals(3, GameHarness.getInt(RaceCanvas.class, "trackIndex"));

            GameHarness.confirmResult(race, 2, false);
            assertEquals(3, screenState());
            assertEquals(2, GameHarness.getInt(RaceCanvas.class, "trackIndex"));

            GameHarness.confirmResult(race, 4, true);
            assertEquals(5, screenState());
            assertTrue(ScreenText.of(race).contains("我就是赛车之王!"));

            GameHarness.confirmResult(race, 4, false);
            assertEquals(4, screenState());
            assertTrue(race.isQuitRequested());
        });
        // This wait runs outside the parked block, with the loop free to tick again, until the
        // menu canvas shows state 5.
        GameHarness.waitFor("the in-game menu", () -> GameHarness.current() == GameHarness.menu()
                && GameHarness.getInt(MenuScreen.class, "currentScreen") == 5);
    }
}
