/*
 * Models one placed entity of a grid level. The constructor reads its type, box, height, position
 * and rotation from the level stream, then gives it either a static TriMesh (the item type's
 * model, or a generated track for kinds 16 and 17) or, when there is none, an animated Scene whose
 * team picks the mesh and action set. Once per tick, update turns the unit toward its facing, runs
 * its phase, advances one kind of movement and the kind-specific behaviour, steps the current
 * action and, when dirty is set, rebuilds the transform or translated vertices. Solid units glide
 * by the per-tick speeds in motion, while others step cell by cell through moveDx, moveDy and
 * moveSteps, reserving cells with occupyCells and committing with slideEntity. Scripts are reached
 * through affect, which evaluates an event and queues its then or else script on an ActionRunner,
 * while draw and paint turn the resulting state into renderer submissions or a minimap mark.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This is a grid entity of some kind, read from the level stream. It is drawn either
 * as a static mesh or, when it has no mesh, as an animated model. All per-tick logic runs in
 * update.
 */
public final class Unit extends AnimationData {
	/**
	 * Assigned null inside the static block. setAction ignores a null name, so returning this from
	 * walkAction leaves the running action in place, and actionName == noAction holds only while
	 * actionName is null.
	 */
	public static final String noAction;
	/**
	 * Read by getActionName; slot 2 is noAction, so that index yields null just as an out-of-range
	 * index does.
	 */
	public static final String[] actionNames;
	/**
	 * One base path per team. loadMesh appends .mesh for the scene and _act.lang for the action
	 * set, and rejects any team outside this array's length.
	 */
	private static String[] meshPaths;
	public static String[] imagePaths;
	/**
	 * Lazily filled cache parallel to imagePaths, written only by getImage.
	 */
	private static Image[] imageCache;
	/**
	 * Index into world.itemTypes. The item type's flags gate traits such as isSolid (flag13),
	 * takeHit (flag2), starting hidden (flag3), spinning in updateAngle (flag7) and bobbing
	 * (flag6).
	 */
	public short typeIndex;
	/**
	 * Box offsets from the position, ordered minX, minY, maxX, maxY; overlap tests use posX +
	 * bounds[0] to posX + bounds[2] and posY + bounds[1] to posY + bounds[3]. Flag7 units and
	 * kinds 14 and 15 get a fixed 60-unit square instead.
	 */
	public float[] bounds;
	/**
	 * bounds in cell units: x entries divided by world.cellWidth, y entries by world.cellDepth,
	 * computed once in the constructor.
	 */
	public float[] cellBounds;
	public float height;
	/**
	 * For kind 5 a two-state value, 0 or 1, flipped by toggleFrame and used to pick variantUvs and
	 * to decide pushes; -1 for every other kind.
	 */
	public byte variant;
	/**
	 * Per-kind counter: kind 5 counts down from 40 after the player acts on it, kind 18 starts at
	 * 20 on activation and loses 4 per hit, and kind 10 counts idle ticks up to its dust burst.
	 */
	public int stateTimer;
	/**
	 * Set by pushNeighbors when kind 5 units of different variants touch; while stateTimer is 0 or
	 * less it makes isNotBlocked false, which stops pushes.
	 */
	public boolean blocked;
	/**
	 * Tile and direction remembered when an alert starts with idleTimer at 0, so the unit can walk
	 * back and face the same way afterwards.
	 */
	public byte savedDirection;
	public int savedTileX;
	public int savedTileY;
	/**
	 * Selects the meshPaths entry for model units: the hero (kind 19) takes params[0], kind 18 is
	 * 1, kinds 20 and 21 are 2, others 0. The hero-targeting behaviours react only while the
	 * hero's team is 0.
	 */
	public byte team;
	/**
	 * World position. x maps to the grid column and y to the row, so tileY follows posX and tileX
	 * follows posY.
	 */
	public float posX;
	public float posY;
	public float posZ;
	/**
	 * Compared by reference with literals throughout; that matches only when the stored name is
	 * the same interned String instance, as every literal used in this class is.
	 */
	private String actionName;
	/**
	 * Hidden units fail isActive and isShown; setVisible also refreshes grid occupancy when it
	 * changes.
	 */
	public boolean visible;
	/**
	 * Per-kind on/off switch set from params at load. For kind 18 it also decides world.target,
	 * for kind 4 whether applyGravity raises or lowers it, and for kind 9 which point
	 * moveTowardTarget heads for.
	 */
	public boolean active;
	/**
	 * Ticks spent in the current cell step; the step completes once it reaches getMoveSpeed.
	 */
	public int moveSteps;
	/**
	 * Progress of the three-tick turn in updateAngle; at 3 the next call snaps to the target
	 * angle.
	 */
	public short turnStep;
	/**
	 * Set whenever position or angle changes; update then rebuilds transform or meshVertices,
	 * refreshes the spatial tree and clears it.
	 */
	public boolean dirty;
	/**
	 * Grid row, derived from posY; tileY is the grid column, derived from posX.
	 */
	public int tileX;
	public int tileY;
	/**
	 * Row delta of the pending step; moveDy is its column delta. Both zero means no cell step is
	 * in progress.
	 */
	public int moveDx;
	public int moveDy;
	/**
	 * Key codes that started the current step, or -1. A still-held queuedKey keeps the controlled
	 * actor walking; a released heldKey ends a pending push.
	 */
	public int queuedKey;
	public int heldKey;
	/**
	 * Queued waypoints, each an int[] of row and column, consumed from the front by followPath.
	 */
	public ElementList path;
	/**
	 * Glide state for solid units: x and y speed per tick, then target x and y. A speed of 0 means
	 * that axis has arrived.
	 */
	public float[] motion;
	/**
	 * 0 when not pushing, climbUpState while a push is pending, pushState once tryStartPush has
	 * committed to it.
	 */
	public byte pushMode;
	public Unit pushTarget;
	/**
	 * Uses the same two constants: climbUpState during CLIMB_UP, and pushState is the value under
	 * which draw, beginMove, handleInput and CLIMB_DN treat the unit as resting on climbTarget.
	 */
	public byte climbMode;
	public Unit climbTarget;
	/**
	 * 0 normal, 1 dying, 3 removed, 4 sinking or sunk, 5 catching, 6 caught. update runs phase
	 * logic only for 0, 1, 4 and 6, so phase 5 skips movement and behaviour.
	 */
	private byte phase;
	/**
	 * Ticks spent in phase 1 or 6; onActorRemoved fires on the tick it equals 10.
	 */
	private byte phaseTimer;
	/**
	 * Only cleared by reset and read by hasTag.
	 */
	private byte tag;
	/**
	 * Kind 16 pulse: frameTick counts ticks in the current half-cycle, toggle says whether the
	 * damaging half is on.
	 */
	private long frameTick;
	private boolean toggle;
	/**
	 * Set to 1 and 2 in the static block and shared by pushMode and climbMode.
	 */
	public static byte climbUpState;
	public static byte pushState;
	/**
	 * Alert countdown: 40 after an alert, counting down while the unit is idle; -40 then marks the
	 * walk back to the saved tile, and 0 means calm.
	 */
	public byte idleTimer;
	/**
	 * Pause in ticks before an alerted unit moves. While it is positive, draw shows the T1 model
	 * and update's movement chain waits on it.
	 */
	private byte moveDelay;
	/**
	 * Set to 40 when bumped (onBlocked, kinds 14 and 21) and counted down in update; the unit
	 * stays on the world grid via placeOnGrid until it reaches 0.
	 */
	private byte waitTimer;
	/**
	 * Direction 0 to 3. prevFacing is the direction a turn starts from; the two match once
	 * updateAngle finishes a turn.
	 */
	public byte facing;
	public byte prevFacing;
	/**
	 * Drawn angle in degrees, eased toward angleOf(facing) by updateAngle.
	 */
	public short angle;
	/**
	 * Set by playAction; updateAction then leaves end-of-action results such as dying or DUN's
	 * return to idle to the script.
	 */
	public boolean scripted;
	public boolean bobDown;
	public int bobOffset;
	/**
	 * Set by TOSKY and SKY and cleared by FALLDOWN in setAction; makes kind 18 use SKY as its idle
	 * and walk action.
	 */
	public boolean flying;
	/**
	 * Last forced argument given to setAction, passed to Action.start and Action.step; a forced
	 * PUT_ITEM does not shoot.
	 */
	public boolean forced;
	/**
	 * Whether an active special-pair unit shared the tile last tick, so events 5 and 6 fire only
	 * on a change.
	 */
	public boolean touching;
	/**
	 * Position and facing after loading, restored by reset.
	 */
	private float initX;
	private float initY;
	private float initZ;
	private byte initFacing;
	/**
	 * Animated scene, set only by loadMesh when the unit has no static mesh.
	 */
	public Scene model;
	public ActionSet actionSet;
	public Action currentAction;
	/**
	 * Model transform, created once in loadMesh and rewritten from angle and position whenever
	 * dirty is set.
	 */
	private Rotation transform;
	/**
	 * Static mesh already rotated to the unit's orientation; meshVertices is its copy translated
	 * to the current position.
	 */
	private TriMesh mesh;
	private short[] meshVertices;
	/**
	 * Kind 15 only: the beam sprite rebuilt by setFacing, and its translated vertices.
	 */
	private TriMesh altMesh;
	private short[] altVertices;
	/**
	 * Ticks since the last completed turn, advanced by kinds 15, 16 and 17 and zeroed by
	 * updateAngle; drives flicker and isFacingSettled.
	 */
	private int ticksSinceTurn;
	/**
	 * Kind 15 attack box relative to the position, filled by TriMesh.buildSprite in setFacing.
	 */
	public float[] sweepBox;
	/**
	 * Two shared UV sets for kind 5, one per variant, each filled by the first unit loaded with
	 * that variant.
	 */
	public static short[][] variantUvs;
	public GameWorld world;
	/**
	 * Private runner for event 4 scripts, created only when the unit has that event.
	 */
	public ActionRunner idleScriptRunner;

	/**
	 * Returns the cached image for an id, loading it on first use; ids outside imagePaths give
	 * null.
	 */
	public static Image getImage(final int imageId) {
		if (imageId < 0 || imageId >= Unit.imagePaths.length) {
			return null;
		}
		int index = 0;
		// 3 和 4 复用其他贴图
		switch (imageId) {
		// Id 4 uses slot 0 and id 3 slot 2, since imagePaths holds null at 3 and 4.
		case 4:
			index = 0;
			break;
		case 3: {
			index = 2;
			break;
		}
		default:
			index = imageId;
			break;
		}

		// A failed load leaves the slot null, so null is returned and the load is tried again on
		// the next call.
		if (Unit.imageCache[index] == null) {
			try {
				Unit.imageCache[index] = Image.createImage(Unit.imagePaths[index]);
			} catch (IOException ex) {
			}
		}
		return Unit.imageCache[index];
	}

	/**
	 * Null for ids out of range and for id 2, whose entry is noAction.
	 */
	public static final String getActionName(final int actionIndex) {
		if (actionIndex < 0 || actionIndex >= Unit.actionNames.length) {
			return null;
		}
		return Unit.actionNames[actionIndex];
	}

	/**
	 * Fills vertices[0..11] with the four corners of a flat, axis-aligned quad at height top + 1. The
	 * corners are, in order: (minX, maxY), (minX, minY), (maxX, maxY), (maxX, minY). Centre (100,
	 * 50), half sizes 10 and 10 and top 4 give x 90 or 110, y 40 or 60, and z 5. All values are
	 * truncated to short.
	 */
	public static void setBoxVertices(final short[] vertices, final float centerX, final float centerY, final float top, final float halfWidth,
			final float halfDepth) {
		final short z = (short) (top + 1.0f);
		final short minX = (short) (centerX - halfWidth);
		final short minY = (short) (centerY - halfDepth);
		final short maxX = (short) (centerX + halfWidth);
		final short maxY = (short) (centerY + halfDepth);
		for (int i = 0; i < 4; ++i) {
			final int base = i * 3;
			vertices[base] = ((i >= 2) ? maxX : minX);
			vertices[base + 1] = ((i == 0 || i == 2) ? maxY : minY);
			vertices[base + 2] = z;
		}
	}

