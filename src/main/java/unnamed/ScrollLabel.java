/*
 * Draws wrapped text inside a clipped box and scrolls it vertically, with a one-pixel-wide bar and
 * a small thumb when the text overflows. setup must come first: it measures the wrapped lines
 * through the renderer to find maxScroll. All three draw methods run the same scroll step. Mode 1
 * moves 2 px per call, mode 2 moves 1 px every second call and clears running at the end, and
 * other modes move one line per held key, clamped to 0..maxScroll. They differ in that drawPlain
 * has no bar and drawOffset draws the text 7 px higher.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollLabel {
	private String text;
	public int x;
	public int y;
	public int width;
	public int height;
	public int textX;
	public int color;
	private ClippedDrawable renderer;
	private int lineHeight;
	private int scrollPos;
	private int maxScroll;
	private byte scrollMode;
	public boolean running;
	public int frameCounter = 0;

	public final void setup(String text, int x, int y, int width, int height, int color, ClippedDrawable renderer,
			byte scrollMode) {
		this.renderer = null;
		this.text = null;
		this.scrollMode = scrollMode;
		this.text = text;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		// Keeps 12 px on the right for the scrollbar, which is drawn at x + textX + 10 to 12.
		this.textX = this.width - 12;
		this.color = color;
		this.renderer = renderer;
		this.lineHeight = this.renderer.getLineHeight() + this.renderer.getBaseline();
		this.scrollPos = 0;
		short[][] wrapped = this.renderer.allocateLines(this.text, this.textX);
		// With height 100 and lineHeight 20, 5 lines fit; 8 wrapped lines give maxScroll (8 -
		// 5)·20 = 60.
		int shown = height / this.lineHeight;
		if (wrapped.length > shown) {
			this.maxScroll = (wrapped.length - shown) * this.lineHeight;
		} else {
			this.maxScroll = 0;
		}

		// Automatic modes start at a negative offset, here -20·(5/2) = -40, so the text begins
		// partway down the box.
		if (this.scrollMode > 0) {
			this.scrollPos -= this.lineHeight * (shown / 2);
		}

		this.running = true;
	}

	/**
	 * Reports done a little before mode 2 stops; with the numbers above it is true from scrollPos
	 * 130, while running clears at 140.
	 */
	public final boolean isScrollDone() {
		if (this.scrollPos + this.lineHeight + 10 >= this.maxScroll + this.height) {
			return true;
		}

		return false;
	}

	public final void scrollToEnd() {
		this.scrollPos = this.maxScroll;
	}

	public final void draw(Graphics g) {
		switch (this.scrollMode) {
		case 1:
			this.scrollPos += 2;
			this.frameCounter = 0;
			break;
		case 2:
			++this.frameCounter;
			if (this.frameCounter > 1) {
				++this.scrollPos;
				this.frameCounter = 0;
			}

			// Mode 2 clears running at the end and nothing is drawn after that; mode 1 never stops
			// on its own.
			if (this.scrollPos + this.lineHeight >= this.maxScroll + this.height) {
				this.running = false;
			}
			break;
		default:
			// Key bit 2 scrolls down and bit 1 scrolls up, one line per call, clamped so manual
			// scrolling never shows the blank space past the last line.
			if (ControlFlags.isHeld(2)) {
				this.scrollPos += this.lineHeight;
				if (this.scrollPos > this.maxScroll) {
					this.scrollPos = this.maxScroll;
				}
			} else if (ControlFlags.isHeld(1)) {
				this.scrollPos -= this.lineHeight;
				if (this.scrollPos < 0) {
					this.scrollPos = 0;
				}
			}
		}

		if (this.running) {
			// Clips to the box with a few pixels of margin and one extra line, then clears the
			// renderer clip and resets the Graphics clip to the whole screen for later drawing.
			this.renderer.setClipRect(true, this.x, this.y - 3, this.textX + 20, this.height + this.lineHeight + 6);
			this.renderer.drawText(g, this.text, this.x, this.y - this.scrollPos, this.textX,
					this.height + this.scrollPos, this.color);
			this.renderer.setClipRect(false, 0, 0, 0, 0);
			g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
			if (this.maxScroll > 0) {
				int barH = this.height - 10;
				int barY = this.y + (this.height - barH >> 1);
				g.setColor(8421504);
				g.drawLine(this.x + this.textX + 11, barY, this.x + this.textX + 11, barY + barH);
				g.setColor(12369084);
				int fill;
				// The thumb offset scales scrollPos onto the track and is clamped to 0..barH - 4
				// so the 4 px thumb stays on it; barH 90, maxScroll 60 and scrollPos 30 give 45 -
				// 1 = 44.
				if ((fill = this.scrollPos * barH / this.maxScroll - 1) < 0) {
					fill = 0;
				} else if (fill + 4 > barH) {
					fill = barH - 4;
				}

				g.fillRect(this.x + this.textX + 10, barY + fill, 3, 4);
			}

		}
	}

	/**
	 * Same scroll step and clipped text as draw, but with no scrollbar.
	 */
	public final void drawPlain(Graphics g) {
		switch (this.scrollMode) {
		case 1:
			this.scrollPos += 2;
			this.frameCounter = 0;
			break;
		case 2:
			++this.frameCounter;
			if (this.frameCounter > 1) {
				++this.scrollPos;
				this.frameCounter = 0;
			}

			if (this.scrollPos + this.lineHeight >= this.maxScroll + this.height) {
				this.running = false;
			}
			break;
		default:
			if (ControlFlags.isHeld(2)) {
				this.scrollPos += this.lineHeight;
				if (this.scrollPos > this.maxScroll) {
					this.scrollPos = this.maxScroll;
				}
			} else if (ControlFlags.isHeld(1)) {
				this.scrollPos -= this.lineHeight;
				if (this.scrollPos < 0) {
					this.scrollPos = 0;
				}
			}
		}

		if (this.running) {
			this.renderer.setClipRect(true, this.x, this.y - 3, this.textX + 20, this.height + this.lineHeight + 6);
			this.renderer.drawText(g, this.text, this.x, this.y - this.scrollPos, this.textX,
					this.height + this.scrollPos, this.color);
			this.renderer.setClipRect(false, 0, 0, 0, 0);
			g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		}
	}

	public final void drawOffset(Graphics g) {
		switch (this.scrollMode) {
		case 1:
			this.scrollPos += 2;
			this.frameCounter = 0;
			break;
		case 2:
			++this.frameCounter;
			if (this.frameCounter > 1) {
				++this.scrollPos;
				this.frameCounter = 0;
			}

			if (this.scrollPos + this.lineHeight >= this.maxScroll + this.height) {
				this.running = false;
			}
			break;
		default:
			if (ControlFlags.isHeld(2)) {
				this.scrollPos += this.lineHeight;
				if (this.scrollPos > this.maxScroll) {
					this.scrollPos = this.maxScroll;
				}
			} else if (ControlFlags.isHeld(1)) {
				this.scrollPos -= this.lineHeight;
				if (this.scrollPos < 0) {
					this.scrollPos = 0;
				}
			}
		}

		if (this.running) {
			this.renderer.setClipRect(true, this.x, this.y - 3, this.textX + 20, this.height + this.lineHeight + 6);
			// Text sits 7 px higher than in draw; the clip and the scrollbar are unchanged.
			this.renderer.drawText(g, this.text, this.x, this.y - this.scrollPos - 7, this.textX,
					this.height + this.scrollPos, this.color);
			this.renderer.setClipRect(false, 0, 0, 0, 0);
			g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
			if (this.maxScroll > 0) {
				int barH = this.height - 10;
				int barY = this.y + (this.height - barH >> 1);
				g.setColor(8421504);
				g.drawLine(this.x + this.textX + 11, barY, this.x + this.textX + 11, barY + barH);
				g.setColor(12369084);
				int fill;
				if ((fill = this.scrollPos * barH / this.maxScroll - 1) < 0) {
					fill = 0;
				} else if (fill + 4 > barH) {
					fill = barH - 4;
				}

				g.fillRect(this.x + this.textX + 10, barY + fill, 3, 4);
			}

		}
	}
}
