/*
 * Keeps one shared MIDP Graphics and drawing state in static fields, all zeroed when the class
 * loads, and forwards colour changes to the stored Graphics.
 */
import javax.microedition.lcdui.Graphics;

public class GraphicsContext
{
    public static Graphics graphics;
    public static int lastColor;
    public static int offsetX;
    public static int offsetY;
    public static int clipWidth;
    public static int clipHeight;
    public static int scratch;

    static {
        GraphicsContext.lastColor = 0;
        GraphicsContext.offsetX = 0;
        GraphicsContext.offsetY = 0;
        GraphicsContext.clipWidth = 0;
        GraphicsContext.clipHeight = 0;
        GraphicsContext.scratch = 0;
    }

    /**
     * Acts on the static graphics field, so every instance draws to one target.
     */
    public void setColor(final int n) {
        GraphicsContext.graphics.setColor(n);
    }
}
