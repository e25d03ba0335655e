import java.util.Vector;

/** Keeps the game's sound requests in order ("select 1", "start -1", "stop"), then plays them. */
public class SoundLog extends SoundPlayer {

    public static final Vector<String> events = new Vector<String>();

    public static void install() {
        GameHarness.set(SoundManager.class, "player", new SoundLog());
    }

    private boolean playing;

    public void play(String name, int loopCount) {
        events.add(name + " " + loopCount);
        playing = true;
        super.play(name, loopCount);
        playing = false;
    }

    /** Kept only when the game asks for it, not when play stops the sound before. */
    public void stop() {
        if (!playing) {
            events.add("stop");
        }
        super.stop();
    }
}
