import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The activation dialog's rules: the trial timer starts once, and only before the first prompt;
 * 取消 after a sent message closes the dialog, and the count goes on from the record store.
 */
public class SmsDialogTest {

    @Test
    public void timerOnlyBeforeFirstPromptAndCountKept() {
        RaceCanvas race = GameHarness.chooseTrack(2);
        SmsDialog dialog = SmsDialog.instance;
        dialog.startTimer(0L);
        dialog.startTimer(100L);
        assertTrue(dialog.isTimeUp());
        GameHarness.withLoopParked(() -> GameHarness.step(race, 1));
        assertTrue(dialog.isActive());

        GameHarness.press(race, -6);
        GameHarness.waitFor("one message sent", () -> ScreenText.of(race).contains("已经发送1条短信，"));
        GameHarness.press(race, -7);
        assertFalse(dialog.isActive());

        SmsDialog restarted = GameHarness.restartDialog(race);
        restarted.startTimer(0L);
        assertFalse(restarted.isTimeUp());
        assertTrue(restarted.isCompleted());
        restarted.startSending();
        assertTrue(ScreenText.of(race).contains("已经发送1条短信，\n还需发送2条短信\n"));
        assertFalse(restarted.isLimitReached());
    }
}
