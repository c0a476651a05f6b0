/**
 * Lookup tables for the race: sin holds the sine of each whole degree with 1.0 = 65536, and
 * curveTable the height of an 1800 ms jump at one entry per 10 ms, in pixels << 10.
 */
public class MathTables {
    public static int[] sin = new int[360];
    public static int[] curveTable = new int[180];

    static {
        for (int i = 0; i < 360; i++) {
            sin[i] = (int) (Math.sin(Math.toRadians(i)) * 65536);
        }
        // The jump rises from 0 to 24 px at 900 ms and falls back to 0, half a sine period.
        for (int i = 0; i < 180; i++) {
            // sin[90] is 65536, so curveTable[90] = 65536 * 24 >> 6 = 24576, which is 24 px << 10.
            curveTable[i] = sin[i] * 24 >> 6;
        }
    }
}
