/*
 * Runs seeded races on track 3 with the game loop parked and each tick driven by hand at 80 ms.
 * The first test follows one race from the countdown through steering, braking, painting and
 * weather to the result screen, checking the sound log at both ends. The second calls the private
 * collision step directly on hand-placed cars and checks the exact push-apart values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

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
            // The countdown ends on the 52nd tick: 51 × 80 = 4080 ms is still counting down, while
            // 52 × 80 = 4160 ms starts the race.
            GameHarness.step(race, 51);
            assertEquals(1, raceState());
            assertEquals(0, pos[0]);
            GameHarness.step(race, 1);
            assertEquals(2, raceState());
            race.update(0, 0); // a frame with no time passed

            // Forty ticks are 3200 ms, so the clock must show at least 3 seconds and the traffic
            // car must have left its start.
            GameHarness.step(race, 40);
            assertTrue(pos[0] > 0 && pos[1] > 0);
            assertNotEquals(trafficStart, pos[2]);
            assertTrue(GameHarness.getInt(RaceCanvas.class, "seconds") >= 3);
            int[] angle = cars("carSteerAngle");
            race.keyPressed(Canvas.KEY_NUM4);
            GameHarness.step(race, 3);
            assertTrue(angle[0] < 0);
            race.keyReleased(Canvas.KEY_NUM4);
            // Holding right for 8 ticks must swing the angle from negative to above zero.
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

            // fullRepaint forces the whole frame to be drawn, so the speed bar cache and the
            // minimap marker get filled in.
            GameHarness.set(RaceCanvas.class, "fullRepaint", Boolean.TRUE);
            GameHarness.paint(race);
            assertTrue(GameHarness.getInt(RaceCanvas.class, "speedbarCache") > 0);
            assertTrue(cars("mapMarkerPos")[0] > 0);

            // The array is cloned so the later comparison sees the values from this moment, not
            // the same array.
            int[] rain = cars("rainY").clone();
            boolean[] lightning = {false};
            // Lightning only has to show on some tick before the lap ends, so the flag is ORed
            // across ticks.
            GameHarness.drive(race, () -> raceState() == 3, () -> {
                lightning[0] |= GameHarness.getInt(RaceCanvas.class, "flashTimer") != 0;
            });
            assertFalse(java.util.Arrays.equals(rain, cars("rainY")));
            assertTrue(lightning[0]);
            assertEquals(1, cars("carLap")[0]);
            GameHarness.driveToResult(race);
            // The looping race music started at the race start is the entry just before the final
            // stop.
            assertEquals("start -1", SoundLog.events.get(SoundLog.events.size() - 2));
            assertEquals("stop", SoundLog.events.lastElement());
        });
    }

    /** Cars that touch are pushed apart: side by side across the road, nose to tail along it. */
    @Test
    public void carsInContactArePushedApart() throws Exception {
        GameHarness.chooseTrack(3);
        Method resolve = RaceCanvas.class.getDeclaredMethod("resolveCarCollisions", int.class,
                int.class);
        resolve.setAccessible(true);
        int[] pos = cars("carPos"), lateral = cars("carLateral");
        int[] prevPos = cars("carPrevPos"), prevLateral = cars("carPrevLateral");
        GameHarness.withLoopParked(() -> {
            // The traffic car is placed at 9000, away from the other two, so only the two racers
            // can touch.
            pos[2] = prevPos[2] = 9000;
            // the rival alongside on the right, slightly behind
            pos[0] = prevPos[0] = 1000;
            pos[1] = prevPos[1] = 990;
            lateral[0] = prevLateral[0] = 0;
            // The rival moves left from 70<<7 (8960) to 40<<7 (5120) alongside the player at 0,
            // and each is pushed 3072 apart, giving -3072 and 8192.
            prevLateral[1] = 70 << 7;
            lateral[1] = 40 << 7;
            invoke(resolve);
            assertEquals(-3072, lateral[0]);
            assertEquals(8192, lateral[1]);
            // the player runs into the rival from behind, then the rival into the player
            for (int rear = 0; rear < 2; rear++) {
                lateral[0] = lateral[1] = prevLateral[0] = prevLateral[1] = 0;
                prevPos[rear] = 800;
                prevPos[1 - rear] = 1000;
                pos[rear] = 1000;
                pos[1 - rear] = 1050;
                invoke(resolve);
                assertEquals(1000, pos[rear]);
                assertEquals(1128, pos[1 - rear]);
            }
        });
    }

    private static void invoke(Method resolve) {
        try {
            resolve.invoke(null, 80, 0);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
