/*
 * Records every string a canvas draws, in drawing order, while passing all drawing and state calls
 * to the Graphics of a real off-screen 240x320 image. Only drawString adds to the text. The other
 * overrides just forward, so clip, colour and font state live in the wrapped object. The static of
 * method paints a canvas once into a new instance and returns what it drew.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Paints a canvas onto a 240x320 image and keeps the text it draws, one string a line. */
public class ScreenText extends Graphics {

    /**
     * All calls are forwarded to this object, so state such as the font set by setFont is kept by
     * a real Graphics rather than by this subclass.
     */
    private final Graphics g = Image.createImage(240, 320).getGraphics();

    private final StringBuffer text = new StringBuffer();

    /**
     * A new instance is made on each call, so the result covers exactly one paint. A string drawn
     * twice shows up twice, as TrackSelectTest expects for its title.
     */
    public static String of(BaseCanvas canvas) {
        ScreenText screen = new ScreenText();
        canvas.paint(screen);
        return screen.text.toString();
    }

    /**
     * Only the string is kept, not x, y or anchor. Tests can check content and order but not
     * position.
     */
    public void drawString(String s, int x, int y, int anchor) {
        text.append(s).append('\n');
        g.drawString(s, x, y, anchor);
    }

    public void clipRect(int x, int y, int w, int h) {
        g.clipRect(x, y, w, h);
    }

    public void setClip(int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public void drawImage(Image image, int x, int y, int anchor) {
        g.drawImage(image, x, y, anchor);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    public void drawRect(int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    public void fillRect(int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public void setColor(int rgb) {
        g.setColor(rgb);
    }

    public void setColor(int r, int gr, int b) {
        g.setColor(r, gr, b);
    }

    public void setFont(Font font) {
        g.setFont(font);
    }

    /**
     * Returns whatever font was last set through setFont, as stored by the wrapped graphics.
     */
    public Font getFont() {
        return g.getFont();
    }
}
