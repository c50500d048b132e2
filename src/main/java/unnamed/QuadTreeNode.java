/*
 * Splits a range of grid rows and columns into a tree until the leaves span at most three cells
 * each way. Each leaf records the indices of world entities whose boxes overlap it. Each frame,
 * cull walks the tree. Subtrees off camera only update units that are tracked or targeted, while
 * visible leaves submit their tiles, draw visible units and update units that are not tracked.
 * world.updatedThisFrame is shared across all nodes, so a unit listed in several leaves is handled
 * once. Nothing here clears those flags. refreshObject keeps leaf membership in step as units
 * move, and drawStatic separately processes the units listed through addIndex.
 */
package unnamed;

public final class QuadTreeNode
{
    /**
     * Row and column bounds are inclusive grid indices.
     */
    public int minRow;
    public int maxRow;
    public int minCol;
    public int maxCol;
    /**
     * Scratch list, cleared and refilled each time this leaf is processed.
     */
    public ElementList visibleList;
    /**
     * A separate list from objectIndices. It is filled only through addIndex and read only by
     * drawStatic.
     */
    public int[] indexList;
    public int indexListCount;
    /**
     * World-space extent, from the first cell's edge to the far edge of the last cell.
     */
    public float minX;
    public float minY;
    public float maxX;
    public float maxY;
    /**
     * null for a leaf, otherwise two or four children.
     */
    public QuadTreeNode[] children;
    /**
     * Entity indices. Only leaves fill this, through the constructor and refreshObject.
     */
    public int[] objectIndices;
    public int objectCount;

    public final void addIndex(int objectIndex)
    {
        // Grows by 10 slots when full. For example, a full list of 10 becomes 20 long, with the
        // old entries copied over.
        if (indexList == null || indexListCount >= indexList.length)
        {
            int[] newList = new int[indexListCount + 10];
            if (indexListCount > 0)
                System.arraycopy(indexList, 0, newList, 0, indexListCount);
            indexList = null;
            indexList = newList;
        }
        indexList[indexListCount] = objectIndex;
        indexListCount++;
    }

    /**
     * True when the unit's box lies wholly outside this node. bounds[0..1] are min offsets and
     * bounds[2..3] max offsets from the unit position. Touching an edge counts as inside.
     */
    private boolean isOutside(Unit unit)
    {
        return unit.posX + unit.bounds[0] > maxX || unit.posY + unit.bounds[1] > maxY || unit.posX + unit.bounds[2] < minX || unit.posY + unit.bounds[3] < minY;
    }

    /**
     * Compares by identity and returns the slot within objectIndices, not the entity index.
     */
    private int indexOf(Unit unit, GameWorld world)
    {
        for (int i = 0; i < objectCount; i++)
        {
            if (world.entities[objectIndices[i]] == unit)
                return i;
        }

        return -1;
    }

    /**
     * Removal moves the last entry into the hole, so order is not kept. For example, [5,7,9] with
     * 5 removed becomes [9,7] followed by a -1 in the freed slot.
     */
    private void removeObject(Unit unit, GameWorld world)
    {
        if (children == null)
        {
            int index;
            if ((index = indexOf(unit, world)) >= 0)
            {
                objectCount--;
                if (objectCount > index)
                    objectIndices[index] = objectIndices[objectCount];
                objectIndices[objectCount] = -1;
            }
        } else
        {
            for (int i = 0; i < children.length; i++)
                children[i].removeObject(unit, world);

        }
    }

    /**
     * For nodes off camera: only units the tracker reports active or in range are updated, none
     * are drawn. updatedThisFrame makes a unit listed in several leaves run once while the flags stay
     * set.
     */
    private void updateTrackedUnits(GameWorld world)
    {
        // Matching units are collected first and updated afterwards. A unit's update therefore
        // cannot change which units this pass selects.
        if (children == null)
        {
            visibleList.removeAllElements();
            for (int i = 0; i < objectCount; i++)
            {
                if (world.updatedThisFrame[objectIndices[i]])
                    continue;
                Unit unit = world.entities[objectIndices[i]];
                if (world.game.scriptRunner.isTracked(unit) || world.game.scriptRunner.isCurrentTarget(unit))
                {
                    world.updatedThisFrame[objectIndices[i]] = true;
                    visibleList.addElement(unit);
                }
            }

            for (int i = 0; i < visibleList.size(); i++)
                ((Unit)visibleList.elementAt(i)).update();

        } else
        {
            for (int i = 0; i < children.length; i++)
                children[i].updateTrackedUnits(world);

        }
    }

