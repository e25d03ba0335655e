/*
 * Checks where pointer releases act like soft keys on the 240x320 menu.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 7: a tap released in a soft-key area acts as that soft key. */
public class TouchTest {

    private static int screen() {
        return GameHarness.getInt(MenuScreen.class, "currentScreen");
    }

    @Test
    public void tapsOnSoftKeyAreas() {
        MainMenu menu = GameHarness.startAtMenu();
        GameHarness.press(menu, GameHarness.key(menu, Canvas.DOWN));
        // Neither the centre nor the left edge at mid height does anything: the screen stays 2.
        menu.pointerReleased(120, 160);
        menu.pointerReleased(3, 160);
        assertEquals(2, screen());
        // A release near the bottom-left corner opens the row selected by the earlier down press,
        // giving screen 3.
        menu.pointerReleased(3, 318);
        assertEquals(3, screen());
        GameHarness.paint(menu);
        // A release near the bottom-right corner goes back to screen 2.
        menu.pointerReleased(237, 318);
        assertEquals(2, screen());
    }
}
