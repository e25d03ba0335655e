/*
 * Drives the trial limit through the race canvas and the SmsDialog singleton. A seeded race on
 * track 2 runs until the dialog appears, and cancelling it returns to the track select, where the
 * next race reopens it at once. A rebuilt dialog shows that this state comes from the record
 * store. Three confirmations unlock racing, after which one record is stored and a fresh dialog
 * reports the limit reached.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Job 13: 15 s into the first race the activation dialog stops it; 取消 returns to the track
 * select and every later race, also after a restart, opens it at once; three messages activate the
 * game for good.
 */
public class ActivationTest {

    /**
     * Joins the prompt lines the way ScreenText reports them, each followed by a newline.
     */
    private static String lines(String[] prompt) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < prompt.length; i++) {
            text.append(prompt[i]).append('\n');
        }
        return text.toString();
    }

    private static void chooseSecondTrack(RaceCanvas race) {
        GameHarness.waitFor("the track select", () -> GameHarness.getInt(RaceCanvas.class, "screenState") == 3);
        GameHarness.press(race, GameHarness.key(race, Canvas.DOWN));
        GameHarness.press(race, GameHarness.key(race, Canvas.FIRE));
    }

    /**
     * Key -6 advances the dialog by one message; waiting for the next text keeps the following
     * press from arriving before that text is shown.
     */
    private static void confirmUntil(RaceCanvas race, String shown) {
        GameHarness.press(race, -6);
        GameHarness.waitFor(shown, () -> ScreenText.of(race).contains(shown));
    }

    @Test
    public void trialStopsTheRaceUntilActivated() throws Exception {
        RaceCanvas race = GameHarness.chooseTrack(2);
        long start = System.currentTimeMillis();
        GameHarness.press(race, Canvas.KEY_NUM0);
        int[] pos = (int[]) GameHarness.get(RaceCanvas.class, "carPos");
        long end = start + 25000;
        // Polls every 50 ms for up to 25 s; the dialog must appear no sooner than 15 s after the
        // key that started the race.
        while (!SmsDialog.instance.isActive() && System.currentTimeMillis() < end) {
            GraphicsUtil.sleep(50);
        }
        assertTrue(SmsDialog.instance.isActive());
        assertTrue(System.currentTimeMillis() - start >= 15000);
        assertTrue(pos[0] > 0);
        int stopped = pos[0];
        // The car position must stay the same over 300 ms while the dialog is open, so the race is
        // frozen and not just covered.
        GraphicsUtil.sleep(300);
        assertEquals(stopped, pos[0]);
        assertEquals(lines(ActivationInfo.promptsD) + "确定\n取消\n", ScreenText.of(race));

        GameHarness.press(race, -7);
        assertFalse(SmsDialog.instance.isActive());
        chooseSecondTrack(race);
        GameHarness.waitFor("the dialog again", () -> SmsDialog.instance.isActive());
        GameHarness.press(race, -7);

        GameHarness.restartDialog(race);
        chooseSecondTrack(race);
        GameHarness.waitFor("the dialog after a restart", () -> SmsDialog.instance.isActive());
        confirmUntil(race, "已经发送1条短信，\n还需发送2条短信\n");
        confirmUntil(race, "已经发送2条短信，\n还需发送1条短信\n");
        confirmUntil(race, lines(ActivationInfo.promptsE));
        GameHarness.press(race, GameHarness.key(race, Canvas.FIRE));
        assertFalse(SmsDialog.instance.isActive());

        GameHarness.withLoopParked(() -> {
            GameHarness.press(race, Canvas.KEY_NUM0);
            GameHarness.step(race, 70);
            assertTrue(pos[0] > 0);
            assertFalse(SmsDialog.instance.isActive());
        });

        RecordStore store = RecordStore.openRecordStore("sms_Normal_Data3DCar", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        // A newly built dialog reads the single record back, so the limit holds after a restart
        // and 5 more ticks open nothing.
        assertTrue(GameHarness.restartDialog(race).isLimitReached());
        GameHarness.withLoopParked(() -> {
            GameHarness.step(race, 5);
            assertFalse(SmsDialog.instance.isActive());
        });
    }
}
