/*
 * Finds a grid route for a unit over the GameWorld cells and stores it in unit.path. findPath
 * resets the per-cell parent, cost and state arrays and opens the start's passable neighbours. It
 * then keeps closing the open cell with the lowest cost plus Manhattan estimate, found by scanning
 * the whole grid, until the goal is opened or no cell stays open. If the goal is never reached, it
 * targets the closed cell nearest the goal, and tracePath follows parent links back to the start.
 * The per-cell arrays belong to the instance and are overwritten by every call.
 */
package unnamed;

public final class PathFinder
{
    /**
     * Direction indices: 0 is column +1, 1 is row -1, 2 is column -1 and 3 is row +1, matching
     * dirFromDelta and the +2 rule in oppositeDir.
     */
    public static int[] DX = new int[] {1, 0, -1, 0};
    public static int[] DY = new int[] {0, -1, 0, 1};
    
    public GameWorld map;
    // per cell: parent row, parent column, cost from start, estimate to goal, total cost
    private short[][][] nodeData;
    // per cell: 0 = unvisited, 1 = closed, 2 = open
    private byte[][] nodeState;
    public static int[][] dirBits = new int[][] { 
    		  { 8, 1024 }, { 2, 4096 }, { 4, 256 }, { 1, 64 }
    		};
    
    /**
     * Angle of each direction index, e.g. index 3 (row +1) is 90.
     */
    public static short[] dirAngles = new short[] { 0, 270, 180, 90 };
    
    public static short angleOf(final int dir) {
        return dirAngles[dir];
    }
    
    /**
     * Adds two modulo four, e.g. 3 becomes 1.
     */
    public static byte oppositeDir(final byte dir) {
        final byte opposite;
        if ((opposite = (byte)(dir + 2)) >= 4) {
            return (byte)(opposite - 4);
        }
        return opposite;
    }
    
    public static byte dirFromDelta(final int rowDelta, final int colDelta) {
        // A row change wins over a column change, e.g. (1, 5) gives 3; no change at all gives 2.
        return (byte)((rowDelta != 0) ? ((rowDelta > 0) ? 3 : 1) : ((colDelta > 0) ? 0 : 2));
    }
    
    /**
     * Brings the angle into 0 to 360, then returns the first direction within 30 of it, e.g. 100
     * gives 3; angles in the gaps, such as 45 or 340, fall back to 0.
     */
    public static byte dirFromAngle(int angle) {
        while (angle < 0) {
            angle += 360;
        }
        while (angle > 360) {
            angle -= 360;
        }
        for (byte dir = 0; dir < 4; ++dir) {
            if (angle >= PathFinder.dirAngles[dir] - 30 && angle <= PathFinder.dirAngles[dir] + 30) {
                return dir;
            }
        }
        return 0;
    }
    
    public PathFinder(final GameWorld map) {
        this.map = map;
        // Sized once from the map, so findPath relies on gridRows and gridCols keeping these
        // values.
        this.nodeData = new short[map.gridRows][map.gridCols][5];
        this.nodeState = new byte[map.gridRows][map.gridCols];
    }
    
    // Walks back from the end cell to the start cell (start excluded) through the parent links.
    private void tracePath(final Unit unit, final int startRow, final int startCol, final int endRow, final int endCol) {
        final ElementList list = new ElementList();
        int row = endRow;
        int col = endCol;
        while (row != startRow || col != startCol) {
            final int[] cell = new int[] { row, col };
            list.addElement(cell);
            row = this.nodeData[cell[0]][cell[1]][0];
            col = this.nodeData[cell[0]][cell[1]][1];
        }
        // A unit without a path gets the list as built, end cell first; otherwise the cells are
        // appended reversed, from the cell next to the start to the end cell.
        if (unit.path == null || unit.path.isEmpty()) {
            unit.path = list;
            return;
        }
        final int size = list.size();
        for (int j = 0; j < list.size(); ++j) {
            unit.path.add(list.elementAt(size - j - 1));
        }
    }
    
