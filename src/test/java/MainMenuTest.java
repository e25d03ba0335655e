import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 2: the main menu cursor wraps with the select sound; 确定 or FIRE opens the entry. */
public class MainMenuTest {

    private static int cursor() {
        return GameHarness.getInt(MenuScreen.class, "selectedIndex");
    }

    private static int screen() {
        return GameHarness.getInt(MenuScreen.class, "currentScreen");
    }

    @Test
    public void cursorWrapsAndConfirmOpens() {
        SoundLog.install();
        MainMenu menu = GameHarness.startAtMenu();
        SoundLog.events.clear();

        GameHarness.press(menu, GameHarness.key(menu, Canvas.UP));
        assertEquals(3, cursor());
        GameHarness.press(menu, Canvas.KEY_NUM8);
        assertEquals(0, cursor());
        GameHarness.press(menu, Canvas.KEY_NUM2);
        assertEquals(3, cursor());
        GameHarness.press(menu, GameHarness.key(menu, Canvas.DOWN));
        assertEquals(0, cursor());
        assertEquals(Arrays.asList("select 1", "select 1", "select 1", "select 1"), SoundLog.events);

        GameHarness.press(menu, GameHarness.key(menu, Canvas.DOWN));
        GameHarness.press(menu, GameHarness.key(menu, Canvas.FIRE));
        assertEquals(3, screen());
        GameHarness.press(menu, -7);
        assertEquals(2, screen());
        GameHarness.press(menu, -6);
        assertEquals(3, screen());
    }
}
