/*
 * Checks track loading with JUnit in three steps. First a run-length table is probed directly.
 * Then sections packed by a helper into a byte stream are read back through TrackData. Last, the
 * bundled resource is loaded for each of six levels. Table entries pack a run count from bit 20
 * upward and a value below it; reading with false peeks and leaves the cursor, true moves it, and
 * reset rewinds it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.junit.Test;

/** The track data rules the race rests on: packed tables, sections, the finish, warnings, objects. */
public class TrackTest {

    @Test
    public void tableRunsCoverTheirCountsPeekOrCommitAndNeverSeekBack() {
        // Runs with counts 2, 3 and 1 cover columns 0 to 2, 3 to 5 and 6, as the asserts below
        // show.
        TrackTable table = new TrackTable(new int[] { 2 << 20 | 7, 3 << 20 | 9, 1 << 20 | 4 });
        assertEquals(7, table.valueAt(2, false)); // the first run covers its count and one more
        assertEquals(9, table.valueAt(3, false));
        assertEquals(4, table.valueAt(6, false));
        assertEquals(0, table.valueAt(7, false)); // past the last entry
        assertEquals(7, table.valueAt(0, false)); // peeking left the cursor at the start
        // Committing at column 4 moves the cursor into the second run, so earlier columns read its
        // value until reset.
        assertEquals(9, table.valueAt(4, true));
        assertEquals(9, table.valueAt(0, false)); // behind the cursor: the current value
        table.reset();
        assertEquals(7, table.valueAt(0, false));
    }

    /** One section: a straight, a sharp right curve, the finish arch, the run-out. */
    private static void section(DataOutputStream out, int version, int variant) throws IOException {
        // Each pair is a run length in columns and a value; the lengths sum to 34, the column
        // count every table below covers and that heights.length is checked against.
        int[][] nodes = { { 12, 0x100 }, { 4, 0x100 }, { 3, 0x100 + 40 }, { 1, 0x100 + 40 }, { 2, 1 }, { 1, 1 },
                { 10, 0 }, { 1, 0 } };
        // The header packs the version from bit 16, a fixed 3 in the next byte and the variant in
        // the low byte.
        out.writeInt(version << 16 | 3 << 8 | variant);
        out.writeInt(2); // roadside objects
        out.writeShort(nodes.length + 1);
        for (int[] node : nodes) {
            // The run length goes from bit 12 upward and the value sits in the low 12 bits, so a
            // value of 4096 or more would overlap the length.
            out.writeInt(node[0] << 12 | node[1]);
            out.writeInt(0x100 << 16 | 0x0A0A);
        }
        // The fourth table splits the 34 columns as 5, 4 and 25, with a nonzero value only on the
        // middle run, which the roadside checks below depend on.
        int[][] tables = { { 34 << 20 }, { 34 << 20 }, { 34 << 20 },
                { 5 << 20, 4 << 20 | 0x0A00, 25 << 20 }, { 34 << 20 } };
        for (int[] table : tables) {
            // The count is written as entries plus one, the same rule as the node count.
            out.writeShort(table.length + 1);
            for (int entry : table) {
                out.writeInt(entry);
            }
        }
    }

    @Test
    public void sectionsInterpolateMarkTheFinishCurvesAndObjects() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        section(out, 1, 7);
        section(out, 2, 12);
        // Two sections are concatenated, and loading with 1 keeps the header of the second.
        TrackData track = new TrackData(new ByteArrayInputStream(bytes.toByteArray()), 1);

        assertEquals(2, track.version); // the second section replaced the first
        assertEquals(12, track.variant);
        int[] x = new int[25];
        for (int i = 0; i < x.length; i++) {
            x[i] = track.xTable.valueAt(i, false);
        }
        // 0x100 until 12, the curve rises 10 a column to 0x128, a one-column node keeps the step
        // into the arch sharp, then 0 after it.
        assertEquals(0x100, x[13]);
        assertEquals(0x10A, x[14]);
        assertEquals(0x128, x[20]);
        assertEquals(1, x[21]);
        assertEquals(1, x[23]);
        assertEquals(0, x[24]);
        // The arch ends at column 23, so position 25 lies past it and position minus two reads the
        // arch value, as the shipped-track test also expects.
        assertEquals(25, track.position);
        assertEquals(34, track.heights.length);
        assertEquals("sharp right warning ten columns ahead", 2, track.heights[4]);

        int roadside = 0;
        int lastY = -1;
        for (int[] object : track.objects) {
            assertTrue("sorted by y", object[1] >= lastY);
            assertEquals("version 2 snaps to a column", 0, object[1] % 40);
            lastY = object[1];
            if (object[4] == 0) {
                roadside++;
                assertTrue("left side only", object[0] <= -3328);
                assertTrue("where blockTable allows", object[1] / 40 >= 6 && object[1] / 40 <= 9);
            } else {
                assertTrue(Math.abs(object[0]) < 2560 && object[4] <= 3);
            }
        }
        assertEquals(2, roadside);
        int[] first = track.objects[0];
        // The column index is y divided by the 40 units of one column.
        Vector column = track.objectsInColumn(first[1] / 40, false);
        assertTrue(column.contains(first));
        for (int i = 0; i < column.size(); i++) {
            assertEquals(first[1] / 40, ((int[]) column.elementAt(i))[1] / 40);
        }
    }

    @Test
    public void everyShippedTrackLoadsWithItsFinishBeforeItsEnd() {
        for (int level = 0; level < 6; level++) {
            TrackData track = new TrackData(getClass().getResourceAsStream("/d.b"), level);
            assertNotNull("track " + level, track.objectTable);
            assertEquals(level + 1, track.mode);
            assertEquals(1, track.xTable.valueAt(track.position - 2, false)); // the arch
            assertTrue("room to stop and ten rows of view", track.heights.length >= track.position + 35);
        }
    }
}
