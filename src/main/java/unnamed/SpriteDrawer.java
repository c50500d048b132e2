/*
 * One static helper that passes its arguments to Graphics.drawRegion.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteDrawer {
	/** Draws the region (sx, sy, w, h) of img, untransformed, anchored at (x, y). */
	public static void draw(Graphics g, Image img, int x, int y, int sx, int sy, int w, int h, int anchor) {
		g.drawRegion(img, sx, sy, w, h, 0, x, y, anchor);
	}
}
