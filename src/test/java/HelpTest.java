/*
 * Choosing track 1 lands on screen state 1, the help page. Its text is every help line minus the
 * first character, followed by 确定, and key -6 plus one tick moves to state 2 on track 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 9: track 1 shows the help first; 确定 starts the race. */
public class HelpTest {

    @Test
    public void helpThenRace() {
        RaceCanvas race = GameHarness.chooseTrack(1);
        GameHarness.withLoopParked(() -> {
            assertEquals(1, GameHarness.getInt(RaceCanvas.class, "screenState"));
            StringBuffer help = new StringBuffer();
            for (int i = 0; i < TextResources.helpLines.length; i++) {
                // substring(1) cuts one leading character from each stored line before comparing
                // it with the screen.
                help.append(TextResources.helpLines[i].substring(1)).append('\n');
            }
            assertEquals(help + "确定\n", ScreenText.of(race));

            GameHarness.press(race, -6);
            GameHarness.step(race, 1);
            assertEquals(2, GameHarness.getInt(RaceCanvas.class, "screenState"));
            assertEquals(1, GameHarness.getInt(RaceCanvas.class, "trackIndex"));
        });
    }
}
