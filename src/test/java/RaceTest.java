import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Job 10: any key starts the countdown; the cars move, steer and brake; the clock, speed bar and
 * minimap run; rain and lightning on the storm track (3); the race music loops; the race finishes.
 */
public class RaceTest {

    private static int[] cars(String name) {
        return (int[]) GameHarness.get(RaceCanvas.class, name);
    }

    private static int raceState() {
        return GameHarness.getInt(RaceCanvas.class, "raceState");
    }

    @Test
    public void stormRaceRunsToTheFinish() {
        SoundLog.install();
        RaceCanvas race = GameHarness.chooseTrack(3);
        GameHarness.withLoopParked(() -> {
            assertEquals(2, GameHarness.getInt(RaceCanvas.class, "screenState"));
            assertEquals("start -1", SoundLog.events.lastElement());
            int[] pos = cars("carPos");
            int trafficStart = pos[2];
            GameHarness.step(race, 20);
            assertEquals(0, raceState());
            assertEquals(0, pos[0]);

            GameHarness.press(race, Canvas.KEY_NUM0);
            assertEquals(1, raceState());
            GameHarness.step(race, 51);
            assertEquals(1, raceState());
            assertEquals(0, pos[0]);
            GameHarness.step(race, 1);
            assertEquals(2, raceState());

            GameHarness.step(race, 40);
            assertTrue(pos[0] > 0 && pos[1] > 0);
            assertNotEquals(trafficStart, pos[2]);
            assertTrue(GameHarness.getInt(RaceCanvas.class, "seconds") >= 3);
            int[] angle = cars("carSteerAngle");
            race.keyPressed(Canvas.KEY_NUM4);
            GameHarness.step(race, 3);
            assertTrue(angle[0] < 0);
            race.keyReleased(Canvas.KEY_NUM4);
            race.keyPressed(GameHarness.key(race, Canvas.RIGHT));
            GameHarness.step(race, 8);
            assertTrue(angle[0] > 0);
            race.keyReleased(GameHarness.key(race, Canvas.RIGHT));
            int[] speed = cars("carVelocity");
            int before = speed[0];
            race.keyPressed(Canvas.KEY_NUM8);
            GameHarness.step(race, 3);
            assertTrue(speed[0] < before);
            race.keyReleased(Canvas.KEY_NUM8);

            GameHarness.set(RaceCanvas.class, "fullRepaint", Boolean.TRUE);
            GameHarness.paint(race);
            assertTrue(GameHarness.getInt(RaceCanvas.class, "speedbarCache") > 0);
            assertTrue(cars("mapMarkerPos")[0] > 0);

            int[] rain = cars("hillY").clone();
            boolean[] lightning = {false};
            GameHarness.drive(race, () -> raceState() == 3, () -> {
                lightning[0] |= GameHarness.getInt(RaceCanvas.class, "flashTimer") != 0;
            });
            assertFalse(java.util.Arrays.equals(rain, cars("hillY")));
            assertTrue(lightning[0]);
            assertEquals(1, cars("carLap")[0]);
            GameHarness.driveToResult(race);
            assertEquals("start -1", SoundLog.events.get(SoundLog.events.size() - 2));
            assertEquals("flush", SoundLog.events.lastElement());
        });
    }
}
