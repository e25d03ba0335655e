/**
 * Static switch in front of one shared SoundPlayer: while enabled is false every call does
 * nothing, stop included, and each play call hands the player a resource name and a loop count.
 */
public class SoundManager {
    private static boolean enabled = true;
    private static SoundPlayer player = new SoundPlayer();

    public static void setEnabled(boolean on)
    {
        enabled = on;
    }

    public static boolean isEnabled()
    {
        return enabled;
    }

    public static void playSelect()
    {
        if(enabled){
            player.play("select", 1);
        }
    }

    public static void playStart()
    {
        if(enabled){
            // A loop count of -1 keeps this tune repeating until a later play or stop replaces it.
            player.play("start", -1);
        }
    }

    public static void stop()
    {
        if(enabled){
            player.stop();
        }
    }

    public static void playSplash(){
        if(enabled){
            player.play("splash",1);
        }
    }

}
