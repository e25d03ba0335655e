/*
 * Keeps at most one MIDI Player alive. play first releases the old player through stop, then opens
 * the named resource from the class path and starts it, and any failure still ends with the field
 * null.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** 游戏声音播放：每次只播放一首 MIDI。 */
public class SoundPlayer {

    private Player player; //当前播放器

    /** 停止当前声音，播放 "/" + name + ".mid"，loopCount 为循环次数（-1 为一直循环） */
    public void play(String name, int loopCount) {
        stop();
        try {
            InputStream in = getClass().getResourceAsStream("/" + name + ".mid");
            player = Manager.createPlayer(in, "audio/midi");
            player.setLoopCount(loopCount);
            player.start();
        } catch (Exception e) {
            stop(); //没有声音设备时不留播放器
        }
    }

    /** 停止并关闭当前声音 */
    public void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
            // close runs even when stop threw, because the empty catch only covers the stop call.
            player.close();
            player = null;
        }
    }
}
