import engine.data.io.RecordReader;
import engine.map.CellGrid;
import java.io.IOException;

/**
 * Static store for data read from the resource: tables, link triples and a grid of type/arg pairs,
 * plus per-cell state for each of count cell tables. Cell calls need init and setCellCount first.
 */
public class MapDataLoader {

    private static int[] cellCounts;
    private static CellState[][] cells;

    private static int count;

    private static int tableCount;
    private static TableEntry[] tables;

    private static int linkCount;
    private static LinkEntry[] links;

    private static int gridWidth;
    private static int gridHeight;
    private static GridEntry[] grids;
    private static final byte LINE_END = 10;
    private static final String RESOURCE_PATH = "/rdataj.bin";
    public static final byte MODE_NONE = 0;
    public static final byte MODE_ONE = 1;
    public static final byte MODE_TWO = 2;
    public static final byte MODE_THREE = 3;
    public static final byte FLAG_ONE = 1;
    public static final byte FLAG_TWO = 2;
    public static final byte FLAG_FOUR = 4;
    public static final byte FLAG_EIGHT = 8;
    public static final byte KIND_ZERO = 0;
    public static final byte KIND_ONE = 1;
    public static final byte KIND_TWO = 2;
    public static final byte TYPE_ZERO = 0;
    public static final byte TYPE_ONE = 1;
    public static final byte TYPE_TWO = 2;
    public static final byte TYPE_THREE = 3;
    public static final byte SIDE_ZERO = 0;
    public static final byte SIDE_ONE = 1;
    public static final byte SIDE_TWO = 2;
    public static final byte SIDE_THREE = 3;

    /**
     * Allocates the cell tables and loads the bundled data file.
     *
     * @param count  number of tables
     */
    public static void init(int count) {
        MapDataLoader.count = count;

        cellCounts = new int[MapDataLoader.count];
        cells = new CellState[MapDataLoader.count][];

        for (int i = 0; i < MapDataLoader.count; i++) {
            cellCounts[i] = 0;
            cells[i] = null;
        }

        // An IOException is dropped, so a missing or short file leaves the data absent or partly
        // read while the cell arrays still exist.
        try {
            load(RESOURCE_PATH);
        } catch (IOException ie) {
        }
    }

    static public void load(String file) throws java.io.IOException {

        byte[] buf = new byte[7];

        RecordReader f = new RecordReader(file);
        try {
            f.getStream().read(buf, 0, 7);

            // the data is only read when the file starts with the expected header line
            if ((buf[0] == 'S') && (buf[1] == 'E') && (buf[2] == 'R') && (buf[3] == 'O') && (buf[4] == 'L') && (buf[5] == 'E') && (buf[6] == LINE_END)) {

                // The sections follow each other in one stream, so this order must match the file.
                readTables(f);
                readLinks(f);
                readGrids(f);
            }
        } finally {
            // Closes the reader whether or not the header matched or a read failed.
            f.close();
        }
    }

    private static void readTables(RecordReader f) throws java.io.IOException {
        tableCount = f.readCount();

        // With a count of zero or less the tables array is left as it was. findTable loops on
        // tableCount, so it then finds nothing.
        if (tableCount <= 0) {
            return;
        }

        tables = new TableEntry[tableCount];

        for (int i = 0; i < tableCount; i++) {
            tables[i] = new TableEntry();
            tables[i].id = f.readId();
            tables[i].kind = f.readInt();
            tables[i].index = f.readCount();
            tables[i].gridIndex = f.readCount();
            tables[i].linkIndex = f.readCount();
            tables[i].valueCount = f.readCount();
            // Each entry is id, kind, index, grid row, link index, then valueCount values; a
            // valueCount of zero gives an empty array.
            tables[i].values = new int[tables[i].valueCount];

            for (int j = 0; j < tables[i].valueCount; j++) {
                tables[i].values[j] = f.readEntry();
            }


        }
    }

