/*
 * update stores a heading and speed, and paint draws them as a line from a point 20 pixels above
 * the bottom centre of the screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The on-screen direction hint of the focused actor: a needle at the bottom centre along its
 * heading (degrees; 0 is column +1, 90 is row +1), as long as its speed (a dot while it stands).
 */
public final class HintBox {
	public short dir;
	public int speed;

	public final void update(short dir, int speed) {
		this.dir = dir;
		this.speed = speed;
	}

	public final void paint(Graphics g) {
		int cx = GameConfig.screenWidth >> 1, cy = GameConfig.screenHeight - 20;
		double radians = Math.toRadians(dir);
		g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		g.setColor(0xffff00);
		g.drawLine(cx, cy, cx + (int) (Math.cos(radians) * speed), cy + (int) (Math.sin(radians) * speed));
	}
}
