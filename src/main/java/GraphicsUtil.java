/*
 * Static drawing helpers for a fixed 240x320 screen: image loading with a path adjustment, clipped
 * drawing of part of an image, centred multi-line text, and a sleep that ignores interruption.
 * drawTextLines calls maxLineWidth so that ordinary lines share one left edge while title lines
 * are centred one by one.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GraphicsUtil {

	public static final Font font = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);

	private static final Random random = new Random();

	public static Image loadImage(String res) {
		Image image = null;

		if (res.indexOf("/images") != -1) {

			// Drops the first seven characters whenever /images occurs anywhere in the path, e.g.
			// /images/main.png becomes /main.png.
			res = res.substring(7);
		}

		try {
			// Any load failure, including a missing resource, returns null, so callers must cope
			// with a null image.
			image = Image.createImage(res);
		} catch (Exception e) {
			image = null;
			e.printStackTrace();
		}

		return image;
	}

	public static void drawTextLines(Graphics g, String[] lines, int start,
			int end, int startY) {
		Font font = g.getFont();
		// Centres the block by its widest non-title line: a widest width of 100 gives startX 70,
		// and with no non-title lines the width is 0 and startX is 120.
		int startX = (240 - maxLineWidth(lines, start,
				end, font)) / 2;

		int lineHeight = font.getHeight();

		g.setColor(0xffffff);

		// Lines containing "T" are titles: drawn centred without their first character
		for (int i = start, count = 0; i < end && i < lines.length; i++, count++) {
			if (lines[i].indexOf("T") != -1) {
				String title = lines[i].substring(1, lines[i].length());
				g.drawString(title, (240 - font
						.stringWidth(title)) / 2, startY + count * lineHeight,
						0);
			} else {
				g.drawString(lines[i], startX, startY + count * lineHeight,
						0);
			}

		}
	}

	public static void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (Exception e) {
		}
	}

	public static void drawImageClipped(Graphics g, Image image, int x, int y,
			int u, int v, int width, int height) {

		g.setClip(x, y, width, height);

		// Offsetting by (u, v) under a width-by-height clip shows only the image region that
		// starts at (u, v), placed at screen position (x, y).
		g.drawImage(image, x - u, y - v, 0);

		// Resets the clip to the whole screen rather than restoring the caller's previous clip.
		g.setClip(0, 0, 240, 320);
	}

	private static int maxLineWidth(String[] lines, int start, int end,
			Font font) {
		int maxWidth = 0;

		for (int i = start; i < end && i < lines.length; i++) {
			if (lines[i].indexOf("T") == -1 && maxWidth < font
					.stringWidth(lines[i])) {
				maxWidth = font.stringWidth(lines[i]);
			}
		}

		return maxWidth;
	}

}
