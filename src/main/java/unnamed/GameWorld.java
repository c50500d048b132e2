/*
 * Holds one level's tile grid and the units on it. load reads the grid, tile types, textures, item
 * definitions and units from a stream, and the other methods then query and update per-cell state.
 * Each cell keeps an occupant list, a one-unit reservation, twelve wall flags, a marker timer and,
 * when tiled, a height plane; throughout, a unit's tileX is its row and tileY its column. Movement
 * code asks canMoveInto, advanceEntity or isBlocked, then commits with moveEntity, slideEntity or
 * settleEntity, which shift the unit's tile and keep the occupant lists, reservations and wall
 * flags in step. Each update culls and draws through the quadtree, updates and draws the hero,
 * submits explosions, dust and falling shots, and flushes the TerrainRenderer; render then draws
 * its layers with the hit animations between them. load must run first because every grid array is
 * created there, and clearTransientLists rebuilds all cell state and the quadtree from the units.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import zewq.LQMIDlet;

public final class GameWorld {
    /**
     * Resource paths for the mesh files loaded near the end of load; their index counts are added
     * to the renderer's budget for the floor texture slot.
     */
    public static String PATH_T1 = "/res/com_T1.lq3d";
    public static String PATH_T2 = "/res/com_T2.lq3d";
    public static String PATH_ZDZD = "/res/zdzd.lq3d";
    public static String PATH_DC = "/res/DC.lq3d";
    /**
     * In this class, Zdzd marks the shooting target (shootTo), Dc draws cell markers and type-1
     * shots, and the water mesh draws the falling type-0 shot; T1 and T2 are only loaded and
     * counted into the renderer budget here.
     */
    public TriMesh terrainModelT1;
    public TriMesh terrainModelT2;
    public TriMesh terrainModelZdzd;
    public TriMesh terrainModelDc;
    public TriMesh waterModel;
    public short[] vertexBufferA;
    public short[] vertexBufferB;
    public short[] effectVertices;
    public short[] shotVertices;
    public short[] waterVertices;
    /**
     * load continues only when this reads 0; any other value returns before any grid array is
     * created, so isTerrainReady stays false on a first load.
     */
    public int formatVersion;
    /**
     * Read with readByte, so each of these is signed and limited to -128..127; isTerrainReady
     * requires both grid sizes to be positive.
     */
    public byte gridRows;
    public byte gridCols;
    public byte cellWidth;
    public byte cellDepth;
    /**
     * Three plane coefficients per cell, read only for tiled cells that are not flat;
     * surfaceHeight uses them with a vertex from vertexCache.
     */
    public float[][][] planes;
    /**
     * Index into tileTypes per cell; a negative value means the cell has no tile, and the
     * tile-flag checks skip such cells.
     */
    public short[][] tileIndices;
    /**
     * Recomputed in clearTransientLists from each tile's flag5. canMoveInto and advanceEntity
     * refuse these cells, and slideEntity makes a pushed unit sink when it lands on one.
     */
    public boolean[][] cellBlocked;
    public Animation[] tileTypes;
    /**
     * Units listed here are hit by explodeAt when they stand within one cell of the blast with no
     * wall in between; clearTransientLists empties the list.
     */
    public ElementList sunkUnits = new ElementList();
    /**
     * Twelve values per tiled cell, converted with Assets.toFixed when read. surfaceHeight uses
     * [0..2] as a point on the plane and [2] alone as the height of a flat cell.
     */
    public short[][][] vertexCache;
    public boolean[][][] wallMask;
    public ElementList[][] cellOccupants;
    /**
     * True for a flat tiled cell. surfaceHeight then returns the cached height without solving the
     * plane, and isCellWalkable reports the value directly.
     */
    public boolean[][] cellFree;
    /**
     * Set so that the grid is centred on the world origin: with 10 columns of width 20, originX is
     * -100 and the columns span -100..100.
     */
    public float originX;
    public float originZ;
    /**
     * {minX, minZ, maxX, maxZ} of the grid in world units, filled by load.
     */
    public float[] bounds = new float[]{0, 0, 0, 0};
    public Surface[] textures;
    public ItemDef[] itemTypes;
    public Unit[] entities;
    /**
     * One flag per entry of entities, reset to false at the start of each update before the
     * quadtree cull.
     */
    public boolean[] updatedThisFrame;
    public QuadTreeNode spatialRoot;
    public Unit hero;
    public Unit target;
    public TerrainRenderer renderer;
    public GameCanvas game;
    /**
     * One reserving unit per cell, written by occupyCells and cleared by vacateCells and
     * clearTransientLists. isBlockedFor refuses a cell reserved by another unit that is active and
     * an obstacle.
     */
    public Unit[][] default_cellOwner;
    /**
     * Marker timer per cell: 0 means none, setCellHazard starts it at 1, updateCellTimer counts it
     * up to 31 and then leaves it there, and any value above 30 counts as finished for
     * hasActiveEntity.
     */
    public byte[][] cellShotState;
    public short[][] cellShotHeight;
    /**
     * {row, column, height} of the current shooting target, set by shootTo; while hasTarget is
     * true, isHazardAt never reports this cell.
     */
    public short[] targetCell = new short[]{0, 0, 0};
    public boolean hasTarget = false;
    /**
     * Twelve-entry vertex buffer that Unit.setBoxVertices fills for the explosion sprite in
     * updateExplosions.
     */
    public short[] effectTexIndices = new short[12];
    /**
     * Accumulates deltaTime in update; each time it passes 100, every tile type advances its
     * animation one step and 100 is taken off.
     */
    public int tickCounter;
    public Rotation camera = Assets.newTransform();
    /**
     * Dust records are {x, y, z, age}; updateDustEffects drops each record after twelve frames.
     */
    public ElementList dustEffects = new ElementList(20);
    /**
     * explosions holds {row, col, height, age}, heroEffects holds int {x, y, height, frame} for
     * the hit animation, and pendingShots holds {row, col, height, speed or age, type}.
     */
    public ElementList
            explosions = new ElementList(10),
            heroEffects = new ElementList(10),
            pendingShots = new ElementList(10);
    /**
     * Hit animation model, its shared transform and its action, loaded at the end of load. render
     * reuses the single action and transform for every record in heroEffects.
     */
    private Scene modelSlime;
    private Rotation modelSlimeToFrameMatrix;
    private Action actSlime;
    /**
     * Texture slots read from the stream in load. floorTexIndex draws the terrain markers,
     * topFlatTexIndex the falling shot, and tileTexIndex and grayTexIndex are aliased into
     * overlayTexIndex and shadowTexIndex.
     */
    public byte
            floorTexIndex,
            topFlatTexIndex,
            grayTexIndex,
            tileTexIndex;
    public short
            tileTextureCols,
            tileTextureRows;
    /**
     * Extra slots placed right after all loaded textures; load computes them from the texture
     * counts.
     */
    public byte
            groundTexIndex,
            blendTexIndex,
            overlayTexIndex,
            shadowTexIndex,
            pinkTexIndex;
    /**
     * Created on the first findPath call and reused afterwards.
     */
    public PathFinder pathFinder;

    /**
     * True when the step cannot be taken. Out-of-grid cells are blocked, and the bounds test comes
     * first because isBlockedFor and isWallBetween index the arrays without checking. The wall
     * test looks at the target cell's edge facing the step direction.
     */
    public final boolean isBlocked(Unit unit, int row, int col, int deltaRow, int deltaCol) {
        if (isBounds(row, col) && !isBlockedFor(unit, row, col) && !isWallBetween(row, col, deltaRow, deltaCol)) {
            return false;
        }
        return true;
    }

    /**
     * True only when the target cell is in the grid, is blocked or walled for this step, and
     * carries a high-obstacle flag (slot 5 or 11 of wallMask). An open cell gives false because
     * there is nothing to climb.
     */
    public final boolean canClimb(Unit unit, int row, int col, int deltaRow, int deltaCol) {
        if (!isBounds(row, col)) {
            return false;
        }
        if (!isBlockedFor(unit, row, col) && !isWallBetween(row, col, deltaRow, deltaCol)) {
            return false;
        }
        if (!wallMask[row][col][5] && !wallMask[row][col][11]) {
            return false;
        }
        return true;
    }

    /**
     * Decides whether the unit's pending step (moveDx, moveDy) may go ahead. While pushing
     * (pushMode equals Unit.pushState with a push target), the destination is measured from the
     * pushed unit's tile, because that unit moves first.
     */
    public final boolean canMoveInto(Unit unit) {
        // A push target that can no longer be pushed stops the move before anything else is
        // checked.
        if (unit.pushTarget != null && !unit.pushTarget.isPushable()) {
            return false;
        }
        Unit base;
        if (unit.pushMode != Unit.pushState || unit.pushTarget == null) {
            base = unit;
        } else {
            base = unit.pushTarget;
        }
        int targetX = base.tileX + unit.moveDx;
        int targetY = base.tileY + unit.moveDy;
        if (!isBounds(targetX, targetY)) {
            return false;
        }
        // An ordinary unit that is not pushing and whose kind is not a special pair may enter any
        // cell when its base is solid, and is refused on cellBlocked cells. Pushing units and
        // special-pair kinds may step only onto hazard cells.
        if (unit.pushTarget == null && !ArrayCodec.isSpecialPair(unit.kind)) {
            if (base.isSolid()) {
                return true;
            }
            if (cellBlocked[targetX][targetY]) {
                return false;
            }
        } else if (!isHazardAt(targetX, targetY)) {
            return false;
        }
        // An open destination succeeds at once, and a climbing unit switches to its climb-down
        // action when it is allowed to change action.
        if (!isBlocked(base, targetX, targetY, unit.moveDx, unit.moveDy)) {
            if (unit.climbMode == Unit.pushState && unit.canChangeAction()) {
                unit.setAction("CLIMB_DN", false);
            }
            return true;
        }
        // A blocked destination is still allowed for a climbing unit when the first interactable
        // occupant is low enough. For example, a climbTarget of height 40 allows an occupant of
        // height 55, because 60 >= 55. getCellOccupants cannot return null here, since the cell
        // was bounds-checked above.
        if (unit.climbMode == Unit.pushState) {
            ElementList occupants = getCellOccupants(targetX, targetY);

            for (int i = 0; i < occupants.size(); i++) {
                Unit actor = ((Unit) occupants.elementAt(i));
                if (actor.canInteract()) {
                    // only the first climbable unit in the cell decides
                    if (unit.climbTarget.height + 20.0F >= actor.height) {
                        return true;
                    }
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Returns true only when the step should become a push, and in that case stores the pushed
     * unit in pushTarget. A false result that leaves moveDx and moveDy set means the step is free.
     * A false result that zeroes them means the unit stops. Units off the grid, units not moving
     * and solid units give false without any change.
     */
    public final boolean advanceEntity(Unit unit) {
        if (unit.tileX < 0 || unit.tileY < 0) {
            return false;
        }

        if (unit.moveDx == 0 && unit.moveDy == 0) {
            return false;
        }

        if (unit.isSolid()) {
            return false;
        }

        int cx = unit.tileX + unit.moveDx;
        int cy = unit.tileY + unit.moveDy;

        // Out of bounds, a cellBlocked cell or a wall on the facing edge zeroes the move at the
        // end of the method.
        if (isBounds(cx, cy) && !cellBlocked[cx][cy] && !isWallBetween(cx, cy, unit.moveDx, unit.moveDy)) {
            if (isBlockedFor(unit, cx, cy)) {
                // A wall line between the two cells skips the push search, and the move is zeroed.
                if (!isLineBlocked(unit.tileX, unit.tileY, cx, cy)) {
                    ElementList
                            occupants = getCellOccupants(cx, cy);
                    boolean keyHeld = ControlFlags.isHeld(unit.heldKey), controlled = game.isPlayerControlled(unit);
                    for (int i = 0; i < occupants.size(); i++) {
                        Unit other = (Unit) occupants.elementAt(i);
                        // Takes the first pushable occupant other than the unit, but only while
                        // the unit's key is held. Occupants visited before it get onBlocked when
                        // the game controls the unit.
                        if (other != unit && keyHeld && other.isPushable()) {
                            unit.pushTarget = other;
                            return true;
                        }
                        if (controlled) {
                            other.onBlocked();
                        }
                    }
                }
                unit.moveDy = 0;
                unit.moveDx = 0;
            }
            return false;
        }
        unit.moveDy = 0;
        unit.moveDx = 0;
        return false;
    }

    /**
     * Snaps the unit to the centre of the cell under its world position. For example, with
     * cellWidth 20 and originX -100, posX -55 gives column 2.25, truncated to 2, and a new posX of
     * -50. There is no bounds check, so the position must lie inside the grid. Any footprint the
     * unit had is cleared first, and afterwards it is listed in that one cell only.
     */
    public final void placeOnGrid(Unit unit) {
        refreshOccupancy(unit, false);
        float exactRow = worldToRow(unit.posY), exactCol = worldToCol(unit.posX);
        int col = (int) exactCol, row = (int) exactRow;
        setCellEntry(unit, true, row, col);
        // Slot 6 is the whole-cell flag of the second wall group, so the cell now counts as walled
        // in isBlockedFor.
        wallMask[row][col][1 + 5] = true;
        // The height is read after snapping, so it is the ground height at the cell centre.
        unit.posX = colToWorldX(col);
        unit.posY = rowToWorldY(row);
        unit.posZ = surfaceHeight(unit.posX, unit.posY);
        unit.dirty = true;
    }

    /**
     * Reverses placeOnGrid for the cell under the unit's current position. The footprint is
     * re-marked afterwards while the unit is still active, which can list it in that cell again.
     */
    public final void removeFromGrid(Unit unit) {
        float exactRow = worldToRow(unit.posY), exactCol = worldToCol(unit.posX);
        int col = (int) exactCol, row = (int) exactRow;
        setCellEntry(unit, false, row, col);
        wallMask[row][col][1 + 5] = false;
        refreshOccupancy(unit, unit.isActive());
    }

    /**
     * Ends a step onto another unit. The footprint and wall flags are cleared while the unit still
     * stands on its old tile, and only then is it marked as climbing. After that, refreshOccupancy
     * skips it and its footprint stays off the grid.
     */
    public final void settleEntity(Unit unit) {
        markOccupiedCells(unit, false);
        markWallFlags(unit, 6, false);
        unit.climbMode = Unit.pushState;
        unit.tileX += unit.moveDx;
        unit.tileY += unit.moveDy;
        unit.moveDy = 0;
        unit.moveDx = 0;
        if (unit.canChangeAction()) {
            unit.setAction(unit.idleAction(), false);
        }
    }

    /**
     * Completes an ordinary step. The reservation on the destination is cleared first, while tileX
     * and tileY still point at the old tile, because vacateCells adds the move to them. The unit
     * then leaves climbing and is marked at its new tile.
     */
    public final void moveEntity(Unit unit, int moveX, int moveY) {
        vacateCells(unit, moveX, moveY);
        unit.tileX += moveX;
        unit.tileY += moveY;
        unit.climbTarget = null;
        unit.climbMode = 0;
        markOccupiedCells(unit, true);
        markWallFlags(unit, 6, true);
        if (unit.canChangeAction()) {
            unit.setAction(unit.idleAction(), false);
        }
        addWaterDust(unit);
        markCellHazard(unit);
    }

    /**
     * Completes a sliding step. A climbing unit is carried across to the new cell and stays on top
     * of its first interactable occupant. When the new cell has none, it drops to the ground and
     * is marked on the grid again.
     */
    public final void slideEntity(Unit unit, int moveX, int moveY) {
        if (unit.climbMode == Unit.pushState) {
            unit.tileX += moveX;
            unit.tileY += moveY;
            unit.climbTarget = null;
            // The tile was just moved inside the grid by a prior check, so the occupant list is
            // assumed non-null here.
            ElementList occupants = getCellOccupants(unit.tileX, unit.tileY);
            for (int i = 0; i < occupants.size(); i++) {
                Unit actor = ((Unit) occupants.elementAt(i));
                if (actor.canInteract()) {
                    unit.climbTarget = actor;
                    unit.posZ = surfaceHeight(unit.posX, unit.posY) + unit.climbTarget.height;
                    break;
                }
            }
            if (unit.climbTarget == null) {
                unit.climbMode = 0;
                unit.posZ = surfaceHeight(unit.posX, unit.posY);
                markOccupiedCells(unit, true);
                markWallFlags(unit, 6, true);
                if (unit.canChangeAction()) {
                    unit.setAction(unit.idleAction(), false);
                }
            }
            addWaterDust(unit);
            markCellHazard(unit);
            return;
        }

        // For a unit that is not climbing, the reservation is cleared against the old tile, the
        // footprints and walls of the unit and its push target are cleared, both tiles are
        // shifted, and then everything is marked again. Clearing after the shift would leave flags
        // set on the old cells.
        vacateCells(unit, moveX, moveY);

        markOccupiedCells(unit, false);
        if (unit.pushMode == Unit.pushState && unit.pushTarget != null) {
            markOccupiedCells(unit.pushTarget, false);
        }
        markWallFlags(unit, 6, false);
        if (unit.pushMode == Unit.pushState && unit.pushTarget != null) {
            markWallFlags(unit.pushTarget, 6, false);
        }

        unit.tileX += moveX;
        unit.tileY += moveY;
        if (unit.pushMode == Unit.pushState && unit.pushTarget != null) {
            unit.pushTarget.tileX += moveX;
            unit.pushTarget.tileY += moveY;
        }

        markOccupiedCells(unit, true);
        if (unit.pushMode == Unit.pushState && unit.pushTarget != null) {
            markOccupiedCells(unit.pushTarget, true);
        }
        markWallFlags(unit, 6, true);

        addWaterDust(unit);
        markCellHazard(unit);

        if (unit.pushMode == Unit.pushState && unit.pushTarget != null) {
            markWallFlags(unit.pushTarget, 6, true);
            // A pushed unit that lands on a cellBlocked cell sinks.
            if (cellBlocked[unit.pushTarget.tileX][unit.pushTarget.tileY]) {
                unit.pushTarget.sink();
            }
            addWaterDust(unit.pushTarget);
            markCellHazard(unit.pushTarget);
        }
    }

    /**
     * Reserves the destination cell, the unit's tile plus the move, and the push target's
     * destination when pushing. A zero move, or a destination off the grid, reserves nothing, and
     * the second case also skips the push target.
     */
    public final void occupyCells(Unit unit, int moveX, int moveY) {
        if (moveX == 0 && moveY == 0) {
            return;
        }

        if (!isBounds(unit.tileX + moveX, unit.tileY + moveY)) {
            return;
        }

        default_cellOwner[unit.tileX + moveX][unit.tileY + moveY] = unit;
        if (unit.pushMode == Unit.pushState && unit.pushTarget != null) {
            if (isBounds(unit.pushTarget.tileX + moveX, unit.pushTarget.tileY + moveY)) {
                default_cellOwner[unit.pushTarget.tileX + moveX][unit.pushTarget.tileY + moveY] = unit.pushTarget;
            }
        }
    }

    /**
     * Clears the same reservations that occupyCells sets. It must be called before tileX and tileY
     * are advanced, because it adds the move to the current tile.
     */
    public final void vacateCells(Unit unit, int moveX, int moveY) {
        if (moveX == 0 && moveY == 0) {
            return;
        }

        if (!isBounds(unit.tileX + moveX, unit.tileY + moveY)) {
            return;
        }

        default_cellOwner[unit.tileX + moveX][unit.tileY + moveY] = null;
        if (unit.pushMode == Unit.pushState && unit.pushTarget != null) {
            if (isBounds(unit.pushTarget.tileX + moveX, unit.pushTarget.tileY + moveY)) {
                default_cellOwner[unit.pushTarget.tileX + moveX][unit.pushTarget.tileY + moveY] = null;
            }
        }
    }

    /**
     * Climbing units keep no footprint on the grid, so they are skipped for both marking and
     * clearing.
     */
    public final void refreshOccupancy(Unit unit, boolean mark) {
        if (unit.climbMode == Unit.pushState) {
            return;
        }

        markOccupiedCells(unit, mark);
        markWallFlags(unit, 6, mark);
    }

    public GameWorld(GameCanvas game) {
        this.game = game;
    }

    /**
     * Does nothing until a grid is loaded.
     */
    public final void findPath(Unit unit, int startRow, int startCol, int goalRow, int goalCol) {
        if (!isTerrainReady()) {
            return;
        }

        if (pathFinder == null) {
            pathFinder = new PathFinder(this);
        }
        pathFinder.findPath(unit, startRow, startCol, goalRow, goalCol);
    }

    /**
     * Only water cells get a dust record, placed at the cell centre at height 0 with age 0.
     * Despite its name, it reuses the dust list and is drawn by updateDustEffects.
     */
    private void addShadowSprite(int row, int col) {
        if (!isCellWater(row, col)) {
            return;
        }
        short[] shadowData = new short[]{(short) colToWorldX(col), (short) rowToWorldY(row), 0, 0};
        dustEffects.addElement(shadowData);
    }

    /**
     * Resets the cell's marker timer and makes every occupant that is dropping take a hit;
     * out-of-grid cells are ignored.
     */
    public final void clearCell(int row, int col) {
        if (!isBounds(row, col)) {
            return;
        }
        cellShotState[row][col] = 0;

        ElementList list = cellOccupants[row][col];
        Vector drops = new Vector(5);
        // collect first: taking a hit may change the cell's list
        for (int i = 0; i < list.size(); i++) {
            Unit occupant = (Unit) list.elementAt(i);
            if (occupant.isDropping()) {
                drops.addElement(occupant);
            }
        }

        for (int i = 0; i < drops.size(); i++) {
            ((Unit) drops.elementAt(i)).takeHit();
        }
        drops.removeAllElements();
    }

    /**
     * Kind 5 and units standing on another unit never start a marker.
     */
    private void markCellHazard(Unit ent) {
        if (5 == ent.kind || ent.climbTarget != null) {
            return;
        }
        setCellHazard(ent.tileX, ent.tileY, ent.posZ);
    }

    /**
     * Starts a marker only on an unmarked, tiled cell whose tile type has flag14, and records the
     * unit's height truncated to short for updateCellTimer.
     */
    private void setCellHazard(int row, int col, float posZ) {
        if (!isBounds(row, col)) {
            return;
        }

        if (cellShotState[row][col] >= 1) {
            return;
        }
        if (tileIndices[row][col] < 0) {
            return;
        }
        if (!tileTypes[tileIndices[row][col]].hasFlag14()) {
            return;
        }
        cellShotState[row][col] = 1;
        cellShotHeight[row][col] = (short) posZ;
    }

    /**
     * True when the cell's marker has finished (above 30) or an occupant is high-dropping;
     * isBlockedFor uses this to turn some actors away.
     */
    public final boolean hasActiveEntity(int row, int col) {
        if (!isBounds(row, col)) {
            return false;
        }

        if (cellShotState[row][col] > 30) {
            return true;
        }
        ElementList list = cellOccupants[row][col];
        for (int i = 0; i < list.size(); i++) {
            Unit occupant = (Unit) list.elementAt(i);
            if (occupant.isHighDropping()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws the marker mesh for one cell and advances its timer. There is no bounds check. Trace
     * for a stored height h: state 1 draws at h-45, state 3 at h-30, and state 30 at h-30 before
     * becoming 31; from then on it is drawn at h and no longer changes.
     */
    public final void updateCellTimer(int row, int col) {
        if (cellShotState[row][col] < 1) {
            return;
        }
        float height, worldX = colToWorldX(col), worldY = rowToWorldY(row);
        if (cellShotState[row][col] > 30) {
            height = cellShotHeight[row][col];
        } else {
            height = cellShotHeight[row][col] - 45;
            // every third tick the marker is raised, so it flickers
            if (cellShotState[row][col] % 3 == 0) height += 15;

            cellShotState[row][col]++;
        }

        shotVertices = terrainModelDc.translateVertices((int) worldX, (int) worldY, (int) height, shotVertices);
        renderer.submit(shotVertices, terrainModelDc.uvs, null, floorTexIndex);
    }

    /**
     * Solid units raise no dust. A climbing unit tests the item type of the unit it stands on, so
     * climbTarget must be set whenever climbMode equals Unit.pushState.
     */
    public final void addWaterDust(Unit ent) {
        if (ent.isSolid()) {
            return;
        }
        boolean onWater;
        if (ent.climbMode == Unit.pushState) {
            onWater = itemTypes[ent.climbTarget.typeIndex].isWater();
        } else {
            onWater = isCellWater(ent.tileX, ent.tileY);
        }
        if (!onWater) {
            return;
        }
        short[] dust = new short[]{(short) ent.posX, (short) ent.posY, (short) ent.posZ, 0};
        dustEffects.addElement(dust);
    }

    /**
     * Each record is drawn as a 100-unit-wide square, 32 units above its height. Its age divided
     * by 3 picks one of four quads, so ages 0..11 play frames 0..3. When a record is removed, the
     * index is not advanced, because the next record moves into slot i.
     */
    private void updateDustEffects() {
        if (dustEffects.isEmpty()) {
            return;
        }
        float halfSize = 50;
        for (int i = 0; i < dustEffects.size(); ) {
            short[] dust = (short[]) dustEffects.elementAt(i);
            if (dust[3] >= 12) {
                dustEffects.removeElementAt(i);
                continue;
            }

            Unit.setBoxVertices(GameCanvas.spriteCells,
                    dust[0],
                    dust[1],
                    dust[2] + 32,
                    halfSize,
                    halfSize);
            renderer.submit(
                    GameCanvas.spriteCells,
                    GameCanvas.topFaceQuads[dust[3] / 3],
                    null,
                    overlayTexIndex);
            dust[3]++;

            i++;
        }
    }

    /**
     * Both sizes are 0 before load and stay 0 if the format version is not 0.
     */
    private boolean isTerrainReady() {
        return gridCols > 0 && gridRows > 0;
    }

    /**
     * Cells outside the grid, untiled cells and an unloaded grid all count as walkable; only tiled
     * cells report cellFree.
     */
    public final boolean isCellWalkable(int row, int col) {
        if (!isTerrainReady() || !isBounds(row, col) || tileIndices[row][col] < 0) {
            return true;
        }
        return cellFree[row][col];
    }

    /**
     * Finds the cell by truncating the offset from the origin, so positions just below the origin
     * (offset -0.5 cells) fall into cell 0. A sloped cell solves a*x + b*y + c*z + d = 0 with d
     * taken from its cached vertex. For example, a plane (0, 1, 2) through (0, 0, 10) gives d =
     * -20, and y = 4 gives z = 8. Out-of-grid points, untiled cells and planes with c == 0 give 0.
     */
    public final float surfaceHeight(float x, float y) {
        if (isTerrainReady()) {
            short[] cell;
            int row = (int) ((y - originZ) / cellDepth);
            int col = (int) ((x - originX) / cellWidth);
            if (isBounds(row, col) && tileIndices[row][col] >= 0) {
                cell = vertexCache[row][col];
                if (cellFree[row][col]) {
                    return cell[2];
                }
                float[] plane = this.planes[row][col];
                if (plane[2] != 0) {
                    // solve the cell's plane equation for the height
                    float planeD = -(plane[0] * cell[0] + plane[1] * cell[1] + plane[2] * cell[2]);
                    float z = -(x * plane[0] + y * plane[1] + 0.0F + planeD);
                    z /= plane[2];
                    return z;
                }
            }
        }
        return 0;
    }

    /**
     * Reads one level in a fixed order: the format version, tile types, grid size and cells,
     * texture indices and paths, item definitions, then units. After that it loads the fixed
     * meshes, builds the renderer and finally rebuilds the transient cell state. The stream must
     * follow exactly this layout, since nothing is length-prefixed apart from the counts read
     * here.
     */
    public final void load(DataInputStream d) throws Exception {
        formatVersion = d.readInt();
        if (formatVersion != 0) {
            return;
        }
        tileTextureCols = d.readShort();
        tileTextureRows = d.readShort();
        int tileTypeCount;
        tileTypeCount = d.readInt();
        tileTypes = new Animation[tileTypeCount];
        Clock.tick();
        for (int j = 0; j < tileTypeCount; j++) {
            tileTypes[j] = new Animation();
            tileTypes[j].load(d, tileTextureCols, tileTextureRows);
        }
        Clock.tick();
        gridRows = d.readByte();
        gridCols = d.readByte();
        cellWidth = d.readByte();
        cellDepth = d.readByte();
        // The grid is centred on the origin: 10 rows of depth 20 give originZ -100 and bounds[3]
        // 100.
        originX = -gridCols * cellWidth * 0.5f;
        originZ = -gridRows * cellDepth * 0.5f;
        bounds[0] = originX;
        bounds[1] = originZ;
        bounds[2] = bounds[0] + gridCols * cellWidth;
        bounds[3] = bounds[1] + gridRows * cellDepth;
        planes = new float[gridRows][gridCols][3];
        wallMask = new boolean[gridRows][gridCols][12];
        cellOccupants = new ElementList[gridRows][gridCols];
        default_cellOwner = new Unit[gridRows][gridCols];
        cellFree = new boolean[gridRows][gridCols];
        tileIndices = new short[gridRows][gridCols];
        cellBlocked = new boolean[gridRows][gridCols];
        vertexCache = new short[gridRows][gridCols][12];
        cellShotState = new byte[gridRows][gridCols];
        cellShotHeight = new short[gridRows][gridCols];
        Clock.tick();
        for (int row = 0; row < gridRows; row++) {
            for (int col = 0; col < gridCols; col++) {
                cellOccupants[row][col] = new ElementList();
                tileIndices[row][col] = d.readShort();
                // Untiled cells read nothing beyond the tile index; flat cells skip the three
                // plane floats but still read their twelve vertex values.
                if (tileIndices[row][col] >= 0) {
                    cellFree[row][col] = d.readBoolean();
                    if (!cellFree[row][col]) {
                        for (int j = 0; j < 3; j++) {
                            planes[row][col][j] = d.readFloat();
                        }
                    }
                    for (int k = 0; k < 12; k++) {
                        vertexCache[row][col][k] = Assets.toFixed(d.readFloat());
                    }
                }
            }
        }
        Clock.tick();
        floorTexIndex = d.readByte();
        topFlatTexIndex = d.readByte();
        grayTexIndex = d.readByte();
        tileTexIndex = d.readByte();
        byte opaqueCount = d.readByte();
        byte alphaCount = d.readByte();
        byte additiveCount = d.readByte();
        int modelCount = 0;
        // Five slots are appended after the loaded textures. For example, 3 opaque, 2 alpha and 1
        // additive textures give ground 6, blend 7, overlay 8, shadow 9, pink 10, and an array of
        // length 11.
        int total = opaqueCount + alphaCount + additiveCount;
        groundTexIndex = (byte) total;
        blendTexIndex = (byte) (total + 1);
        overlayTexIndex = (byte) (total + 2);
        shadowTexIndex = (byte) (total + 3);
        pinkTexIndex = (byte) (total + 4);
        total += 5;
        textures = new Surface[total];
        int[] surfaceFormats = new int[total];
        int[] surfaceTypes = new int[total];
        Clock.tick();
        for (int j = 0; j < opaqueCount; j++) {
            String texturePath = d.readUTF();
            textures[j] = Assets.loadSurface(0, texturePath, 0, 0, 0);
        }
        Clock.tick();
        for (int j = 0; j < alphaCount; j++) {
            String texturePath = d.readUTF();
            textures[j + opaqueCount] = Assets.loadSurface(0, texturePath, 0, 1, 0);
        }
        Clock.tick();
        for (int j = 0; j < additiveCount; j++) {
            String texturePath = d.readUTF();
            textures[j + opaqueCount + alphaCount] = Assets.loadSurface(0, texturePath, 0, 2, 0);
        }
        Clock.tick();
        Surface blendTex = Assets.loadSurface(0, "/res/com_effect.tex", 0, 3, 0);
        // Apart from blend, which is loaded from its own file, the appended slots reuse
        // already-loaded surfaces: ground is the first texture, overlay the tile texture, shadow
        // the gray one and pink the floor one.
        textures[groundTexIndex] = textures[0];
        textures[blendTexIndex] = blendTex;
        textures[overlayTexIndex] = textures[tileTexIndex];
        textures[shadowTexIndex] = textures[grayTexIndex];
        textures[pinkTexIndex] = textures[floorTexIndex];
        // Loaded textures and the pink slot get format 0, and the four slots from ground up to
        // just before pink get format 1.
        for (int j = 0; j < groundTexIndex; j++) {
            surfaceFormats[j] = 0;
        }
        for (int j = groundTexIndex; j < pinkTexIndex; j++) {
            surfaceFormats[j] = 1;
        }
        surfaceFormats[pinkTexIndex] = 0;
        Clock.tick();
        int count = d.readInt();
        itemTypes = new ItemDef[count];
        for (int j = 0; j < count; j++) {
            itemTypes[j] = new ItemDef();
            itemTypes[j].readFrom(d);
        }
        Clock.tick();
        modelCount++;
        Clock.tick();
        count = d.readInt();
        entities = new Unit[count];
        updatedThisFrame = new boolean[count];
        Clock.tick();
        // Each unit's mesh size is added to the budget of the texture slot named by its item
        // type's kind, and each unit with a model raises modelCount, which starts at 1.
        for (int j = 0; j < count; j++) {
            entities[j] = new Unit(this, d);
            surfaceTypes[itemTypes[entities[j].typeIndex].kind] += entities[j].getMeshSize();
            if (entities[j].model != null) {
                modelCount++;
            }
        }
        Clock.tick();
        terrainModelT1 = TriMesh.load(PATH_T1);
        surfaceTypes[floorTexIndex] += terrainModelT1.getIndexCount();
        Clock.tick();
        terrainModelT2 = TriMesh.load(PATH_T2);
        surfaceTypes[floorTexIndex] += terrainModelT2.getIndexCount();
        Clock.tick();
        terrainModelZdzd = TriMesh.load(PATH_ZDZD);
        surfaceTypes[floorTexIndex] += terrainModelZdzd.getIndexCount();
        Clock.tick();
        terrainModelDc = TriMesh.load(PATH_DC);
        // The marker and falling-shot meshes are counted ten times over, while the ground, blend,
        // overlay and shadow slots get fixed budgets instead.
        surfaceTypes[floorTexIndex] += terrainModelDc.getIndexCount() * 10;
        Clock.tick();
        waterModel = TriMesh.load("/res/shuij.lq3d");
        surfaceTypes[topFlatTexIndex] += waterModel.getIndexCount() * 10;
        Clock.tick();
        // Предаллокация буферов под графику террейна
        if (GameCanvas.isFirstStage(this.game.currentLevel)
                || GameCanvas.isLastStage(this.game.currentLevel)) {
            surfaceTypes[groundTexIndex] = 2692;
        } else {
            surfaceTypes[groundTexIndex] = 320;
        }
        surfaceTypes[blendTexIndex] = 200;
        surfaceTypes[overlayTexIndex] = 100;
        surfaceTypes[shadowTexIndex] = 100;

        renderer = new TerrainRenderer(textures, surfaceTypes, surfaceFormats, modelCount);
        Clock.tick();
        modelSlime = Assets.loadScene("/res/sp.mesh", "Hero");
        actSlime = Assets.openLang("/res/sp_act.lang").getEntry("sp");
        actSlime.speed = 2f;
        modelSlime.setTarget(textures[topFlatTexIndex]);
        modelSlimeToFrameMatrix = Assets.newTransform();
        Clock.tick();
        Clock.tick();
        // Must run after the units are read, since it marks their footprints and builds the
        // quadtree from them.
        clearTransientLists();
        Clock.tick();
    }

    /**
     * Requires a loaded level with hero set. Every unit is reset, then all cell state is rebuilt
     * from their reset positions.
     */
    public final void reset() {
        target = null;
        hasTarget = false;
        tickCounter = 0;
        hero.reset();
        for (int i = 0; i < entities.length; ++i) {
            entities[i].reset();
        }
        clearTransientLists();
    }

    /**
     * Stores the target and places the target marker mesh at the cell centre, truncated to int;
     * updateExplosions draws it every frame while hasTarget stays true.
     */
    public final void shootTo(int row, int col, float endHeight) {
        hasTarget = true;
        targetCell[0] = (short) row;
        targetCell[1] = (short) col;
        targetCell[2] = (short) endHeight;
        effectVertices = terrainModelZdzd.translateVertices((int) colToWorldX(targetCell[1]), (int) rowToWorldY(targetCell[0]), targetCell[2], effectVertices);
    }

    /**
     * Out-of-grid cells are ignored. A type 0 shot starts 300 units up and falls; a type 1 shot
     * keeps 60 as its height, but its drawing uses the landing height instead.
     */
    public final void queueAction(int row, int col, short actionType) {
        if (!isBounds(row, col)) return;

        short[] shot = new short[]{(short) row, (short) col, 0, 0, actionType};
        switch (actionType) {
            case 0:
                shot[2] = 300;
                break;
            case 1:
                shot[2] = 60;
                break;
            default:
                break;
        }
        pendingShots.addElement(shot);
    }

    /**
     * On the last stage, a type 0 shot is aimed at the hero's cell once every 100 frames (when
     * Clock.frame % 100 is 99), as long as the game is playing and the target is alive.
     */
    private void updatePendingShots() {
        if (GameCanvas.isLastStage(this.game.currentLevel)) {
            // ai for end level
            if (this.game.assets.isPlaying() && this.target != null && !this.target.isDisabled()) {
                if (Clock.frame % 100 == 99) {
                    queueAction(this.hero.tileX, this.hero.tileY, (short) 0);
                }
            }
        }

        if (pendingShots.isEmpty()) {
            return;
        }

        short worldY, worldX, negCellWidth;
        float landingHeight, ringHalfSize;
        Unit heroUnit = hero;
        negCellWidth = (short) -cellWidth;
        // Offsets of one cell width used to place the type 1 marker on the 3×3 block.
        short[] sizes = new short[]{negCellWidth, 0, (short) cellWidth};
        for (int i = 0; i < pendingShots.size(); ) {
            short[] shot = (short[]) pendingShots.elementAt(i);
            worldX = (short) colToWorldX(shot[1]);
            worldY = (short) rowToWorldY(shot[0]);
            // landingHeight: ground plus 3 on walkable cells, ground plus 21 elsewhere.
            landingHeight = (isCellWalkable(shot[0], shot[1]) ? 2 : 20) + 1 + surfaceHeight(worldX, worldY);
            switch (shot[4]) {
                // A type 0 shot falls with growing speed: the height drops by shot[3], which then
                // grows by 2, so 300 becomes 300, 298, 294, 288 and so on. Its ground ring is 64 +
                // 2·speed wide each side until it is within 10 of the landing height, then 100.
                case 0:
                    if (shot[2] < 10.0f + landingHeight) {
                        ringHalfSize = 100;
                    } else {
                        ringHalfSize = 64 + shot[3] * 2;
                    }
                    Unit.setBoxVertices(
                            GameCanvas.spriteCells,
                            worldX,
                            worldY,
                            landingHeight + 18,
                            ringHalfSize,
                            ringHalfSize);
                    renderer.submit(
                            GameCanvas.spriteCells,
                            GameCanvas.blockQuad,
                            null,
                            blendTexIndex);
                    // Once at or below the landing height, the speed is reset to 1 on each pass
                    // and the index is not advanced, so the same record is handled again at once.
                    // It is removed, with a hit effect and possibly an explosion, when its height
                    // falls below -10.
                    if (shot[2] <= landingHeight) {
                        shot[3] = 1;
                        if (shot[2] < -10) {
                            addHitEffect(worldX, worldY, (short) landingHeight);
                            pendingShots.removeElementAt(i);
                            if (this.target != null && !this.target.isDisabled() && (this.game.assets.isPlaying() || this.game.assets.isScripted())) {
                                triggerExplosion(shot[0], shot[1], landingHeight);
                            }
                        }
                    } else {
                        waterVertices = waterModel.translateVertices(worldX, worldY, shot[2], waterVertices);
                        renderer.submit(
                                waterVertices,
                                waterModel.uvs,
                                null,
                                topFlatTexIndex);
                        i++;
                    }
                    shot[2] -= shot[3];
                    shot[3] += 2;
                    continue;
                case 1:
                    // A type 1 shot draws the marker on every in-grid cell of the 3×3 block for
                    // its first three frames. It can hit the hero only on its first frame (age 0),
                    // if the hero stands in the block, and it is removed on the fourth frame.
                    if (shot[3] < 3) {
                        for (int dRow = -1; dRow <= 1; dRow++) {
                            for (int dCol = -1; dCol <= 1; dCol++) {
                                if (isBounds(dRow + shot[0], dCol + shot[1])) {
                                    shotVertices = terrainModelDc.translateVertices(worldX + sizes[dCol + 1], worldY + sizes[dRow + 1], (int) landingHeight, shotVertices);
                                    renderer.submit(shotVertices, terrainModelDc.uvs, null, floorTexIndex);
                                }
                            }
                        }
                        if (shot[3] < 1) {
                            if (heroUnit.tileX <= shot[0] + 1) {
                                if (heroUnit.tileX >= shot[0] - 1) {
                                    if (heroUnit.tileY <= shot[1] + 1) {
                                        if (heroUnit.tileY >= shot[1] - 1) {
                                            heroUnit.takeHit();
                                        }
                                    }
                                }
                            }
                        }
                        i++;
                    } else {
                        pendingShots.removeElementAt(i);
                    }
                    shot[3]++;
                    continue;
                default:
                    continue;
            }
        }
    }

    /**
     * Queues a hit animation at the point, starting from frame 0; nothing is queued when the
     * animation model is missing.
     */
    public final void addHitEffect(short x, short y, short height) {
        if (modelSlime == null) {
            return;
        }
        int[] effect = new int[]{x, y, height, 0};
        heroEffects.addElement(effect);
    }

    /**
     * Explosion records are {row, column, height, age}. Hits are applied only after all cells
     * have been walked.
     */
    public final void explodeAt(int row, int col, float height) {
        LQMIDlet.vibrate(100);
        short[] explosion = new short[]{(short) row, (short) col, (short) height, 0};
        explosions.addElement(explosion);
        short
                cellCol, cellRow,
                blastCol = explosion[1], blastRow = explosion[0];
        // Collects every unit before any hit, so a unit listed in several cells, or also among
        // sunkUnits, is hit once only.
        Vector applyDamage = new Vector(20);
        game.effects.play(GameCanvas.trackBomb);

        for (int i = 0; i < sunkUnits.size(); i++) {
            Unit unit = (Unit) sunkUnits.elementAt(i);
            if (unit.tileX <= blastRow + 1) {
                if (unit.tileX >= blastRow - 1) {
                    if (unit.tileY <= blastCol + 1) {
                        if (unit.tileY >= blastCol - 1) {
                            // попадание проверяем только на смежных клетках
                            if (!isLineBlocked(blastRow, blastCol, unit.tileX, unit.tileY) && !applyDamage.contains(unit)) {
                                applyDamage.addElement(unit);
                            }
                        }
                    }
                }
            }
        }

        ElementList occupants;
        for (cellRow = (short) (blastRow - 1); cellRow <= blastRow + 1; cellRow++) {
            if (cellRow < 0 || cellRow >= gridRows) {
                continue;
            }

            for (cellCol = (short) (blastCol - 1); cellCol <= blastCol + 1; cellCol++) {
                if (cellCol < 0 || cellCol >= gridCols) {
                    continue;
                }

                if (isLineBlocked(blastRow, blastCol, cellRow, cellCol)) {
                    continue;
                }

                occupants = cellOccupants[cellRow][cellCol];
                for (int i = 0, size = occupants.size(); i < size; ++i) {
                    Unit unit = (Unit) occupants.elementAt(i);
                    // Kind 4 occupants are never hit by the blast.
                    if (unit.kind == 4 || applyDamage.contains(unit)) {
                        continue;
                    }

                    applyDamage.addElement(unit);
                }

            }
        }
        for (int i = 0; i < applyDamage.size(); i++) {
            Unit unit = (Unit) applyDamage.elementAt(i);
            if (unit.takeHit()) {
                // Kind 21 counts into itemCounts[3] when takeHit returns true, kind 18 once it falls.
                if (21 == unit.kind || 18 == unit.kind && unit.stateTimer <= 0) {
                    this.game.itemCounts[3]++;
                }
            }
        }
        applyDamage.removeAllElements();

        // A second pass over a 9×9 area, again skipping cells behind a wall line, sends every kind
        // 21 occupant towards the blast cell.
        for (cellRow = (short) (blastRow - 4); cellRow <= blastRow + 4; cellRow++) {
            if (cellRow < 0 || cellRow >= gridRows) {
                continue;
            }

            for (cellCol = (short) (blastCol - 4); cellCol <= blastCol + 4; cellCol++) {
                if (cellCol < 0 || cellCol >= gridCols) {
                    continue;
                }

                if (isLineBlocked(blastRow, blastCol, cellRow, cellCol)) {
                    continue;
                }

                occupants = cellOccupants[cellRow][cellCol];
                for (int i = 0; i < occupants.size(); ++i) {
                    Unit unit = (Unit) occupants.elementAt(i);
                    if (21 == unit.kind) {
                        unit.startMoveTo(blastRow, blastCol);
                    }
                }
            }
        }
    }

    /**
     * Unlike explodeAt, this hits only the hero, with no wall-line check, and it neither vibrates
     * nor touches other units.
     */
    private void triggerExplosion(int row, int col, float height) {
        short[] explosion = new short[]{(short) row, (short) col, (short) height, 0};
        explosions.addElement(explosion);
        short
                blastCol = explosion[1], blastRow = explosion[0];
        Unit heroUnit = hero;
        game.effects.play(GameCanvas.trackBomb);

        if (heroUnit.tileX <= blastRow + 1) {
            if (heroUnit.tileX >= blastRow - 1) {
                if (heroUnit.tileY <= blastCol + 1) {
                    if (heroUnit.tileY >= blastCol - 1) {
                        // попадание проверяем только на смежных клетках
                        heroUnit.takeHit();
                    }
                }
            }
        }
    }

    /**
     * Each live explosion adds dust to its 3×3 water cells every frame, its last frame included.
     * It lasts bottomFaceQuads.length frames and its sprite is three cells wide, 1.5 cells each
     * side of the centre.
     */
    private void updateExplosions() {
        short blastCol, blastRow;
        float halfCell, halfSize;
        halfCell = 0.5f * cellWidth;

        // The shooting-target marker is drawn here each frame, ahead of the explosions.
        if (hasTarget) {
            renderer.submit(effectVertices, terrainModelZdzd.uvs, null, floorTexIndex);
        }
        halfSize = halfCell + cellWidth;
        for (int i = 0; i < explosions.size(); ) {
            short[] explosion = (short[]) explosions.elementAt(i);
            blastCol = explosion[1];
            blastRow = explosion[0];
            for (int row = blastRow - 1, col; row <= blastRow + 1; row++) {
                for (col = blastCol - 1; col <= blastCol + 1; col++) addShadowSprite(row, col);
            }
            if (explosion[3] >= GameCanvas.bottomFaceQuads.length) {
                explosions.removeElementAt(i);
                continue;
            }
            Unit.setBoxVertices(
                    effectTexIndices,
                    colToWorldX(explosion[1]),
                    rowToWorldY(explosion[0]),
                    explosion[2] + 15,
                    halfSize,
                    halfSize);
            renderer.submit(
                    effectTexIndices,
                    GameCanvas.bottomFaceQuads[explosion[3]],
                    null,
                    overlayTexIndex);
            explosion[3]++;
            i++;
        }
    }

    /**
     * Tests whether walls separate two cells. Only the bounding rectangle of the two cells is
     * used, so both diagonals of a rectangle give the same answer, and a cell compared with itself
     * is never blocked. It first checks the facing edges of the cells next to the two corners,
     * then looks for any row after the first whose cells all carry a wall across the whole column
     * span, and likewise any column across the whole row span.
     */
    public final boolean isLineBlocked(int fromRow, int fromCol, int toRow, int toCol) {
        if (fromRow == toRow && fromCol == toCol) {
            return false;
        }

        if (fromRow > toRow) {
            int swap = fromRow;
            fromRow = toRow;
            toRow = swap;
        }
        if (fromCol > toCol) {
            int swap = fromCol;
            fromCol = toCol;
            toCol = swap;
        }

        if (fromRow < toRow) {//более 1 ячейки
            if (isBounds(fromRow + 1, fromCol)) {
                if (isWallBetween(fromRow + 1, fromCol, 1, 0)) {
                    return true;
                }
            }
            if (isBounds(toRow - 1, toCol)) {
                if (isWallBetween(toRow - 1, toCol, -1, 0)) {
                    return true;
                }
            }
        }
        if (fromCol < toCol) {//более 1 ячейки
            if (isBounds(fromRow, fromCol + 1)) {
                if (isWallBetween(fromRow, fromCol + 1, 0, +1)) {
                    return true;
                }
            }
            if (isBounds(toRow, toCol - 1)) {
                if (isWallBetween(toRow, toCol - 1, 0, -1)) {
                    return true;
                }
            }
        }

        int rw;
        // The inner loop runs past toCol only when every cell in this row has a wall, and that
        // full line blocks the path.
        for (rw = fromRow + 1; rw <= toRow; rw++) {
            int col;
            for (col = fromCol; col <= toCol; col++) {
                if (!isBounds(rw, col)) {
                    break;
                }
                if (!isWallBetween(rw, col, 1, 0)) {
                    break;
                }
            }
            if (col > toCol) {
                return true;
            }
        }

        for (rw = fromCol + 1; rw <= toCol; rw++) {
            int row;
            for (row = fromRow; row <= toRow; row++) {
                if (!isBounds(row, rw)) {
                    break;
                }

                if (!isWallBetween(row, rw, 0, 1)) {
                    break;
                }
            }
            if (row > toRow) {
                return true;
            }
        }

        return false;
    }

    /**
     * Empties every effect and shot list and the sunk units. On a loaded grid it then clears each
     * cell's marker, occupants, reservation and wall flags, recomputes cellBlocked from the tile
     * flags, and marks every unit and the hero again. Tiles changed by setCellTile therefore take
     * effect on cellBlocked only here.
     */
    private void clearTransientLists() {
        dustEffects.removeAllElements();
        explosions.removeAllElements();
        heroEffects.removeAllElements();
        pendingShots.removeAllElements();
        sunkUnits.removeAllElements();
        if (!isTerrainReady()) {
            return;
        }
        for (int row = 0; row < gridRows; row++) {
            for (int col = 0; col < gridCols; col++) {
                cellShotState[row][col] = 0;
                cellBlocked[row][col] = tileIndices[row][col] >= 0 && tileTypes[tileIndices[row][col]].hasFlag5();
                cellOccupants[row][col].removeAllElements();
                default_cellOwner[row][col] = null;
                for (int j = 0; j < 12; j++) {
                    wallMask[row][col][j] = false;
                }
            }
        }

        // The quadtree spans the whole grid, but only units of the listed kinds, with an idle script,
        // or with event 5 or 6 are added to it.
        spatialRoot = new QuadTreeNode(this, null, 0, 0, gridRows - 1, gridCols - 1);
        for (int i = 0, amt = entities.length; i < amt; ++i) {
            Unit ent;
            ent = entities[i];
            markOccupiedCells(ent, true);
            markWallFlags(ent, 6, true);

            if (
                    ent.kind == 15 ||
                            ent.kind == 14 ||
                            ent.kind == 5 ||
                            ent.kind == 18 ||
                            ent.kind == 5 ||
                            ent.idleScriptRunner != null ||
                            ent.hasEvent((byte) 5) ||
                            ent.hasEvent((byte) 6)
            ) {
                spatialRoot.addIndex(i);
            }
        }
        if (hero != null) {
            markOccupiedCells(hero, true);
            markWallFlags(hero, 6, true);
        }
    }

    /**
     * Adding skips a unit that is already listed, so a cell never holds the same unit twice.
     */
    private void setCellEntry(Unit actor, boolean isAdding, int row, int col) {
        ElementList cellList = cellOccupants[row][col];
        if (isAdding) {
            if (!cellList.contains(actor)) {
                cellList.addElement(actor);
            }
        } else {
            cellList.removeElement(actor); // in theory, attempting removal of
        } // non-existimg entry is safe.
    }

    /**
     * Adds the unit to, or removes it from, the occupant list of every cell its footprint covers.
     * cellBounds holds cell offsets from (tileX, tileY): [1]..[3] are rows and [0]..[2] are columns,
     * truncated to int. A unit under 20 world units wide or deep gets a strip at most two cells
     * across instead.
     */
    private void markOccupiedCells(Unit unit, boolean isAdding) {
        float
                boundWidth = unit.bounds[2] - unit.bounds[0],
                boundDepth = unit.bounds[3] - unit.bounds[1];

        if (boundWidth < 20.0F) {
            // narrow unit: covers at most two neighbouring columns
            int lowCol, highCol;
            lowCol = highCol = unit.tileY;

            // Only one side is extended, and the high column takes priority: cellBounds[2] of 0.4
            // adds column tileY+1, while cellBounds[0] of -0.3 adds tileY-1 only when the high
            // side did not qualify.
            if (unit.cellBounds[2] > 0.25f) {
                if (highCol + 1 < gridCols) {
                    highCol++;
                }
            } else if (unit.cellBounds[0] < -0.25f && lowCol - 1 >= 0) {
                lowCol--;
            }
            // The offsets are truncated to int. For example, cellBounds of {-1.5, -0.4, 1.2, 2.7}
            // cover row offsets 0..2 and column offsets -1..1 in the full branch below.
            for (int dRow = (int) unit.cellBounds[1]; dRow <= (int) unit.cellBounds[3]; dRow++) {
                int row = unit.tileX + dRow;
                if (row >= 0 && row < gridRows) {
                    if (lowCol >= 0 && lowCol < gridCols) setCellEntry(unit, isAdding, row, lowCol);
                    if (highCol >= 0 && highCol < gridCols) setCellEntry(unit, isAdding, row, highCol);
                }
            }
            return;
        }
        if (boundDepth < 20.0F) {
            // shallow unit: covers at most two neighbouring rows
            int highRow, lowRow;
            highRow = lowRow = unit.tileX;

            if (unit.cellBounds[3] > 0.25f) {
                if (highRow + 1 < gridRows) {
                    highRow++;
                }
            } else if (unit.cellBounds[1] < -0.25f && lowRow - 1 >= 0) {
                lowRow--;
            }
            for (int dCol = (int) unit.cellBounds[0]; dCol <= (int) unit.cellBounds[2]; dCol++) {
                int col = unit.tileY + dCol;
                if (col >= 0 && col < gridCols) {
                    if (highRow >= 0 && highRow < gridRows) setCellEntry(unit, isAdding, highRow, col);
                    if (lowRow >= 0 && lowRow < gridRows) setCellEntry(unit, isAdding, lowRow, col);
                }
            }
            return;
        }
        for (int dRow = (int) unit.cellBounds[1]; dRow <= (int) unit.cellBounds[3]; dRow++) {
            int row = unit.tileX + dRow;
            if (row >= 0 && row < gridRows) {
                for (int dCol = (int) unit.cellBounds[0]; dCol <= (int) unit.cellBounds[2]; dCol++) {
                    int col = unit.tileY + dCol;
                    if (col >= 0 && col < gridCols) {
                        setCellEntry(unit, isAdding, row, col);
                    }
                }
            }
        }
    }

    /**
     * Each cell holds twelve wall flags in two groups of six, starting at 0 and 6, and index picks
     * the group. Within a group, slot 0 marks the whole cell, slots 1 and 3 the low and high
     * column edges, slots 2 and 4 the high and low row edges, and slot 5 a high obstacle. Marking
     * and clearing are both skipped when isObstacle() is false. It must therefore answer the
     * same at the matching mark and clear calls, or the flags stay set.
     */
    private void markWallFlags(Unit actor, int index, boolean shouldBlock) {
        // Marking is skipped for inactive units, but clearing still goes ahead, so a unit that
        // becomes inactive can still have its flags removed.
        if (shouldBlock && !actor.isActive()) {
            return;
        }

        if (!actor.isObstacle()) {
            return;
        }

        final ItemDef actorType = itemTypes[actor.typeIndex];
        float
                boundWidth = actor.bounds[2] - actor.bounds[0],
                boundDepth = actor.bounds[3] - actor.bounds[1];
        final boolean
                isHighB = actorType.hasFlag4();
        // Kind 4 is sized as one cell square, so it takes the whole-cell branch unless cellWidth
        // is below 20.
        if (4 == actor.kind) {
            boundDepth = boundWidth = cellWidth;
        }

        if (boundWidth < 20.0F) {
            // narrow unit: walls on the column edges
            int lowCol, highCol;
            lowCol = highCol = actor.tileY;

            // When no side is extended, lowCol equals highCol, and that one cell gets both
            // column-edge slots.
            if (actor.cellBounds[2] > 0.25f) {
                if (highCol + 1 < gridCols) {
                    highCol++;
                }
            } else if (actor.cellBounds[0] < -0.25f && lowCol - 1 >= 0) {
                lowCol--;
            }
            for (int dRow = (int) actor.cellBounds[1]; dRow <= (int) actor.cellBounds[3]; dRow++) {
                int row = actor.tileX + dRow;
                if (row >= 0 && row < gridRows) {
                    if (lowCol >= 0 && lowCol < gridCols) {
                        wallMask[row][lowCol][1 + index] = shouldBlock;
                        if (isHighB) {
                            wallMask[row][lowCol][5 + index] = shouldBlock;
                        }
                    }
                    if (highCol >= 0 && highCol < gridCols) {
                        wallMask[row][highCol][3 + index] = shouldBlock;
                        if (isHighB) {
                            wallMask[row][highCol][5 + index] = shouldBlock;
                        }
                    }
                }
            }
            return;
        }
        if (boundDepth < 20.0F) {
            // shallow unit: walls on the row edges
            int highRow, lowRow;
            highRow = lowRow = actor.tileX;

            if (actor.cellBounds[3] > 0.25f) {
                if (highRow + 1 < gridRows) {
                    highRow++;
                }
            } else if (actor.cellBounds[1] < -0.25f && lowRow - 1 >= 0) {
                lowRow--;
            }
            for (int dCol = (int) actor.cellBounds[0]; dCol <= (int) actor.cellBounds[2]; dCol++) {
                int col = actor.tileY + dCol;
                if (col >= 0 && col < gridCols) {
                    if (highRow >= 0 && highRow < gridRows) {
                        wallMask[highRow][col][2 + index] = shouldBlock;
                        if (isHighB) {
                            wallMask[highRow][col][5 + index] = shouldBlock;
                        }
                    }
                    if (lowRow >= 0 && lowRow < gridRows) {
                        wallMask[lowRow][col][4 + index] = shouldBlock;
                        if (isHighB) {
                            wallMask[lowRow][col][5 + index] = shouldBlock;
                        }
                    }
                }
            }
            return;
        }
        for (int dRow = (int) actor.cellBounds[1]; dRow <= (int) actor.cellBounds[3]; dRow++) {
            int row = actor.tileX + dRow;
            if (row >= 0 && row < gridRows) {
                for (int dCol = (int) actor.cellBounds[0]; dCol <= (int) actor.cellBounds[2]; dCol++) {
                    int col = actor.tileY + dCol;
                    if (col >= 0 && col < gridCols) {
                        wallMask[row][col][0 + index] = shouldBlock;
                        if (isHighB) {
                            wallMask[row][col][5 + index] = shouldBlock;
                        }
                    }
                }
            }
        }
    }

    /**
     * The hero is checked first, so it must be set. Returns null when no unit has the id.
     */
    public final Unit findEntityById(int targetId) {
        if (targetId == hero.id) {
            return hero;
        }

        for (int i = 0; i < entities.length; ++i) {
            if (entities[i].id == targetId) {
                return entities[i];
            }
        }

        return null;
    }

    /**
     * Returns null outside the grid; callers in this class bounds-check the cell before iterating
     * the list.
     */
    public final ElementList getCellOccupants(int row, int col) {
        if (!isBounds(row, col)) {
            return null;
        }
        return cellOccupants[row][col];
    }

    /**
     * Matches by reference and returns -1 when the unit is not in entities.
     */
    public final int indexOfEntity(Unit ent) {
        for (int i = 0; i < entities.length; i++) {
            if (entities[i] == ent) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Each stage has its own try block, so a failing stage is logged and the rest of the frame
     * still runs. The renderer is flushed only after all effects are submitted, and Clock.frame is
     * incremented last, so the frame test in updatePendingShots sees the value from before the
     * increment.
     */
    public final void update(int deltaTime) throws Exception {
        try {
            tickCounter += deltaTime;
            // Example: with deltaTime 33, the counter reads 33, 66, 99, then 132, which advances
            // the tile animations and leaves 32.
            if (tickCounter > 100) {
                tickCounter -= 100;
                for (int i = 0; i < tileTypes.length; i++) {
                    tileTypes[i].advance(1.0f, tileTextureCols, tileTextureRows);
                }
            }
            renderer.update();
        } catch (Exception e) {
            DebugLog.logException(e);
            DebugLog.log("updateroom0");
        }
        for (int i = 0; i < updatedThisFrame.length; i++) {
            updatedThisFrame[i] = false;
        }
        try {
            spatialRoot.cull(game.camera, this);
        } catch (Exception e) {
            DebugLog.logException(e);
            DebugLog.log("updateroom2");
        }
        try {
            spatialRoot.drawStatic(this, game.camera);
        } catch (Exception e) {
            DebugLog.logException(e);
            DebugLog.log("updateroom3");
        }
        try {
            // A hero tracked by the script runner is not updated here, but it is still drawn
            // below.
            if (!game.scriptRunner.isTracked(hero)) {
                hero.update();
            }
        } catch (Exception e) {
            DebugLog.logException(e);
            DebugLog.log("updateroom4");
        }
        try {
            if (hero.isShown()) {
                hero.draw();
            }
        } catch (Exception e) {
            DebugLog.logException(e);
            DebugLog.log("updateroom5");
        }
        try {
            updateExplosions();
        } catch (Exception e) {
            DebugLog.logException(e);
            DebugLog.log("updateroom6");
        }
        try {
            updateDustEffects();
        } catch (Exception e) {
            DebugLog.logException(e);
            DebugLog.log("updateroom7");
        }
        try {
            updatePendingShots();
        } catch (Exception e) {
            DebugLog.logException(e);
            DebugLog.log("updateroom8");
        }
        try {
            renderer.flush();
        } catch (Exception e) {
            DebugLog.logException(e);
            DebugLog.log("updateroom9");
        }
        Clock.frame++;
    }

    /**
     * Draws the renderer's base layer, then the hit animations, then the overlay layer.
     */
    public final void render(RenderBase base) {
        try {
            renderer.drawBase(base, camera);
        } catch (Exception e) {
            DebugLog.logException(e);
            DebugLog.log("Terrain draw0");
        }
        try {
            Rotation transform;
            int[] effect;
            if (modelSlime != null) {
                for (int i = 0; i < heroEffects.size(); ) {
                    effect = (int[]) heroEffects.elementAt(i);
                    // All records share one action, so each record's frame is loaded before
                    // stepping and saved after it. A step returning true ends that animation and
                    // removes the record without advancing i.
                    actSlime.frame = effect[3];
                    // играем анимацию
                    if (actSlime.step(false, false)) {
                        heroEffects.removeElementAt(i);
                        continue;
                    }
                    effect[3] = actSlime.frame;
                    transform = modelSlimeToFrameMatrix;
                    transform.identity();
                    transform.translate(effect[0], effect[1], effect[2]);
                    modelSlime.onEvent(actSlime);
                    base.renderNode(modelSlime, transform);
                    i++;
                }
            }
        } catch (Exception e) {
            DebugLog.logException(e);
            DebugLog.log("Terrain draw1");
        }
        try {
            renderer.drawOverlay(base, camera);
        } catch (Exception e) {
            DebugLog.logException(e);
            DebugLog.log("Terrain draw2");
        }
    }

    /**
     * There is no bounds check. A row step takes priority over a column step, and a zero step is
     * never walled. Moving to a higher row checks slot 2, a lower row slot 4, a higher column slot
     * 3 and a lower column slot 1, each in both wall groups.
     */
    public final boolean isWallBetween(int row, int col, int deltaRow, int deltaCol) {
        if (deltaRow != 0) {
            if (wallMask[row][col][deltaRow > 0 ? 2 : 4] || wallMask[row][col][(deltaRow > 0 ? 2 : 4) + 6]) {
                return true;
            }
        } else if (deltaCol != 0) {
            if (wallMask[row][col][deltaCol > 0 ? 3 : 1] || wallMask[row][col][(deltaCol > 0 ? 3 : 1) + 6]) {
                return true;
            }
        }
        return false;
    }

    public final boolean isBounds(int row, int col) {
        if (row < 0 || col < 0 || row >= gridRows || col >= gridCols) {
            return false;
        }
        return true;
    }

    /**
     * Returns a fractional row; callers truncate it with an int cast to get the cell.
     */
    public final float worldToRow(float y) {
        return (y - originZ) / (float) cellDepth;
    }

    public final float worldToCol(float x) {
        return (x - originX) / (float) cellWidth;
    }

    /**
     * Gives the column centre: column 2 with width 20 and origin -100 maps to -50.
     */
    public final float colToWorldX(int col) {
        return (col + 0.5f) * cellWidth + originX;
    }

    public final float rowToWorldY(int row) {
        return (row + 0.5f) * cellDepth + originZ;
    }


    /**
     * Gives the low edge of the column rather than its centre: column 2 maps to -60 in the same
     * example.
     */
    public final float colEdgeX(int col) {
        return col * cellWidth + originX;
    }

    public final float rowEdgeY(int row) {
        return row * cellDepth + originZ;
    }

    /**
     * Tile indices outside tileTypes and cells outside the grid are ignored.
     */
    public final void setCellTile(int row, int col, short kind) {
        if (kind < 0 || kind >= tileTypes.length) {
            return;
        }
        if (!isBounds(row, col)) {
            return;
        }
        tileIndices[row][col] = kind;
    }

    public final boolean hasTileAt(int row, int col, short kind) {
        if (!isBounds(row, col)) {
            return false;
        }
        if (tileIndices[row][col] != kind) {
            return false;
        }
        return true;
    }

    /**
     * True when a kind 9 unit in the cell reports isAtTarget; such a cell opens in isBlockedFor
     * and counts in isHazardAt.
     */
    private boolean hasGateAt(int row, int col) {
        boolean res = false;
        if (isBounds(row, col)) {
            ElementList list = cellOccupants[row][col];
            for (int i = 0; i < list.size(); i++) {
                Unit occupant = (Unit) list.elementAt(i);
                if (occupant.kind == 9 && occupant.isAtTarget()) {
                    res = true;
                    break;
                }
            }
        }
        return res;
    }

    public final boolean isCellWater(int row, int col) {
        if (!isBounds(row, col)) {
            return false;
        }
        if (tileIndices[row][col] < 0) {
            return false;
        }
        return tileTypes[tileIndices[row][col]].isWater();
    }

    /**
     * Returns false when the actor may enter. There is no bounds check, so the cell must be in the
     * grid. An empty cell without a gate is always blocked. A tile lacking flag0, or a gate unit,
     * opens the cell, and the actor's own cell is never blocked for it. An open cell is still
     * blocked by a whole-cell wall flag, or by a reservation held by another unit that is active
     * and an obstacle.
     */
    public final boolean isBlockedFor(Unit actor, int row, int col) {
        // The && binds before ||, so the cell opens either through a tile without flag0 or through
        // a gate, even on an untiled cell.
        if (tileIndices[row][col] >= 0 && !tileTypes[tileIndices[row][col]].hasFlag0()
                || hasGateAt(row, col)) {
            if (actor.tileY == col && actor.tileX == row) {
                return false;
            }

            if (!wallMask[row][col][0] && !wallMask[row][col][6]
                    && (default_cellOwner[row][col] == null
                    || default_cellOwner[row][col] == actor
                    || !default_cellOwner[row][col].isActive()
                    || !default_cellOwner[row][col].isObstacle())) {
                // Special-pair kinds may enter an open cell only when it is a hazard cell.
                if (ArrayCodec.isSpecialPair(actor.kind) && !isHazardAt(row, col)) {
                    return true;
                }

                // A cell with a finished marker or a high-dropping unit turns away actors the game
                // does not control. Kind 5 is turned away only while the hero pushes it.
                if (hasActiveEntity(row, col)) {
                    if (actor.kind == 5) {
                        if (hero.pushTarget == actor) {
                            return true;
                        }
                    } else if (!game.isPlayerControlled(actor)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }
        return true;
    }

    public static boolean canUseCamera() {

        return true;
    }

    /**
     * There is no bounds check, so the cell must be in the grid. The current shooting target never
     * counts. Otherwise a tile with flag1 or a gate unit in the cell makes it a hazard.
     */
    private boolean isHazardAt(int row, int col) {
        if (hasTarget && targetCell[0] == row && targetCell[1] == col) {
            return false;
        }
        if (tileIndices[row][col] >= 0 && tileTypes[tileIndices[row][col]].hasFlag1()
                || hasGateAt(row, col)) {
            return true;
        }
        return false;
    }
}
