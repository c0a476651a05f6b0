/*
 * Owns a single GraphicsContext and stores a Graphics into it before returning it, so callers can
 * chain setColor. createImage builds a blank mutable image and ignores flags.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GraphicsHelper {
    private static GraphicsContext renderer;

    static {
        GraphicsHelper.renderer = new GraphicsContext();
    }

    public static GraphicsContext bindGraphics(final Graphics graphics) {
        GraphicsContext.graphics = graphics;
        return GraphicsHelper.renderer;
    }

    public static Image createImage(final int width, final int height, final int flags) {
        return Image.createImage(width, height);
    }
}
