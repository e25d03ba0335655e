/*
 * Opens the in-game menu from the track select with key -7 and walks its entries. One entry opens
 * screen 3 and another screen 4, and both come back to state 5 with -7. One entry returns to the
 * race's track select, and the last, reached by wrapping up from row 0, leaves for the main menu.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 6: 菜单 on the track screen opens the in-game menu (MenuScreen state 5). */
public class InGameMenuTest {

    private static int screen() {
        return GameHarness.getInt(MenuScreen.class, "currentScreen");
    }

    /**
     * Each opening must reset the cursor to row 0; the second opening relies on this when UP wraps
     * to the last row.
     */
    private static MainMenu openGameMenu(RaceCanvas race) {
        GameHarness.press(race, -7);
        MainMenu menu = GameHarness.menu();
        GameHarness.waitFor("the menu canvas", () -> GameHarness.current() == menu);
        GameHarness.paint(menu);
        assertEquals(5, screen());
        assertEquals(0, GameHarness.getInt(MenuScreen.class, "selectedIndex"));
        return menu;
    }

    @Test
    public void gameMenuEntries() {
        RaceCanvas race = GameHarness.openTrackSelect();
        MainMenu menu = openGameMenu(race);
        int up = GameHarness.key(menu, Canvas.UP);
        int down = GameHarness.key(menu, Canvas.DOWN);
        int fire = GameHarness.key(menu, Canvas.FIRE);

        GameHarness.press(menu, down);
        GameHarness.press(menu, fire);
        assertEquals(3, screen());
        GameHarness.press(menu, -7);
        assertEquals(5, screen());
        // NUM8 then -6 must reach screen 4, one row past the entry that opened screen 3.
        GameHarness.press(menu, Canvas.KEY_NUM8);
        GameHarness.press(menu, -6);
        assertEquals(4, screen());
        GameHarness.press(menu, -7);
        assertEquals(5, screen());

        GameHarness.press(menu, up);
        GameHarness.press(menu, Canvas.KEY_NUM2);
        GameHarness.press(menu, fire);
        GameHarness.waitFor("the track select", () -> GameHarness.current() == race
                && GameHarness.getInt(RaceCanvas.class, "screenState") == 3);

        openGameMenu(race);
        GameHarness.press(menu, up);
        GameHarness.press(menu, fire);
        assertEquals(2, screen());
    }
}
