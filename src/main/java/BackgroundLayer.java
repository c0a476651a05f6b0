import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * BackgroundLayer
 *
 * Draws the level background image repeated across the screen
 * and fills the area below it with a level colour.
 */

public class BackgroundLayer
{
	//==========
	// INTERNAL
	//==========

	// The actual image data we have here
	private Image image;

	private int scrollOffset = 0;

	private int levelIndex;

	//===============
	// CONSTRUCTORS
	//===============

	/**
	 * Loads the background image of the given level.
	 * @param story int
	 */
	public BackgroundLayer(int story)
	{
		// story is 1-based. The image name is "s" followed by story - 1, so story 1 loads "s0".
		image = GameCanvas.loadImage(new StringBuffer().append("s").append(story-1).toString());

		levelIndex = story-1;
	}

	//===================
	// UTILITY FUNCTIONS
	//===================

	/**
	 * Releases the image by setting the reference to null.
	 */
	public void release()
	{
		image = null;
	}

	public void paint(Graphics g, int cameraX, int cameraY, int width, int height, int scrollX)
	{
		int imageWidth = image.getWidth();
			
		// Repeats the image from x = 0 until the screen width is covered.
		for (int sx = 0; sx < width; sx += imageWidth)
			g.drawImage(image, sx, 0, Graphics.LEFT | Graphics.TOP);

		// Fill the area below the image with a level colour
		int color = 0xffdfffff; 

	
		// Level indexes 2 and 3, and 4 and 5, get their own fill colours. Every other level keeps
		// the default.
		if (levelIndex == 2 || levelIndex == 3)
			color = 0xFFFFEFCF;
		else if (levelIndex == 4 || levelIndex == 5)
			color = 0xFFDFDFFF;

		g.setColor(color);
		// Fills from the bottom of the image down to height.
		g.fillRect(0, image.getHeight(), width, height - image.getHeight());
	}
}
