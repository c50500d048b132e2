/*
 * update copies energy, the target's stateTimer and the elapsed seconds; paint draws them as one
 * line over the image at the bottom edge. paint shows whatever the last update stored, so update
 * has to run first for the figures to be current.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The status panel in the bottom-left corner: energy, the target's count (its stateTimer) and the
 * seconds spent in the current state (AssetLoader.stateTime at 20 ticks a second), over the image.
 */
public final class StatusPanel {
	public GameCanvas canvas;
	public int energy, targets, seconds;

	public StatusPanel(GameCanvas canvas) {
		this.canvas = canvas;
	}

	public final void update() {
		energy = canvas.energy;
		// With no target the count shows 0.
		targets = canvas.level.target != null ? canvas.level.target.stateTimer : 0;
		// At 20 frames a second, 450 frames read as 22 seconds; integer division drops the
		// remainder.
		seconds = AssetLoader.stateTime / 20;
	}

	public final void paint(Graphics g, Image img) {
		int y = GameConfig.screenHeight - img.getHeight();
		g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		g.drawImage(img, 0, y, Graphics.TOP | Graphics.LEFT);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.setColor(0xffffff);
		g.drawString(energy + " " + targets + " " + seconds, 2, y + 2, Graphics.TOP | Graphics.LEFT);
	}
}
