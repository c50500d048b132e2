/*
 * Moves a 3D camera's eye and target points each frame, hands them to the view, and then rebuilds
 * a ground-plane region that isVisible tests rectangles against. The state field picks what drives
 * the pose. At 0 the mode decides: mode 0 pans from held keys and mode 1 eases after the focused
 * unit. States 1 and 3 run a linear tween set up by moveTo or beginTransition. State 2 plays a
 * waypoint path from setPath, and state 4 keeps playing it shifted by the focused unit's movement.
 * isVisible reads bounds, normals, planeDist and farPlane, which only update fills.
 */
package unnamed;

import zewq.LQMIDlet;

public final class Camera2 {

	/**
	 * Scales vec to unit length using 1/sqrt of the sum of squares; {3, 4} gives 1/5 and becomes
	 * {0.6, 0.8}. For an all-zero vector the factor is infinity and each component becomes NaN.
	 */
	private static void normalize(float[] vec) {
		double mag = 0.0D;

		for (int i = 0; i < vec.length; ++i) {
			mag += (vec[i] * vec[i]);
		}

		mag = 1.0D / Math.sqrt(mag);

		for (int i = 0; i < vec.length; ++i) {
			vec[i] = (float) (vec[i] * mag);
		}
	}

	public int fov = 33;
	public OrientedVector view;
	/**
	 * Up vector for every mode but 0. Mode 0 looks straight down -z, where a z up vector would be
	 * parallel to the view direction, so it uses worldUp instead.
	 */
	private float[] sideUp = { 0.0F, 0.0F, 1.0F };
	private float[] worldUp = { 0.0F, 1.0F, 0.0F };
	private float[] eye = { 0.0F, 0.0F, 1000.0F };
	private float[] target = { 0.0F, 0.0F, -1.0F };
	/**
	 * Pose that mode 1 eases toward and that the state 1 and 3 tweens end at; setMode copies the
	 * current pose here so easing starts settled.
	 */
	private float[] eyeGoal = { 0.0F, 0.0F, 0.0F };
	private float[] targetGoal = { 0.0F, 0.0F, 0.0F };
	private byte mode;
	/**
	 * 0 follows the mode, 1 and 3 tween (3 falls back to 0 when done, 1 stays), 2 plays the path,
	 * 4 plays the path while tracking the focused unit.
	 */
	public byte state = 0;

	/**
	 * Tween length and progress in update calls; while elapsed <= duration the pose is
	 * interpolated from startEye/startTarget to the goals.
	 */
	private int duration;
	private int elapsed;
	private float[] startEye = new float[3];
	private float[] startTarget = new float[3];
	/**
	 * Each waypoint row holds eye in [0..2], target in [3..5] and its time in pathTime ticks in
	 * [6]; times are read as ascending.
	 */
	private float[][] path;
	/**
	 * A true flag at waypoint k makes the segment after it jump to waypoint k+1 instead of
	 * blending.
	 */
	private boolean[] pathFlags;
	private int pathTime;
	/**
	 * Axis-aligned box around the projected frustum on the ground: min x, min y, max x, max y.
	 */
	public float[] bounds = { 0.0F, 0.0F, 0.0F, 0.0F };
	/**
	 * Near-plane corner directions, replaced in x and y by their hits on z = 0, then reordered
	 * into a loop for edges.
	 */
	private float[][] corners = new float[4][3];

	private float[][] edges = new float[4][2];

	private float[][] normals = new float[4][2];

	private float[] planeDist = new float[4];

	private float[] forwardAxis = new float[3];

	private float[] scratch = new float[3];

	private float[] rightAxis = new float[3];

	private float[] upAxis = new float[3];

	public float[] anchor;

	public int shakeCount;

	public int shakeStrength;

	/**
	 * Plane through the far point: [0..2] a point, [3..5] the normal, [6] the offset, so n·p +
	 * [6] is zero on the plane.
	 */
	private float[] farPlane = new float[7];

