import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 2: the main menu cursor wraps with the select sound; 确定 or FIRE opens the entry. */
public class MainMenuTest {

    private static int screen() {
        return GameHarness.getInt(MenuScreen.class, "currentScreen");
    }

    @Test
    public void cursorWrapsAndConfirmOpens() {
        SoundLog.install();
        MainMenu menu = GameHarness.startAtMenu();
        GameHarness.checkCursorWraps(menu, MenuScreen.class, "selectedIndex");

        GameHarness.press(menu, GameHarness.key(menu, Canvas.DOWN));
        GameHarness.press(menu, GameHarness.key(menu, Canvas.FIRE));
        assertEquals(3, screen());
        GameHarness.press(menu, -7);
        assertEquals(2, screen());
        GameHarness.press(menu, -6);
        assertEquals(3, screen());
    }
}