    private static void readLinks(RecordReader f) throws java.io.IOException {
        linkCount = f.readCount();

        if (linkCount <= 0) {
            return;
        }

        links = new LinkEntry[linkCount];

        for (int i = 0; i < linkCount; i++) {
            links[i] = new LinkEntry();
            links[i].entryCount = f.readCount();

            // With entryCount zero or less, values stays null for that link.
            if (links[i].entryCount > 0) {
                // three values per entry
                int total = links[i].entryCount * 3;
                links[i].values = new int[total];

                // Entries are stored one after another: 4 entries read 12 ints.
                for (int j = 0; j < total; j++) {
                    links[i].values[j] = f.readInt();
                }


            }
        }
    }

    private static void readGrids(RecordReader f) throws java.io.IOException {
        gridWidth = f.readCount();
        gridHeight = f.readCount();

        if ((gridWidth <= 0) || (gridHeight <= 0)) {
            return;
        }

        // One GridEntry per row, read row by row as type then arg for each column. A table's
        // gridIndex selects the row and slotA the column, so they must stay below gridHeight and
        // gridWidth.
        grids = new GridEntry[gridHeight];

        for (int j = 0; j < gridHeight; j++) {
            grids[j] = new GridEntry();
            grids[j].cellTypes = new int[gridWidth];
            grids[j].cellArgs = new int[gridWidth];

            for (int i = 0; i < gridWidth; i++) {
                grids[j].cellTypes[i] = f.readCount();
                grids[j].cellArgs[i] = f.readCount();
            }


        }
    }

    /**
     * Releases all loaded data and cell states.
     */
    public static void clear() {
        // count and tableCount keep their values here, so init must run again before any cell is
        // used.
        cellCounts = null;
        cells = null;
        tables = null;
        links = null;
        grids = null;
    }

    /**
     * Allocates the cell states of a table.
     *
     * @param tableIndex  table to allocate
     * @param count       number of cells
     */
    public static void setCellCount(int tableIndex, int count) {
        // Replaces any earlier states of this table. Each new cell has no args until refreshRow or
        // refreshCell fills them.
        cellCounts[tableIndex] = count;
        cells[tableIndex] = new CellState[count];

        for (int i = 0; i < cellCounts[tableIndex]; i++) {
            cells[tableIndex][i] = new CellState();
            cells[tableIndex][i].argCount = 0;
            cells[tableIndex][i].args = null;
        }
    }

    /**
     * Linear search. The first table matching both kind and index wins, and -1 means none.
     */
    private static int findTable(int kind, int index) {

        for (int i = 0; i < tableCount; i++) {
            if ((tables[i].kind == kind) && (tables[i].index == index)) {
                return i;
            }
        }

        return -1;
    }

    // slots[3] of a cell holds the index of its data table
    private static void applyCellState(CellGrid grid, int tableIndex, int cellIndex, int slotA, int slotB, boolean refresh) {
        // slots[3] must hold a found table; a -1 left by the lookup makes this index out of range.
        int mode = grids[tables[cells[tableIndex][cellIndex].slots[3]].gridIndex].cellArgs[slotA];
        int value = grids[tables[cells[tableIndex][cellIndex].slots[3]].gridIndex].cellTypes[slotA];
        boolean flag = false;

        // Nothing happens when both slots already hold the requested values, even with refresh
        // set.
        if ((cells[tableIndex][cellIndex].slots[0] != slotA) || (cells[tableIndex][cellIndex].slots[1] != slotB)) {
            cells[tableIndex][cellIndex].slots[0] = slotA;
            cells[tableIndex][cellIndex].slots[1] = slotB;

            // MODE_NONE shifts the base action by slotB: 1 adds 1, 2 adds 2 and flips, 3 adds 2
            // without flipping. With base 10 and slotB 2, action 12 is set flipped.
            if (mode == MODE_NONE) {
                if (slotB == FLAG_ONE) {
                    value++;
                } else if (slotB == FLAG_TWO) {
                    value += FLAG_TWO;
                    flag = true;
                } else if (slotB == 3) {
                    value += FLAG_TWO;
                }
            } else if (mode == MODE_TWO) {
                if (slotB == FLAG_TWO) {
                    flag = true;
                }
            } else if (mode == MODE_ONE) {
                // For slotB 0 or 1, MODE_ONE keeps the current flip. Every other mode and slotB
                // leaves flag false, which clears the flip below.
                if (slotB == FLAG_TWO) {
                    flag = true;
                } else if ((slotB == 0) || (slotB == FLAG_ONE)) {
                    flag = grid.isFlipped(cellIndex);
                }
            }

            // With refresh set, setAction is called even when the action number is unchanged.
            // setCellStateAt passes false, so there only a different action is set.
            if (refresh || (value != grid.getAction(cellIndex))) {
                grid.setAction(cellIndex, value, 0);
            }

            grid.setFlipped(cellIndex, flag);
        }
    }