	/**
	 * Per-situation camera offsets; computeCameraPose reads columns 0, 1, 2, 6 and 7. Row 0 is the
	 * default, 1 and 2 are picked when one side cell is blocked, 3 when the cell probed with index
	 * 1 is blocked.
	 */
	public static float[][] presets = { { 0.0F, -288.0F, 475.0F, 0.0F, 45.0F, -45.0F, 45.0F, 20.0F },
			{ -128.0F, -288.0F, 475.0F, 7.5F, 45.0F, -45.0F, 25.0F, 20.0F },
			{ 128.0F, -288.0F, 475.0F, -7.5F, 45.0F, -45.0F, 65.0F, 20.0F },
			{ 0.0F, -128.0F, 550.0F, 0.0F, 45.0F, -90.0F, 45.0F, 20.0F } };
	/**
	 * Row 0 is the pose offset in use and row 1 the preset just picked; updatePreset moves row 0 a
	 * quarter of the way to row 1 on each call.
	 */
	public float[][] blendedPreset = { { 0.0F, -288.0F, 475.0F, 0.0F, 45.0F, -45.0F, 45.0F, 20.0F },
			{ 0.0F, -288.0F, 475.0F, 0.0F, 45.0F, -45.0F, 45.0F, 20.0F } };

	// Projects the view frustum onto the ground plane (z = 0) and builds its 2D bounds and edge planes.
	private void updateFrustum() {
		this.view.getRightAxis(this.rightAxis);
		this.view.getUpAxis(this.upAxis);
		this.view.getForwardAxis(this.forwardAxis);

		int i;

		for (i = 0; i < 3; ++i) {
			// The far point lies farDistance along the view direction from the eye, and the normal
			// is the reversed view direction, so points nearer than the far plane score positive.
			this.farPlane[i] = this.forwardAxis[i] * this.view.farDistance + this.eye[i];
			this.farPlane[i + 3] = -this.forwardAxis[i];
			// Scaled this way, forward ± right ± up gives directions to the near-plane corners: 0
			// is forward-right+up, 1 forward+right+up, 2 forward+right-up and 3 forward-right-up.
			this.rightAxis[i] *= this.view.nearHalfWidth;
			this.upAxis[i] *= this.view.nearHalfHeight;
			this.forwardAxis[i] *= this.view.nearDistance;
			this.scratch[i] = this.forwardAxis[i] - this.rightAxis[i];
			this.corners[0][i] = this.scratch[i] + this.upAxis[i];
			this.corners[3][i] = this.scratch[i] - this.upAxis[i];
			this.scratch[i] = this.forwardAxis[i] + this.rightAxis[i];
			this.corners[1][i] = this.scratch[i] + this.upAxis[i];
			this.corners[2][i] = this.scratch[i] - this.upAxis[i];
		}

		this.farPlane[6] = -(this.farPlane[0] * this.farPlane[3] + this.farPlane[1] * this.farPlane[4]
				+ this.farPlane[2] * this.farPlane[5]);
		// Start with an inverted box so the first corner always sets all four bounds.
		this.bounds[0] = Float.MAX_VALUE;
		this.bounds[1] = this.bounds[0];
		this.bounds[2] = -this.bounds[0];
		this.bounds[3] = this.bounds[2];

		for (i = 0; i < 4; ++i) {
			normalize(this.corners[i]);
			float rayLength;
			// Distance along the unit ray to z = 0. The absolute value is taken, so a ray pointing
			// away from the ground is mirrored onto it instead of being dropped.
			if ((rayLength = -this.eye[2] / this.corners[i][2]) < 0.0F) {
				rayLength = -rayLength;
			}

			for (int j = 0; j < 2; ++j) {
				// Only x and y are replaced; index 2 keeps the direction's z, which nothing below
				// reads.
				this.corners[i][j] = rayLength * this.corners[i][j] + this.eye[j];
			}

			if (this.bounds[0] > this.corners[i][0]) {
				this.bounds[0] = this.corners[i][0];
			}

			if (this.bounds[1] > this.corners[i][1]) {
				this.bounds[1] = this.corners[i][1];
			}

			if (this.bounds[2] < this.corners[i][0]) {
				this.bounds[2] = this.corners[i][0];
			}

			if (this.bounds[3] < this.corners[i][1]) {
				this.bounds[3] = this.corners[i][1];
			}
		}

		// Sorts the four hits so 0 has the larger x of the first pair and 3 the larger x of the
		// second pair, then swaps the pairs if 0 lies below 3 in y, so edges 0→1→2→3→0 walk the
		// quadrilateral's outline.
		float temp;
		if (this.corners[0][0] < this.corners[1][0]) {
			temp = this.corners[0][0];
			this.corners[0][0] = this.corners[1][0];
			this.corners[1][0] = temp;
			temp = this.corners[0][1];
			this.corners[0][1] = this.corners[1][1];
			this.corners[1][1] = temp;
		}

		if (this.corners[3][0] < this.corners[2][0]) {
			temp = this.corners[3][0];
			this.corners[3][0] = this.corners[2][0];
			this.corners[2][0] = temp;
			temp = this.corners[3][1];
			this.corners[3][1] = this.corners[2][1];
			this.corners[2][1] = temp;
		}

		if (this.corners[0][1] > this.corners[3][1]) {
			temp = this.corners[0][0];
			this.corners[0][0] = this.corners[3][0];
			this.corners[3][0] = temp;
			temp = this.corners[0][1];
			this.corners[0][1] = this.corners[3][1];
			this.corners[3][1] = temp;
			temp = this.corners[1][0];
			this.corners[1][0] = this.corners[2][0];
			this.corners[2][0] = temp;
			temp = this.corners[1][1];
			this.corners[1][1] = this.corners[2][1];
			this.corners[2][1] = temp;
		}

		int edge;
		for (edge = 0; edge < 3; ++edge) {
			this.edges[edge][0] = this.corners[edge + 1][0] - this.corners[edge][0];
			this.edges[edge][1] = this.corners[edge + 1][1] - this.corners[edge][1];
		}

		this.edges[3][0] = this.corners[0][0] - this.corners[3][0];
		this.edges[3][1] = this.corners[0][1] - this.corners[3][1];
		// Keep a consistent winding so the edge normals point inward.
		if ((temp = this.edges[0][0] * this.edges[1][1] - this.edges[0][1] * this.edges[1][0]) > 0.0F) {
			for (edge = 0; edge < 4; ++edge) {
				this.edges[edge][0] = -this.edges[edge][0];
				this.edges[edge][1] = -this.edges[edge][1];
			}
		}

		// Rotating each unit edge (ex, ey) to (ey, -ex) gives a unit normal, and planeDist makes
		// n·p + d the signed distance of p from that edge's line, zero at corners[edge].
		for (edge = 0; edge < 4; ++edge) {
			normalize(this.edges[edge]);
			this.normals[edge][0] = this.edges[edge][1];
			this.normals[edge][1] = -this.edges[edge][0];
			this.planeDist[edge] = -(this.corners[edge][0] * this.normals[edge][0]
					+ this.corners[edge][1] * this.normals[edge][1]);
		}

	}