    /**
     * If the visibility test throws, the exception is logged and the node is handled as visible.
     */
    public final void cull(Camera2 camera, GameWorld world)
    {
        try
        {
            if (!camera.isVisible(minX, minY, maxX, maxY))
            {
                updateTrackedUnits(world);
                return;
            }
        }
        catch (Exception e)
        {
            DebugLog.logException(e);
            DebugLog.log("cull0");
        }
        if (children == null)
        {
            try
            {
                visibleList.removeAllElements();
                for (int row = minRow; row <= maxRow; row++)
                {
                    for (int col = minCol; col <= maxCol; col++)
                    {
                        // Cells with a negative tile index or an empty tile type are skipped. The
                        // first two shorts of a cell's vertex cache are its origin, and the cell
                        // spans cellWidth by cellDepth from there.
                        if (world.tileIndices[row][col] < 0 || world.tileTypes[world.tileIndices[row][col]].isEmpty())
                            continue;
                        short[] vertexCache = world.vertexCache[row][col];
                        if (camera.isVisible(vertexCache[0], vertexCache[1], vertexCache[0] + world.cellWidth, vertexCache[1] + world.cellDepth))
                        {
                            world.renderer.submit(vertexCache, world.tileTypes[world.tileIndices[row][col]].texCoords, null, world.groundTexIndex);
                            // Only cells that pass the camera test are submitted and have their
                            // timers updated.
                            world.updateCellTimer(row, col);
                        }
                    }

                }

            }
            catch (Exception e)
            {
                DebugLog.logException(e);
                DebugLog.log("cull1");
            }
            try
            {
                // Every unit not yet handled is marked even if it is not drawn. Units the tracker
                // reports inactive are queued for update. Drawing needs isShown and a visible box,
                // or a visible sweepBox for type 15.
                for (int i = 0; i < objectCount; i++)
                {
                    if (world.updatedThisFrame[objectIndices[i]])
                        continue;
                    world.updatedThisFrame[objectIndices[i]] = true;
                    Unit unit = world.entities[objectIndices[i]];
                    if (!world.game.scriptRunner.isTracked(unit))
                        visibleList.addElement(unit);
                    if (unit.isShown() && (camera.isVisible(unit.posX + unit.bounds[0], unit.posY + unit.bounds[1], unit.posX + unit.bounds[2], unit.posY + unit.bounds[3]) || unit.kind == 15 && camera.isVisible(unit.posX + unit.sweepBox[0], unit.posY + unit.sweepBox[1], unit.posX + unit.sweepBox[2], unit.posY + unit.sweepBox[3])))
                        unit.draw();
                }

            }
            catch (Exception e)
            {
                DebugLog.logException(e);
                DebugLog.log("cull2");
            }
            try
            {
                // Updates run after every draw in this leaf, so drawing sees each unit's state
                // from before this leaf's updates.
                for (int i = 0; i < visibleList.size(); i++)
                    ((Unit)visibleList.elementAt(i)).update();

            }
            catch (Exception e)
            {
                DebugLog.logException(e);
                DebugLog.log("cull3");
            }
        } else
        {
            for (int i = 0; i < children.length; i++)
                children[i].cull(camera, world);

        }
    }

    /**
     * Every listed unit not yet flagged this frame is marked and updated. Only kind 15 units that
     * are shown and whose sweepBox is visible are drawn, through drawAltMesh.
     */
    public final void drawStatic(GameWorld world, Camera2 camera)
    {
        for (int i = 0; i < indexListCount; i++)
        {
            if (world.updatedThisFrame[indexList[i]])
                continue;
            Unit unit = world.entities[indexList[i]];
            world.updatedThisFrame[indexList[i]] = true;
            unit.update();
            if (!unit.isShown())
                continue;
            if (unit.kind == 15)
                if (camera.isVisible(unit.posX + unit.sweepBox[0], unit.posY + unit.sweepBox[1], unit.posX + unit.sweepBox[2], unit.posY + unit.sweepBox[3]))
                    unit.drawAltMesh();
        }

    }

