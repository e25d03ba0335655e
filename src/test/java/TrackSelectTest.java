/*
 * Opens the track select and checks its painted text: the title twice, then the four track names,
 * ending with 选择 and 菜单. It then checks cursor wrapping and chooses a track with number keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 8: the track select lists four tracks; the cursor wraps with the select sound; 5 chooses. */
public class TrackSelectTest {

    @Test
    public void cursorWrapsAndFiveChooses() {
        SoundLog.install();
        RaceCanvas race = GameHarness.openTrackSelect();
        String text = ScreenText.of(race);
        // The drawn text is passed as the failure message, so a mismatch shows everything painted.
        assertTrue(text, text.startsWith("赛段选择\n赛段选择\n"));
        for (int i = 0; i < 4; i++) {
            assertTrue(text.contains(TextResources.trackNames[i]));
        }
        assertTrue(text.endsWith("选择\n菜单\n"));

        // The wrap check uses the field named carSelect as the cursor.
        GameHarness.checkCursorWraps(race, RaceCanvas.class, "carSelect");

        // Two presses of 8 and one of 5 leave trackIndex at 3 and nextScreen at 2. screenState
        // reaches 2 only later, so it is polled.
        GameHarness.press(race, Canvas.KEY_NUM8);
        GameHarness.press(race, Canvas.KEY_NUM8);
        GameHarness.press(race, Canvas.KEY_NUM5);
        assertEquals(3, GameHarness.getInt(RaceCanvas.class, "trackIndex"));
        assertEquals(2, GameHarness.getInt(RaceCanvas.class, "nextScreen"));
        GameHarness.waitFor("the race", () -> GameHarness.getInt(RaceCanvas.class, "screenState") == 2);
    }
}