	/**
	 * True only when the two rectangles overlap on both axes with positive width; touching edges
	 * count as apart, for example a spanning x 0..10 and b spanning 10..20 gives false.
	 */
	public static boolean overlapsRect(float aLeft, float aTop, float aRight, float aBottom, float bLeft, float bTop,
			float bRight, float bBottom) {
		return aLeft >= bRight || aRight <= bLeft || aTop >= bBottom || aBottom <= bTop ? false : true;
	}

	/**
	 * Conservative test of a ground rectangle against the projected frustum: cheap bounds
	 * rejection first, then the far plane, then the four edge lines. It is only meaningful after
	 * update has run.
	 */
	public final boolean isVisible(float left, float top, float right, float bottom) {
		if (left >= this.bounds[2] || right <= this.bounds[0] || top >= this.bounds[3] || bottom <= this.bounds[1]) {
			return false;
		}
		float cx = (left + right) * 0.5F;
		float cy = (top + bottom) * 0.5F;
		// The larger side is used as margin because it always exceeds the half-diagonal (at most
		// about 0.71 times the larger side), so a rectangle that touches the region is never
		// rejected by an edge.
		float slack = right - left;
		float height = bottom - top;
		if (slack < height) {
			slack = height;
		}

		// The far-plane test uses only x and y, so the rectangle's centre is taken as lying at z
		// = 0.
		if (cx * this.farPlane[3] + cy * this.farPlane[4] + this.farPlane[6] < 0.0F) {
			return false;
		}
		for (int i = 0; i < 4; i++) {
			if (cx * this.normals[i][0] + cy * this.normals[i][1] + this.planeDist[i] < -slack) {
				return false;
			}
		}

		return true;
	}

