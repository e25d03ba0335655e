import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 8: the track select lists four tracks; the cursor wraps with the select sound; 5 chooses. */
public class TrackSelectTest {

    private static int cursor() {
        return GameHarness.getInt(RaceCanvas.class, "carSelect");
    }

    @Test
    public void cursorWrapsAndFiveChooses() {
        SoundLog.install();
        RaceCanvas race = GameHarness.openTrackSelect();
        String text = ScreenText.of(race);
        assertTrue(text, text.startsWith("赛段选择\n赛段选择\n"));
        for (int i = 0; i < 4; i++) {
            assertTrue(text.contains(TextResources.trackNames[i]));
        }
        assertTrue(text.endsWith("选择\n菜单\n"));

        SoundLog.events.clear();
        GameHarness.press(race, GameHarness.key(race, Canvas.UP));
        assertEquals(3, cursor());
        GameHarness.press(race, Canvas.KEY_NUM8);
        assertEquals(0, cursor());
        GameHarness.press(race, Canvas.KEY_NUM2);
        assertEquals(3, cursor());
        GameHarness.press(race, GameHarness.key(race, Canvas.DOWN));
        assertEquals(0, cursor());
        assertEquals(Arrays.asList("select 1", "select 1", "select 1", "select 1"), SoundLog.events);

        GameHarness.press(race, Canvas.KEY_NUM8);
        GameHarness.press(race, Canvas.KEY_NUM8);
        GameHarness.press(race, Canvas.KEY_NUM5);
        assertEquals(3, GameHarness.getInt(RaceCanvas.class, "trackIndex"));
        assertEquals(2, GameHarness.getInt(RaceCanvas.class, "nextScreen"));
        GameHarness.waitFor("the race", () -> GameHarness.getInt(RaceCanvas.class, "screenState") == 2);
    }
}
