/*
 * Base for text renderers such as FontTextBox: subclasses measure, wrap and draw strings, and they
 * read the clip fields that setClipRect stores here. drawLines takes skip_lines and limit_lines so
 * that only a window of the wrapped lines is drawn.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A text drawer that clips to the rectangle set by setClipRect when clipEnabled.
 */
public abstract class ClippedDrawable {
	public boolean clipEnabled;
	public int clipX, clipY, clipWidth, clipHeight;

	public final void setClipRect(boolean enabled, int x, int y, int width, int height) {
		clipEnabled = enabled;
		clipX = x;
		clipY = y;
		clipWidth = width;
		clipHeight = height;
	}

	public abstract int drawText(Graphics g, String text, int x, int y, int width, int height, int anc);

	public abstract int drawLines(Graphics g, String text, int x, int y, int width, int height, int anc,
			int skip_lines, int limit_lines);

	public abstract short[][] allocateLines(String text, int width);

	public abstract int getLineHeight();

	public abstract int getBaseline();
}