    /**
     * Sets the first state slot of a cell, keeping its second one.
     *
     * @param grid        grid holding the cell
     * @param tableIndex  table of the cell
     * @param cellIndex   cell in the table
     * @param slotA       new first slot
     */
    public static void setCellState(CellGrid grid, int tableIndex, int cellIndex, byte slotA) {
        applyCellState(grid, tableIndex, cellIndex, slotA, cells[tableIndex][cellIndex].slots[1], true);
    }

    /**
     * Sets both state slots of a cell.
     *
     * @param grid        grid holding the cell
     * @param tableIndex  table of the cell
     * @param cellIndex   cell in the table
     * @param slotA       new first slot
     * @param slotB       new second slot
     */
    public static void setCellStateFull(CellGrid grid, int tableIndex, int cellIndex, byte slotA, byte slotB) {
        applyCellState(grid, tableIndex, cellIndex, slotA, slotB, true);
    }

    /**
     * Sets the second state slot of a cell, keeping its first one.
     *
     * @param grid        grid holding the cell
     * @param tableIndex  table of the cell
     * @param cellIndex   cell in the table
     * @param slotB       new second slot
     */
    public static void setCellStateAt(CellGrid grid, byte tableIndex, int cellIndex, byte slotB) {
        applyCellState(grid, tableIndex, cellIndex, cells[tableIndex][cellIndex].slots[0], slotB, false);
    }

    /**
     * Returns a state slot of a cell.
     *
     * @param tableIndex  table of the cell
     * @param cellIndex   cell in the table
     * @param slotIndex   slot to read
     *
     * @return            the slot value
     */
    public static int getCellArg(int tableIndex, int cellIndex, int slotIndex) {
        return cells[tableIndex][cellIndex].slots[slotIndex];
    }

    /**
     * Resets every cell of a table from the loaded data.
     */
    public static void refreshRow(CellGrid grid, int tableIndex) {

        for (int i = 0; i < cellCounts[tableIndex]; i++) {
            // args are cleared for every cell, removed ones too, but removed cells keep their
            // slots.
            cells[tableIndex][i].args = null;
            cells[tableIndex][i].argCount = 0;

            if (grid.isRemoved(i)) {
                continue;
            }

            // Zeroing both slots makes slotB differ from the FLAG_ONE passed below, so
            // setCellStateFull always applies the action and flip.
            cells[tableIndex][i].slots[0] = 0;
            cells[tableIndex][i].slots[1] = 0;
            cells[tableIndex][i].slots[3] = findTable(grid.getType(i), grid.getIndex(i));

            if (cells[tableIndex][i].slots[3] == -1) {
                cells[tableIndex][i].argCount = 0;
                continue;
            }

            cells[tableIndex][i].argCount = tables[cells[tableIndex][i].slots[3]].valueCount;

            if (cells[tableIndex][i].argCount > 0) {
                int count = cells[tableIndex][i].argCount;
                // Each cell gets its own copy, so setCellValue never changes the table values read
                // by getTableValue.
                cells[tableIndex][i].args = new int[count];

                for (int j = 0; j < count; j++) {
                    cells[tableIndex][i].args[j] = tables[cells[tableIndex][i].slots[3]].values[j];
                }


            }

            setCellStateFull(grid, tableIndex, i, (byte) 0, FLAG_ONE);
        }
    }