	/**
	 * Submits this unit's geometry: animated units draw the model plus a ground shadow, static
	 * units draw their mesh plus an effect quad or a shadow, kind 15 adds its beam, and the
	 * controlled actor may get the T1 or T2 model.
	 */
	public final void draw() {
		if (this.mesh == null) {
			if (this.model != null) {
				this.world.renderer.drawModel(this);
				// No shadow is drawn while climbing up or down.
				if (this.actionName == "CLIMB_UP" || this.actionName == "CLIMB_DN") {
					return;
				}
				boolean water;
				// A unit resting on climbTarget takes the water test from that target's item type
				// instead of from its cell.
				if (this.climbMode == Unit.pushState) {
					water = this.world.itemTypes[this.climbTarget.typeIndex].isWater();
				} else {
					water = this.world.isCellWater(this.tileX, this.tileY);
				}
				// 阴影
				if (!water || this.isIdle()) {
					// On water the shadow appears only while idle, as a 32-unit quad with the
					// overlay texture oriented by facing; on land it is 0.8 of cellDepth with the
					// blend texture. z is 32 above the unit on water, else 1 above on walkable
					// cells and 20 otherwise, plus 1 for kind 19.
					final float size = water ? 32.0f : this.world.cellDepth * 0.8f;
					final byte texture = water ? this.world.overlayTexIndex : this.world.blendTexIndex;
					float z = water ? this.posZ + 32.0f
							: this.posZ + (this.world.isCellWalkable(this.tileX, this.tileY) ? 1 : 20);
					if (this.kind == 19) {
						z += 1.0f;
					}
					// setBoxVertices adds another 1, so the quad sits 6 above z.
					setBoxVertices(GameCanvas.spriteCells, this.posX, this.posY, z + 5.0f, size, size);
					this.world.renderer.submit(GameCanvas.spriteCells,
							water ? GameCanvas.sideQuads[this.facing] : GameCanvas.blockQuad, null, texture);
				}
			}
		} else if (this.meshVertices != null) {
			short[] uvs = this.mesh.uvs;
			// Kind 5 swaps in the UVs of its current variant once that slot has been filled.
			if (5 == this.kind && Unit.variantUvs[this.variant] != null) {
				uvs = Unit.variantUvs[this.variant];
			}
			switch (this.kind) {
			// Kinds 16 and 17 draw only while active: the first 8 indices on two ticks of every
			// three, the last 4 on every tick.
			case 16:
			case 17:
				if (this.active) {
					if (this.ticksSinceTurn % 3 != 0) {
						this.world.renderer.drawRange(0, 8, this.meshVertices, uvs, this.world.overlayTexIndex);
					}
					this.world.renderer.drawRange(8, 4, this.meshVertices, uvs, this.world.overlayTexIndex);
				}
				break;
			default:
				this.world.renderer.submit(this.meshVertices, uvs, TriMesh.emptyBytes(),
						this.world.itemTypes[this.typeIndex].kind);
				break;
			}
			// Flag9 units get a 28-unit quad 120 above them, shifted 43 units toward facing:
			// facing 0 moves it to -y, 1 to -x, 2 to +y, 3 to +x. Its two edges are pulled in 5
			// and raised or lowered 5, tilting it; disabled units use panelQuadB.
			if (this.world.itemTypes[this.typeIndex].hasFlag9()) {
				final float halfSize = 14.0f;
				final byte effectTextureIndex = this.world.shadowTexIndex;
				int offsetX = 0;
				int offsetY = -43;
				if (this.facing == 1) {
					offsetX = -43;
					offsetY = 0;
				} else if (this.facing == 3) {
					offsetX = 43;
					offsetY = 0;
				} else if (this.facing == 2) {
					offsetY = 43;
				}
				final short z = (short) (this.posZ + 120);
				final short minX = (short) (this.posX + offsetX - halfSize);
				final short minY = (short) (this.posY + offsetY - halfSize);
				final short maxX = (short) (this.posX + offsetX + halfSize);
				final short maxY = (short) (this.posY + offsetY + halfSize);
				for (int i = 0; i < 4; ++i) {
					final int base = i * 3;
					GameCanvas.spriteCells[base] = ((i >= 2) ? maxX : minX);
					GameCanvas.spriteCells[base + 1] = (short) ((i == 0 || i == 2) ? (maxY - 5) : (minY + 5));
					GameCanvas.spriteCells[base + 2] = (short) (z + ((i == 0 || i == 2) ? 5 : -5));
				}
				this.world.renderer.submit(GameCanvas.spriteCells, this.disabled ? GameCanvas.panelQuadB
						: GameCanvas.panelQuadA, null, effectTextureIndex);
			} else {
				boolean water;
				// Flag6 units not on water get a shadow that shrinks as bobOffset grows, never
				// below 15: with cellDepth 64 and bobOffset 20 the size 12 becomes 15. It sits 7
				// above the surface, plus 1 on walkable cells or 20 otherwise.
				if (this.world.itemTypes[this.typeIndex].hasFlag6()
						&& !(water = this.world.isCellWater(this.tileX, this.tileY))) {
					float size;
					if ((size = this.world.cellDepth * 0.5f - this.bobOffset) < 15.0f) {
						size = 15.0f;
					}
					final byte dustTextureIndex = this.world.blendTexIndex;
					final float z = 7.0f + (this.world.surfaceHeight(this.posX, this.posY)
							+ (this.world.isCellWalkable(this.tileX, this.tileY) ? 1 : 20));
					setBoxVertices(GameCanvas.spriteCells, this.posX, this.posY, z, size, size);
					this.world.renderer.submit(GameCanvas.spriteCells,
							water ? GameCanvas.sideQuads[this.facing] : GameCanvas.blockQuad, null, dustTextureIndex);
				}
			}
		}
		// Kind 15 adds its beam after its own geometry.
		if (15 == this.kind) {
			this.drawAltMesh();
		}
		// Units in a disabling action get neither the T1 nor the T2 model.
		if (this.isDisabled()) {
			return;
		}
		// While an alert pause runs, the T1 model is drawn at the unit and the neighbour scan is
		// skipped.
		if (this.moveDelay > 0) {
			this.world.vertexBufferA = this.world.terrainModelT1.translateVertices((int) this.posX, (int) this.posY,
					(int) this.posZ, this.world.vertexBufferA);
			this.world.renderer.submit(this.world.vertexBufferA, this.world.terrainModelT1.uvs,
					null, this.world.floorTexIndex);
			return;
		}
		// Only the player-controlled unit scans for the T2 model.
		if (!this.world.game.isPlayerControlled(this)) {
			return;
		}
		// For the controlled actor, this scans the 5x5 tiles around it. Team 0 reacts to any kind 21
		// unit within two tiles. Otherwise only the four orthogonal neighbours count: kind 11 with
		// params[0] > 0, or any unit with event 3. The first match leaves both loops and
		// draws a T2 marker.
		int found = 0;
		int row = this.tileX - 2;
		scan: {
			while (row <= this.tileX + 2) {
				if (row >= 0 && row < this.world.gridRows) {
					int nearRow = 0;
					final int dRow = row - this.tileX;
					if (dRow >= -1 && dRow <= 1) {
						nearRow = 1;
					}
					int col = this.tileY - 2;
					while (col <= this.tileY + 2) {
						final int dCol = col - this.tileY;
						int orthogonal = 0;
						if (nearRow != 0 && dCol >= -1 && dCol <= 1 && (dRow + dCol == 1 || dRow + dCol == -1)) {
							orthogonal = 1;
						}
						final ElementList cellOccupants;
						if ((cellOccupants = this.world.getCellOccupants(row, col)) != null) {
							for (int j = 0; j < cellOccupants.size(); ++j) {
								final Unit unit;
								if ((unit = (Unit) cellOccupants.elementAt(j)) != this) {
									if (this.team == 0 && unit.kind == 21) {
										found = 1;
										break scan;
									}
									if (orthogonal != 0) {
										switch (unit.kind) {
										case 11:
											if (unit.params[0] > 0) {
												found = 1;
												break scan;
											}
											break;
										default:
											if (unit.hasEvent((byte) 3)) {
												found = 1;
												break scan;
											}
											break;
										}
									}
								}
							}
						}
						++col;
					}
				}
				++row;
			}
		}
		if (found != 0) {
			this.world.vertexBufferB = this.world.terrainModelT2.translateVertices((int) this.posX, (int) this.posY,
					(int) this.posZ, this.world.vertexBufferB);
			this.world.renderer.submit(this.world.vertexBufferB, this.world.terrainModelT2.uvs, null,
					this.world.floorTexIndex);
		}
	}

	/**
	 * Draws the kind 15 beam from altVertices: the first 4 indices on two ticks of three, the last
	 * 4 only once the facing is settled and the game is playing or scripted. altVertices is filled
	 * by update when dirty is set.
	 */
	public void drawAltMesh() {
		if (!this.active) {
			return;
		}
		if (this.ticksSinceTurn % 3 != 0) {
			this.world.renderer.drawRange(0, 4, this.altVertices, this.altMesh.uvs, this.world.overlayTexIndex);
		}
		if (this.isFacingSettled() && (this.world.game.assets.isPlaying() || this.world.game.assets.isScripted())) {
			this.world.renderer.drawRange(4, 4, this.altVertices, this.altMesh.uvs, this.world.overlayTexIndex);
		}
	}

	/**
	 * Reads one unit after AnimationData's part of the stream: type index, four bounds floats,
	 * height, x, y, z and three rotation shorts, in that order. Setup after reading runs inside a
	 * try, so a failed mesh or model load is logged and the remaining setup still runs.
	 */
	public Unit(final GameWorld world, final DataInputStream dataInputStream) throws IOException {
		super(dataInputStream);
		this.bounds = new float[] { 0.0f, 0.0f, 0.0f, 0.0f };
		this.cellBounds = new float[] { 0.0f, 0.0f, 0.0f, 0.0f };
		this.variant = -1;
		this.stateTimer = 0;
		this.blocked = false;
		this.actionName = "STAND";
		this.visible = true;
		this.active = true;
		this.tileX = -1;
		this.tileY = -1;
		this.queuedKey = -1;
		this.heldKey = -1;
		this.moveDelay = 0;
		this.flying = false;
		this.touching = false;
		this.world = world;
		this.typeIndex = dataInputStream.readShort();
		this.bounds[0] = dataInputStream.readFloat();
		this.bounds[1] = dataInputStream.readFloat();
		this.bounds[2] = dataInputStream.readFloat();
		this.bounds[3] = dataInputStream.readFloat();
		this.height = dataInputStream.readFloat();
		this.posX = dataInputStream.readFloat();
		this.posY = dataInputStream.readFloat();
		this.posZ = dataInputStream.readFloat();
		short rotX = dataInputStream.readShort();
		short rotY = dataInputStream.readShort();
		final short rotZ = dataInputStream.readShort();
		try {
			// Initial active state comes from params: params[1] for kind 15, params[0] for kinds
			// 14, 4 and 9. A kind 9 unit also starts 50 below ground.
			if (this.kind == 15) {
				this.setActive(this.params[1] > 0);
				this.altMesh = TriMesh.createBox();
				this.sweepBox = new float[4];
			} else if (14 == this.kind) {
				this.setActive(this.params[0] > 0);
			} else if (4 == this.kind) {
				this.setActive(this.params[0] > 0);
			} else if (9 == this.kind) {
				this.setActive(this.params[0] > 0);
				this.posZ = -50.0f;
			}
			// These units face only four ways: x and y rotation are dropped, rotZ is snapped by
			// dirFromAngle, and angle and prevFacing start equal to it so no turn plays at load.
			if (this.world.itemTypes[this.typeIndex].hasFlag7() || 15 == this.kind
					|| 14 == this.kind) {
				this.bounds[1] = -30.0f;
				this.bounds[0] = -30.0f;
				this.bounds[3] = 30.0f;
				this.bounds[2] = 30.0f;
				rotY = 0;
				rotX = 0;
				this.setFacing(PathFinder.dirFromAngle(rotZ));
				this.angle = PathFinder.angleOf(this.facing);
				this.prevFacing = this.facing;
			} else if (this.world.itemTypes[this.typeIndex].hasFlag9()) {
				this.setFacing(PathFinder.dirFromAngle(rotZ));
				this.angle = PathFinder.angleOf(this.facing);
				this.prevFacing = this.facing;
			}
			// Kinds 16 and 17 build their mesh from params and the cell size; other kinds take the
			// item type's model rotated by the three read angles.
			if (16 == this.kind || 17 == this.kind) {
				this.mesh = TriMesh.createTrack(this.params[0], this.params[1] > 0, this.world.cellWidth,
						this.world.cellDepth, this.bounds);
			} else {
				this.mesh = this.world.itemTypes[this.typeIndex].getModel();
				if (this.mesh != null) {
					this.mesh = this.mesh.transform(rotX, rotY, rotZ);
				}
			}
			// No static mesh means an animated model: facing comes from rotZ and loadMesh loads
			// the scene for the team chosen below.
			if (this.mesh != null) {
				this.dirty = true;
			} else {
				this.setFacing(PathFinder.dirFromAngle(rotZ));
				this.angle = PathFinder.angleOf(this.facing);
				this.prevFacing = this.facing;
				this.team = 0;
				switch (this.kind) {
				case 18:
					this.team = 1;
					// active is cleared first so setActive(true) counts as a change, which
					// registers world.target and sets stateTimer to 20.
					this.active = false;
					this.setActive(this.params[0] > 0);
					break;
				case 19:
					this.team = (byte) ((this.params[0] >= 0 && this.params[0] < Unit.meshPaths.length)
							? this.params[0] : 0);
					// A positive params[2] is added to counter params[1].
					if (this.params[2] > 0) {
						this.world.game.changeEnergy(this.params[1], this.params[2]);
					}
					// This unit becomes world.hero. Its team selects the mesh from meshPaths and
					// falls back to 0 when params[0] is out of range.
					this.world.hero = this;
					break;
				case 20:
					this.team = 2;
					break;
				case 21:
					this.team = 2;
					break;
				}
				this.loadMesh(this.team);
			}
		} catch (Exception ex) {
			DebugLog.logException(ex);
			DebugLog.log("unit change mesh");
		}
		this.tileY = (int) this.world.worldToCol(this.posX);
		this.tileX = (int) this.world.worldToRow(this.posY);
		// cellBounds reflects the final bounds, including the 60-unit square forced above.
		this.cellBounds[0] = this.bounds[0] / this.world.cellWidth;
		this.cellBounds[1] = this.bounds[1] / this.world.cellDepth;
		this.cellBounds[2] = this.bounds[2] / this.world.cellWidth;
		this.cellBounds[3] = this.bounds[3] / this.world.cellDepth;
		// Flag3 units start hidden.
		this.visible = !this.world.itemTypes[this.typeIndex].hasFlag3();
		switch (this.kind) {
		case 5:
			// Kind 5 keeps a two-state variant in params[0]. variantUvs has only two slots,
			// so only 0 and 1 may index it. The first unit of each variant stores its UVs there,
			// and draw reuses them for every unit of that variant.
			this.variant = (byte) this.params[0];
			if (Unit.variantUvs[this.params[0]] == null) {
				Unit.variantUvs[this.params[0]] = this.mesh.uvs;
			}
			break;
		}
		if (this.hasEvent((byte) 4)) {
			this.idleScriptRunner = new ActionRunner(this.world.game, false);
		}
		// The snapshot is taken last, after kind 9's lowered z and the facing are final, so reset
		// returns to exactly this state.
		this.initX = this.posX;
		this.initY = this.posY;
		this.initZ = this.posZ;
		this.initFacing = this.facing;
	}

	/**
	 * Index count of the static mesh; 0 for animated units.
	 */
	public final int getMeshSize() {
		if (this.mesh == null) {
			return 0;
		}
		return this.mesh.getIndexCount();
	}

	/**
	 * Returns the unit to its loaded state without rereading the stream: clears movement, action
	 * and timers, restores the initial position and facing, and recomputes team, reloading the
	 * model only when the team differs. tileX and tileY are recomputed from the restored position.
	 */
	public final void reset() {
		this.variant = -1;
		this.stateTimer = 0;
		this.blocked = false;
		this.savedTileX = (this.savedTileY = (this.savedDirection = 0));
		this.actionName = "STAND";
		this.visible = true;
		this.active = true;
		this.turnStep = (short) (this.moveSteps = 0);
		this.moveDx = (this.moveDy = 0);
		this.heldKey = (this.queuedKey = -1);
		this.path = null;
		this.motion = null;
		this.climbMode = (this.pushMode = 0);
		this.climbTarget = (this.pushTarget = null);
		this.tag = (this.phaseTimer = (this.phase = 0));
		this.frameTick = 0L;
		this.toggle = false;
		this.moveDelay = (this.idleTimer = 0);
		this.waitTimer = 0;
		this.bobOffset = 0;
		this.forced = (this.scripted = (this.bobDown = false));
		this.touching = (this.flying = false);
		this.disabled = false;
		this.posX = this.initX;
		this.posY = this.initY;
		this.posZ = this.initZ;
		try {
			if (this.kind == 15) {
				this.setActive(this.params[1] > 0);
			} else if (14 == this.kind) {
				this.setActive(this.params[0] > 0);
			} else if (4 == this.kind) {
				this.setActive(this.params[0] > 0);
			} else if (9 == this.kind) {
				this.setActive(this.params[0] > 0);
			}
			// Facing is restored for every unit that uses it, animated ones included.
			if (this.world.itemTypes[this.typeIndex].hasFlag7() || 15 == this.kind
					|| 14 == this.kind || this.world.itemTypes[this.typeIndex].hasFlag9()
					|| this.model != null) {
				this.setFacing(this.initFacing);
				this.angle = PathFinder.angleOf(this.facing);
				this.prevFacing = this.facing;
			}
			// Forces update to rebuild vertices or transform at the restored position.
			this.dirty = true;
			if (this.model != null) {
				byte newTeam = 0;
				switch (this.kind) {
				case 18:
					newTeam = 1;
					this.active = false;
					this.setActive(this.params[0] > 0);
					break;
				case 19:
					int teamIndex = 0;
					if (this.params[0] >= 0 && this.params[0] < Unit.meshPaths.length) {
						teamIndex = this.params[0];
					}
					newTeam = (byte) teamIndex;
					if (this.params[2] > 0) {
						// The constructor only adds params[2], but reset first takes 10000
						// off counter params[1].
						this.world.game.changeEnergy(this.params[1], -10000);
						this.world.game.changeEnergy(this.params[1], this.params[2]);
					}
					break;
				case 20:
					newTeam = 2;
					break;
				case 21:
					newTeam = 2;
					break;
				}
				// A team change reloads the model with the new team's scene and actions.
				if (newTeam != this.team) {
					this.loadMesh(newTeam);
				} else {
					// setAction ignores the name already playing, so actionName is cleared first
					// to make STAND restart.
					this.actionName = null;
					this.setAction("STAND", false);
				}
			}
		} catch (Exception ex) {
			DebugLog.logException(ex);
			DebugLog.log("unit restart");
		}
		this.tileY = (int) this.world.worldToCol(this.posX);
		this.tileX = (int) this.world.worldToRow(this.posY);
		this.visible = !this.world.itemTypes[this.typeIndex].hasFlag3();
		switch (this.kind) {
		case 5:
			// variant goes back to params[0]; the shared variantUvs keep what was stored at load.
			this.variant = (byte) this.params[0];
			break;
		}
		if (this.idleScriptRunner != null) {
			this.idleScriptRunner.clear();
		}
		// Kinds 15 and 14 rebuild their mesh at the restored angle, undoing any turn.
		if ((this.kind == 15 || this.kind == 14) && this.mesh != null) {
			this.mesh = this.world.itemTypes[this.typeIndex].getModel();
			if (this.mesh != null) {
				this.mesh = this.mesh.transform(0.0f, 0.0f, this.angle);
			}
		}
	}

