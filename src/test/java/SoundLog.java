import java.util.Vector;

/** Keeps the game's sound requests in order ("select 1", "start -1", "flush"), then plays them. */
public class SoundLog extends AnalyticsSink {

    public static final Vector<String> events = new Vector<String>();

    public static void install() {
        GameHarness.set(EventLogger.class, "tracker", new SoundLog());
    }

    private boolean playing;

    public void logEvent(String name, int loopCount) {
        events.add(name + " " + loopCount);
        playing = true;
        super.logEvent(name, loopCount);
        playing = false;
    }

    /** Kept only when the game asks for it, not when logEvent stops the sound before. */
    public void flush() {
        if (!playing) {
            events.add("flush");
        }
        super.flush();
    }
}