    /**
     * Does the same as refreshRow for one cell, without skipping removed cells.
     */
    public static void refreshCell(CellGrid grid, int tableIndex, int cellIndex) {
        cells[tableIndex][cellIndex].args = null;
        cells[tableIndex][cellIndex].argCount = 0;

        cells[tableIndex][cellIndex].slots[0] = 0;
        cells[tableIndex][cellIndex].slots[1] = 0;
        cells[tableIndex][cellIndex].slots[3] = findTable(grid.getType(cellIndex), grid.getIndex(cellIndex));

        if (cells[tableIndex][cellIndex].slots[3] == -1) {
            if (cells[tableIndex][cellIndex].argCount > 0) {
                cells[tableIndex][cellIndex].args = null;
            }

            cells[tableIndex][cellIndex].argCount = 0;
        } else {
            cells[tableIndex][cellIndex].argCount = tables[cells[tableIndex][cellIndex].slots[3]].valueCount;

            if (cells[tableIndex][cellIndex].argCount > 0) {
                int count = cells[tableIndex][cellIndex].argCount;

                if (cells[tableIndex][cellIndex].args == null) {
                    cells[tableIndex][cellIndex].args = new int[count];
                }

                for (int j = 0; j < count; j++) {
                    cells[tableIndex][cellIndex].args[j] = tables[cells[tableIndex][cellIndex].slots[3]].values[j];
                }


            }

            setCellStateFull(grid, tableIndex, cellIndex, MODE_NONE, FLAG_ONE);
        }
    }

    /**
     * Whether a value lies in a half-open range.
     *
     * @param value  value to test
     * @param start  inclusive start
     * @param end    exclusive end
     *
     * @return       true when start &lt;= value &lt; end
     */
    public static boolean inRange(int value, int start, int end) {

        if ((value < start) || (value >= end)) {
            return false;
        }

        return true;
    }

    /**
     * Whether two one-dimensional spans, each given by start and length, overlap.
     *
     * @param value        start of the first span
     * @param radius       length of the first span
     * @param center       start of the second span
     * @param otherRadius  length of the second span
     *
     * @return             true when the spans overlap
     */
    public static boolean inReach(int value, int radius, int center, int otherRadius) {

        // Works in doubled units to stay in integers: twice the gap between span midpoints against
        // the sum of the lengths. Touching spans count: start 0 length 10 and start 10 length 5
        // give 15 <= 15. Values near the int limits overflow when doubled.
        if (GameMath.abs(value + value - center - center + radius - otherRadius) <= (radius + otherRadius)) {
            return true;
        }

        return false;
    }

    /**
     * Whether two boxes overlap on both axes.
     *
     * @param x     x of the first box
     * @param y     y of the first box
     * @param w     width of the first box
     * @param h     height of the first box
     * @param x2    x of the second box
     * @param y2    y of the second box
     * @param w2    width of the second box
     * @param h2    height of the second box
     *
     * @return      true when the boxes overlap
     */
    public static boolean overlapsBoth(int x, int y, int w, int h, int x2, int y2, int w2, int h2) {

        if (inReach(x, w, x2, w2) && inReach(y, h, y2, h2)) {
            return true;
        }

        return false;
    }

    /**
     * Whether a point lies inside a rectangle.
     *
     * @param x         point x
     * @param y         point y
     * @param ax1       rectangle x
     * @param ay1       rectangle y
     * @param wa        rectangle width
     * @param ha        rectangle height
     *
     * @return          true when the point is inside
     */
    public static boolean overlapsRect(int x, int y, int ax1, int ay1, int wa, int ha) {

        // Half-open on both axes, so a point on the right or bottom edge is outside. In
        // overlapsBoth, boxes that only touch count as overlapping.
        return inRange(x, ax1, ax1 + wa) && inRange(y, ay1, ay1 + ha);
    }