	/**
	 * True once the unit is active, more than 30 ticks have passed since the last turn finished
	 * (updateAngle zeroes ticksSinceTurn), and the angle equals the facing.
	 */
	private boolean isFacingSettled() {
		if (!this.active || this.ticksSinceTurn <= 30) {
			return false;
		}
		if (PathFinder.angleOf(this.facing) == this.angle) {
			return true;
		}
		return false;
	}

	/**
	 * Kind 4 counts while active or while any of it is still above ground.
	 */
	public final boolean isDropping() {
		if (this.kind == 4 && (this.active || this.posZ + this.height > 0.0f)) {
			return true;
		}
		return false;
	}

	/**
	 * Kind 4 that is active with its top at least 20 above ground.
	 */
	public final boolean isHighDropping() {
		if (this.kind == 4 && this.active && this.posZ + this.height >= 20.0f) {
			return true;
		}
		return false;
	}

	private boolean isAboveGround() {
		if (this.posZ + this.height > 0.0f) {
			return true;
		}
		return false;
	}

	/**
	 * Kind 4 moves a tenth of its height per tick: when active it rises until posZ is 0, when
	 * inactive it sinks until its top is at 0. With height 40 the step is 4, so a full rise from
	 * -40 takes 10 ticks; a step that would overshoot is clamped.
	 */
	private void applyGravity() {
		if (this.active) {
			if (this.posZ >= 0.0f) {
				return;
			}
			final float step;
			if ((step = this.height * 0.1f) + this.posZ > 0.0f) {
				this.posZ = 0.0f;
			} else {
				this.posZ += step;
			}
			this.dirty = true;
		} else {
			if (this.posZ + this.height <= 0.0f) {
				return;
			}
			final float step = this.height * 0.1f;
			if (this.posZ + this.height - step > 0.0f) {
				this.posZ -= step;
			} else {
				this.posZ = -this.height;
			}
			this.dirty = true;
		}
	}

	/**
	 * The active target is row params[1], column params[2]; the inactive rest point is
	 * (params[3], params[4]). Exact float comparison works because moveTowardTarget
	 * snaps onto the target.
	 */
	public final boolean isAtTarget() {
		if (!this.active) {
			return false;
		}
		final int row = this.params[1];
		final int col = this.params[2];
		final float x = this.world.colToWorldX(col);
		final float y = this.world.rowToWorldY(row);
		if (x == this.posX && y == this.posY) {
			return true;
		}
		return false;
	}

	/**
	 * Active units count as away from rest; inactive ones until they stand exactly on row
	 * params[3], column params[4].
	 */
	private boolean isNotAtRest() {
		if (this.active) {
			return true;
		}
		final int row = this.params[3];
		final int col = this.params[4];
		final float x = this.world.colToWorldX(col);
		final float y = this.world.rowToWorldY(row);
		if (x == this.posX && y == this.posY) {
			return false;
		}
		return true;
	}

	/**
	 * Kind 9 travel: each axis moves 16 per tick toward the active or rest point and snaps once
	 * within 16, so a gap of 40 is covered as 16, 16, then a snap over the last 8. The grid is
	 * updated only when both axes have arrived on another tile, in one slideEntity over the whole
	 * row and column difference.
	 */
	private void moveTowardTarget() {
		final int[] params = this.params;
		int targetRow;
		int targetCol;
		if (this.active) {
			targetRow = params[1];
			targetCol = params[2];
		} else {
			targetRow = params[3];
			targetCol = params[4];
		}
		final float targetX = this.world.colToWorldX(targetCol);
		final float targetY = this.world.rowToWorldY(targetRow);
		if (targetX != this.posX || targetY != this.posY) {
			final float maxStep = 16.0f;
			final float dx = targetX - this.posX;
			final float dy = targetY - this.posY;
			if (dx < maxStep && dx > -maxStep) {
				this.posX = targetX;
			} else if (this.posX < targetX) {
				this.posX += maxStep;
			} else {
				this.posX -= maxStep;
			}
			if (dy < maxStep && dy > -maxStep) {
				this.posY = targetY;
			} else if (this.posY < targetY) {
				this.posY += maxStep;
			} else {
				this.posY -= maxStep;
			}
			this.dirty = true;
		}
		if (this.posX == targetX && this.posY == targetY && (targetRow != this.tileX || targetCol != this.tileY)) {
			this.world.slideEntity(this, targetRow - this.tileX, targetCol - this.tileY);
			this.notifyNeighbors();
		}
	}

	/**
	 * Solid units glide through motion in followPath instead of stepping cell by cell.
	 */
	public final boolean isSolid() {
		return this.world.itemTypes[this.typeIndex].hasFlag13();
	}