    public final void refreshObject(Unit unit, GameWorld world)
    {
        // The hero is never added to or removed from the tree here.
        if (unit == world.hero)
            return;
        // A unit outside this node is removed from every leaf below it. A unit inside is added to
        // each overlapping leaf where it is missing, so a unit that straddles leaves is listed in
        // all of them.
        if (isOutside(unit))
            removeObject(unit, world);
        else
        if (children == null)
        {
            if (indexOf(unit, world) < 0)
                addObjectIndex(world.indexOfEntity(unit));
        } else
        {
            for (int i = 0; i < children.length; i++)
                children[i].refreshObject(unit, world);

        }
    }

    private void addObjectIndex(int objectIndex)
    {
        if (objectCount >= objectIndices.length)
        {
            // Grows by 10 slots when full, like addIndex.
            int[] newIndices = new int[objectCount + 10];
            System.arraycopy(objectIndices, 0, newIndices, 0, objectCount);
            objectIndices = null;
            objectIndices = newIndices;
        }
        objectIndices[objectCount] = objectIndex;
        objectCount++;
    }

    /**
     * Row and column ranges are inclusive. The X extent comes from the column bounds and the Y
     * extent from the row bounds.
     */
    public QuadTreeNode(GameWorld world, QuadTreeNode parent, int minRow, int minCol, int maxRow, int maxCol)
    {
        visibleList = new ElementList();
        objectIndices = new int[10];
        this.minRow = minRow;
        this.maxRow = maxRow;
        this.minCol = minCol;
        this.maxCol = maxCol;
        minX = world.colEdgeX(minCol);
        minY = world.rowEdgeY(minRow);
        int rowSpan = maxRow - minRow;
        int colSpan = maxCol - minCol;
        // One cell size is added, because colEdgeX and rowEdgeY give a cell's starting edge.
        maxX = world.colEdgeX(maxCol) + world.cellWidth;
        maxY = world.rowEdgeY(maxRow) + world.cellDepth;
        // Small ranges become leaves; larger ones are split in halves or quarters.
        if (rowSpan <= 2 && colSpan <= 2)
        {
            // Each leaf tests every entity, so building the tree costs leaves times entities.
            for (int objectIndex = 0; objectIndex < world.entities.length; objectIndex++)
            {
                if (!isOutside(world.entities[objectIndex]))
                    addObjectIndex(objectIndex);
            }

            return;
        }
        if (rowSpan <= 2)
        {
            // Splits with no gap or overlap, e.g. columns 0..9 (span 9, half 4) become 0..4 and 5..9.
            int colSplit = colSpan >> 1;
            children = new QuadTreeNode[2];
            children[0] = new QuadTreeNode(world, this, minRow, minCol, maxRow, minCol + colSplit);
            children[1] = new QuadTreeNode(world, this, minRow, minCol + colSplit + 1, maxRow, maxCol);
            return;
        }
        if (colSpan <= 2)
        {
            int rowSplit = rowSpan >> 1;
            children = new QuadTreeNode[2];
            children[0] = new QuadTreeNode(world, this, minRow, minCol, minRow + rowSplit, maxCol);
            children[1] = new QuadTreeNode(world, this, minRow + rowSplit + 1, minCol, maxRow, maxCol);
            return;
        }
        // Quarters use the same inclusive halves. For example, rows 0..5 (span 5, half 2) become
        // 0..2 and 3..5.
        int rowSplit = rowSpan >> 1;
        int colSplit = colSpan >> 1;
        children = new QuadTreeNode[4];
        children[0] = new QuadTreeNode(world, this, minRow, minCol, minRow + rowSplit, minCol + colSplit);
        children[1] = new QuadTreeNode(world, this, minRow, minCol + colSplit + 1, minRow + rowSplit, maxCol);
        children[2] = new QuadTreeNode(world, this, minRow + rowSplit + 1, minCol, maxRow, minCol + colSplit);
        children[3] = new QuadTreeNode(world, this, minRow + rowSplit + 1, minCol + colSplit + 1, maxRow, maxCol);
    }
}