    /**
     * Whether the boxes of two cells overlap.
     *
     * @param gridA                     grid of the first cell
     * @param cellA                     first cell
     * @param bodyBoxA                  true: the first cell's body box, false: its hit box
     * @param gridB                     grid of the second cell
     * @param cellB                     second cell
     * @param bodyBoxB                  true: the second cell's body box, false: its hit box
     *
     * @return                          true when the boxes overlap
     */
    public static boolean collides(CellGrid gridA, int cellA, boolean bodyBoxA, CellGrid gridB, int cellB, boolean bodyBoxB) {
        int x = 0;
        int y = 0;
        int w = 0;
        int h = 0;
        int x1 = 0;
        int y1 = 0;
        int w1 = 0;
        int h1 = 0;

        // The body box uses getOffsetX/Y with getWidth/Height, the hit box the attack offsets and
        // sizes. Both offsets are added to the cell's position.
        if (bodyBoxA) {
            x = gridA.getX(cellA) + gridA.getOffsetX(cellA);
            y = gridA.getY(cellA) + gridA.getOffsetY(cellA);
            w = gridA.getWidth(cellA);
            h = gridA.getHeight(cellA);
        } else {
            x = gridA.getX(cellA) + gridA.getAttackOffsetX(cellA);
            y = gridA.getY(cellA) + gridA.getAttackOffsetY(cellA);
            w = gridA.getAttackWidth(cellA);
            h = gridA.getAttackHeight(cellA);
        }

        if (bodyBoxB) {
            x1 = gridB.getX(cellB) + gridB.getOffsetX(cellB);
            y1 = gridB.getY(cellB) + gridB.getOffsetY(cellB);
            w1 = gridB.getWidth(cellB);
            h1 = gridB.getHeight(cellB);
        } else {
            x1 = gridB.getX(cellB) + gridB.getAttackOffsetX(cellB);
            y1 = gridB.getY(cellB) + gridB.getAttackOffsetY(cellB);
            w1 = gridB.getAttackWidth(cellB);
            h1 = gridB.getAttackHeight(cellB);
        }

        return overlapsBoth(x, y, w, h, x1, y1, w1, h1);
    }

    public static int getCellValue(int tableIndex, int cellIndex, int slotIndex) {
        // args is null when the cell has no table or its table has no values. slotIndex must be
        // below argCount.
        return cells[tableIndex][cellIndex].args[slotIndex];
    }

    public static void setCellValue(int tableIndex, int cellIndex, int slotIndex, int value) {
        cells[tableIndex][cellIndex].args[slotIndex] = value;
    }

    public static int getLinkCount(int tableIndex, int cellIndex) {
        // Needs a found slots[3] and loaded links.
        return links[tables[cells[tableIndex][cellIndex].slots[3]].linkIndex].entryCount;
    }

    public static int getLinkValue(int tableIndex, int cellIndex, int elementIndex, int slotIndex) {
        // Three values per element, so element 2, slot 1 reads values[7]. values is null for a
        // link with no entries.
        return links[tables[cells[tableIndex][cellIndex].slots[3]].linkIndex].values[(elementIndex * 3) + slotIndex];
    }

    public static int getTableValue(int tableIndex, int cellIndex, int slotIndex) {
        return tables[cells[tableIndex][cellIndex].slots[3]].values[slotIndex];
    }

    /**
     * Same as getCellValue; set below is the same as setCellValue.
     */
    public static int get(int tableIndex, int cellIndex, int slotIndex) {
        return getCellValue(tableIndex, cellIndex, slotIndex);
    }

    public static void set(int tableIndex, int cellIndex, int slotIndex, int value) {
        setCellValue(tableIndex, cellIndex, slotIndex, value);
    }
}
