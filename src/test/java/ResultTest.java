import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 11: after the finish the result says who leads and by how much, taken at the finish; 确定
 * starts the second half; after it the track select comes back, on the next track after a win.
 */
public class ResultTest {

    private static int[] cars(String name) {
        return (int[]) GameHarness.get(RaceCanvas.class, name);
    }

    private static boolean playerAhead() {
        return ((Boolean) GameHarness.get(RaceCanvas.class, "playerAhead")).booleanValue();
    }

    private static int gap() {
        return GameHarness.getInt(RaceCanvas.class, "gapTime");
    }

    /** Races to the finish and checks that the verdict taken there is the one shown. */
    private static boolean raceHalf(RaceCanvas race, String heading) {
        int[] pos = cars("carPos");
        int[] lap = cars("carLap");
        GameHarness.drive(race, () -> lap[0] == 1, () -> { });
        boolean ahead = lap[1] == 0 || pos[1] <= pos[0];
        assertEquals(ahead, playerAhead());
        int gapAtFinish = gap();
        GameHarness.driveToResult(race);
        assertEquals(ahead, playerAhead());
        assertEquals(gapAtFinish, gap());

        int seconds = Math.abs(gapAtFinish) / 100;
        int rest = Math.abs(gapAtFinish) % 100;
        String line = "沃恩" + (ahead ? "领先" : "落后") + "露娜" + seconds + ":" + (rest < 10 ? "0" : "") + rest;
        String text = ScreenText.of(race);
        assertTrue(text, text.contains(heading + "\n" + heading + "\n" + line + "\n"));
        assertTrue(text.endsWith("确定\n"));
        return ahead;
    }

    @Test
    public void resultTakenAtFinishThenSecondHalf() {
        RaceCanvas race = GameHarness.chooseTrack(1);
        GameHarness.withLoopParked(() -> {
            GameHarness.press(race, -6);
            GameHarness.step(race, 1);
            raceHalf(race, "上半场");

            GameHarness.press(race, -6);
            GameHarness.step(race, 1);
            assertEquals(2, GameHarness.getInt(RaceCanvas.class, "screenState"));
            assertEquals(2, GameHarness.getInt(RaceCanvas.class, "half"));
            boolean won = raceHalf(race, "全场比赛");

            GameHarness.press(race, -6);
            GameHarness.step(race, 1);
            assertEquals(3, GameHarness.getInt(RaceCanvas.class, "screenState"));
            assertEquals(won ? 2 : 1, GameHarness.getInt(RaceCanvas.class, "trackIndex"));
        });
    }
}
