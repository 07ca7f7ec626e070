/** A link list of /rdataj.bin: entryCount entries of three values. */
public class LinkEntry {
    public int entryCount;
    /**
     * Three values per entry, so entryCount * 3 ints.
     */
    public int[] values;
}
