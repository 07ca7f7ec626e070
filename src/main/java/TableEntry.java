/** One state table of /rdataj.bin. */
public class TableEntry {
    public int id;
    public int kind;
    public int index;
    public int gridIndex;
    public int linkIndex;
    public int valueCount;
    /**
     * The table's valueCount values.
     */
    public int[] values;
}
