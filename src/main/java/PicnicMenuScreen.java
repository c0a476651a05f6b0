/*
 * Runs the track-selection menu and keeps the progress data behind it: twelve unlock flags and six
 * score/name pairs, stored in the record "pD" as the flags (booleans) followed by int-and-UTF
 * pairs. The constructor calls load before setState, because choosing the starting row reads the
 * unlock flags. handleKey either moves the highlighted row within a page of six or reports a
 * choice (1) or a back request (-1). paint draws the current state, and release writes the data
 * back. Only the main state has key handling and drawing, and setState also keeps a previous row
 * for the options state.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PicnicMenuScreen implements CommandListener
{
    //================
    // CLASS CONSTANTS
    //================

    // Menu label constants
    protected static final String TEXT_RACE = "Race";
    protected static final String TEXT_LOVEMETER = "Love meter";
    protected static final String TEXT_OPTIONS = "Options";
    protected static final String TEXT_HELP = "Help";
    protected static final String TEXT_EXIT = "Exit game";
    protected static final String TEXT_EMPTY = "";
    protected static final String TEXT_SOUND = "Sound";
    protected static final String TEXT_VIBRATION = "Vibration";
    protected static final String TEXT_LIGHTS = "Backlight";
    protected static final String TEXT_RESUME = "Resume game";
    protected static final String TEXT_RESTART = "Restart level";
    protected static final String TEXT_EXITTOMENU = "Exit to main menu";
    protected static final String TEXT_OVER_LOVE = "Total love:";
    protected static final String TEXT_OVER_DISCRETE_LOVE = "Picnic love:";
    protected static final String TEXT_SELECT = "Select";
    protected static final String TEXT_BACK = "Back";

    // Texts
    protected static final String TEXT_SELECT_TITLE = "Select race";
    protected static final String TEXT_COMPLETED_RACES = "Tracks completed:";
    protected static final String TEXT_COMPLETED_PICNIC = "Picnic completed!";
    protected static final String TEXT_NORMAL_MODE = "Normal";
    protected static final String TEXT_HARD_MODE = "Hard";

    // Help and about text
    public static String CREDITS_TEXT =
        "Scooter Lovers \u00A4"
        + " \u00A4"
        + "Get to the picnic spot before it's taken! Collect fruits and perform impressive jumps to boost your Love Meter. Switch to high gear for more speed. Use low gear to clear dangerous curves and accelerate after crashes. \u00A4 \u00A4"
        + "The scooter accelerates automatically. Use left and right or 4 and 6 to steer, up and down or 5 to switch gears. \u00A4 \u00A4"
        + "About \u00A4"
        + "Copyright Example Studio 2003. All rights reserved. \u00A4 \u00A4"
        + "This game is protected by copyright and is proprietary to Example Studio. Any copying, modification, distribution or public display of this game without the written consent of Example Studio is strictly prohibited. \u00A4 \u00A4"
        + "Producer: \u00A4"
        + "Alex Berg \u00A4 \u00A4"
        + "Technical Director: \u00A4"
        + "Chris Dale \u00A4 \u00A4"
        + "Lead Game Designer: \u00A4"
        + "Jamie Holt \u00A4 \u00A4"
        + "Programmer: \u00A4"
        + "Robin Lind \u00A4 \u00A4"
        + "Graphic Designer: \u00A4"
        + "Sam Nord \u00A4"
        + "Kim Fors \u00A4 \u00A4"
        + "Sound designer: \u00A4"
        + "Pat Wells \u00A4 \u00A4"
        + "Post Production: \u00A4"
        + "Lee Moss \u00A4 \u00A4"
        + "email: info@ studio.example \u00A4";

    private char[] hintText=("Hey lovebirds you made it! Smell the flowers and feel the peace. Kiss your partner and enjoy the cheese. Find the perfect spot, make it hot. Your love will never stop.").toCharArray();

    private String[][] credits =
    {
        { "Producer", "Alex Berg" },
        { "Technical director", "Chris Dale" },
        { "Lead game designer", "Jamie Holt" },
        { "Programmer", "Robin Lind" },
        { "Graphic designers", "Sam Nord", "Kim Fors" },
        { "Sound designer", "Pat Wells" },
        { "Post production", "Lee Moss" }
    };

    public static String TEXT_PRESS_ANY_KEY = "Press any key";

    /**
     * Six tracks per page, so a flag's index in unlocked is pageIndex*6 plus the row, and twelve
     * flags cover two pages.
     */
    private static final int PAGESIZE_MAIN = 6;

    // Menu states
    public static final int STATE_OPTIONS = 3;
    public static final int STATE_MAIN = 4;

    /**
     * Groups of entries are separated by empty strings, which keeps each group at a fixed position
     * in the array.
     */
    protected static String[] menuLabels =
    {
        TEXT_RACE,
        TEXT_LOVEMETER,
        TEXT_OPTIONS,
        TEXT_HELP,
        TEXT_EXIT,
        TEXT_EMPTY,

        TEXT_SOUND,
        TEXT_VIBRATION,
        TEXT_LIGHTS,
        TEXT_EMPTY,

        TEXT_EMPTY,
        TEXT_RESUME,
        TEXT_RESTART,
        TEXT_OPTIONS,
        TEXT_EXITTOMENU,
        TEXT_EXIT,
        TEXT_EMPTY
    };

    /**
     * Read by position: 0 and 1 are the soft-key texts, 10 to 15 are the six track names used by
     * labelFor, 21 and 23 go to RandomSource, and 22 is the completed banner.
     */
    protected static String[] textStrings =
    {
        TEXT_SELECT,
        TEXT_BACK,
        TEXT_SELECT_TITLE,
        TEXT_COMPLETED_RACES,
        TEXT_NORMAL_MODE,
        TEXT_HARD_MODE,
        TEXT_EMPTY,
        TEXT_EMPTY,
        TEXT_EMPTY,
        TEXT_EMPTY,
        // 10
        "Picnic heaven",
        "Country camp",
        "Sunny forest",
        "Mountain lake",
        "Seaside harbour",
        "River plaza",
        TEXT_EMPTY,
        TEXT_EMPTY,
        TEXT_EMPTY,
        TEXT_EMPTY,
        // 20
        TEXT_EMPTY,
        TEXT_OVER_DISCRETE_LOVE,
        TEXT_COMPLETED_PICNIC,
        TEXT_OVER_LOVE,
        TEXT_EMPTY
    };

    //=================
    // CLASS VARIABLES
    //=================

    private GameCanvas canvas;
    private Display display;
    private Graphics graphics;
    private int screenWidth;
    private int screenHeight;

    private Image overlayImage;
    private Image heartImage;

    /**
     * Filled by load or resetUnlocks with twelve entries; a true entry also opens the next row on
     * the same page through isUnlocked.
     */
    public boolean[] unlocked; //tracks unlocked (by completing levels)

    private int state;
    /**
     * Row on the current page, from 0 to 5; showMenuItem compares it with the count of non-empty
     * labels drawn so far, not with the array index.
     */
    private int selectedIndex;
    /**
     * Row from before the latest setState call; entering STATE_OPTIONS swaps it back in.
     */
    private int previousIndex=0;
    public int pageIndex;
    public int chosenIndex;
    public boolean picnicChosen;
    public boolean dirty;
    private String selectText;
    private String backText;
    private String hintLine;
    private String[] labels;
    public String[] names;
    public int[] scores;
    private byte[] offsets;
    /**
     * Counts 0 presses in the main state; only # clears it.
     */
    private byte zeroPresses = 0;

    private Object lock = new Object();
    private boolean ready = false;

    //=============
    // Constructor
    //=============

    public PicnicMenuScreen(GameCanvas c, Display d, int story, int width, int height, boolean ex)
    {
        canvas = c;
        display =d;
        screenWidth = width;
        screenHeight = height;
        labels = textStrings;
        // The picnic and total love labels are copied into RandomSource statics before release can
        // clear the text table reference.
        RandomSource.picnicLoveLabel = labels[21];
        RandomSource.totalLoveLabel = labels[23];


        // Images are loaded only when ex is true; otherwise overlayImage and heartImage stay null.
        if (ex)
        {
            overlayImage = GameCanvas.loadImage("l");
            heartImage = GameCanvas.loadImage("heart");
        }

		 // Load game data
		load();

        // Must follow load, because STATE_MAIN picks the starting row from the unlock flags;
        // offsets is assigned only after this, and getTimeLimit depends on it.
        setState(STATE_MAIN);
        offsets = new byte[] { -2, 3, -27, -22, -22, -32, -42, -37, -52, -37, -22, -38, };
    }

    //===================
    // UTILITY FUNCTIONS
    //===================

    public void release()
    {
        overlayImage = null;
        heartImage = null;
        labels = null;
        offsets = null;
        // save reads only unlocked, scores and names, so clearing the other references first does
        // not change what is written.
        save();
    }

    public synchronized void setState(int type)
    {
        state = type;
        selectText = labels[0];
        backText = labels[1];
	    // The row from before this call becomes previousIndex at the end, so going main, options,
	    // main, options returns options to the row it last used.
	    int prev=selectedIndex;
        switch (state)
        {
            case STATE_MAIN:
                hintLine = "Select picnic";
                // Scans rows 0 to 5 of the first page and keeps the last row that isUnlocked
                // accepts; with only unlocked[0] true, rows 0 and 1 are open, so the cursor starts
                // on row 1.
                selectedIndex=0;
                // select the last open track
                for(int i=0;i<PAGESIZE_MAIN;i++)
                {
                    if (isUnlocked(i))
                        selectedIndex=i;
                    
                }
                break;
                    
            case STATE_OPTIONS:
                selectedIndex = previousIndex;
                hintLine = labels[2];
                break;
                    
            default:
                break;
        }
		previousIndex=prev;
    }   

    public int handleKey(int keyCode)
    {
        switch (state)
        {
            case STATE_MAIN:
                // The 0 and # checks come first, so those keys never reach the game-action tests
                // below.
                if(keyCode==Canvas.KEY_NUM0)
                {
                    zeroPresses++;
                }
                else
				// pressing 0 five times and then # unlocks all tracks
                    if(keyCode==Canvas.KEY_POUND)
                {
                    // Only exactly five 0 presses before # count; # clears the count whether or
                    // not it matched.
                    if (zeroPresses==5)
                        {
                            for (int i=0;i<unlocked.length;i++)
                                unlocked[i]=true;
                        }
                    zeroPresses=0;
                }

                else
                    if(canvas.getGameAction(keyCode) == Canvas.FIRE || keyCode == -6)
                {
                    // FIRE or key code -6 picks the highlighted row; chosenIndex is the row on the
                    // page, so getTimeLimit later reads offsets[6 + row].
                    chosenIndex = selectedIndex;
                    picnicChosen=true;
                    return 1;
                }
                else
                        if (keyCode == -7)
                {
                    // Key code -7 returns -1 to ask the caller to leave the menu.
                    return -1;
                }
                else
                    if (canvas.getGameAction(keyCode) == Canvas.DOWN)
                {

                    // Steps down with wrap-around until it reaches row 0, which is always
                    // accepted, or an open row; with rows 0 and 1 open, pressing down on row 1
                    // skips rows 2 to 5 and lands on 0.
                    boolean done = false;
                    while (!done)
                    {
                        selectedIndex++;
                        if (selectedIndex > PAGESIZE_MAIN-1) selectedIndex = 0;
                        if (selectedIndex == 0) done = true;
                        else done = isUnlocked(pageIndex*PAGESIZE_MAIN + selectedIndex);
                    }
                }
                else if (canvas.getGameAction(keyCode) == Canvas.UP)
                {
                    // Mirrors the down case: row 0 is always a stop, so the loop ends even when
                    // every other row is locked.
                    boolean done = false;
                    while (!done)
                    {
                        selectedIndex--;
                        if (selectedIndex < 0) selectedIndex = PAGESIZE_MAIN-1;
                        if (selectedIndex == 0) done = true;
                        else done = isUnlocked(pageIndex*PAGESIZE_MAIN + selectedIndex);
                    }
                }
                break;

            default:
                break;
        }

        // 0 means the key was handled or ignored and the menu stays open.
        return 0;
    }

    public void paint(Graphics g)
    {

        graphics = g;
        GraphicsContext gc = GraphicsHelper.bindGraphics(graphics);

        graphics.setFont(GameCanvas.menuFont);

		// Background picture, set to screen size
		GameCanvas.tileImage(g, overlayImage, screenWidth, screenHeight);

        switch (state)
        {
            case STATE_MAIN:
             // Starting one pixel left of the screen and one pixel wider pushes the side borders
             // off screen; the top at screenHeight-85 sits 5 pixels above the first row that
             // showMenu draws.
             drawBox(graphics, gc, -1, screenHeight-80-5, screenWidth+1, 70);

				// The banner tests the stored flag of the highlighted row, not isUnlocked, so a
				// row opened only through its neighbour shows no banner.
				if(unlocked[pageIndex*PAGESIZE_MAIN+selectedIndex]) {
				   GameCanvas.drawShadowText(g, labels[22], screenWidth / 2,
							 12, Graphics.HCENTER | Graphics.TOP, 0xFFFF008F);
				}

                // Level selection menu box
                showMenu(g, gc,
                    new String[]
                    {
                        labelFor(0),
                        labelFor(1),
                        labelFor(2),
                        labelFor(3),
                        labelFor(4),
                        labelFor(5),
                    }, null);
     

                break;

            default:

                break;
        }

        // Show bottom texts
        showBottomText(graphics, selectText, screenWidth - 1, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
        showBottomText(graphics, backText, 1, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
    }

	private boolean isUnlocked(int level)
	{
		// A set flag opens a row directly; otherwise the row is open only if it is not first on
		// its page and the row before it is set. With flags {T,F,F,...}, rows 0 and 1 are open and
		// row 2 is closed, while row 6 opens only from its own flag.
		if(unlocked[level]) return true;
		try
		{
			// a track is open when the previous track on the same page is unlocked
			if(level%PAGESIZE_MAIN==0 || !unlocked[level-1])
					return false;
			return true;
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	private String labelFor(int i)
	{
		// Track names start at index 10 of the text table.
		StringBuffer sb = new StringBuffer(labels[10 + i]);
		// a trailing space marks a locked track
		if(!isUnlocked(pageIndex*PAGESIZE_MAIN+ i)) sb.append(" ");
		return sb.toString();
	}

    private void showMenu(Graphics g, GraphicsContext gc,
        String[] labels, String[] item1)
    {
        int tw = 0;
        // The height leaves room for two extra rows; with six labels th is 80, so row i is drawn
        // at screenHeight-80+i*10.
        int th = (labels.length + 2) * 10;
	  
        tw = maxWidth(labels,GameCanvas.menuFont) ;
        tw += 10;

        int num = 0;
        for (int i = 0; i < labels.length; i++)
        {
            // An empty label still takes its 10-pixel slot, because y uses i, but it does not
            // advance num.
            if (labels[i].equals("")) continue; // Empty line
            showMenuItem(num++, g, labels[i], null,
                screenHeight - th - 5 + i * 10 + 5, tw);
        }
    }

    /**
     * The selected row is drawn white whatever its lock state; otherwise the trailing space added
     * by labelFor makes a row grey, and open rows are drawn pink.
     */
    private void showMenuItem(int num, Graphics g, String text,
        String pre, int y, int tw)
    {
        // locked tracks are drawn grey
        GameCanvas.drawShadowText(g, text, screenWidth / 2, y,
               Graphics.HCENTER | Graphics.TOP, (selectedIndex == num ? 0xFFFFFFFF : (text.endsWith(" ") ? 0xFFAAAAAA : 0xFFFF008F)));

        if (selectedIndex == num)
        {
            // The cursor is right-anchored 4 pixels left of the centred text; with screenWidth 128
            // and text 60 pixels wide, its right edge is at 64-30-4=30.
            g.drawImage(GameCanvas.cursorImage,
                (screenWidth / 2 - GameCanvas.menuFont.stringWidth(text) / 2 - 4), y,
                Graphics.RIGHT | Graphics.TOP);
        }

    }

    private void showBottomText(Graphics g, String text, int x, int y, int anchor)
    {
        // A black copy is drawn one pixel down and right first, so the white text sits on a
        // shadow.
        g.setColor(0xFF000000);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(0xFFFFFFFF);
        g.drawString(text, x, y, anchor);
    }

    public static void drawBox(Graphics g,GraphicsContext gc ,
        int x, int y, int width, int height)
    {
        g.setColor(0xFF446677);
        g.fillRect(x, y, width, height);
        g.setColor(0xFF000000);
        // drawRect outlines one pixel more than the filled area on the right and bottom.
        g.drawRect(x, y, width, height);
    }

    public static int maxWidth(String[] strings,Font font)
    {
        // Returns 0 for an empty array.
        int maxWidth = 0;
        for (int i = 0; i < strings.length; i++)
        {
            int tempWidth = font.stringWidth(strings[i]);
            if (tempWidth > maxWidth) maxWidth = tempWidth;
        }
        return maxWidth;
    }

    public int countUnlocked(int story)
    {
        int result = 0;
        // -1 counts every flag; any other value counts the six flags of that page, so 1 counts
        // indices 6 to 11, and story must be 0 or 1 with twelve flags.
        if (story == -1)
        {
            for (int w = 0; w < unlocked.length; w++)
            {
                if (unlocked[w]) result++;
            }
        }
        else
        {
            for (int i = 0; i < PAGESIZE_MAIN; i++)
            {
                if (unlocked[story*PAGESIZE_MAIN+i]) result+=1;
            }
        }
        return result;
    }

    // Time limit of the chosen track
    public int getTimeLimit()
    {
        // Uses the second half of offsets, indexed by the chosen row, adds 127 and multiplies by
        // 1000; for row 0 this is (-42+127)*1000 = 85000.
        return ((offsets[chosenIndex+6]+127)*1000);
    }

    public void unlock(int story, boolean free, boolean complete)
    {
        // The flag index given is also stored as the highlighted row.
        unlocked[story]= true;        
		selectedIndex = story;
    }

    private void resetUnlocks()
    {
        // Creates twelve flags, all false; reset(false) also replaces the score tables, so new
        // flags always come with cleared scores that are not yet saved.
        unlocked = new boolean[12];
        reset(false);
    }

    private void load()
	{

            try
            {

                // resetUnlocks runs only after the record is read, so scores and names exist
                // before they are filled. If any step fails, the catch saves whatever is in
                // memory, and it creates defaults when no flags exist yet.
                byte[] data = canvas.readRecord("pD");
                ByteArrayInputStream bais = new
                    ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);

					resetUnlocks();

                    for (int i=0;i<unlocked.length;i++)
					{
                        unlocked[i]= dis.readBoolean();
                    }

                for (int j=0;j<scores.length;j++)
				{
                    scores[j] = dis.readInt();
                    names[j] = dis.readUTF();
                }
            } catch (Exception ex) { save(); }
        }

        public void save()
        {
            // Creates the arrays when save runs before any flags exist, as on the load failure
            // path.
            if (unlocked == null)
                resetUnlocks();
            try
            {
                ByteArrayOutputStream baos
                    = new ByteArrayOutputStream();
                DataOutputStream dos = new
                    DataOutputStream(baos);
              
                // Field order must match load: all flags first, then each score followed by its
                // name.
                for (int i=0;i<unlocked.length;i++)
				{
                    dos.writeBoolean(unlocked[i]);
                }
                for (int j=0;j<scores.length;j++)
                {
                    dos.writeInt(scores[j]);
                    dos.writeUTF(names[j]);
                }
        
               
                // Errors from building or writing the record are swallowed, so callers get no
                // signal of failure.
                canvas.writeRecord("pD",
                    baos.toByteArray());


            } catch (Exception ex) {}
        }

        //===========
        //  RESET high scores
        //===========
  
        public void reset(boolean save)
        {
            // Six scores, one per row of a page, each set to 0 with the name "0".
            scores = new int[PAGESIZE_MAIN];
            names = new String[scores.length];
            for (int z=0;z<scores.length;z++)
			{
                scores[z] = 0;
                names[z] = "0";
            }

            if (save) save();
        }

        public void commandAction(Command c, Displayable d)
        {
            // Wakes every thread waiting on lock; the command and displayable are not examined.
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }
