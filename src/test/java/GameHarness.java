import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet the way MicroEmulator's Headless does (in-memory record store, system class
 * loader), on the 240x320 device of the README's start command, and drives it through its canvases. Each test class runs in a JVM of its own, since the
 * game keeps its state in static fields.
 */
public class GameHarness {

    public static GameMIDlet midlet;

    public static GameMIDlet start() {
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclassloader", "system", "GameMIDlet"});
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    public static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    public static MainMenu menu() {
        return (MainMenu) get(GameMIDlet.class, "menuScreen");
    }

    /** A key as the host sends it: pressed, released, then the screen repainted. */
    public static void press(BaseCanvas canvas, int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        paint(canvas);
    }

    /** UP, 8, 2 and DOWN move a four-row cursor round, each with the select sound. */
    public static void checkCursorWraps(BaseCanvas canvas, Class<?> type, String cursor) {
        int[] keys = {key(canvas, Canvas.UP), Canvas.KEY_NUM8, Canvas.KEY_NUM2, key(canvas, Canvas.DOWN)};
        int[] rows = {3, 0, 3, 0};
        SoundLog.events.clear();
        for (int i = 0; i < keys.length; i++) {
            press(canvas, keys[i]);
            Assert.assertEquals(rows[i], getInt(type, cursor));
        }
        Assert.assertEquals(Arrays.asList("select 1", "select 1", "select 1", "select 1"), SoundLog.events);
    }

    /** Starts the game and waits for the main menu after the splash. */
    public static MainMenu startAtMenu() {
        start();
        waitFor("main menu", () -> getInt(MenuScreen.class, "currentScreen") == 2);
        paint(menu());
        return menu();
    }

    /** 新游戏 from the main menu: the game loop shows the track select. */
    public static RaceCanvas openTrackSelect() {
        MainMenu menu = startAtMenu();
        press(menu, -6);
        RaceCanvas race = GameMIDlet.raceScreen;
        waitFor("track select", () -> current() == race && getInt(RaceCanvas.class, "screenState") == 3);
        return race;
    }

    /**
     * Chooses a track (1-4) on the track select and runs the update that sets it up, with the
     * loop parked and the race's random numbers seeded, so the race is the same every run.
     */
    public static RaceCanvas chooseTrack(int track) {
        RaceCanvas race = openTrackSelect();
        withLoopParked(() -> {
            set(RaceCanvas.class, "rng", new java.util.Random(track));
            for (int i = 1; i < track; i++) {
                press(race, key(race, Canvas.DOWN));
            }
            press(race, key(race, Canvas.FIRE));
            race.update(80, 0);
        });
        return race;
    }

    /** Confirms the finished second half on the track, won or lost, and runs the next tick. */
    public static void confirmResult(RaceCanvas race, int track, boolean won) {
        set(RaceCanvas.class, "raceState", Integer.valueOf(3));
        set(RaceCanvas.class, "trackIndex", Integer.valueOf(track));
        set(RaceCanvas.class, "half", Integer.valueOf(2));
        set(RaceCanvas.class, "playerAhead", Boolean.valueOf(won));
        set(RaceCanvas.class, "screenState", Integer.valueOf(4));
        paint(race);
        press(race, -6);
        step(race, 1);
    }

    /** A race tick as the game loop runs it, at 80 ms a frame. */
    public static void step(RaceCanvas race, int frames) {
        for (int i = 0; i < frames; i++) {
            race.update(80, 0);
        }
    }

    /** Drives the player to the result screen (with the loop parked, in the race). */
    public static void driveToResult(RaceCanvas race) {
        drive(race, () -> getInt(RaceCanvas.class, "screenState") == 4, () -> { });
        if (getInt(RaceCanvas.class, "screenState") != 4) {
            throw new AssertionError("the race did not reach the result screen");
        }
    }

    /**
     * Holds a key to start the countdown, then runs ticks until done, steering back towards the
     * middle of the road like a player and repainting now and then; eachTick runs after a tick.
     */
    public static void drive(RaceCanvas race, BooleanSupplier done, Runnable eachTick) {
        int[] lateral = (int[]) get(RaceCanvas.class, "carLateral");
        int left = key(race, Canvas.LEFT);
        int right = key(race, Canvas.RIGHT);
        race.keyPressed(key(race, Canvas.UP));
        for (int i = 0; i < 5000 && !done.getAsBoolean(); i++) {
            steer(race, right, lateral[0] < -2048);
            steer(race, left, lateral[0] > 2048);
            race.update(80, 0);
            eachTick.run();
            if (i % 50 == 0) {
                paint(race);
            }
        }
        race.keyReleased(left);
        race.keyReleased(right);
    }

    private static void steer(RaceCanvas race, int keyCode, boolean held) {
        if (held) {
            race.keyPressed(keyCode);
        } else {
            race.keyReleased(keyCode);
        }
    }

    /** The key code the host maps to a game action (UP, DOWN, FIRE, ...). */
    public static int key(Canvas canvas, int gameAction) {
        return canvas.getKeyCode(gameAction);
    }

    public static Image paint(BaseCanvas canvas) {
        Image image = Image.createImage(240, 320);
        canvas.paint(image.getGraphics());
        return image;
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            GraphicsUtil.sleep(10);
        }
    }

    /**
     * Runs steps while the game's own loop is parked: the loop thread ticks the current canvas and
     * then asks the display to repaint, which needs the host's event dispatcher; holding it keeps
     * the loop from ticking at the same time as the test.
     */
    public static void withLoopParked(Runnable steps) {
        Object dispatcher = get(Display.class, Display.getDisplay(midlet), "eventDispatcher");
        synchronized (dispatcher) {
            Thread loop = loopThread();
            while (loop != null && loop.getState() != Thread.State.BLOCKED) {
                GraphicsUtil.sleep(5);
            }
            steps.run();
        }
    }

    public static Thread loopThread() {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : e.getValue()) {
                if (frame.getClassName().equals("GameMIDlet") && frame.getMethodName().equals("run")) {
                    return e.getKey();
                }
            }
        }
        return null;
    }

    /** The game started again on the same record store: a new dialog reads it back. */
    public static SmsDialog restartDialog(RaceCanvas race) {
        try {
            Constructor<SmsDialog> create = SmsDialog.class.getDeclaredConstructor();
            create.setAccessible(true);
            SmsDialog.instance = create.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        SmsDialog.instance.setListener(race);
        SmsDialog.instance.setSize(240, 320);
        return SmsDialog.instance;
    }

    public static Object get(Class<?> type, String name) {
        return get(type, null, name);
    }

    public static int getInt(Class<?> type, String name) {
        return ((Integer) get(type, name)).intValue();
    }

    private static Object get(Class<?> type, Object target, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public static void set(Class<?> type, String name, Object value) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