	public Camera2() {
		this.view = Assets.createView();
	}

	/**
	 * A null unit changes nothing. Mode 0 puts the eye at height 700 looking straight down, mode 1
	 * places it from the focused unit via computeCameraPose, and other modes keep the pose. Then
	 * it sets a perspective with near 1 and far 4000.
	 */
	public final void setMode(byte mode, Unit focused) {
		if (focused == null) {
			return;
		}
		if (this.mode != mode) {
			this.mode = mode;
		}
		switch (this.mode) {
		case 0:
			this.eye[0] = 0.0F;
			this.eye[1] = 0.0F;
			this.eye[2] = 700.0F;
			this.target[0] = 0.0F;
			this.target[1] = 0.0F;
			this.target[2] = -1.0F;
			break;
		case 1:
			computeCameraPose(this.eye, this.target, focused);
		}

		this.view.setPerspective(1.0F, 4000.0F, this.fov, Viewport.width, Viewport.height);

		for (int i = 0; i < 3; i++) {
			this.eyeGoal[i] = this.eye[i];
			this.targetGoal[i] = this.target[i];
		}
	}

	/**
	 * Runs one frame: picks the pose from state and mode, adds shake, points the view, and
	 * rebuilds the frustum data that isVisible reads.
	 */
	public final void update(GameCanvas canvas) {
		Unit focused = canvas.getFocusedActor();
		if (this.state > 0) {
			// At the path's end with a unit of kind 8 in focus, the unit's position is saved as
			// anchor so state 4 can add its later movement.
			if (this.state == 2) {
				if (samplePath(this.eye, this.target, this.pathTime) && focused.kind == 8) {
					this.state = 4;
					if (this.anchor == null) {
						this.anchor = new float[3];
					}
					this.anchor[0] = focused.posX;
					this.anchor[1] = focused.posY;
					this.anchor[2] = focused.posZ;
				}
			} else if (this.state == 4) {
				// The path pose is resampled each frame and shifted by the unit's total
				// displacement since the anchor; if focus changes to another kind, playback
				// returns to state 2.
				samplePath(this.eye, this.target, this.pathTime);
				if (focused.kind == 8) {
					this.eye[0] += focused.posX - this.anchor[0];
					this.eye[1] += focused.posY - this.anchor[1];
					this.eye[2] += focused.posZ - this.anchor[2];
					this.target[0] += focused.posX - this.anchor[0];
					this.target[1] += focused.posY - this.anchor[1];
					this.target[2] += focused.posZ - this.anchor[2];
				} else {
					this.state = 2;
				}
			} else {
				int i;
				// Linear tween. For duration 15 and elapsed 5, eye = goal - 10/15·(goal - start),
				// which is one third of the way from start.
				if (this.elapsed <= this.duration) {
					for (i = 0; i < 3; ++i) {
						this.eye[i] = this.eyeGoal[i]
								- (float) (this.duration - this.elapsed) * (this.eyeGoal[i] - this.startEye[i])
										/ (float) this.duration;
						this.target[i] = this.targetGoal[i]
								- (float) (this.duration - this.elapsed) * (this.targetGoal[i] - this.startTarget[i])
										/ (float) this.duration;
					}
				} else if (this.state == 3) {
					this.state = 0;
				}

				++this.elapsed;
			}

			// Path time advances only on frame ticks from assets, so waypoint times count those
			// ticks and not update calls.
			if (canvas.assets.isFrameTick()) {
				++this.pathTime;
			}
		} else {
			int i;
			switch (this.mode) {
			case 0:
				float step = 0.0F;
				// Each held key bit moves the eye 100 units, only on painted frames; the target is
				// then kept one unit straight below the eye.
				if (canvas.painted) {
					if (ControlFlags.isHeld(1)) {
						this.eye[1] = this.eye[1] + 100.0F;
					}

					if (ControlFlags.isHeld(2)) {
						this.eye[1] = this.eye[1] - 100.0F;
					}

					if (ControlFlags.isHeld(4)) {
						this.eye[0] = this.eye[0] - 100.0F;
					}

					if (ControlFlags.isHeld(8)) {
						this.eye[0] = this.eye[0] + 100.0F;
					}

					if (ControlFlags.isHeld(32)) {
						this.eye[2] = this.eye[2] - 100.0F;
					}

					if (ControlFlags.isHeld(2048)) {
						this.eye[2] = this.eye[2] + 100.0F;
					}
				}

				this.target[0] = this.eye[0];
				this.target[1] = this.eye[1];
				this.target[2] = this.eye[2] - 1.0F;
				break;
			case 1:
				// Each frame closes 20% of the gap to the goal, so after 10 frames about 0.8^10 ≈
				// 11% remains.
				updatePreset(focused);
				step = 0.2F;

				for (i = 0; i < 3; ++i) {
					this.eye[i] = this.eye[i] + (this.eyeGoal[i] - this.eye[i]) * step;
					this.target[i] = this.target[i] + (this.targetGoal[i] - this.target[i]) * step;
				}
			}
		}

		// Shake offsets go into eye and target themselves, after the state logic, so lookFromTo
		// and the frustum both see them.
		applyShake();
		switch (this.mode) {
		case 0:
			this.view.lookFromTo(this.eye, this.target, this.worldUp);
			break;
		default:
			this.view.lookFromTo(this.eye, this.target, this.sideUp);
		}

		updateFrustum();
	}

