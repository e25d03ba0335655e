/*
 * Drives the main menu and its settings screen by key presses through GameHarness, with SoundLog
 * installed so sound requests are recorded. It turns sound off and checks that cursor moves then
 * make no sound. It checks that -7 puts the settings cursor back without changing sound. It turns
 * sound on with KEY_NUM2 and FIRE and checks that one move then requests the select sound.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 3: 确定 applies sound on or off, 返回 restores the row; with sound off no sound starts. */
public class SettingsTest {

    /**
     * Reads the settings cursor by field name. In this test, row 1 is the row applied to turn
     * sound off.
     */
    private static int row() {
        return GameHarness.getInt(MenuScreen.class, "settingsIndex");
    }

    @Test
    public void confirmAppliesBackRestores() {
        SoundLog.install();
        MainMenu menu = GameHarness.startAtMenu();
        // Game actions are mapped to this canvas's key codes, while -6 and -7 are pressed as raw
        // codes.
        int up = GameHarness.key(menu, Canvas.UP);
        int down = GameHarness.key(menu, Canvas.DOWN);
        // Down, -6, down, -6 opens settings from menu row 1, moves to row 1 and applies it. The
        // menu is then back on screen 2 with sound off.
        GameHarness.press(menu, down);
        GameHarness.press(menu, -6);
        GameHarness.press(menu, down);
        GameHarness.press(menu, -6);
        assertFalse(SoundManager.isEnabled());
        assertEquals(2, GameHarness.getInt(MenuScreen.class, "currentScreen"));

        // Events are cleared so that only moves made with sound off are checked; down then up
        // leaves the menu cursor on row 1.
        SoundLog.events.clear();
        GameHarness.press(menu, down);
        GameHarness.press(menu, up);
        assertTrue(SoundLog.events.isEmpty());

        // Reopens settings and moves up to row 0. Then -7 puts the row back to 1 and leaves sound
        // off.
        GameHarness.press(menu, -6);
        GameHarness.press(menu, up);
        assertEquals(0, row());
        GameHarness.press(menu, -7);
        assertEquals(1, row());
        assertFalse(SoundManager.isEnabled());

        GameHarness.press(menu, -6);
        GameHarness.press(menu, Canvas.KEY_NUM2);
        GameHarness.press(menu, GameHarness.key(menu, Canvas.FIRE));
        assertTrue(SoundManager.isEnabled());
        SoundLog.events.clear();
        // SoundLog writes name and loop count, so "select 1" is one select sound played once.
        GameHarness.press(menu, down);
        assertEquals(Arrays.asList("select 1"), SoundLog.events);
    }
}
