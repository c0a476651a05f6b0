/*
 * Entry point of the application: the constructor gets the Display and builds the GameCanvas,
 * startApp shows the canvas, and exitApp clears the display before calling notifyDestroyed.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Start extends MIDlet
{
    public Display display;
    public Canvas gameCanvas;

    public Start()
    {
        display = Display.getDisplay(this);
        gameCanvas = new GameCanvas(this, display);
    }

    public void startApp()
    {
        display.setCurrent(gameCanvas);
    }

    public void pauseApp(){}

    public void destroyApp(boolean unconditional)
    {   
        display.setCurrent(null);
    }

    public void exitApp()
    {
        destroyApp(false);
        notifyDestroyed();
    }
}