	/**
	 * Clears the canvas selection. When a scripted state is active it starts a 15-frame state 3
	 * tween from the current pose to the follow goal, which ends in state 0.
	 */
	public final void beginTransition(GameCanvas canvas) {
		canvas.selectedItem = -1;
		canvas.hoverItem = -1;
		if (this.state > 0) {
			this.state = 3;

			for (int i = 0; i < 3; ++i) {
				this.startEye[i] = this.eye[i];
				this.startTarget[i] = this.target[i];
			}

			this.duration = 15;
			this.elapsed = 0;
			this.updatePreset(canvas.getFocusedActor());
		}

	}

	/**
	 * State 2 finishes once pathTime passes the last waypoint's time and state 1 once the tween is
	 * over; states 0, 3 and 4 report finished at once.
	 */
	public final boolean isFinished() {
		if (this.state == 2) {
			if ((float) this.pathTime > this.path[this.path.length - 1][6]) {
				return true;
			}
		} else if (this.state == 1) {
			if (this.elapsed > this.duration) {
				return true;
			}
		} else {
			return true;
		}

		return false;
	}

	/**
	 * Chooses a preset from which neighbour cells are blocked, blends toward it, computes the
	 * follow goal, then shifts that goal one tile toward an open cell.
	 */
	private void updatePreset(Unit focused) {
		int tx = focused.tileX;
		int ty = focused.tileY;
		int presetIdx = -1;
		// Neighbour offsets add DY to tileX and DX to tileY, the same order the isBlocked calls
		// receive them.
		int fx = tx + PathFinder.DY[1];
		int fy = ty + PathFinder.DX[1];
		boolean frontBlocked = focused.world.isBlocked(focused, fx, fy, PathFinder.DY[1], PathFinder.DX[1]);
		if (frontBlocked) {
			presetIdx = 3;
		}

		if (presetIdx < 0) {
			int rx = 0;
			int ry = 0;
			int lx = tx + PathFinder.DY[0];
			int ly = ty + PathFinder.DX[0];
			boolean leftBlocked = focused.world.isBlocked(focused, lx, ly, PathFinder.DY[0], PathFinder.DX[0]);
			rx = tx + PathFinder.DY[2];
			ry = ty + PathFinder.DX[2];
			boolean rightBlocked = focused.world.isBlocked(focused, rx, ry, PathFinder.DY[2], PathFinder.DX[2]);
			// With both sides blocked or neither, presetIdx stays -1 and the default preset 0 is
			// used below.
			if (leftBlocked && rightBlocked) {
				;
			} else if (leftBlocked) {
				presetIdx = 1;
			} else if (rightBlocked) {
				presetIdx = 2;
			}
		}

		byte walkDir;
		if (presetIdx >= 0) {
			;
		} else {
			presetIdx = 0;
		}

		for (int i = 0; i < presets[presetIdx].length; i++) {
			this.blendedPreset[1][i] = presets[presetIdx][i];
		}

		for (int i = 0; i < this.blendedPreset[0].length; i++) {
			this.blendedPreset[0][i] = this.blendedPreset[0][i]
					+ (this.blendedPreset[1][i] - this.blendedPreset[0][i]) * 0.25F;
		}

		// Uses the just-blended row 0, so a preset change reaches the goal gradually over several
		// calls.
		computeCameraPose(this.eyeGoal, this.targetGoal, focused);
		switch (presetIdx) {
		case 1:
			walkDir = 2;
			break;
		case 2:
			walkDir = 0;
			break;
		case 3:
			walkDir = 3;
			break;
		default:
			walkDir = focused.facing;
		}

		// The goal shifts by a full 64-unit tile plus a share of the unit's move step. With moveDy
		// 1 and speed 8, 64·4/8 adds 32. This is integer division, so a speed of 0 throws
		// ArithmeticException.
		if (focused.world.isCellWalkable(focused.tileX + PathFinder.DY[walkDir], focused.tileY + PathFinder.DX[walkDir])) {
			float dx = (float) (PathFinder.DX[walkDir] * 64);
			float dy = (float) (PathFinder.DY[walkDir] * 64);
			dx += (float) (focused.moveDy * 64 * 4 / focused.getMoveSpeed());
			dy += (float) (focused.moveDx * 64 * 4 / focused.getMoveSpeed());
			this.eyeGoal[0] += dx;
			this.eyeGoal[1] += dy;
			this.targetGoal[0] += dx;
			this.targetGoal[1] += dy;
		}

	}

