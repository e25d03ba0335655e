/*
 * Fakes a won second half on track 3 and checks the finale. It expects screen state 5 with the
 * track index already moved to 4, fireworks that light sparks, the repeated banner ending with 确定,
 * and then key -6 back to the track select.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 12: a win on track 3 opens the finale: fireworks and 我就是赛车之王!; 确定 goes back. */
public class FinaleTest {

    @Test
    public void fireworksThenTrackSelect() {
        RaceCanvas race = GameHarness.chooseTrack(3);
        GameHarness.withLoopParked(() -> {
            GameHarness.confirmResult(race, 3, true);
            assertEquals(5, GameHarness.getInt(RaceCanvas.class, "screenState"));
            assertEquals(4, GameHarness.getInt(RaceCanvas.class, "trackIndex"));

            int[] life = (int[]) GameHarness.get(RaceCanvas.class, "particleLife");
            int sparks = 0;
            // Sums the live entries of particleLife from index 4 onward over 400 ticks (32 s at 80
            // ms), so a spark at any moment is enough to pass.
            for (int tick = 0; tick < 400; tick++) {
                GameHarness.step(race, 1);
                for (int i = 4; i < life.length; i++) {
                    sparks += life[i] > 0 ? 1 : 0;
                }
            }
            assertTrue(sparks > 0);
            String text = ScreenText.of(race);
            assertTrue(text, text.contains("我就是赛车之王!\n我就是赛车之王!\n"));
            assertTrue(text.endsWith("确定\n"));

            GameHarness.press(race, -6);
            GameHarness.step(race, 1);
            assertEquals(3, GameHarness.getInt(RaceCanvas.class, "screenState"));
            // Leaving the finale drops the particle array itself, so the field is null rather than
            // just emptied.
            assertNull(GameHarness.get(RaceCanvas.class, "particleLife"));
        });
    }
}
