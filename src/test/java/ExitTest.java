/*
 * UP wraps the main menu cursor to its last row and FIRE selects that entry; the test then waits
 * up to 10 s each for the game loop thread to vanish and for the emulator to drop this MIDlet.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 5: 退出游戏 ends the game loop and the MIDlet is destroyed. */
public class ExitTest {

    @Test
    public void exitEndsLoopAndMidlet() {
        MainMenu menu = GameHarness.startAtMenu();
        GameHarness.press(menu, GameHarness.key(menu, Canvas.UP));
        GameHarness.press(menu, GameHarness.key(menu, Canvas.FIRE));
        GameHarness.waitFor("the game loop to end", () -> GameHarness.loopThread() == null);
        GameHarness.waitFor("the MIDlet to be destroyed", () -> MIDletBridge.getCurrentMIDlet() != GameHarness.midlet);
    }
}
