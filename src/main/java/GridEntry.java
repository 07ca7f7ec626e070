/** One row of /rdataj.bin's state grid: per state, its animation and its facing mode. */
public class GridEntry {
    /**
     * Both arrays are indexed by state number.
     */
    public int[] cellTypes;
    public int[] cellArgs;
}