    public final void findPath(final Unit unit, final int startRow, final int startCol, final int goalRow, final int goalCol) {
        // Equal start and goal leave unit.path untouched.
        if (startRow == goalRow && startCol == goalCol) {
            return;
        }
        // Blocking, blocked cells and walls are checked only for active obstacle units; for any
        // other unit every in-bounds cell is passable.
        final boolean checkBlocking = unit.isActive() && unit.isObstacle();
        for (byte row = 0; row < this.map.gridRows; ++row) {
            for (byte col = 0; col < this.map.gridCols; ++col) {
                this.nodeState[row][col] = 0;
                this.nodeData[row][col][0] = row;
                this.nodeData[row][col][1] = col;
                // Cost from start begins as the Manhattan distance from the start and is replaced
                // when a parent is set; the estimate is the Manhattan distance to the goal, e.g. 2
                // rows and 3 columns away gives 5.
                this.nodeData[row][col][2] = (short)(Math.abs(row - startRow) + Math.abs(col - startCol));
                this.nodeData[row][col][3] = (short)(Math.abs(row - goalRow) + Math.abs(col - goalCol));
                this.nodeData[row][col][4] = totalCost(row, col);
            }
        }
        int unreachable = 0;
        int searching = 1;
        this.nodeData[startRow][startCol][2] = 0;
        // The start is closed at once, so it is never reopened or given a parent.
        this.nodeState[startRow][startCol] = 1;
        int dir = 0;
        while (dir < 4) {
            final int nRow = startRow + PathFinder.DY[dir];
            final int nCol = startCol + PathFinder.DX[dir];
            if (this.map.isBounds(nRow, nCol) && (!checkBlocking || (!this.map.isBlockedFor(unit, nRow, nCol) && !this.map.cellBlocked[nRow][nCol] && !this.map.isWallBetween(nRow, nCol, PathFinder.DY[dir], PathFinder.DX[dir])))) {
                this.nodeState[nRow][nCol] = 2;
                this.setParent(nRow, nCol, startRow, startCol);
                if (nRow == goalRow && nCol == goalCol) {
                    searching = 0;
                    break;
                }
            }
            ++dir;
        }
        while (searching != 0) {
            int bestRow = -1;
            int bestCol = -1;
            int bestCost = Integer.MAX_VALUE;
            for (int i = 0; i < this.map.gridRows; ++i) {
                for (int j = 0; j < this.map.gridCols; ++j) {
                    // The strict comparison keeps the first cell in row-major order when costs
                    // tie.
                    if (this.nodeState[i][j] == 2 && bestCost > this.nodeData[i][j][4]) {
                        bestCost = this.nodeData[i][j][4];
                        bestRow = i;
                        bestCol = j;
                    }
                }
            }
            if (bestRow < 0) {
                searching = 0;
                unreachable = 1;
            }
            else {
                this.nodeState[bestRow][bestCol] = 1;
                int side = 0;
                while (side < 4) {
                    final int nRow = bestRow + PathFinder.DY[side];
                    final int nCol = bestCol + PathFinder.DX[side];
                    if (this.map.isBounds(nRow, nCol) && this.nodeState[nRow][nCol] != 1 && (!checkBlocking || (!this.map.isBlockedFor(unit, nRow, nCol) && !this.map.cellBlocked[nRow][nCol] && !this.map.isWallBetween(nRow, nCol, PathFinder.DY[side], PathFinder.DX[side])))) {
                        if (this.nodeState[nRow][nCol] == 2) {
                            // pathCost(best) is best's own cost, so a neighbour costing more than
                            // best + 1 is re-parented to best, e.g. 7 drops to 5 + 1 = 6.
                            if (this.nodeData[nRow][nCol][2] > pathCost(bestRow, bestCol) + unitStepCost()) {
                                this.setParent(nRow, nCol, bestRow, bestCol);
                            }
                        }
                        else {
                            this.nodeState[nRow][nCol] = 2;
                            this.setParent(nRow, nCol, bestRow, bestCol);
                            // The search ends as soon as the goal is opened, without waiting for
                            // it to be closed.
                            if (nRow == goalRow && nCol == goalCol) {
                                searching = 0;
                                break;
                            }
                        }
                    }
                    ++side;
                }
            }
        }
        int endRow;
        int endCol;
        if (unreachable != 0) {
            // goal not reachable: head for the closed cell nearest to it
            endRow = -1;
            endCol = -1;
            int bestDistance = Integer.MAX_VALUE;
            for (int i = 0; i < this.map.gridRows; ++i) {
                for (int j = 0; j < this.map.gridCols; ++j) {
                    // Closed cells include the start; if the start is the nearest, tracePath
                    // builds an empty list.
                    if (this.nodeState[i][j] == 1 && bestDistance > this.nodeData[i][j][3]) {
                        bestDistance = this.nodeData[i][j][3];
                        endRow = i;
                        endCol = j;
                    }
                }
            }
            if (endRow < 0) {
                return;
            }
        }
        else {
            endRow = goalRow;
            endCol = goalCol;
        }
        this.tracePath(unit, startRow, startCol, endRow, endCol);
    }
    
    
    /**
     * Reads the cost of the cell's stored parent and adds one step, e.g. a parent cost of 4 gives
     * 5.
     */
    private short pathCost(final int row, final int col) {
        return (short)(this.nodeData[this.nodeData[row][col][0]][this.nodeData[row][col][1]][2] + unitStepCost());
    }
    
    /**
     * The parent must be written before pathCost, which reads it, and the cost before totalCost,
     * which sums it.
     */
    private void setParent(final int row, final int col, final int parentRow, final int parentCol) {
        this.nodeData[row][col][0] = (short)parentRow;
        this.nodeData[row][col][1] = (short)parentCol;
        this.nodeData[row][col][2] = pathCost(row, col);
        this.nodeData[row][col][4] = totalCost(row, col);
    }
    
    private short totalCost(final int row, final int col) {
        return (short)(this.nodeData[row][col][2] + this.nodeData[row][col][3]);
    }
    
    private static int unitStepCost() {
        return 1;
    }
}
