/**
 * Each packed int stores a count in its top 12 bits and a 20-bit value below. valueAt starts from
 * the saved cursor and adds counts until the running total reaches target, then returns that
 * entry's value. Passing commit saves the cursor, so targets should only grow until reset; reading
 * past the end returns 0.
 */
public class TrackTable {
    private int[] packedData;
    private int cursorCount;
    private int cursorIndex;

    public TrackTable(final int[] packedData) {
        this.packedData = packedData;
        this.reset();
    }

    public void reset() {
        this.cursorCount = (this.packedData[0] & 0xFFF00000) >> 20;
        this.cursorIndex = 0;
    }

    public int valueAt(final int target, final boolean commit) {
        try {
            int cursorIndex = this.cursorIndex;
            int cursorCount = this.cursorCount;
            int entry = this.packedData[cursorIndex];
            while (cursorCount < target) {
                int nextEntry = this.packedData[++cursorIndex];
                cursorCount += nextEntry >> 20;
                entry = nextEntry;
            }
            if (commit) {
                this.cursorIndex = cursorIndex;
                this.cursorCount = cursorCount;
            }
            return entry & 0xFFFFF;
        } catch (Exception ex) {
            return 0;
        }
    }
}
