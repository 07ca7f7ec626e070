/** State of one cell of a MapDataLoader table: slots 0 and 1 the state pair, slot 3 the data table; args its values. */
public class CellState {
    /**
     * Always four slots, whatever the table holds.
     */
    public int[] slots = new int[4];
    public int argCount;
    public int[] args;
}