	/**
	 * With preset 0 (column 6 = 45) the x offset is 95 - 90 = 5. The y offset is -288 + 20 - 125 =
	 * -393 and z sits 540 plus half the unit's height above it. The look-at point is the unit's
	 * mid-height.
	 */
	private void computeCameraPose(float[] pos, float[] lookAt, Unit focused) {
		float baseOrbit = 95.0F - this.blendedPreset[0][6] * 2.0F;
		float groundCompensation = focused.height * 0.5F;

		pos[0] = this.blendedPreset[0][0] + baseOrbit + focused.posX;
		pos[1] = this.blendedPreset[0][1] + this.blendedPreset[0][7] + focused.posY - 125.0F;
		pos[2] = this.blendedPreset[0][2] + focused.posZ + 65.0F + groundCompensation;
		lookAt[0] = focused.posX;
		lookAt[1] = focused.posY;
		lookAt[2] = focused.posZ + groundCompensation;
	}

	// Returns true once the time is past the last waypoint.
	private boolean samplePath(float[] pos, float[] lookAt, int time) {
		// Finds the first waypoint whose time is still ahead, or path.length if none.
		int i;
		for (i = 0; i < this.path.length && (float) time >= this.path[i][6]; ++i) {
			;
		}

		int i0;
		int i1;
		int i2;
		// Blending is used only between two waypoints with no cut flag on the earlier one, or past
		// the end. Before the first waypoint, or across a cut, the pose snaps to waypoint i.
		if (i >= 1 && (i >= this.path.length || this.pathFlags == null || !this.pathFlags[i - 1])) {
			if (i >= this.path.length) {
				i0 = this.path.length - 1;

				for (i1 = 0; i1 < 3; ++i1) {
					pos[i1] = this.path[i0][i1];
					lookAt[i1] = this.path[i0][i1 + 3];
				}

				return true;
			} else {
				i0 = i - 1;
				// Neighbours are clamped at both ends and not taken across a flagged waypoint; the
				// denominator below is always positive because path[i][6] > time >= path[i0][6].
				i1 = i <= 2 ? 0 : i - 2;
				i2 = i + 1 >= this.path.length ? this.path.length - 1 : i + 1;
				if (this.pathFlags != null) {
					if (this.pathFlags[i1]) {
						i1 = i0;
					}

					if (this.pathFlags[i]) {
						i2 = i;
					}
				}

				// Cubic blend weights over the four surrounding waypoints.
				float t = 0.5F * (float) (time - this.path[i0][6]) / (this.path[i][6] - this.path[i0][6]);
				float t2 = t * t;
				float t3 = t2 * t;
				// These are Catmull-Rom weights with u = 2t, and they sum to 1. At t = 0 only w1
				// is 1, giving waypoint i0, and at t = 0.5 only w2 is 1, giving waypoint i.
				// Because t only reaches 0.5, each segment runs exactly from i0 to i.
				float w0 = -t + 4.0F * t2 - 4.0F * t3;
				float w1 = 1.0F - 10.0F * t2 + 12.0F * t3;
				float w2 = t + 8.0F * t2 - 12.0F * t3;
				float w3 = -2.0F * t2 + 4.0F * t3;

				for (int j = 0; j < 3; ++j) {
					pos[j] = this.path[i1][j] * w0 + this.path[i0][j] * w1 + this.path[i][j] * w2
							+ this.path[i2][j] * w3;
					lookAt[j] = this.path[i1][j + 3] * w0 + this.path[i0][j + 3] * w1 + this.path[i][j + 3] * w2
							+ this.path[i2][j + 3] * w3;
				}

				return false;
			}
		} else {
			for (i0 = 0; i0 < 3; ++i0) {
				pos[i0] = this.path[i][i0];
				lookAt[i0] = this.path[i][i0 + 3];
			}

			return false;
		}
	}

