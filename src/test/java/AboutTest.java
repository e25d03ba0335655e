/*
 * Opens the third main-menu entry and pages through the about text. The page count is read from
 * the "(1/m)" marker, and the test checks that paging stops at both ends instead of wrapping
 * before key -7 returns to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 4: 关于 shows TextResources.aboutLines in pages with "(n/m)"; 返回 goes back. */
public class AboutTest {

    @Test
    public void pagesTurnAndBackReturns() {
        MainMenu menu = GameHarness.startAtMenu();
        int down = GameHarness.key(menu, Canvas.DOWN);
        GameHarness.press(menu, down);
        GameHarness.press(menu, down);
        GameHarness.press(menu, -6);
        assertEquals(4, GameHarness.getInt(MenuScreen.class, "currentScreen"));

        String first = ScreenText.of(menu);
        assertTrue(first, first.contains("《游戏简介》\n2009年最新最华丽\n"));
        assertTrue(first.contains("返回"));
        // Takes the digits between "(1/" and the next ")" plus newline, so "(1/3)" followed by a
        // newline parses as 3.
        String pages = first.substring(first.indexOf("(1/") + 3, first.indexOf(")\n", first.indexOf("(1/")));
        int count = Integer.parseInt(pages);
        assertTrue(count >= 2);

        GameHarness.press(menu, GameHarness.key(menu, Canvas.UP));
        assertTrue(ScreenText.of(menu).contains("(1/" + count + ")"));
        GameHarness.press(menu, Canvas.KEY_NUM8);
        assertTrue(ScreenText.of(menu).contains("(2/" + count + ")"));
        GameHarness.press(menu, Canvas.KEY_NUM2);
        assertTrue(ScreenText.of(menu).contains("(1/" + count + ")"));
        // If paging wrapped, count DOWN presses from page 1 would come back to page 1, so landing
        // on count/count shows that paging is clamped.
        for (int i = 0; i < count; i++) {
            GameHarness.press(menu, down);
        }
        String last = ScreenText.of(menu);
        assertTrue(last, last.contains("(" + count + "/" + count + ")"));
        assertTrue(last.contains("000-0000000"));

        GameHarness.press(menu, -7);
        assertEquals(2, GameHarness.getInt(MenuScreen.class, "currentScreen"));
    }
}