	/**
	 * Flag0 units count unless both box extents are zero; a box with zero width but some depth
	 * still counts.
	 */
	public final boolean isObstacle() {
		if (this.world.itemTypes[this.typeIndex].hasFlag0()) {
			if (this.bounds[2] == this.bounds[0] && this.bounds[3] == this.bounds[1]) {
				return false;
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Phase 4, inactive and blocked units are never pushable. Otherwise the unit must be kind 5
	 * or have flag1.
	 */
	public final boolean isPushable() {
		if (4 != this.phase && this.isActive() && this.isNotBlocked()) {
			if (5 != this.kind && !this.world.itemTypes[this.typeIndex].hasFlag1()) {
				return false;
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Loads the scene and action set for a team from meshPaths and keeps the current action by
	 * name. model and actionSet are cleared before loading, so an old scene is never kept
	 * alongside a new action set; the transform is created once and reused.
	 */
	public final void loadMesh(final int newTeam) {
		if (newTeam < 0 || newTeam >= Unit.meshPaths.length || this.isDisabled()) {
			return;
		}
		this.team = (byte) newTeam;
		this.model = null;
		this.actionSet = null;
		this.model = Assets.loadScene(
				new StringBuffer().append(Unit.meshPaths[this.team]).append(".mesh").toString(),
				"Hero");
		this.actionSet = Assets
				.openLang(new StringBuffer().append(Unit.meshPaths[this.team]).append("_act.lang").toString());
		this.currentAction = this.actionSet.getEntry(this.actionName);
		this.model.setTarget(this.world.textures[this.world.floorTexIndex]);
		if (this.transform == null) {
			this.transform = Assets.newTransform();
		}
		this.dirty = true;
	}

	/**
	 * Starts the move to the next waypoint and ends any push. chained is true when called right
	 * after a previous step or glide ended.
	 */
	private void followPath(final boolean chained) {
		this.clearPushTarget();
		final int[] waypoint = (int[]) this.path.takeFirst();
		// Solid units glide: speed is distance over getMoveSpeed times the Manhattan cell count,
		// at least one tick. With 128 units to cover across 2 cells at speed 4, ticks is 8 and the
		// speed is 16 per tick.
		if (this.isSolid()) {
			int dRow = waypoint[0] - this.tileX;
			int dCol = waypoint[1] - this.tileY;
			this.setFacing(PathFinder.dirFromDelta(dRow, dCol));
			if (dRow < 0) {
				dRow = -dRow;
			}
			if (dCol < 0) {
				dCol = -dCol;
			}
			float ticks;
			if ((ticks = this.getMoveSpeed() * (dRow + dCol)) < 1.0f) {
				ticks = 1.0f;
			}
			if (this.motion == null) {
				this.motion = new float[4];
			}
			this.motion[2] = this.world.colToWorldX(waypoint[1]);
			this.motion[3] = this.world.rowToWorldY(waypoint[0]);
			this.motion[0] = (this.motion[2] - this.posX) / ticks;
			this.motion[1] = (this.motion[3] - this.posY) / ticks;
			// A waypoint on the current position gives zero speed, so further waypoints are taken
			// until one moves the unit or the path runs out.
			while (this.motion[0] == 0.0f && this.motion[1] == 0.0f && this.path != null && !this.path.isEmpty()) {
				this.followPath(true);
			}
		} else {
			this.moveDx = waypoint[0] - this.tileX;
			this.moveDy = waypoint[1] - this.tileY;
			this.setFacing(PathFinder.dirFromDelta(this.moveDx, this.moveDy));
			this.queuedKey = (this.heldKey = -1);
			// A chained step starts at 1 because moveSteps 0 would place the unit on the tile it
			// reached on the previous tick, repeating that position.
			this.moveSteps = (chained ? 1 : 0);
			// When advanceEntity reports true and no push is pending, a push is marked pending; in
			// any other case the step's cells are reserved.
			if (this.world.advanceEntity(this) && this.pushMode < Unit.climbUpState) {
				this.pushMode = Unit.climbUpState;
			} else {
				this.world.occupyCells(this, this.moveDx, this.moveDy);
			}
		}
		if (this.canChangeAction()) {
			this.setAction(this.walkAction(), false);
		}
	}

	public final String idleAction() {
		if (18 == this.kind && this.flying) {
			return "SKY";
		}
		return "STAND";
	}

	/**
	 * While pushing this is PUSH, or noAction while the push is only pending, which setAction
	 * rejects so the current action continues; otherwise CLIMB_UP, SKY for flying kind 18, or
	 * WALK.
	 */
	private String walkAction() {
		if (this.pushMode > 0) {
			if (this.pushMode == Unit.pushState) {
				return "PUSH";
			}
			return Unit.noAction;
		} else {
			if (this.climbMode == Unit.climbUpState) {
				return "CLIMB_UP";
			}
			if (18 == this.kind && this.flying) {
				return "SKY";
			}
			return "WALK";
		}
	}

	/**
	 * Starts a one-cell input step unless one is already running or the delta is zero. A unit
	 * resting on climbTarget steps only if canMoveInto allows it, otherwise the step is dropped;
	 * other units use the same push-or-reserve choice as followPath.
	 */
	private void beginMove(final int moveDx, final int moveDy, final int queuedKey) {
		if (this.moveDx != 0 || this.moveDy != 0) {
			return;
		}
		if (moveDx == 0 && moveDy == 0) {
			return;
		}
		// Clears any leftover glide, path and push before the new step is set.
		this.stopMove(false);
		this.setFacing(PathFinder.dirFromDelta(moveDx, moveDy));
		this.heldKey = (this.queuedKey = queuedKey);
		this.moveSteps = 0;
		this.moveDx = moveDx;
		this.moveDy = moveDy;
		if (this.climbMode == Unit.pushState) {
			if (!this.world.canMoveInto(this)) {
				this.moveDy = 0;
				this.moveDx = 0;
			}
		} else if (this.world.advanceEntity(this) && this.pushMode < Unit.climbUpState) {
			this.pushMode = Unit.climbUpState;
		} else {
			this.world.occupyCells(this, this.moveDx, this.moveDy);
		}
		if (this.canChangeAction()) {
			this.setAction(this.walkAction(), false);
		}
	}

	/**
	 * Ticks per cell, so larger is slower. The checks run in order: pushing wins over everything,
	 * then the focused actor always uses 4 whatever its kind. Kind 14 takes 32 ticks per cell,
	 * eight times the default.
	 */
	public final int getMoveSpeed() {
		if (this.pushMode == Unit.pushState && this.pushTarget != null) {
			return 8;
		}
		if (this == this.world.game.getFocusedActor()) {
			return 4;
		}
		if (14 == this.kind) {
			return 32;
		}
		if (16 == this.kind || 17 == this.kind || 15 == this.kind) {
			return 16;
		}
		if (21 == this.kind) {
			return 8;
		}
		if (8 == this.kind || 18 == this.kind) {
			return 2;
		}
		return 4;
	}

	/**
	 * Queues the script of the first event whose id equals eventId: its then script when
	 * conditionsMet, otherwise its else script.
	 */
	private boolean queueScript(final byte eventId, final boolean conditionsMet, final ActionRunner actionRunner) {
		for (int i = 0; i < this.eventIds.length; ++i) {
			if (this.eventIds[i] == eventId) {
				if (conditionsMet) {
					return actionRunner.enqueue(this.thenScripts, i, this);
				}
				return actionRunner.enqueue(this.elseScripts, i, this);
			}
		}
		return false;
	}

	/**
	 * Kind 14 contact: when the hero is within one row and column, diagonals and its own tile
	 * included, both take a hit. Skipped when this unit is the focused actor or the hero is not an
	 * active team 0 unit.
	 */
	private void tryHitAdjacentPlayer() {
		if (this.world.game.getFocusedActor() == this || this.world.hero.team != 0 || !this.world.hero.isActive()) {
			return;
		}
		final int dRow;
		final int dCol;
		if ((dRow = this.world.hero.tileX - this.tileX) >= -1 && dRow <= 1 && (dCol = this.world.hero.tileY - this.tileY) >= -1
				&& dCol <= 1) {
			this.world.hero.takeHit();
			this.takeHit();
		}
	}

	/**
	 * Kind 21 catch. lateral starts at 9, out of reach; it becomes the sideways offset when the
	 * hero is in the row or column directly ahead, or 0 when both share a tile facing each other.
	 * Only -1 to 1 counts, so the reach is the three cells in front plus the shared tile, with a
	 * clear line.
	 */
	private void tryCatchPlayer() {
		if (!this.world.hero.isActive() || this.world.hero.team != 0 || this.isDisabled()
				|| !this.world.game.assets.isCatchEnabled()) {
			return;
		}
		int lateral = 9;
		if (this.facing == 0 || this.facing == 2) {
			if (this.world.hero.tileY == this.tileY + PathFinder.DX[this.facing]) {
				lateral = this.world.hero.tileX - this.tileX;
			}
		} else if (this.world.hero.tileX == this.tileX + PathFinder.DY[this.facing]) {
			lateral = this.world.hero.tileY - this.tileY;
		}
		if (this.world.hero.tileX == this.tileX && this.world.hero.tileY == this.tileY
				&& this.facing == PathFinder.oppositeDir(this.world.hero.facing)) {
			lateral = 0;
		}
		if (lateral < -1 || lateral > 1) {
			return;
		}
		if (this.world.isLineBlocked(this.tileX, this.tileY, this.world.hero.tileX, this.world.hero.tileY)) {
			return;
		}
		// An alert in progress is cut to one tick so it ends on the next update.
		if (this.idleTimer > 0) {
			this.idleTimer = 1;
		}
		this.moveDelay = 0;
		this.stopMove(true);
		this.setAction("CATCH", false);
		this.phase = 5;
		// The hero is caught only if it can switch to CATCHED; if that fails it takes a hit
		// instead. A caught hero is turned to face this unit.
		if (!GameCanvas.heroInvincible) {
			this.world.hero.phase = 6;
			this.world.hero.phaseTimer = 0;
			this.world.hero.setAction("CATCHED", false);
			if (this.world.hero.actionName != "CATCHED") {
				this.world.hero.takeHit();
				return;
			}
			this.world.hero.facing = PathFinder.oppositeDir(this.facing);
			this.world.hero.turnStep = 0;
		}
	}

	/**
	 * Kind 10 while idle: the counter climbs to 11 and the next tick emits water dust and resets
	 * it, giving one burst every 12 idle ticks; moving pauses the count.
	 */
	private void tickCountdown() {
		if (this.isIdle()) {
			if (this.stateTimer > 10) {
				this.world.addWaterDust(this);
				this.stateTimer = 0;
				return;
			}
			++this.stateTimer;
		}
	}

	/**
	 * Kind 17 hits the focused actor while active and their boxes overlap.
	 */
	private void tryTouchPlayer() {
		final Unit focusedActor;
		if (this.active && (focusedActor = this.world.game.getFocusedActor()).isActive()) {
			if (Camera2.overlapsRect(this.posX + this.bounds[0], this.posY + this.bounds[1],
					this.posX + this.bounds[2], this.posY + this.bounds[3], focusedActor.posX + focusedActor.bounds[0],
					focusedActor.posY + focusedActor.bounds[1], focusedActor.posX + focusedActor.bounds[2],
					focusedActor.posY + focusedActor.bounds[3])) {
				focusedActor.takeHit();
			}
		}
		// ticksSinceTurn drives the two-in-three flicker in draw.
		++this.ticksSinceTurn;
	}

	/**
	 * Kind 16: while toggle is on and the unit active, an overlapping focused actor is hit;
	 * params[2] and params[3] set the on and off lengths.
	 */
	private void tickDamagePulse() {
		final int[] params = this.params;
		if (this.toggle && this.active) {
			final Unit focusedActor;
			if ((focusedActor = this.world.game.getFocusedActor()).isActive() && Camera2.overlapsRect(
					this.posX + this.bounds[0], this.posY + this.bounds[1], this.posX + this.bounds[2],
					this.posY + this.bounds[3], focusedActor.posX + focusedActor.bounds[0],
					focusedActor.posY + focusedActor.bounds[1], focusedActor.posX + focusedActor.bounds[2],
					focusedActor.posY + focusedActor.bounds[3])) {
				focusedActor.takeHit();
			}
		}
		// Each phase lasts its limit plus two ticks, so with params[2] = 10 the damaging
		// phase spans 12 updates. Damage is checked only while toggle is on.
		if (this.frameTick > params[this.toggle ? 2 : 3]) {
			this.toggle = !this.toggle;
			this.frameTick = 0L;
		} else {
			++this.frameTick;
		}
		++this.ticksSinceTurn;
	}

	/**
	 * Kind 15 beam hit, only once the facing is settled. Units in the lane ahead that are not kind
	 * 14, are active, have flag2 and overlap sweepBox are collected, and each then takes a hit.
	 * Hits are applied after the scan, so grid changes made by takeHit cannot affect the lists
	 * being walked.
	 */
	private void attackArea() {
		if (this.isFacingSettled()) {
			ElementList occupants = null;
			final int[] params = this.params;
			// 行范围 minRow..maxRow，列范围 minCol..maxCol
			int minCol = 0;
			int maxRow = 0;
			int maxCol = 0;
			int minRow = 0;
			// The area covers params[0] + 1 cells straight ahead in one line. Facing 0 is
			// +column, 2 is -column, 3 is +row, and any other facing is -row.
			switch (this.facing) {
			// With facing 0 at row 4, column 7 and params[0] 2, the lane is row 4, columns 8 to
			// 10.
			case 0:
				minRow = (maxRow = this.tileX);
				maxCol = (minCol = this.tileY + 1) + params[0];
				break;
			case 2:
				minRow = (maxRow = this.tileX);
				minCol = (maxCol = this.tileY - 1) - params[0];
				break;
			case 3:
				minCol = (maxCol = this.tileY);
				maxRow = (minRow = this.tileX + 1) + params[0];
				break;
			default:
				minCol = (maxCol = this.tileY);
				minRow = (maxRow = this.tileX - 1) - params[0];
				break;
			}
			final Vector hits = new Vector(10);
			for (int row = minRow; row <= maxRow; ++row) {
				for (int col = minCol; col <= maxCol; ++col) {
					if ((occupants = this.world.getCellOccupants(row, col)) != null) {
						for (int i = 0; i < occupants.size(); ++i) {
							final Unit unit;
							if ((unit = (Unit) occupants.elementAt(i)).kind != 14 && unit.isActive()
									&& this.world.itemTypes[unit.typeIndex].hasFlag2()
									&& Camera2.overlapsRect(this.posX + this.sweepBox[0], this.posY + this.sweepBox[1],
											this.posX + this.sweepBox[2], this.posY + this.sweepBox[3],
											unit.posX + unit.bounds[0], unit.posY + unit.bounds[1],
											unit.posX + unit.bounds[2], unit.posY + unit.bounds[3])) {
								hits.addElement(unit);
							}
						}
					}
				}
			}
			for (int j = 0; j < hits.size(); ++j) {
				final Unit unit;
				if ((unit = (Unit) hits.elementAt(j)).takeHit()
						&& (21 == unit.kind || 18 == unit.kind && unit.stateTimer <= 0)) {
					// Counts kills of kind 21 and kind 18 units; kind 18 falls when stateTimer runs out.
					this.world.game.itemCounts[3]++;
				}
			}
			hits.removeAllElements();
		}
		++this.ticksSinceTurn;
	}

	/**
	 * Advances a solid unit's glide and returns true while it has glide speed, even when it holds
	 * still during a climb. An axis that overshoots its target is clamped and its speed zeroed.
	 * Entering another tile updates the grid, notifies neighbours and reruns behaviour; when both
	 * axes stop and waypoints remain, the next one starts.
	 */
	private boolean applyMotion() {
		if (this.motion != null && (this.motion[0] != 0.0f || this.motion[1] != 0.0f)) {
			if (this.climbMode == Unit.climbUpState || this.actionName == "CLIMB_DN") {
				return true;
			}
			if (this.motion[0] != 0.0f) {
				this.posX += this.motion[0];
				if ((this.motion[0] > 0.0f && this.posX > this.motion[2])
						|| (this.motion[0] < 0.0f && this.posX < this.motion[2])) {
					this.posX = this.motion[2];
					this.motion[0] = 0.0f;
				}
			}
			if (this.motion[1] != 0.0f) {
				this.posY += this.motion[1];
				if ((this.motion[1] > 0.0f && this.posY > this.motion[3])
						|| (this.motion[1] < 0.0f && this.posY < this.motion[3])) {
					this.posY = this.motion[3];
					this.motion[1] = 0.0f;
				}
			}
			this.dirty = true;
			final int row = (int) this.world.worldToRow(this.posY);
			final int col = (int) this.world.worldToCol(this.posX);
			if (row != this.tileX || col != this.tileY) {
				this.world.slideEntity(this, row - this.tileX, col - this.tileY);
				this.notifyNeighbors();
				this.updateBehavior();
			}
			if (this.motion[0] == 0.0f && this.motion[1] == 0.0f && this.path != null && !this.path.isEmpty()) {
				this.followPath(true);
			}
			return true;
		}
		return false;
	}

	/**
	 * Advances a cell step and returns false when there is no step or it is blocked. The position
	 * is interpolated from the current tile to the next: speed 4, moveSteps 1 and tiles at 0 and
	 * 64 give 64 - 3 * 64 / 4 = 16, and moveSteps 4 lands on 64. The grid move happens only when
	 * the step completes.
	 */
	private boolean stepTowardTarget() {
		if (this.moveDx == 0 && this.moveDy == 0) {
			return false;
		}
		// While climbing, the step is held and reported as busy; updateAction moves the unit when
		// the climb action ends.
		if (this.climbMode == Unit.climbUpState || this.pushMode == Unit.climbUpState
				|| this.actionName == "CLIMB_DN") {
			return true;
		}
		// When blocked, the controlled actor pokes whatever is ahead and keeps its step alive only
		// while pushing with the key held. A kind 5 unit that the hero is not pushing gives up.
		if (!this.world.canMoveInto(this)) {
			if (this.world.game.isPlayerControlled(this)) {
				final ElementList cellOccupants;
				if ((cellOccupants = this.world.getCellOccupants(this.tileX + PathFinder.DY[this.facing],
						this.tileY + PathFinder.DX[this.facing])) != null) {
					for (int i = 0; i < cellOccupants.size(); ++i) {
						((Unit) cellOccupants.elementAt(i)).onBlocked();
					}
				}
				if (this.actionName == "PUSH" && ControlFlags.isHeld(this.heldKey)) {
					this.pushTarget.updateBehavior();
				} else {
					this.stopMove(true);
				}
			} else if (5 == this.kind && this != this.world.hero.pushTarget) {
				this.stopMove(false);
			}
			return false;
		}
		// For special-pair kinds, a focused actor resting on this unit is carried along and kept
		// on top.
		Unit rider = null;
		final Unit focusedActor;
		if (ArrayCodec.isSpecialPair(this.kind)
				&& (focusedActor = this.world.game.getFocusedActor()).climbTarget == this) {
			rider = focusedActor;
		}
		final float fromX = this.world.colToWorldX(this.tileY);
		final float fromY = this.world.rowToWorldY(this.tileX);
		final float toX = this.world.colToWorldX(this.tileY + this.moveDy);
		final float toY = this.world.rowToWorldY(this.tileX + this.moveDx);
		final int moveSpeed = this.getMoveSpeed();
		this.posX = toX - (moveSpeed - this.moveSteps) * (toX - fromX) / moveSpeed;
		this.posY = toY - (moveSpeed - this.moveSteps) * (toY - fromY) / moveSpeed;
		// Height follows climbTarget if there is one, else the ground for non-solid units.
		if (this.climbTarget != null) {
			this.posZ = this.climbTarget.posZ + this.climbTarget.height;
		} else if (!this.isSolid()) {
			this.posZ = this.world.surfaceHeight(this.posX, this.posY);
		}
		this.dirty = true;
		if (rider != null) {
			rider.posX = this.posX;
			rider.posY = this.posY;
			rider.posZ = this.posZ + this.height;
			rider.dirty = true;
		}
		// A pushed unit is interpolated the same way, one cell ahead of this one.
		if (this.pushMode == Unit.pushState && this.pushTarget != null) {
			final float pushToX = this.world.colToWorldX(this.pushTarget.tileY + this.moveDy);
			final float pushToY = this.world.rowToWorldY(this.pushTarget.tileX + this.moveDx);
			this.pushTarget.posX = pushToX - (moveSpeed - this.moveSteps) * (pushToX - toX) / moveSpeed;
			this.pushTarget.posY = pushToY - (moveSpeed - this.moveSteps) * (pushToY - toY) / moveSpeed;
			this.pushTarget.posZ = this.world.surfaceHeight(this.pushTarget.posX, this.pushTarget.posY);
			this.pushTarget.dirty = true;
		}
		// At the end of the step the grid moves first; the pushed and carried units are then
		// notified and rerun their behaviour before this unit does.
		if (this.moveSteps >= moveSpeed) {
			this.world.slideEntity(this, this.moveDx, this.moveDy);
			if (this.pushTarget != null) {
				this.world.game.effects.play(GameCanvas.trackPushbox);
				this.pushTarget.notifyNeighbors();
				this.pushTarget.updateBehavior();
			}
			if (rider != null) {
				this.world.slideEntity(rider, this.moveDx, this.moveDy);
				rider.notifyNeighbors();
				rider.updateBehavior();
			}
			this.notifyNeighbors();
			if (this.world.game.isPlayerControlled(this)) {
				// Counts completed steps of the controlled actor.
				this.world.game.itemCounts[0]++;
			}
			this.updateBehavior();
			// After a step the unit continues along its path, keeps walking while the controlled
			// actor holds the key and the next cell is free (starting at 1 as a chained path step
			// does), or stops.
			if (this.path != null && !this.path.isEmpty()) {
				this.followPath(true);
			} else if (this.world.game.isPlayerControlled(this) && ControlFlags.isHeld(this.queuedKey)
					&& this.world.canMoveInto(this)) {
				this.moveSteps = 1;
				this.world.occupyCells(this, this.moveDx, this.moveDy);
			} else {
				this.stopMove(true);
			}
		} else {
			++this.moveSteps;
		}
		return true;
	}

	/**
	 * Flag7 units spin 5 degrees per tick whatever their facing, rebuilding their mesh each tick.
	 * Other units turn toward angleOf(facing) over three eased ticks and snap on the fourth.
	 */
	private void updateAngle() {
		if (this.world.itemTypes[this.typeIndex].hasFlag7()) {
			this.angle += 5;
			// Wraps only above 360, so once spinning the angle runs 5 to 360.
			if (this.angle > 360) {
				this.angle -= 360;
			}
			if (this.mesh != null) {
				this.mesh = this.world.itemTypes[this.typeIndex].getModel();
				if (this.mesh != null) {
					this.mesh = this.mesh.transform(0.0f, 0.0f, this.angle);
				}
			}
			this.dirty = true;
			return;
		}
		short targetAngle;
		if ((targetAngle = PathFinder.angleOf(this.facing)) != this.angle) {
			// CLIMB_DN skips the eased turn and snaps at once.
			if (this.actionName == "CLIMB_DN") {
				this.turnStep = 3;
			}
			if (this.turnStep < 3) {
				final short startAngle = PathFinder.angleOf(this.prevFacing);
				int diff;
				if ((diff = targetAngle - startAngle) > 180) {
					targetAngle -= 360;
				} else if (diff < -180) {
					targetAngle += 360;
				}
				// This is a three-tick turn along the shorter way round. Turning from 0 to 270
				// first maps the target to -90. TurnSteps 0 to 2 then give 0, -30 and -60, and the
				// fourth tick snaps to 270. That snap also zeroes ticksSinceTurn, so isFacingSettled
				// waits another 30 ticks.
				this.angle = (short) (targetAngle - (3 - this.turnStep) * (targetAngle - startAngle) / 3);
				++this.turnStep;
			} else {
				this.angle = targetAngle;
				this.prevFacing = this.facing;
				this.ticksSinceTurn = 0;
			}
			// Kinds 15 and 14 bake the angle into their static mesh, so it is rebuilt for each new
			// angle.
			if ((this.kind == 15 || this.kind == 14) && this.mesh != null) {
				this.mesh = this.world.itemTypes[this.typeIndex].getModel();
				if (this.mesh != null) {
					this.mesh = this.mesh.transform(0.0f, 0.0f, this.angle);
				}
			}
			this.dirty = true;
		}
	}

	/**
	 * Solid units append the goal directly as a waypoint and reach it in a straight glide. Other
	 * units let world.findPath plan a route from the next waypoint or from the current tile.
	 * For kinds 1 and 14, the hero's occupancy is lifted during planning and restored afterwards.
	 * Returns whether any waypoint is queued.
	 */
	public final boolean queueMove(final int goalRow, final int goalCol) {
		if (this.isSolid()) {
			// Goals outside the grid are ignored.
			if (this.world.isBounds(goalRow, goalCol)) {
				if (this.path == null) {
					this.path = new ElementList();
				}
				this.path.append(new int[] { goalRow, goalCol });
			}
		} else {
			int liftHero = 0;
			if (1 == this.kind || 14 == this.kind) {
				liftHero = 1;
			}
			if (liftHero != 0) {
				this.world.refreshOccupancy(this.world.hero, false);
			}
			if (this.path != null && !this.path.isEmpty()) {
				final int[] nextWaypoint = (int[]) this.path.firstElement();
				this.world.findPath(this, nextWaypoint[0], nextWaypoint[1], goalRow, goalCol);
			} else {
				this.world.findPath(this, this.tileX, this.tileY, goalRow, goalCol);
			}
			if (liftHero != 0) {
				this.world.refreshOccupancy(this.world.hero, true);
			}
		}
		if (this.path != null && !this.path.isEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * A real change records prevFacing and restarts the turn; setting the same facing leaves a
	 * turn in progress alone. Kind 15 rebuilds its beam sprite on every call, using the current
	 * position.
	 */
	public final void setFacing(final byte newFacing) {
		if (this.facing != newFacing) {
			this.prevFacing = this.facing;
			this.facing = newFacing;
			this.turnStep = 0;
		}
		if (this.kind == 15) {
			TriMesh.buildSprite(this.altMesh, this.params[0], this.facing, this.world.cellWidth,
					this.world.cellDepth, this.sweepBox, this.world.bounds, this.posX, this.posY);
		}
	}

	/**
	 * Like setAction, but marks the action as scripted when it starts.
	 */
	public final boolean playAction(final String name) {
		if (this.setAction(name, false)) {
			this.scripted = true;
			return true;
		}
		return false;
	}

	/**
	 * Switches to a named action if the model has it; the same name, a null name or no model does
	 * nothing and returns false. A missing OPEN_FINISH or DUN_FINISH falls back to STAND. Starting
	 * anything but PUSH or noAction ends a push, and TOSKY, SKY and FALLDOWN update flying.
	 */
	public final boolean setAction(String name, final boolean forced) {
		if (this.actionName != name && this.model != null && name != null) {
			Action action;
			if ((action = this.actionSet.getEntry(name)) == null && (name == "OPEN_FINISH" || name == "DUN_FINISH")) {
				name = "STAND";
				action = this.actionSet.getEntry(name);
			}
			if (action != null) {
				if (this.pushMode > 0 && name != "PUSH" && name != Unit.noAction) {
					this.pushMode = 0;
					this.pushTarget = null;
				}
				if (name == "TOSKY" || name == "SKY") {
					this.flying = true;
				} else if (name == "FALLDOWN") {
					this.flying = false;
				}
				this.actionName = name;
				this.currentAction = action;
				this.forced = forced;
				this.currentAction.start(this.forced);
				return true;
			}
		}
		return false;
	}

	/**
	 * Commits a pending push once the target is not blocked, the turn is finished and PUSH is
	 * playing; the step's cells are reserved only if the move is possible.
	 */
	private void tryStartPush() {
		if (!this.pushTarget.isNotBlocked()) {
			return;
		}
		if (PathFinder.angleOf(this.facing) != this.angle) {
			return;
		}
		if ("PUSH" != this.actionName && !this.setAction("PUSH", false)) {
			return;
		}
		this.pushMode = Unit.pushState;
		if (this.world.canMoveInto(this)) {
			this.world.occupyCells(this, this.moveDx, this.moveDy);
		}
	}

	/**
	 * affect skips disabled units, so their events never run.
	 */
	public final void setEventsEnabled(final boolean enabled) {
		this.disabled = !enabled;
	}

	public final void setVisible(final boolean visible) {
		if (this.visible == visible) {
			return;
		}
		// When a kind 4 unit reappears on a tile, special-pair units there are moved to the first
		// orthogonal neighbour for which isBlocked is false. The order tried is row - 1, row
		// + 1, column - 1, column + 1. If none qualifies, they take a hit.
		if (visible && 4 == this.kind) {
			final ElementList cellOccupants;
			if ((cellOccupants = this.world.getCellOccupants(this.tileX, this.tileY)) != null) {
				for (int i = 0; i < cellOccupants.size(); ++i) {
					final Unit unit;
					if (ArrayCodec.isSpecialPair((unit = (Unit) cellOccupants.elementAt(i)).kind)) {
						if (!this.world.isBlocked(unit, this.tileX - 1, this.tileY, -1, 0)) {
							unit.teleportTo(this.tileX - 1, this.tileY);
						} else if (!this.world.isBlocked(unit, this.tileX + 1, this.tileY, 1, 0)) {
							unit.teleportTo(this.tileX + 1, this.tileY);
						} else if (!this.world.isBlocked(unit, this.tileX, this.tileY - 1, 0, -1)) {
							unit.teleportTo(this.tileX, this.tileY - 1);
						} else if (!this.world.isBlocked(unit, this.tileX, this.tileY + 1, 0, 1)) {
							unit.teleportTo(this.tileX, this.tileY + 1);
						} else {
							unit.takeHit();
						}
					}
				}
			}
		}
		// Occupancy is refreshed after the flag changes, so isActive already reflects the new
		// visibility.
		this.visible = visible;
		this.world.refreshOccupancy(this, this.isActive());
	}

	/**
	 * Cancels the idle script and any movement, and revives units in phase 1 or 3.
	 */
	public final void revive() {
		if (this.idleScriptRunner != null) {
			this.idleScriptRunner.clear();
		}
		this.stopMove(false);
		this.setAction(this.idleAction(), false);
		if (!this.visible) {
			this.setVisible(true);
		}
		// Dying or removed units return to phase 0 and notify neighbours; a sinking unit keeps
		// phase 4.
		if (this.phase == 3 || this.phase == 1) {
			this.phase = 0;
			this.notifyNeighbors();
		}
		this.world.refreshOccupancy(this, this.isActive());
	}

	public final void teleportTo(final int row, final int col) {
		// revive runs even when the unit is already on the target tile.
		this.revive();
		final int deltaRow = row - this.tileX;
		final int deltaCol = col - this.tileY;
		if (deltaRow == 0 && deltaCol == 0) {
			return;
		}
		// Places the unit on the tile's centre at ground height and moves it on the grid by the
		// row and column difference.
		this.posX = this.world.colToWorldX(col);
		this.posY = this.world.rowToWorldY(row);
		this.posZ = this.world.surfaceHeight(this.posX, this.posY);
		this.dirty = true;
		this.world.slideEntity(this, deltaRow, deltaCol);
		this.notifyNeighbors();
		this.world.spatialRoot.refreshObject(this, this.world);
	}

	/**
	 * spots holds four {row, column} pairs at indices 1 to 8, and one is picked at random. If the
	 * hero stands on it, the first free orthogonal neighbour is used instead, or the spot itself
	 * if none is free.
	 */
	public final void moveToSpot(final int[] spots) {
		// nextInt(4) gives 0 to 3, so spotIndex is 1, 3, 5 or 7.
		final int spotIndex = 1 + Rng.random.nextInt(4) * 2;
		int row;
		int col;
		if (!this.world.isBounds(row = spots[spotIndex], col = spots[spotIndex + 1])) {
			return;
		}
		if (this.world.hero.tileX == row && this.world.hero.tileY == col) {
			for (int i = 0; i < 4; ++i) {
				final int nextRow = row + PathFinder.DY[i];
				final int nextCol = col + PathFinder.DX[i];
				if (this.world.isBounds(nextRow, nextCol) && !this.world.isBlockedFor(this, nextRow, nextCol)) {
					row = nextRow;
					col = nextCol;
					break;
				}
			}
		}
		final int deltaRow = row - this.tileX;
		final int deltaCol = col - this.tileY;
		if (deltaRow == 0 && deltaCol == 0) {
			return;
		}
		this.posX = this.world.colToWorldX(col);
		this.posY = this.world.rowToWorldY(row);
		this.posZ = this.world.surfaceHeight(this.posX, this.posY);
		this.dirty = true;
		this.world.slideEntity(this, deltaRow, deltaCol);
		this.notifyNeighbors();
		this.world.spatialRoot.refreshObject(this, this.world);
	}

	/**
	 * Acts only on a change. An activated kind 18 becomes world.target with stateTimer 20; a
	 * deactivated one clears world.target.
	 */
	public final void setActive(final boolean active) {
		if (this.active != active) {
			this.active = active;
			if (18 == this.kind) {
				if (this.active) {
					this.world.target = this;
					this.stateTimer = (this.active ? 20 : 1);
				} else {
					this.world.target = null;
				}
			}
		}
	}

	public final void toggleVisible() {
		this.setVisible(!this.visible);
	}

	public final void toggleActive() {
		this.setActive(!this.active);
	}

	/**
	 * Visible and neither dying (phase 1) nor removed (phase 3); sinking units still count.
	 */
	public final boolean isActive() {
		if (this.visible && this.phase != 3 && this.phase != 1) {
			return true;
		}
		return false;
	}

	public final void saveDirection() {
		this.savedDirection = this.facing;
	}

	/**
	 * loadMesh and tryCatchPlayer refuse, and draw shows no T1 or T2 model, while one of these
	 * actions plays.
	 */
	public final boolean isDisabled() {
		if (this.actionName != "BOMBED" && this.actionName != "FALLDOWN" && this.actionName != "KILLED"
				&& this.actionName != "CATCHED") {
			return false;
		}
		return true;
	}

	/**
	 * Whether to draw this tick. In phase 1 the focused actor stays visible while others blink:
	 * phaseTimer 1, 2, 4, 5, 7 and 8 show, 0, 3, 6, 9 and 10 on hide. Kind 16 shows on even
	 * frameTick in its on half, kind 5 hides when stateTimer is a positive multiple of 10, kind 4
	 * shows while above ground, kind 9 while not at rest.
	 */
	public final boolean isShown() {
		if (!this.visible || this.phase == 3) {
			return false;
		}
		if (this.phase == 1) {
			if (this == this.world.game.getFocusedActor()) {
				return true;
			}
			if (this.phaseTimer >= 10) {
				return false;
			}
			if (this.phaseTimer % 3 != 0) {
				return true;
			}
			return false;
		} else {
			switch (this.kind) {
			case 9:
				return this.isNotAtRest();
			case 16:
				if (this.toggle && this.frameTick % 2L == 0L) {
					return true;
				}
				return false;
			case 5:
				if (this.stateTimer > 0 && this.stateTimer % 10 == 0) {
					return false;
				}
				return true;
			case 4:
				return this.isAboveGround();
			}
			return true;
		}
	}

	private void saveTile() {
		this.savedTileX = this.tileX;
		this.savedTileY = this.tileY;
	}

	/**
	 * Sends the unit toward a tile as an alert. The first alert saves tile and direction and adds
	 * a 40-tick pause in the idle action; a repeat alert only refreshes idleTimer. If no path is
	 * found nothing else changes, though the first alert has already saved the tile.
	 */
	public final void startMoveTo(final int row, final int col) {
		if (this.idleTimer == 0) {
			this.saveTile();
			this.saveDirection();
		}
		if (this.queueMove(row, col)) {
			if (this.idleTimer == 0) {
				this.moveDelay = 40;
				if (this.canChangeAction()) {
					this.setAction(this.idleAction(), false);
				}
			}
			this.idleTimer = 40;
		}
	}

	/**
	 * facing is written directly, so prevFacing keeps its old value and updateAngle turns from
	 * there.
	 */
	public final void faceAlongPlayer() {
		this.facing = PathFinder.oppositeDir(this.world.hero.facing);
		this.turnStep = 0;
	}

	public final void restoreFacing() {
		this.facing = this.savedDirection;
		this.turnStep = 0;
	}

	/**
	 * Starts dying once (phase 1) unless this is the invincible hero. waitTimer grid membership is
	 * dropped, and kinds 14 and 3 explode and hit everything in the 3x3 block, this unit included,
	 * which takeHit now ignores because its phase is already 1. Event 2 then runs; updateRegistry
	 * runs in every case.
	 */
	public final void die() {
		if (this.phase != 1 && (!GameCanvas.heroInvincible || this != this.world.hero)) {
			// A sunk unit (phase 4) that is removed from sunkUnits blocks its cell again.
			if (this.phase == 4 && this.world.sunkUnits.removeElement(this)) {
				this.world.cellBlocked[this.tileX][this.tileY] = true;
			}
			this.phase = 1;
			if (this.waitTimer > 0) {
				this.waitTimer = 0;
				this.world.removeFromGrid(this);
			}
			if (14 == this.kind || 3 == this.kind) {
				this.world.explodeAt(this.tileX, this.tileY, this.posZ);
				final Vector hitUnits = new Vector(10);
				for (int row = this.tileX - 1; row <= this.tileX + 1; ++row) {
					if (row >= 0 && row < this.world.gridRows) {
						for (int col = this.tileY - 1; col <= this.tileY + 1; ++col) {
							if (col >= 0 && col < this.world.gridCols) {
								final ElementList cellOccupants;
								for (int size = (cellOccupants = this.world.cellOccupants[row][col]).size(), i = 0; i < size; ++i) {
									hitUnits.addElement(cellOccupants.elementAt(i));
								}
							}
						}
					}
				}
				for (int j = 0; j < hitUnits.size(); ++j) {
					((Unit) hitUnits.elementAt(j)).takeHit();
				}
				hitUnits.removeAllElements();
			}
			// Flag15 units start at phaseTimer 10, so update removes them on the next tick; others
			// blink for 10 ticks first.
			if (this.world.itemTypes[this.typeIndex].hasFlag15()) {
				this.world.addHitEffect((short) this.posX, (short) this.posY, (short) this.posZ);
				this.phaseTimer = 10;
			} else {
				this.phaseTimer = 0;
			}
			this.stopMove(true);
			this.world.refreshOccupancy(this, this.isActive());
			this.affect(this, (byte) 2, this.world.game.scriptRunner);
		}
		this.updateRegistry();
	}

	/**
	 * Applies one hit and returns whether it landed. Nothing happens outside play or scripted
	 * time, for units without flag2, for dying units or for the invincible hero. Kind 18 loses 4
	 * stateTimer, so from 20 the fifth hit brings FALLDOWN; other kinds play BOMBED, or die at
	 * once if they have no BOMBED action.
	 */
	public final boolean takeHit() {
		if (!this.world.game.assets.isPlaying() && !this.world.game.assets.isScripted()) {
			return false;
		}
		if (!this.world.itemTypes[this.typeIndex].hasFlag2()) {
			return false;
		}
		if (this.phase == 1 || (GameCanvas.heroInvincible && this == this.world.hero)) {
			return false;
		}
		if (18 == this.kind) {
			this.stateTimer -= 4;
			if (this.stateTimer > 0) {
				this.setAction("ATKED", false);
			} else {
				this.setAction("FALLDOWN", false);
			}
		} else if (!this.setAction("BOMBED", false)) {
			this.die();
		}
		final Unit focusedActor;
		// If the focused actor rests on this unit, it is resettled and hit as well, and false is
		// returned even though this unit was hit, so attackArea does not count it.
		if ((focusedActor = this.world.game.getFocusedActor()).climbTarget == this) {
			if (focusedActor.isActive()) {
				this.world.moveEntity(focusedActor, 0, 0);
			}
			focusedActor.takeHit();
			return false;
		}
		return true;
	}

	/**
	 * No cell step and no glide speed.
	 */
	private boolean isIdle() {
		if (this.moveDx == 0 && this.moveDy == 0
				&& (this.motion == null || (this.motion[0] == 0.0f && this.motion[1] == 0.0f))) {
			return true;
		}
		return false;
	}

	/**
	 * Phase 4: update then lowers the unit into the ground.
	 */
	public final void sink() {
		this.phase = 4;
		this.stopMove(true);
		this.updateRegistry();
	}

	/**
	 * Phase 3 is entered once; the unit leaves occupancy and stops moving.
	 */
	public final void remove() {
		if (this.phase != 3) {
			if (this.waitTimer > 0) {
				this.waitTimer = 0;
				this.world.removeFromGrid(this);
			}
			this.phase = 3;
			this.stopMove(true);
			this.world.refreshOccupancy(this, this.isActive());
		}
		this.updateRegistry();
	}

	/**
	 * Simulates one press of key keyCode for a single input pass.
	 */
	public final void handleKey(final int keyCode) {
		ControlFlags.clearAll();
		ControlFlags.pressKey(keyCode);
		ControlFlags.processFrame();
		this.handleInput();
		ControlFlags.releaseKey(keyCode);
	}

	private boolean canBeClimbed() {
		if (this.phase != 4 && 9 != this.kind && this.world.itemTypes[this.typeIndex].hasFlag11()
				&& this.isActive()) {
			return true;
		}
		return false;
	}

	/**
	 * Like canBeClimbed, but special-pair kinds also qualify.
	 */
	public final boolean canInteract() {
		if (this.phase != 4 && 9 != this.kind && this.isActive()
				&& (ArrayCodec.isSpecialPair(this.kind)
						|| this.world.itemTypes[this.typeIndex].hasFlag11())) {
			return true;
		}
		return false;
	}

	/**
	 * Reads held keys for the controlled actor. The first held direction key in dirBits order
	 * starts a step, each direction having two key codes; only when no direction is held are the
	 * two other key bits looked at.
	 */
	private void handleInput() {
		if (!this.canTakeInput()) {
			return;
		}
		int i;
		for (i = 0; i < PathFinder.dirBits.length; ++i) {
			if (ControlFlags.isHeld(PathFinder.dirBits[i][0])) {
				this.beginMove(PathFinder.DY[i], PathFinder.DX[i], PathFinder.dirBits[i][0]);
				break;
			}
			if (ControlFlags.isHeld(PathFinder.dirBits[i][1])) {
				this.beginMove(PathFinder.DY[i], PathFinder.DX[i], PathFinder.dirBits[i][1]);
				break;
			}
		}
		if (i >= PathFinder.dirBits.length) {
			if (ControlFlags.isPressed(262144)) {
				// Acts on the cell ahead. lineBlocked prevents killing, arming kind 5 and
				// climbing, but not scripts or kind 11.
				final boolean lineBlocked = this.world.isLineBlocked(this.tileX, this.tileY,
						this.tileX + PathFinder.DY[this.facing], this.tileY + PathFinder.DX[this.facing]);
				final ElementList cellOccupants;
				if ((cellOccupants = this.world.getCellOccupants(this.tileX + PathFinder.DY[this.facing],
						this.tileY + PathFinder.DX[this.facing])) != null) {
					for (int j = 0; j < cellOccupants.size(); ++j) {
						final Unit occupant;
						if ((occupant = (Unit) cellOccupants.elementAt(j)).isActive()) {
							// A team 0 unit facing an active kind 21 starts KILL_PRE, which
							// completes in updateAction.
							if (!lineBlocked && occupant.kind == 21 && occupant.actionName != "KILLED"
									&& this.team == 0 && this.actionName != "KILL_PRE"
									&& this.actionName != "KILL") {
								if (this.setAction("KILL_PRE", false)) {
									occupant.onBlocked();
								}
								return;
							}
							// An event 3 script on the occupant takes priority over the built-in
							// reactions below and also releases it from its waitTimer.
							if (this.affect(occupant, (byte) 3, this.world.game.scriptRunner)) {
								if (occupant.waitTimer > 0) {
									occupant.waitTimer = 0;
									this.world.removeFromGrid(occupant);
								}
								return;
							}
							switch (occupant.kind) {
							case 5:
								if (!lineBlocked && occupant.stateTimer < 1) {
									occupant.stateTimer = 40;
								}
								break;
							case 11:
								final int[] params;
								if ((params = occupant.params)[0] > 0) {
									this.world.game.assets.openEvent(params[2],
											(this.model != null) ? this.team : -1);
									return;
								}
								break;
							}
							// Climbing needs a climbable occupant and, if already resting on
							// something, one at least 20 taller than the current perch.
							if (!lineBlocked && occupant.canBeClimbed()
									&& (this.climbMode != Unit.pushState
											|| this.climbTarget.height + 20.0f < occupant.height)
									&& this.setAction("CLIMB_UP", false)) {
								this.climbTarget = occupant;
								this.climbMode = Unit.climbUpState;
								return;
							}
						}
					}
				}
			} else if (ControlFlags.isPressed(16)) {
				// With a placed target elsewhere this detonates it, spends 1 of counter 0 and
				// counts it. Standing on the target plays a forced PUT_ITEM, which clears the
				// target without shooting.
				if (this.world.hasTarget) {
					if (this.tileX != this.world.targetCell[0] || this.tileY != this.world.targetCell[1]) {
						this.world.addHitEffect(
								(short) this.world.colToWorldX(this.world.targetCell[1]),
								(short) this.world.rowToWorldY(this.world.targetCell[0]),
								this.world.targetCell[2]);
						this.world.explodeAt(this.world.targetCell[0], this.world.targetCell[1],
								this.world.targetCell[2]);
						this.world.hasTarget = false;
						this.world.game.changeEnergy(0, -1);
						this.world.game.itemCounts[2]++;
						return;
					}
					if (this.setAction("PUT_ITEM", true) && this.world.hasTarget) {
						this.world.hasTarget = false;
					}
				} else {
					// Without a target, PUT_ITEM needs 1 of counter 0 to be affordable; otherwise
					// the hint timer is set.
					if (this.world.game.canAfford(0, 1)) {
						this.setAction("PUT_ITEM", false);
						return;
					}
					this.world.game.assets.hintTimer = 10;
				}
			}
		}
	}

	/**
	 * One tick of logic in three parts, each catching and logging its own exceptions: phase logic
	 * and movement, action stepping with the dirty rebuild, and the touch events. Flag10 units
	 * skip movement, scripts and action stepping but still turn, run kind behaviour and update
	 * their geometry.
	 */
	public final void update() {
		final boolean hasFlag10 = this.world.itemTypes[this.typeIndex].hasFlag10();
		try {
			this.updateAngle();
			switch (this.phase) {
			case 4:
				// Sinks by a tenth of the cell depth per tick. Once it settles 2 above the
				// surface, the cell is unblocked and the unit joins sunkUnits.
				final float surfaceHeight = this.world.surfaceHeight(this.posX, this.posY);
				if (this.posZ + this.height > surfaceHeight + 2.0f) {
					this.posZ -= this.world.cellDepth * 0.1f;
					if (this.posZ + this.height <= surfaceHeight + 2.0f) {
						this.posZ = surfaceHeight + 2.0f - this.height;
						this.world.cellBlocked[this.tileX][this.tileY] = false;
						if (!this.world.sunkUnits.contains(this)) {
							this.world.sunkUnits.addElement(this);
						}
						this.world.refreshOccupancy(this, false);
					}
					this.dirty = true;
					break;
				}
				break;
			// Phases 1 and 6 count phaseTimer up to 10; on the tick it equals 10 it moves to 11
			// and onActorRemoved fires once.
			case 1:
			case 6:
				this.updateRegistry();
				if (this.phaseTimer != 10) {
					if (this.phaseTimer < 10) {
						++this.phaseTimer;
						break;
					}
					break;
				} else {
					++this.phaseTimer;
					this.world.game.onActorRemoved(this);
					break;
				}
			case 0:
				boolean runIdleScript = false;
				// runIdleScript is true when no script holds this unit and either the script runner is busy or
				// idle event 1 found nothing to run. It gates the idle script below.
				if (!hasFlag10 && !this.world.game.scriptRunner.isCurrentTarget(this)
						&& !this.world.game.scriptRunner.isTracked(this)
						&& (!this.world.game.scriptRunner.isIdle() || !this.affect(this, (byte) 1,
								this.world.game.scriptRunner))) {
					runIdleScript = true;
				}
				// Movement branches are tried in priority order and only one runs per tick: bumped
				// wait, alert pause, glide or cell step, next waypoint, player input, alert
				// look-around, return finish, idle script.
				if (!hasFlag10 && this.waitTimer > 0) {
					--this.waitTimer;
					// Below 20 remaining ticks the unit turns to the next facing each time a turn
					// completes, looking around.
					if (this.waitTimer < 20 && !this.isDisabled()) {
						if (PathFinder.angleOf(this.facing) == this.angle) {
							int nextFacing;
							if ((nextFacing = this.facing + 1) >= 4) {
								nextFacing = 0;
							}
							this.setFacing((byte) nextFacing);
						}
					}
					// When the wait ends the unit faces its pending step again and leaves the
					// world grid.
					if (this.waitTimer < 1) {
						if (this.moveDx != 0 || this.moveDy != 0) {
							this.setFacing(PathFinder.dirFromDelta(this.moveDx, this.moveDy));
						}
						this.world.removeFromGrid(this);
					}
				} else if (!hasFlag10 && this.moveDelay > 0) {
					--this.moveDelay;
					// When the pause ends with a step pending, the unit faces it and starts
					// walking.
					if (this.moveDelay < 1 && (this.moveDx != 0 || this.moveDy != 0)) {
						this.setFacing(PathFinder.dirFromDelta(this.moveDx, this.moveDy));
						if (this.canChangeAction()) {
							this.setAction(this.walkAction(), false);
						}
					}
				} else if (!hasFlag10 && !this.applyMotion() && !this.stepTowardTarget()) {
					if (this.path != null && !this.path.isEmpty()) {
						this.followPath(false);
					} else if (this.world.game.isPlayerControlled(this)) {
						this.handleInput();
					} else if (this.idleTimer > 0) {
						this.stopMove(false);
						// On every tenth tick with no turn in progress, the unit faces a random
						// direction.
						if (this.prevFacing == this.facing && this.idleTimer % 10 == 0) {
							final byte randomFacing = (byte) Rng.random.nextInt(PathFinder.dirAngles.length);
							this.setFacing(randomFacing);
						}
						--this.idleTimer;
						// When the alert runs out, -40 marks the return and a path back to the
						// saved tile is queued.
						if (this.idleTimer < 1) {
							this.idleTimer = -40;
							this.queueMove(this.savedTileX, this.savedTileY);
						}
					} else if (this.idleTimer < 0) {
						this.idleTimer = 0;
						this.facing = this.savedDirection;
						this.turnStep = 0;
					} else if (runIdleScript && this.idleScriptRunner != null && !this.world.game.isPlayerControlled(this)) {
						if (this.idleScriptRunner.isIdle()) {
							this.idleScriptRunner.clear();
							this.affect(this, (byte) 4, this.idleScriptRunner);
						} else {
							this.idleScriptRunner.tick();
						}
					}
				}
				switch (this.kind) {
				case 9:
					this.moveTowardTarget();
					break;
				case 5:
					// A kind 5 countdown flips variant when it reaches 0: armed to 40, the flip
					// comes 40 ticks later.
					if (this.stateTimer <= 0) {
						break;
					}
					--this.stateTimer;
					if (this.stateTimer < 1) {
						this.toggleFrame();
						break;
					}
					break;
				case 16:
					this.tickDamagePulse();
					break;
				case 14:
					this.tryHitAdjacentPlayer();
					break;
				case 17:
					this.tryTouchPlayer();
					break;
				case 15:
					this.attackArea();
					break;
				case 21:
					this.tryCatchPlayer();
					break;
				case 10:
					this.tickCountdown();
					break;
				case 4:
					this.applyGravity();
					break;
				}
				// Behaviour reruns on every idle tick, except for the unit the hero is pushing.
				if (this != this.world.hero.pushTarget && this.isIdle()) {
					this.updateBehavior();
					// An active kind 18 faces the grid centre along the axis of its nearest edge.
					// On a 20-by-20 grid at row 10, column 3, the row distance 10 beats the column
					// distance 3, so it takes facing 0, toward higher columns.
					if (18 == this.kind && this.active) {
						int rowEdgeDistance;
						if ((rowEdgeDistance = this.world.gridRows - this.tileX) > this.tileX) {
							rowEdgeDistance = this.tileX;
						}
						int colEdgeDistance;
						if ((colEdgeDistance = this.world.gridCols - this.tileY) > this.tileY) {
							colEdgeDistance = this.tileY;
						}
						if (rowEdgeDistance > colEdgeDistance) {
							final int midCol = this.world.gridCols >> 1;
							if (this.tileY < midCol) {
								this.setFacing((byte) 0);
							} else {
								this.setFacing((byte) 2);
							}
						} else {
							final int midRow = this.world.gridRows >> 1;
							if (this.tileX < midRow) {
								this.setFacing((byte) 3);
							} else {
								this.setFacing((byte) 1);
							}
						}
					}
				}
				// When hasActiveEntity reports this tile, kind 5 clears the cell unless being
				// pushed, kind 4 is unaffected and other kinds take a hit.
				if (this.world.hasActiveEntity(this.tileX, this.tileY)) {
					if (5 == this.kind) {
						if (this.world.hero.pushTarget != this) {
							this.world.clearCell(this.tileX, this.tileY);
						}
					} else if (4 != this.kind) {
						this.takeHit();
					}
					break;
				}
				break;
			}
		} catch (Exception e) {
			DebugLog.logException(e);
			DebugLog.log("unit update0");
		}
		try {
			if (!hasFlag10) {
				// A pending push is dropped once its key is released; otherwise the action steps
				// and updateAction handles its end.
				if (this.pushMode == Unit.climbUpState && !ControlFlags.isHeld(this.heldKey)) {
					this.stopMove(true);
					this.updateRegistry();
				} else if (this.currentAction == null
						|| this.currentAction.step(this.isIdleAction(), this.forced)) {
					this.updateAction();
				}
			}
			// noAction is null, so this tries to commit a pending push on every tick one is
			// pending.
			if (this.pushMode == Unit.climbUpState && Unit.noAction == null) {
				this.tryStartPush();
			}
			if (this.dirty) {
				this.dirty = false;
				// Model units rotate 90 about x, then by angle + 90 about z, then translate;
				// static units translate their rotated mesh to 1 above posZ.
				if (this.mesh == null) {
					this.transform.identity();
					this.transform.rotateX(90.0f);
					this.transform.rotateZ(this.angle + 90);
					this.transform.translate(this.posX, this.posY, this.posZ);
				} else {
					this.meshVertices = this.mesh.translateVertices((int) this.posX, (int) this.posY,
							(int) (this.posZ + 1.0f), this.meshVertices);
				}
				if (this.kind == 15) {
					this.altVertices = this.altMesh.translateVertices((int) this.posX, (int) this.posY,
							(int) this.posZ, this.altVertices);
				}
				this.world.spatialRoot.refreshObject(this, this.world);
			}
		} catch (Exception e) {
			DebugLog.logException(e);
			DebugLog.log("unit update1");
		}
		// Events 5 and 6 fire on edges: 5 on the first tick an active special-pair unit shares the
		// tile, 6 on the first tick none does.
		boolean touching = false;
		try {
			final ElementList cellOccupants;
			if ((cellOccupants = this.world.getCellOccupants(this.tileX, this.tileY)) != null) {
				for (int k = 0; k < cellOccupants.size(); ++k) {
					final Unit other;
					if ((other = (Unit) cellOccupants.elementAt(k)) != this && other.isActive()
							&& ArrayCodec.isSpecialPair(other.kind)) {
						touching = true;
						break;
					}
				}
			}
			if (this.touching) {
				if (!touching && this.hasEvent((byte) 6)) {
					this.affect(this, (byte) 6, this.world.game.scriptRunner);
				}
			} else if (touching && this.hasEvent((byte) 5)) {
				this.affect(this, (byte) 5, this.world.game.scriptRunner);
			}
		} catch (Exception e) {
			DebugLog.logException(e);
			DebugLog.log("unit update2");
		}
		// Stored outside the try, so the edge state updates even when an event fails.
		this.touching = touching;
	}

	/**
	 * Drops this unit from the shared runner's tracking, and from the idle runner's when the
	 * shared runner no longer holds it and it is not player-controlled.
	 */
	private void updateRegistry() {
		this.world.game.scriptRunner.untrack(this);
		if (!this.world.game.scriptRunner.isCurrentTarget(this)
				&& !this.world.game.scriptRunner.isTracked(this) && this.idleScriptRunner != null
				&& !this.world.game.isPlayerControlled(this)) {
			this.idleScriptRunner.untrack(this);
		}
	}

	/**
	 * Handles the end of the current action. Some names chain into a follow-up (TOSKY to SKY,
	 * ATK_PRE to ATK), some trigger effects, and the rest return to the idle action once the unit
	 * stops moving.
	 */
	private void updateAction() {
		if (this.actionName == "TOSKY") {
			this.setAction("SKY", false);
		} else if (this.actionName == "TOFLO") {
			this.setAction("STAND", false);
		} else if (this.actionName == "ATK_PRE") {
			// The attack is queued on the unit's own tile before ATK plays.
			this.world.queueAction(this.tileX, this.tileY, (short) 1);
			this.setAction("ATK", false);
		} else if (this.actionName == "ATK") {
			this.setAction(this.idleAction(), false);
		} else if (this.actionName == "ATKED") {
			// ATKED flees up to 5 rows and 5 columns toward the grid centre, clamped to the grid.
			// With 20 rows at row 15, the row step is -5 to 0, giving rows 10 to 15.
			final int midRow = this.world.gridRows >> 1;
			final int midCol = this.world.gridCols >> 1;
			int rowStep;
			int colStep;
			if (this.tileX > midRow) {
				rowStep = -Rng.random.nextInt(6);
			} else {
				rowStep = Rng.random.nextInt(6);
			}
			if (this.tileY > midCol) {
				colStep = -Rng.random.nextInt(6);
			} else {
				colStep = Rng.random.nextInt(6);
			}
			final int fleeRow = rowStep + this.tileX;
			final int fleeCol = colStep + this.tileY;
			int targetRow;
			if (fleeRow < 0) {
				targetRow = 0;
			} else if (fleeRow >= this.world.gridRows) {
				targetRow = this.world.gridRows - 1;
			} else {
				targetRow = fleeRow;
			}
			int targetCol;
			if (fleeCol < 0) {
				targetCol = 0;
			} else if (fleeCol >= this.world.gridCols) {
				targetCol = this.world.gridCols - 1;
			} else {
				targetCol = fleeCol;
			}
			this.queueMove(targetRow, targetCol);
		} else {
			if (this.actionName == "FALLDOWN") {
				// An unscripted FALLDOWN runs event 2 and resets Clock.frame.
				if (!this.scripted) {
					this.affect(this, (byte) 2, this.world.game.scriptRunner);
					Clock.frame = 0;
				}
				this.updateRegistry();
				return;
			}
			if (this.actionName == "FDUP") {
				this.updateRegistry();
				return;
			}
			if (this.actionName == "CATCHED" || this.actionName == "CATCH") {
				this.updateRegistry();
				return;
			}
			if (this.actionName == "DUN") {
				if (!this.scripted) {
					this.setAction(this.idleAction(), false);
				}
				this.updateRegistry();
				return;
			}
			if (this.actionName == "OPEN") {
				if (!this.setAction("OPEN_FINISH", false)) {
					this.setAction(this.idleAction(), false);
				}
				this.updateRegistry();
				return;
			}
			if (this.actionName == "PUT_ITEM") {
				// The item is shot only when the action was neither scripted nor forced and no
				// target exists yet.
				if (!this.scripted && !this.forced && !this.world.hasTarget) {
					this.world.shootTo(this.tileX, this.tileY, this.posZ);
				}
				this.setAction(this.idleAction(), false);
			} else if (this.actionName == Unit.noAction) {
				if (this.pushMode < Unit.pushState) {
					this.tryStartPush();
				}
				this.updateRegistry();
				return;
			} else if (this.actionName == "PUSH") {
				if (!ControlFlags.isHeld(this.heldKey) && this.isIdle()) {
					this.setAction(this.idleAction(), false);
				}
				this.updateRegistry();
				return;
			} else if (this.actionName == "CLIMB_UP") {
				// Completing CLIMB_UP releases the reserved step, places the unit on the cell
				// ahead at ground plus climbTarget's height and lets the world settle it.
				if (this.climbMode == Unit.climbUpState) {
					this.world.vacateCells(this, this.moveDx, this.moveDy);
					this.moveDx = PathFinder.DY[this.facing];
					this.moveDy = PathFinder.DX[this.facing];
					this.posX = this.world.colToWorldX(this.tileY + this.moveDy);
					this.posY = this.world.rowToWorldY(this.tileX + this.moveDx);
					this.posZ = this.world.surfaceHeight(this.posX, this.posY)
							+ this.climbTarget.height;
					this.dirty = true;
					this.world.settleEntity(this);
				}
				this.updateRegistry();
				return;
			} else if (this.actionName == "CLIMB_DN") {
				// Completing CLIMB_DN while resting on a target places the unit on the cell ahead
				// at ground height and moves it there on the grid.
				if (this.climbMode == Unit.pushState) {
					this.posX = this.world.colToWorldX(this.tileY + this.moveDy);
					this.posY = this.world.rowToWorldY(this.tileX + this.moveDx);
					this.posZ = this.world.surfaceHeight(this.posX, this.posY);
					this.dirty = true;
					this.world.moveEntity(this, this.moveDx, this.moveDy);
					this.moveDx = 0;
					this.moveDy = 0;
				}
				this.updateRegistry();
				return;
			} else {
				if (this.actionName == "KILL_PRE") {
					// At the end of KILL_PRE the unit strikes an active kind 21 ahead; a victim
					// that accepts KILLED is counted, trackKill plays and the victim takes this
					// unit's facing. With no victim the unit goes back to idle.
					if (!this.scripted) {
						final ElementList cellOccupants;
						if ((cellOccupants = this.world.getCellOccupants(
								this.tileX + PathFinder.DY[this.facing],
								this.tileY + PathFinder.DX[this.facing])) != null) {
							for (int i = 0; i < cellOccupants.size(); ++i) {
								final Unit victim;
								if ((victim = (Unit) cellOccupants.elementAt(i)).isActive()
										&& victim.kind == 21) {
									this.setAction("KILL", false);
									if (victim.setAction("KILLED", false)) {
										this.world.game.itemCounts[3]++;
										this.world.game.effects.play(GameCanvas.trackKill);
										victim.facing = this.facing;
										victim.angle = PathFinder.angleOf(this.facing);
										victim.turnStep = 0;
										victim.dirty = true;
									}
								}
							}
						}
						if (this.actionName == "KILL_PRE") {
							this.setAction(this.idleAction(), false);
						}
					}
					this.updateRegistry();
					return;
				}
				// BOMBED and KILLED end in die unless a script is in charge.
				if (this.actionName == "KILLED" || this.actionName == "BOMBED") {
					if (!this.scripted) {
						this.die();
					}
					this.updateRegistry();
					return;
				}
				// WALK carries on while the controlled actor still holds the key. Otherwise, once
				// idle, the unit returns to its idle action.
				if (this.actionName != "WALK" || !this.world.game.isPlayerControlled(this)
						|| !ControlFlags.isHeld(this.queuedKey)) {
					if (!this.isIdle()) {
						return;
					}
					this.scripted = false;
					if (this.canChangeAction()) {
						this.setAction(this.idleAction(), false);
					}
				}
			}
		}
		this.updateRegistry();
	}

	/**
	 * Input is ignored during climbs, item placement, KILL and any action that canChangeAction
	 * locks.
	 */
	private boolean canTakeInput() {
		if (this.actionName == "CLIMB_DN" || this.actionName == "CLIMB_UP" || this.actionName == "PUT_ITEM"
				|| this.actionName == "KILL" || !this.canChangeAction()) {
			return false;
		}
		return true;
	}

	/**
	 * Locked actions play to their end, since the setAction calls guarded by this cannot interrupt
	 * them.
	 */
	public final boolean canChangeAction() {
		if (this.actionName == "KILL_PRE" || this.actionName == "KILLED" || this.actionName == "BOMBED"
				|| this.actionName == "CATCH" || this.actionName == "CATCHED"
				|| this.actionName == "FALLDOWN") {
			return false;
		}
		return true;
	}

	/**
	 * Passed to Action.step as its idle flag; true for WALK, STAND, PUSH and SKY.
	 */
	private boolean isIdleAction() {
		if (this.actionName != "WALK" && this.actionName != "STAND" && this.actionName != "PUSH"
				&& this.actionName != "SKY") {
			return false;
		}
		return true;
	}

	/**
	 * Draws this unit on the minimap centred on the hero: kind 15 its beam, kind 14 a disc, kinds
	 * 16 and 17 a line or dot, other kinds a directional image.
	 */
	public final void paint(final Graphics graphics, final Image[] images, final int centerX, final int centerY, final int scale,
			final int range) {
		// The map offset is in 16-unit steps relative to the hero, with y flipped. Shift binds
		// more loosely than minus, so the difference itself is shifted. A unit 64 units to the
		// right appears 4 pixels to the right. Units more than range steps away on either axis are
		// skipped.
		final int dx = (int) this.posX - (int) this.world.hero.posX >> 4;
		final int dy = (int) this.world.hero.posY - (int) this.posY >> 4;
		if (dx < -range || dx > range || dy < -range || dy > range) {
			return;
		}
		if (16 != this.kind && 17 != this.kind) {
			if (15 == this.kind) {
				if (this.active) {
					// Beam length is params[0] times scale; on screen facing 1 points down and
					// facing 3 up.
					final int beamLength = this.params[0] * scale;
					switch (this.facing) {
					case 0:
						graphics.drawLine(centerX + dx, centerY + dy, centerX + dx + beamLength, centerY + dy);
						break;
					case 1:
						graphics.drawLine(centerX + dx, centerY + dy, centerX + dx, centerY + dy + beamLength);
						break;
					case 2:
						graphics.drawLine(centerX + dx - beamLength, centerY + dy, centerX + dx, centerY + dy);
						break;
					default:
						graphics.drawLine(centerX + dx, centerY + dy - beamLength, centerX + dx, centerY + dy);
						break;
					}
				}
				graphics.drawRect(centerX + dx, centerY + dy, 1, 1);
				return;
			}
			if (14 == this.kind) {
				final int radius;
				// A filled disc of radius 2 times scale.
				graphics.fillArc(centerX + dx - (radius = scale * 2), centerY + dy - radius, radius << 1, radius << 1, 0, 360);
				return;
			}
			int normAngle;
			// Brings the angle into 0 to 359.
			for (normAngle = this.angle; normAngle >= 360; normAngle -= 360) {
			}
			while (normAngle < 0) {
				normAngle += 360;
			}
			// 按角度选择贴图序号、偏移和翻转
			final int bucket = (normAngle - 15) / 90;
			int offsetX = 0;
			int offsetY = 0;
			int frame;
			int transform;
			// The angle is normalised to 0..359, and the buckets are offset by 15: 0..104 is case
			// 0, 105..194 case 1, 195..284 case 2, and 285..359 the default. Within a bucket,
			// 30-degree steps pick frame 0..3, with the default case giving 1..3. Angle 200 gives
			// case 2, frame 0 and transform 3. images needs 4 frames, or 8 for kind 19, which uses
			// frames 4 to 7 centred.
			switch (bucket) {
			case 0:
				transform = 0;
				if ((frame = normAngle / 30) == 0) {
					offsetY = 0 - (images[frame].getHeight() >> 1);
				} else {
					offsetY = 0 - images[frame].getHeight();
				}
				if (frame == 3) {
					offsetX = 0 - (images[frame].getWidth() >> 1);
				}
				break;
			case 1:
				transform = 2;
				if ((frame = 3 - (normAngle - 90) / 30) == 3) {
					offsetX = 0 - (images[frame].getWidth() >> 1);
				} else {
					offsetX = 0 - images[frame].getWidth();
				}
				if (frame == 0) {
					offsetY = 0 - (images[frame].getHeight() >> 1);
				} else {
					offsetY = 0 - images[frame].getHeight();
				}
				break;
			case 2:
				transform = 3;
				if ((frame = (normAngle - 180) / 30) == 3) {
					offsetX = 0 - (images[frame].getWidth() >> 1);
				} else {
					offsetX = 0 - images[frame].getWidth();
				}
				if (frame == 0) {
					offsetY = 0 - (images[frame].getHeight() >> 1);
				}
				break;
			default:
				transform = 1;
				if ((frame = 3 - (normAngle - 270) / 30) == 0) {
					offsetY = 0 - (images[frame].getHeight() >> 1);
				}
				if (frame == 3) {
					offsetX = 0 - (images[frame].getWidth() >> 1);
				}
				break;
			}
			// Kind 19 uses frames 4 to 7 and is centred on its position.
			if (19 == this.kind) {
				frame += 4;
				offsetX = -images[frame].getWidth() >> 1;
				offsetY = -images[frame].getHeight() >> 1;
			}
			// Frame 3 drops the horizontal-mirror bit 2 and frame 0 drops bit 1 of the drawRegion
			// transform, so the transform 3 chosen for angle 200 becomes 2.
			if (frame == 3) {
				if ((transform & 0x2) != 0x0) {
					transform &= 0xFFFFFFFD;
				}
			} else if (frame == 0 && (transform & 0x1) != 0x0) {
				transform &= 0xFFFFFFFE;
			}
			graphics.drawRegion(images[frame], 0, 0, images[frame].getWidth(), images[frame].getHeight(), transform,
					centerX + dx + offsetX, centerY + dy + offsetY, Graphics.TOP | Graphics.LEFT);
		} else {
			// Kinds 16 and 17 show a dot while inactive, else a line of length 2 times params[0]
			// times scale, vertical when params[1] is 0 or less and horizontal otherwise.
			if (!this.active) {
				graphics.drawRect(centerX + dx, centerY + dy, 1, 1);
				return;
			}
			final int[] params;
			final int halfLength = (params = this.params)[0] * scale;
			if (params[1] <= 0) {
				graphics.drawLine(centerX + dx, centerY + dy - halfLength, centerX + dx, centerY + dy + halfLength);
				return;
			}
			graphics.drawLine(centerX + dx - halfLength, centerY + dy, centerX + dx + halfLength, centerY + dy);
		}
	}

	/**
	 * Needs model and transform, so only units that loaded a model can be added.
	 */
	public final void addToScene(final RenderBase renderBase) {
		this.model.onEvent(this.currentAction);
		renderBase.renderNode(this.model, this.transform);
	}

	private void clearPushTarget() {
		this.pushMode = 0;
		this.pushTarget = null;
	}

	/**
	 * Cancels any movement: frees the cells the pending step reserved, ends pushing, zeroes glide
	 * and step and empties the path. The idle action is set only when asked, the unit is active
	 * and its action allows a change.
	 */
	private void stopMove(final boolean resetAction) {
		// Runs before moveDx and moveDy are zeroed, since it needs them to find the reserved
		// cells.
		this.world.vacateCells(this, this.moveDx, this.moveDy);
		this.clearPushTarget();
		if (this.motion != null) {
			this.motion[1] = 0.0f;
			this.motion[0] = 0.0f;
		}
		this.moveDy = 0;
		this.moveDx = 0;
		if (this.path != null) {
			this.path.removeAllElements();
		}
		if (this.isActive() && resetAction && this.canChangeAction()) {
			this.setAction(this.idleAction(), false);
		}
	}

	/**
	 * Called when a unit bumps or acts on this one. Kind 21 tries to catch and kind 14 to hit the
	 * hero first. If the focused actor is disabled the unit idles and its wait ends; otherwise
	 * kinds 21 and 14 idle, join the world grid on the first bump and wait 40 ticks, each bump
	 * restarting the wait.
	 */
	public final void onBlocked() {
		if (this.kind == 21) {
			this.tryCatchPlayer();
		} else if (this.kind == 14) {
			this.tryHitAdjacentPlayer();
		}
		if (this.world.game.getFocusedActor().isDisabled()) {
			if (this.isActive() && this.canChangeAction()) {
				this.setAction(this.idleAction(), false);
			}
			this.waitTimer = 0;
		} else {
			if (this.kind == 21 || this.kind == 14) {
				if (this.isActive() && this.canChangeAction()) {
					this.setAction(this.idleAction(), false);
				}
				if (this.waitTimer < 1) {
					this.world.placeOnGrid(this);
				}
				this.waitTimer = 40;
			}
		}
	}

	/**
	 * Only in phase 0 and only for the controlled actor: neighbours with event 0 in the four
	 * directions get event 0. The first one that runs a script ends the search.
	 */
	public final void notifyNeighbors() {
		switch (this.phase) {
		case 0:
			if (this.world.game.isPlayerControlled(this)) {
				for (int i = 0; i < 4; ++i) {
					final int row = this.tileX + PathFinder.DY[i];
					final int col = this.tileY + PathFinder.DX[i];
					final ElementList cellOccupants;
					if ((cellOccupants = this.world.getCellOccupants(row, col)) != null) {
						for (int j = 0; j < cellOccupants.size(); ++j) {
							final Unit neighbor;
							if ((neighbor = (Unit) cellOccupants.elementAt(j)).hasEvent((byte) 0)) {
								if (this.affect(neighbor, (byte) 0, this.world.game.scriptRunner)) {
									return;
								}
							}
						}
					}
				}
				break;
			}
			break;
		case 3:
		case 1:
			break;
		}
	}

	/**
	 * A blocked kind 5 unit counts as unblocked again while its stateTimer runs.
	 */
	private boolean isNotBlocked() {
		if (this.blocked && this.stateTimer <= 0) {
			return false;
		}
		return true;
	}

	/**
	 * Flips between 0 and 1; -1 becomes 0.
	 */
	private void toggleFrame() {
		++this.variant;
		if (this.variant > 1) {
			this.variant = 0;
		}
	}

	/**
	 * Kind 14. As the focused actor it dies when any kind 21 or 18 is in the 3x3 block around it.
	 * Otherwise, while a team 0 hero is active and no script holds this unit, it stops if the hero
	 * is not player-controlled, or when active heads for the hero's tile, facing it if no route is
	 * found.
	 */
	private void checkTrap() {
		if (this.world.game.getFocusedActor() == this) {
			for (int i = this.tileX - 1; i <= this.tileX + 1; ++i) {
				if (i >= 0 && i < this.world.gridRows) {
					for (int j = this.tileY - 1; j <= this.tileY + 1; ++j) {
						if (j >= 0 && j < this.world.gridCols) {
							final ElementList cellOccupants;
							for (int size = (cellOccupants = this.world.cellOccupants[i][j]).size(), k = 0; k < size; ++k) {
								final Unit occupant;
								if ((occupant = (Unit) cellOccupants.elementAt(k)).kind == 21 || 18 == occupant.kind) {
									this.die();
									return;
								}
							}
						}
					}
				}
			}
		} else if (this.world.hero.team == 0 && this.world.hero.isActive()
				&& !this.world.game.scriptRunner.isCurrentTarget(this)
				&& !this.world.game.scriptRunner.isTracked(this)) {
			if (!this.world.game.isPlayerControlled(this.world.hero)) {
				this.stopMove(true);
			} else if (this.active) {
				this.stopMove(false);
				if (!this.queueMove(this.world.hero.tileX, this.world.hero.tileY)) {
					this.setFacing(PathFinder
							.dirFromDelta(this.world.hero.tileX - this.tileX, this.world.hero.tileY - this.tileY));
				}
			}
		}
	}

	/**
	 * Kind 21 watch. The view is 3 cells deep and 3 wide in front: for a facing with positive DX
	 * it covers columns tileY + 1 to tileY + 3 and rows tileX - 1 to tileX + 1. The hero must be
	 * inside it, with a clear line and no cover.
	 */
	private void chase() {
		if (this.world.hero.team != 0 || !this.world.hero.isActive()
				|| this.world.game.scriptRunner.isCurrentTarget(this)
				|| this.world.game.scriptRunner.isTracked(this)) {
			return;
		}
		if (this.world.hero == this.world.game.getFocusedActor()
				&& !this.world.game.isPlayerControlled(this.world.hero)) {
			this.stopMove(true);
		} else {
			// 视野范围：行 minRow..maxRow，列 minCol..maxCol
			int minRow;
			int maxRow;
			int minCol;
			int maxCol;
			if (this.facing != 0 && this.facing != 2) {
				minCol = this.tileY - 1;
				maxCol = this.tileY + 1;
				if (PathFinder.DY[this.facing] > 0) {
					minRow = this.tileX + 1;
					maxRow = this.tileX + 3;
				} else {
					minRow = this.tileX - 3;
					maxRow = this.tileX - 1;
				}
			} else {
				minRow = this.tileX - 1;
				maxRow = this.tileX + 1;
				if (PathFinder.DX[this.facing] > 0) {
					minCol = this.tileY + 1;
					maxCol = this.tileY + 3;
				} else {
					minCol = this.tileY - 3;
					maxCol = this.tileY - 1;
				}
			}
			if (this.world.hero.tileY < minCol || this.world.hero.tileY > maxCol || this.world.hero.tileX < minRow
					|| this.world.hero.tileX > maxRow) {
				return;
			}
			if (this.world.isLineBlocked(this.tileX, this.tileY, this.world.hero.tileX, this.world.hero.tileY)) {
				return;
			}
			// Cover is a unit other than this one in the cell just before the hero on this unit's
			// side, or one other than the hero in the cell directly ahead, at least the hero's
			// height minus 30 tall and 20 by 20 in size.
			boolean hidden = false;
			final float minCoverHeight = this.world.hero.height - 30.0f;
			final ElementList cellOccupants;
			if ((cellOccupants = this.world.getCellOccupants(
					this.world.hero.tileX - PathFinder.DY[this.facing],
					this.world.hero.tileY - PathFinder.DX[this.facing])) != null) {
				for (int i = 0; i < cellOccupants.size(); ++i) {
					final Unit cover;
					if ((cover = (Unit) cellOccupants.elementAt(i)).height >= minCoverHeight && cover != this
							&& cover.bounds[2] - cover.bounds[0] >= 20.0f
							&& cover.bounds[3] - cover.bounds[1] >= 20.0f) {
						hidden = true;
						break;
					}
				}
			}
			if (!hidden) {
				final ElementList aheadOccupants;
				if ((aheadOccupants = this.world.getCellOccupants(this.tileX + PathFinder.DY[this.facing],
						this.tileY + PathFinder.DX[this.facing])) != null) {
					for (int j = 0; j < aheadOccupants.size(); ++j) {
						final Unit cover;
						if ((cover = (Unit) aheadOccupants.elementAt(j)).height >= minCoverHeight
								&& cover != this.world.hero
								&& cover.bounds[2] - cover.bounds[0] >= 20.0f
								&& cover.bounds[3] - cover.bounds[1] >= 20.0f) {
							hidden = true;
							break;
						}
					}
				}
			}
			if (!hidden) {
				// When seen, the unit steps one cell along its facing, not toward the hero. The
				// first detection saves tile and direction, pauses 10 ticks in the idle action and
				// is counted; every detection refreshes idleTimer to 40 and plays trackDetected.
				this.stopMove(false);
				this.moveDx = PathFinder.DY[this.facing];
				this.moveDy = PathFinder.DX[this.facing];
				this.moveSteps = 0;
				this.world.advanceEntity(this);
				this.world.occupyCells(this, this.moveDx, this.moveDy);
				if (this.idleTimer == 0) {
					this.saveTile();
					this.saveDirection();
					this.moveDelay = 10;
					this.world.game.itemCounts[1]++;
				}
				this.idleTimer = 40;
				if (this.canChangeAction()) {
					this.setAction((this.moveDelay < 1) ? this.walkAction() : this.idleAction(), false);
				}
				this.world.game.effects.play(GameCanvas.trackDetected);
			}
		}
	}

	/**
	 * Kind 15: kind 5 units two cells away are looked for only when none is adjacent. A variant
	 * other than 0 reverses the direction, and matches in two directions leave the facing
	 * unchanged.
	 */
	private void aimAtNeighbor() {
		// 只有一个相邻的 5 类单位时朝向它
		byte matchCount = 0;
		byte targetDir = -1;
		for (int i = 0; i < 4; ++i) {
			final ElementList cellOccupants;
			if ((cellOccupants = this.world.getCellOccupants(this.tileX + PathFinder.DY[i],
					this.tileY + PathFinder.DX[i])) != null) {
				for (int j = 0; j < cellOccupants.size(); ++j) {
					final Unit occupant;
					if ((occupant = (Unit) cellOccupants.elementAt(j)).kind == 5) {
						targetDir = (byte) i;
						if (occupant.variant != 0) {
							targetDir = PathFinder.oppositeDir(targetDir);
						}
						++matchCount;
						break;
					}
				}
			}
		}
		if (targetDir < 0) {
			for (int k = 0; k < 4; ++k) {
				final ElementList cellOccupants;
				if ((cellOccupants = this.world.getCellOccupants(this.tileX + PathFinder.DY[k] * 2,
						this.tileY + PathFinder.DX[k] * 2)) != null) {
					for (int l = 0; l < cellOccupants.size(); ++l) {
						final Unit occupant;
						if ((occupant = (Unit) cellOccupants.elementAt(l)).kind == 5) {
							targetDir = (byte) k;
							if (occupant.variant != 0) {
								targetDir = PathFinder.oppositeDir(targetDir);
							}
							++matchCount;
							break;
						}
					}
				}
			}
		}
		if (matchCount == 1) {
			this.setFacing(targetDir);
		}
	}

	/**
	 * Kind 5 chain reaction, only when idle and not counting down. Same-variant kind 5 units next
	 * to it are pushed one cell away, different-variant neighbours block both units, and
	 * different-variant units two cells away are pulled one cell closer. The hero's push target is
	 * left alone, and a unit being pushed does not pull the unit lying ahead in the push
	 * direction.
	 */
	private void pushNeighbors() {
		// blocked is recomputed from scratch on each call.
		this.blocked = false;
		if (this.stateTimer > 0) {
			return;
		}
		if (!this.isIdle()) {
			return;
		}
		for (int i = 0; i < 4; ++i) {
			final int row = this.tileX + PathFinder.DY[i];
			final int col = this.tileY + PathFinder.DX[i];
			final ElementList cellOccupants;
			if ((cellOccupants = this.world.getCellOccupants(row, col)) != null) {
				for (int j = 0; j < cellOccupants.size(); ++j) {
					final Unit neighbor;
					if ((neighbor = (Unit) cellOccupants.elementAt(j)) != this.world.hero.pushTarget) {
						if (neighbor.stateTimer <= 0) {
							if (neighbor.isIdle()) {
								if (neighbor.kind == 5) {
									if (this.variant == neighbor.variant) {
										neighbor.moveDx = PathFinder.DY[i];
										neighbor.moveDy = PathFinder.DX[i];
										neighbor.moveSteps = 0;
										if (neighbor.world.advanceEntity(neighbor) && neighbor.pushMode < Unit.climbUpState) {
											neighbor.pushMode = Unit.climbUpState;
										} else {
											this.world.occupyCells(neighbor, neighbor.moveDx, neighbor.moveDy);
										}
									} else {
										neighbor.blocked = true;
										this.blocked = true;
									}
								}
							}
						}
					}
				}
			}
		}
		for (int k = 0; k < 4; ++k) {
			final int farRow = this.tileX + PathFinder.DY[k] + PathFinder.DY[k];
			final int farCol = this.tileY + PathFinder.DX[k] + PathFinder.DX[k];
			final ElementList cellOccupants;
			if ((cellOccupants = this.world.getCellOccupants(farRow, farCol)) != null) {
				for (int l = 0; l < cellOccupants.size(); ++l) {
					final Unit neighbor;
					if ((neighbor = (Unit) cellOccupants.elementAt(l)) != null) {
						if (neighbor != this.world.hero.pushTarget) {
							if (neighbor.stateTimer <= 0) {
								if (neighbor.isIdle()) {
									if (neighbor.kind == 5) {
										if (this.variant != neighbor.variant) {
											if (this != this.world.hero.pushTarget || this.world.hero.moveDx != PathFinder.DY[k]
													|| this.world.hero.moveDy != PathFinder.DX[k]) {
												neighbor.moveDx = -PathFinder.DY[k];
												neighbor.moveDy = -PathFinder.DX[k];
												neighbor.moveSteps = 0;
												if (neighbor.world.advanceEntity(neighbor)
														&& neighbor.pushMode < Unit.climbUpState) {
													neighbor.pushMode = Unit.climbUpState;
												} else {
													this.world.occupyCells(neighbor, neighbor.moveDx, neighbor.moveDy);
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Runs the kind's reaction after a move or while idle; flag6 units then bob, or hide when the
	 * focused actor reaches their tile.
	 */
	private void updateBehavior() {
		switch (this.kind) {
		case 18:
			this.tryAttackAction();
			break;
		case 21:
			this.chase();
			break;
		case 5:
			this.pushNeighbors();
			break;
		case 14:
			this.checkTrap();
			break;
		case 15:
			this.aimAtNeighbor();
			break;
		}
		if (this.world.itemTypes[this.typeIndex].hasFlag6()) {
			final Unit focusedActor;
			if ((focusedActor = this.world.game.getFocusedActor()).tileY == this.tileY
					&& focusedActor.tileX == this.tileX) {
				this.setVisible(false);
				return;
			}
			// bobOffset moves 5 per call between 0 and 30, pausing one call at each end: 0, 5, up
			// to 30, 30, 25, down to 0, 0, so one cycle is 14 calls.
			if (this.bobDown) {
				if (this.bobOffset < 30) {
					this.bobOffset += 5;
				} else {
					this.bobDown = false;
				}
			} else if (this.bobOffset > 0) {
				this.bobOffset -= 5;
			} else {
				this.bobDown = true;
			}
			this.posZ = this.world.surfaceHeight(this.posX, this.posY) + this.bobOffset;
			this.dirty = true;
		}
	}

	/**
	 * Kind 18 starts an attack on frames where Clock.frame % 100 is 25, at most once per 100
	 * frames, if idle, pathless and not falling or already attacking.
	 */
	private void tryAttackAction() {
		if (this.active && this.isActive() && this.world.game.assets.isPlaying() && this.isIdle()
				&& (this.path == null || this.path.isEmpty()) && this.actionName != "FALLDOWN"
				&& this.actionName != "ATK" && Clock.frame % 100 == 25) {
			this.setAction("ATK_PRE", false);
		}
	}

	/**
	 * Returns true when a script for event eventId was queued, which also stops the unit and closes the
	 * dialog. If evaluateEvent passed and ActionRunner.anyPositive is set, one unit of counter 1
	 * is spent.
	 */
	private boolean affect(final Unit target, final byte eventId, final ActionRunner actionRunner) {
		if (target == null || target.disabled) {
			return false;
		}
		boolean queued;
		if (target.evaluateEvent(eventId, actionRunner)) {
			queued = target.queueScript(eventId, true, actionRunner);
			if (ActionRunner.anyPositive) {
				this.world.game.changeEnergy(1, -1);
			}
		} else {
			queued = target.queueScript(eventId, false, actionRunner);
		}
		// stopMove runs on this unit, the one that triggered the event, not on target.
		if (queued) {
			this.stopMove(true);
			this.world.game.onScriptStarted(actionRunner);
		}
		return queued;
	}

	public final boolean isPhase(final int phase) {
		if (this.phase == phase) {
			return true;
		}
		return false;
	}

	public final boolean hasTag(final int tag) {
		if (this.tag == tag) {
			return true;
		}
		return false;
	}

	static {
		actionNames = new String[] { "STAND", "WALK", noAction = null, "PUSH", "PUT_ITEM", "BOMBED", "CLIMB_UP",
				"CLIMB_DN", "KILL_PRE", "KILL", "KILLED", "DUN", "DUN_FINISH", "OPEN", "OPEN_FINISH", "TOSKY", "SKY",
				"ATK_PRE", "ATK", "ATKED", "TOFLO", "FALLDOWN", "FDUP" };
		// Teams 2 to 5 share one mesh path.
		meshPaths = new String[] { "/res/N1/N1", "/res/boss/boss", "/res/N2/N2", "/res/N2/N2", "/res/N2/N2",
				"/res/N2/N2" };
		imagePaths = new String[] { "/res/Michael.png", "/res/jack.png", "/res/guard.png", null, null,
				"/res/Aretha.png" };
		imageCache = new Image[Unit.imagePaths.length];
		Unit.variantUvs = new short[][] { null, null };
		// pushState must stay above climbUpState, since checks such as pushMode < climbUpState and
		// pushMode < pushState rely on that order.
		Unit.climbUpState = 1;
		Unit.pushState = 2;
	}
}