	/**
	 * Tween toward a preset: [0..2] eye, [3..5] target, [6] frames. A value below 1 sets elapsed
	 * equal to duration, so the next update lands on the goal at once.
	 */
	public final void moveTo(float[] preset) {
		this.state = 1;

		for (int i = 0; i < 3; ++i) {
			this.startEye[i] = this.eye[i];
			this.startTarget[i] = this.target[i];
		}

		for (int i = 0; i < 3; ++i) {
			this.eyeGoal[i] = preset[i];
			this.targetGoal[i] = preset[3 + i];
		}

		this.duration = (int) (preset[6] < 1.0F ? 15.0F : preset[6]);
		this.elapsed = preset[6] < 1.0F ? this.duration : 0;
	}

	public final void startShake(int count) {
		this.shakeCount = count;
		this.shakeStrength = 10;
	}

	/**
	 * Runs while shakeCount >= 0, so startShake(n) gives n + 1 frames, each with a vibration. The
	 * phase cycle 0..4 moves -x, +x, +y, -y and then nothing, so a full cycle returns to the
	 * starting offset.
	 */
	private void applyShake() {
		if (this.shakeCount < 0) {
			return;
		}
		{
			LQMIDlet.vibrate(100);
			int phase = this.shakeCount % 5;
			--this.shakeCount;
			switch (phase) {
			case 0:
				this.eye[0] = this.eye[0] - (float) this.shakeStrength;
				this.target[0] = this.target[0] - (float) this.shakeStrength;
				break;
			case 1:
				this.eye[0] = this.eye[0] + (float) this.shakeStrength;
				this.target[0] = this.target[0] + (float) this.shakeStrength;
				break;
			case 2:
				this.eye[1] = this.eye[1] + (float) this.shakeStrength;
				this.target[1] = this.target[1] + (float) this.shakeStrength;
				break;
			case 3:
				this.eye[1] = this.eye[1] - (float) this.shakeStrength;
				this.target[1] = this.target[1] - (float) this.shakeStrength;
			}

		}
	}

	/**
	 * An empty array changes nothing. Otherwise waypoint 0's pose is overwritten in the caller's
	 * array with the current eye and target, so playback starts where the camera is.
	 */
	public final void setPath(float[][] waypoints, boolean[] flags) {
		if (waypoints.length > 0) {
			this.state = 2;
			this.path = waypoints;
			this.pathFlags = flags;
			this.pathTime = 0;

			for (int i = 0; i < 3; ++i) {
				this.path[0][i] = this.eye[i];
				this.path[0][i + 3] = this.target[i];
			}

		}
	}
}
