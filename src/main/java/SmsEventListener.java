/*
 * Callbacks SmsDialog uses to report outcomes and to draw beneath its box.
 */
import javax.microedition.lcdui.Graphics;

public interface SmsEventListener
{
    public void onSmsEvent(int type, byte phase);
    public void drawOverlay(Graphics g);
}
