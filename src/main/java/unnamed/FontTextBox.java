/*
 * Draws text with a Font on a MIDP Graphics as a single line, a whole wrapped block, or a scrolled
 * window of wrapped lines. Each draw method first sets the clip to the inherited clip rectangle
 * when clipEnabled is set, otherwise to the full Viewport. The static wrapText helper splits text
 * at spaces, periods and newlines to fit a pixel width. drawWrapped and drawLines return the y
 * just below the last line they stepped over, so a caller can stack blocks.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class FontTextBox extends ClippedDrawable {
	/** The font to use. */
	public Font font;

	/** The text color and the shadow color; no shadow is drawn when negative */
	public int color, shadowColor;

	public FontTextBox(Font font, int textColor, int shadowColor ) {
		super();
		this.font = font;
		this.color = textColor;
		this.shadowColor = shadowColor;
	}

	public final int drawText(Graphics g, String text, int x, int y, int width,
								int height, int anc) {
		return drawWrapped(g, text, null, x, y, width, height, anc);
	}

	public final int drawLine(Graphics g, String text, int x, int y, int anc) {
		if (clipEnabled)
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		else
			g.setClip(0, 0, Viewport.width, Viewport.height);

		int textWidth = font.stringWidth(text);

		g.setFont(this.font);

		// MIDP drawString rejects VCENTER, so the centre is turned into a BOTTOM anchor half a
		// line below y; e.g. line height 16 and y 100 put the text's bottom at 108.
		if ((anc & Graphics.VCENTER) != 0) {
			y += getLineHeight() >> 1;
			anc = (anc & ~Graphics.VCENTER) | Graphics.BOTTOM;
		}

		// shadow
		if (shadowColor >= 0) {
			// Four copies offset one pixel diagonally are drawn before the main text, so the text
			// lands on top of an outline in shadowColor.
			g.setColor(shadowColor);
			g.drawString(text, x + 1, y - 1, anc);
			g.drawString(text, x - 1, y + 1, anc);
			g.drawString(text, x - 1, y - 1, anc);
			g.drawString(text, x + 1, y + 1, anc);
		}
		g.setColor(this.color);
		g.drawString(text, x, y, anc);

		return textWidth;
	}

	/** Draws a String wrapped in the rectangle (x,y,width,height) */
	public final int drawWrapped(Graphics g, String text,
			short[][] resultingColors, int x, int y, int width, int height, int anc) {
		if (clipEnabled)
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		else
			g.setClip(0, 0, Viewport.width, Viewport.height);

		final int glh, htotal;

		glh = font.getHeight();

		final String[] lines;
		lines = wrapText(text, width, font);
		htotal = lines.length * glh;

		// E.g. height 100, line height 20, 3 lines: htotal 60, so VCENTER moves y down 20.
		if ((anc & Graphics.BOTTOM) != 0)
			y -= htotal;
		else if ((anc & Graphics.VCENTER) != 0)
			y += (height - htotal) >> 1;

		// y already marks the block's top, so the vertical bits become TOP and only one horizontal
		// bit is kept, with x moved to the box's right edge or centre.
		if ((anc & Graphics.RIGHT) != 0) {
			anc = Graphics.RIGHT | Graphics.TOP;
			x += width;
		} else if ((anc & Graphics.HCENTER) != 0) {
			anc = Graphics.HCENTER | Graphics.TOP;
			x += width / 2;
		} else
			anc = Graphics.LEFT | Graphics.TOP;

		g.setFont(this.font);

		for (int i = 0; i < lines.length; i++) {

			// A line is skipped unless its top is at or below clipY and its bottom is above clipY
			// + clipHeight; y still advances, so later lines keep their places.
			if (clipEnabled) {
				if (y < clipY || y >= clipY + clipHeight || y + glh < clipY
						|| (y + glh) >= (clipY + clipHeight)) {
					y += glh;
					continue;
				}
			}

			// shadows first
			if (shadowColor >= 0) {
				g.setColor(shadowColor);
				g.drawString(lines[i], x + 1, y - 1, anc);
				g.drawString(lines[i], x - 1, y + 1, anc);
				g.drawString(lines[i], x - 1, y - 1, anc);
				g.drawString(lines[i], x + 1, y + 1, anc);
			}
			g.setColor(this.color);
			g.drawString(lines[i], x, y, anc);
			System.out.println(lines[i]);
			y += glh;
		}

		return y;
	}

	/** Draws a String wrapped in the rectangle (x,y,width,height) */
	public final int drawLines(Graphics g, String text, int x, int y, int width,
								int height, int anc, int skip_lines,
								int limit_lines) {
		if (clipEnabled)
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		else
			g.setClip(0, 0, Viewport.width, Viewport.height);

		final int glh, htotal, nlines;

		glh = font.getHeight();

		final String[] lines;
		lines = wrapText(text, width, font);

		// E.g. height 100, font height 16 and limit 10 give min(6, 10) = 6 slots.
		nlines = Math.min(height / glh, limit_lines); // items slots to show
		htotal = nlines * glh;

		if ((anc & Graphics.RIGHT) != 0)
			x += width;
		else if ((anc & Graphics.HCENTER) != 0)
			x += width / 2;

		// The vertical bits are replaced by TOP after y is moved, while the horizontal bits of anc
		// are kept as given.
		if ((anc & Graphics.BOTTOM) != 0) {
			y -= htotal;
			anc &= ~Graphics.BOTTOM;
		} else if ((anc & Graphics.VCENTER) != 0) {
			y += (height - htotal) >> 1;
			anc &= ~Graphics.VCENTER;
		}
		anc |= Graphics.TOP;

		g.setFont(this.font);

		// At most nlines lines from index skip_lines, stopping at the end of the text; a
		// skip_lines past the end draws nothing.
		for (int i = skip_lines; i < skip_lines + nlines && i < lines.length; i++) {

			if (clipEnabled) {
				// Unlike drawWrapped, only the line's top is tested against the clip band.
				if (y < clipY || y >= clipY + clipHeight) {
					y += glh;
					continue;
				}
			}

			// shadows first
			if (shadowColor >= 0) {
				g.setColor(shadowColor);
				g.drawString(lines[i], x + 1, y - 1, anc);
				g.drawString(lines[i], x - 1, y + 1, anc);
				g.drawString(lines[i], x - 1, y - 1, anc);
				g.drawString(lines[i], x + 1, y + 1, anc);

			}
			g.setColor(this.color);
			g.drawString(lines[i], x, y, anc);
			y += glh;
		}

		return y;
	}

	public final int measureChars(char[] buf) {
		return font.stringWidth(new String(buf));
	}

	public final int measureText(String text) {
		return font.stringWidth(text);
	}

	/**
	 * One null row per wrapped line at this width, left for the caller to fill.
	 */
	public final short[][] allocateLines(String text, int width) {
		final String[] lines = wrapText(text, width, font);
		return new short[lines.length][];
	}

	public final int getLineHeight() {
		return font.getHeight();
	}

	public final int getBaseline() {
		return 0;
	}

	/**
	 * Remembers the latest space or period and measures from lineStart through each character;
	 * once that reaches avail_width it breaks after the character if it is a space or period, else
	 * after the latest break inside the line, else before the character. The last character always
	 * closes the final line and empty text gives an empty array; e.g. "ab cd" overflowing at 'c'
	 * yields "ab " and "cd".
	 */
	private static String[] wrapText(String text, int avail_width,Font fnt) {
		int pivot = 0;

		String line;
		final int tlen;
		int lineStart, lastBreak, width;

		tlen = text.length();
		lineStart = 0;
		lastBreak = 0;

		final Vector lines;
		lines = new Vector();

		for (int i = 0; i < tlen; i++) {
			int split = 0;
			final char c;

			c = text.charAt(i);
			if (i == tlen - 1) {
				pivot = i + 1;
				split = 1;
			} else {
				if (c == ' ' || c == '.')
					lastBreak = i;

				if ((width = fnt.substringWidth(text, lineStart, i - lineStart + 1)) >= avail_width) {
					if (c == ' ' || c == '.')
						pivot = i + 1;
					else if (lastBreak <= lineStart)
						pivot = i;
					else
						pivot = lastBreak + 1;

					split = 1;
				}
				// Tested after the width check, so a newline overrides its pivot; the newline
				// itself becomes a space.
				if (c == '\n') {
					pivot = i + 1;
					split = 1;
				}
			}
			if (split != 0) {
				line = text.substring(lineStart, pivot).replace('\n', ' ');
				lines.addElement(line);
				lineStart = pivot;
			}
		}
		final String[] out;

		out = new String[lines.size()];
		lines.copyInto(out);

		return out;
	}
}
