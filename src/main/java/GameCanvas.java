import com.vodafone.v10.system.device.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// menuitem indexes:
// main menu: 0..4
// options: 6..8
// pause: 11..15

public class GameCanvas extends Canvas implements Runnable, CommandListener {
   
	/**
	 * Softkey commands are turned into the raw codes the key handlers use: -6 for select, -7 for
	 * back. In state 2 the race screen is current, so they go to it.
	 */
	public void commandAction(Command c, Displayable d) {
		if (c == leftCommand) {
			if (screenState == 2) {
				raceScreen.keyPressed(-6);
			}
			else {
				 keyPressed(-6);
			}
		}
		else if (c == rightCommand) {
			if (screenState == 2) {
				raceScreen.keyPressed(-7);
			}
			else {
				 keyPressed(-7);
			}
		}

	}
			  
   // menu items that will be shown on screen
   public static String[] menuItems = {
      "Race",
      "Love meter",
      "Options",
      "Help",
      "Exit game",
      // END MAIN MENU (0..4)
      "",
      "Sound",
      "Vibration",
      "Backlight",
      // END OPTIONS MENU (6..8)
      "",
      "",
      "Resume game",
      "Restart level",
      "Options",
      "Exit to main menu",
      "Exit game",
      // END PAUSE MENU (11..15)
      ""
   };
  
   // message texts that will be shown on screen
   public static String[] uiTexts = {
      "Select",
      "Back",
      "Select race",
      "Tracks completed:",
      "Normal",
      "Hard",
      "",
      "",
      "",
      "",
      "Picnic heaven",
      "Country camp",
      "Sunny forest",
      "Mountain lake",
      "Seaside harbour",
      "River plaza",
      "",
      "",
      "",
      "",
      "",
      "Picnic love:",
      "Picnic completed!",
      "Total love:",
      ""
   };

   // credits text that will be shown on screen
   public static String credits = 
   "Scooter Lovers ¤ "+
   "¤Get to the picnic spot before it's taken! Collect fruits and perform impressive jumps to boost your Love Meter. Switch to high gear for more speed. Use low gear to clear dangerous curves and accelerate after crashes. "+
   "¤ ¤The scooter accelerates automatically. Use left and right or 4 and 6 to steer, up and down or 5 to switch gears. "+
   
   "¤ ¤About ¤Copyright Example Studio Ltd 2003. All rights reserved. "+
   "¤ ¤This game is protected by copyright and is proprietary to Example Studio Ltd. Any copying, modification, distribution or public display of this game without the written consent of Example Studio Ltd is strictly prohibited. "+
   "¤ ¤Producer: ¤Pat Miller ¤ ¤Technical Director: ¤Chris Baker ¤ ¤Lead Game Designer: ¤Robin Carter "+
   "¤ ¤Programmer: ¤Dana Fisher ¤ ¤Graphic Designer: ¤Sam Hughes ¤Lee Morgan ¤ ¤Sound designer: ¤Jamie Cole "+
   "¤ ¤Post Production: ¤Alex Reed ¤ ¤email: info@ studio.example ¤";

   private char loveHint[] =
   ("Hey lovebirds you made it! "+
   "Smell the flowers and feel the peace. "+
   "Kiss your partner and enjoy the cheese. "+
   "Find the perfect spot, make it hot. "+
   "Your love will never stop.").toCharArray();
   
   private String[][] creditsRoles = {
	{"Producer", "Pat Miller"},
	{"Technical director", "Chris Baker"},
	{"Lead game designer","Robin Carter"},
	{"Programmer","Dana Fisher"},
	{"Graphic designers","Sam Hughes", "Lee Morgan"},
	{"Sound designer","Jamie Cole"},
	{"Post production","Alex Reed"}};
   
   public static String pressAnyKey = "Press any key";      // text that will be shown on screen
   
   private String[] yesNo = {"Yes", "No"};                  // default confirmation options
      
   private Start midlet;                          // the midlet that owns this canvas
    
   private Display display;                       // the display where this canvas gets painted on
   private Displayable returnScreen;              // screen to go back to after the pause menu
   private RandomSource raceScreen;
   
   public static Image backgroundImage;        // background image currently loaded

   private Image headerImage;                     // header image of the currently loaded background
   
   public static Image cursorImage;            // cursor image

   public static final Font menuFont =             // the font used to render text on the screen
   Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
   
   // the thread for the main loop. The repaints (and resulting paint() calls)
   // are also triggered from this thread.
   private Thread loopThread;                    

   private int screenWidth, screenHeight; // physical size of the screen
      
   private int screenState;                       // the state of the machine
   
   private String[] currentItems;                 // current menu items on screen
   
   private int selectedIndex;                     // currently selected menu item
   private int scrollOffset;                      // scroll position (used to scroll e.g. credits)
   
   private String[] wrappedLines;                 // lines for text wrapping effect (used in credits)
   
   private boolean showSelectHint;                // shows the "select" softkey hint
   private boolean showBackHint;                  // shows the "back" softkey hint
   private boolean paused = false;                            // true while the game screen is active
   public boolean confirmed = false;                          // true while a confirmed action is performed
   
   private int savedState;                        // saves the state of the machine when showing a confirmation
   private String[] savedItems;                   // ...also the saved (previous) menu items
   private boolean savedSelectHint;               // .. and the saved select softkey hint
   private boolean savedBackHint;                 // .. and the saved back softkey hint
   
   private String confirmMessage;                 // the active confirmation message on screen
   private int confirmKey;                        // the key to replay when the user confirms
   public int confirmIndex;                       // menu index to restore after the confirmation
   
   public SoundManager soundManager;
   
   private long stateStartTime;       // time at which the current state started

   // settings (editable in options menu)
   // [0] - sound
   // [1] - vibration
   // [2] - backlight
   // [3] - visible road rows (10), [4] - 1 draws every scanline
   public static int[] settings = {
	   1, 1, 1, 10, 1, 0
   };
   
   private String[] mainMenu;    // main menu items
   private String[] optionMenu;  // options menu items
   private String[] pauseMenu;   // pause menu items

   private String versionText;              // help/credits text with the version inserted
   
   private static Command leftCommand = new Command(" ", Command.SCREEN, 0);
   private static Command rightCommand = new Command(" ", Command.SCREEN, 1);
   
   // true until the first-run sound question has been answered
   private boolean firstRun = true;
   
   public static long timeStamp;
   
   // constructor
   public GameCanvas(Start m, Display d) {
	  // store the midlet and display
      midlet = m;
      display = d;
      
      raceScreen = new RandomSource(d, this);
      
      // The screen size is read once here and used for all layout.
      screenWidth = getWidth();
      screenHeight = getHeight();
      
      // initialize the main thread
      loopThread = new Thread(this);
      
   
      
      // start the loop
      loopThread.start();
   }
  
   // the main loop of the menus, run on loopThread
   public void run() {
      // Any exception ends the loop and the thread.
      try {
         // hold thread until screen is shown
         while (!isShown()) Thread.sleep(100);
         
         // enter the loop
         screenState = 1;
         
         // show the company logo
         backgroundImage = loadImage("mrg");
         cursorImage = loadImage("heart");
         
      
         // load the settings from record store
         loadSettings();
         soundManager = new SoundManager();
         
         // turn backlight on or off according to settings
         DeviceControl.getDefaultDeviceControl().setDeviceActive(5, settings[2] != 0);

         applyDeviceOption(1, 14);
         
         // keep the logo on screen for some time
         waitMillis(2500);
         
         applyDeviceOption(1, 0);
         
         // free the logo background image
         backgroundImage = null;
         
         // show the active logo animation/"press any key"
         screenState = 3;
         // set the standard softkey labels for the canvas and the race screen
         addCommand(leftCommand);
         addCommand(rightCommand);
         setCommandListener(this);
         
         // The race screen shares these commands and this listener; commandAction() forwards them
         // while the state is 2.
         raceScreen.addCommand(leftCommand);
         raceScreen.addCommand(rightCommand);
         raceScreen.setCommandListener(this);
       
         // loop infinitely
         while (loopThread != null) {
            // initialize the menus
            loadMenus();

            // show the main menu background
            backgroundImage = loadImage("l");
            headerImage = loadImage("h");
            stateStartTime = System.currentTimeMillis();
            
            // wait for state to change
            while (screenState > 2 && screenState < 5) {
               repaintNow();
               
               // State 3 ends when elapsed >> 4 reaches 128, i.e. after 2048 ms, the same moment
               // the sliding header reaches its resting x of 12 (-116 + 128). State 4 ends after
               // 1700 ms.
               if ((screenState == 3 &&
                  ((System.currentTimeMillis()-stateStartTime)>>4) >= 128) ||
                  (screenState == 4 &&
                  System.currentTimeMillis()-stateStartTime > 1700))
                  screenState = 5;
            }
            stateStartTime = System.currentTimeMillis();
            
            // if this is the first run, ask the user to select sound on or off
            if (firstRun) {
               showSelectHint = true;
               showBackHint = false;
               // Sound on (1) highlights "Yes" at index 0; off highlights "No" at index 1.
               selectedIndex = 1 - settings[0];
               currentItems = yesNo;
               
               while (screenState == 5) {
                  repaintNow();
                  try { Thread.sleep(20); } catch (Exception ex) {}
               }
               
               firstRun = false;
            }
            
            // save settings
            saveSettings();
            
            // load menu music
            soundManager.playSound(2,0);
           
            showMainMenu();
            
            
            // active menu item will be the first
            selectedIndex = 0;
            
            // wait until a menu action leaves the menu states
            while (screenState > 10) {
               repaintNow();
               try { Thread.sleep(20); } catch (Exception ex) {}
            }
   
            // The menu loop only exits with a state of 10 or less; "Race" sets 8, so the race
            // screen receives 0 here.
            raceScreen.scrollOffset = screenState-8;
            screenState = 2;
            versionText = null;
            wrappedLines = null;
            repaintNow();
          
            // show the game screen
             backgroundImage = null;
			  headerImage = null;
			  raceScreen.prepare();
            
            // paused is true only while open() runs on this thread; paint() and the options back
            // key use it to tell the pause menu apart from the main menu.
            paused = true;
            // Menus are dropped for the game; showImageScreen() reloads them when the pause menu
            // is needed.
            clearMenus();
            display.setCurrent(raceScreen);
            raceScreen.open();
            returnScreen = null; // the race screen is closed; later confirmations stay here
            paused = false;
            display.setCurrent (this);
            
            // Restarting the loop with state 5 skips the logo wait, which only runs in states 3
            // and 4, and the sound question, since firstRun is now false, going straight to the
            // main menu.
            screenState = 5;
         }
      }
      catch (Exception ex) {}// ignore any exceptions
   }
   
   // paint function of the Canvas; only draws while repaintNow() is running
   private boolean repainting = false;
   public void paint(Graphics g) {
	  // Only draws during repaintNow(); repaint requests from anywhere else paint nothing, so all
	  // drawing happens when the loop thread asks for it.
	  if (!repainting) return;
      // make clipping relative to screen area
      int deltaX = 0, deltaY = 0;
      int menuBoxWidth = 0, menuBoxHeight = 0; 
      
      // attach graphics context to context holder
      GraphicsContext cxtHolder = GraphicsHelper.bindGraphics(g);
      
      // MIDP ignores the top byte of the colour value, so the 0xff prefixes make no difference.
      g.setColor(0xffffffff);
      // clear canvas
      g.setClip (deltaX, deltaY, screenWidth, screenHeight);
      g.fillRect(deltaX, deltaY, screenWidth, screenHeight);

      // launch on... just draw the background
      if (backgroundImage != null) {
         if (screenState == 1) {
            g.drawImage(backgroundImage,
               deltaX + (screenWidth >> 1),
               deltaY + (screenHeight >> 1),
               Graphics.VCENTER | Graphics.HCENTER);
         }
         // main menu... draw tiled background
         else tileImage(g, backgroundImage, screenWidth, screenHeight);
      }
      else if (paused) {
         g.setColor(0xff99ddff);
         g.fillRect(deltaX,deltaY,screenWidth,screenHeight);
      }

      // draw banner
      if (headerImage != null && screenState != 21 && screenState != 28) {
         int headerX = 12;
         // The header slides in from x = -116 at one pixel every 16 ms; the clamp below holds it
         // at 12 once it arrives.
         if (screenState == 3)
            headerX = -116+(int)(System.currentTimeMillis()-
               stateStartTime>>4);
         if (headerX > 12) headerX = 12;
         g.drawImage(headerImage, deltaX+headerX, deltaY+2, Graphics.TOP|Graphics.LEFT);
      }

      switch(screenState) {
         
         case 2:// show please wait text while the game screen is prepared
            g.setFont(menuFont);
            drawText(g,"Please wait...",
            deltaX+(screenWidth >> 1), deltaY+(screenHeight-(screenHeight >> 2)),Graphics.BOTTOM|Graphics.HCENTER);
         break;

         case 4: case 5: case 20: case 21: case 22: case 24: case 26:
            
            if (screenState == 4) currentItems = yesNo;      

            // dont render on full screen modes
            if (currentItems == null && screenState != 21) break;
                 
            if (screenState != 21) {
                 
               // menu box size and position
               menuBoxWidth = 10 + maxLabelWidth(
                  currentItems, (screenState == 22 ? " : Off": ""), menuFont);
              
               // Ten pixels per row plus 7 of padding; five items give a 57 px box.
               menuBoxHeight = (10 * currentItems.length) + 7;
                  
               // The fill is menuBoxWidth + 10 wide, so subtracting a further 5 centres it on the
               // screen.
               deltaX = deltaX + (screenWidth >> 1) - (menuBoxWidth >> 1) - 5;
               // The box bottom stays 15 px above the screen edge, leaving room for the softkey
               // hints.
               deltaY = (deltaY + screenHeight) - menuBoxHeight - 15;
                  
             }
             
             // Yes/no boxes are widened by 20 and moved 10 left, which keeps them centred.
             if ((screenState == 26 || screenState == 5)) {
                deltaX -= 10;
                menuBoxWidth += 20;
             }
		 
             if (screenState != 4 && screenState != 21) {
                
             cxtHolder.setColor(0xff446677);
             g.fillRect(deltaX, deltaY, menuBoxWidth + 10, menuBoxHeight);

             // draw border
             g.setColor(0xff000000);
             g.drawRect(deltaX, deltaY, menuBoxWidth + 10, menuBoxHeight);
             }
             
             // menu items
             // render on top of background
             g.setFont(menuFont);
                
             if (screenState != 21) {
		         for (int i = 0; i < currentItems.length; i++) {

		                  int menuColor = 0xffffffff;
		                  if (screenState == 28 && i % 3 != 0) menuColor = 0xffff008f;
		                  else if (i != selectedIndex) menuColor = 0xffff008f;
		                  else if (screenState > 10 || screenState == 5)
		                     menuColor = 0xffffffff;

		                   String t = currentItems[i];
		                   if (screenState == 22 && !t.equals(""))
		                      t += " : " + (settings[i]==1?"On":"Off");
		                   // Row y is deltaY + 4 + i * 10, the same formula the cursor uses below,
		                   // so the heart lines up with the selected row.
		                   int ty = 3 + 1 + deltaY;
		                   ty += i * 10;
		                   drawShadowText(g , t, screenWidth >> 1, ty, Graphics.TOP|Graphics.HCENTER, menuColor);
		         }

		         // The cursor x is held at 2 when the box reaches the left screen edge.
		         g.drawImage(cursorImage, // sprite
		            deltaX+1<=0?2:deltaX+1, // left x pos
		            4 + deltaY + (selectedIndex * 10), // topmost y pos
		            Graphics.TOP|Graphics.LEFT);
             }

            // draw picnic menu items
            if (screenState == 21) {
               String[] levelNames = {
                  "Picnic heaven",
                  "Country camp",
                  "Sunny forest",
                  "Mountain lake",
                  "Seaside harbor",
                  "River plaza",
                  "",
                  "Love total"
               };
               
               // score box
               PicnicMenuScreen.drawBox(g, cxtHolder, -1, 3, screenWidth+1, (levelNames.length+1) * 10);
               
               // Each row needs two labels, and the one shown swaps every 2 seconds of a 4 second
               // cycle. getLabels() must return at least as many rows as levelNames has (8).
               String[][] levelValues = raceScreen.getLabels();
               
               long currentTime = System.currentTimeMillis();

               for (int i = 0; i < levelNames.length; i++) {
                  // render item caption
                  drawShadowText(g, levelNames[i], 2, 28 + (i * 10) - 20,
                     Graphics.TOP | Graphics.LEFT, 0xFFFFFFFF);

                  // render item value
                  drawShadowText(g, levelValues[i][(currentTime % 4000) < 2000 ? 0 : 1], screenWidth - 2,
                     28 + (i * 10) - 20, Graphics.TOP | Graphics.RIGHT, 0xFFFF008F);
               }

            }
            else if (screenState == 22) { // draw "options" before menu
               // mainMenu[2] is the "Options" label.
               drawText(g, mainMenu[2] + ":", screenWidth >> 1, deltaY-2,Graphics.BOTTOM|Graphics.HCENTER);            
            }
            else if (screenState == 26) { // draw "really?" before menu
               drawText(g, confirmMessage, screenWidth >> 1, screenHeight >> 1,Graphics.BOTTOM|Graphics.HCENTER);
               drawText(g, "Really?", screenWidth >> 1, deltaY-2 ,Graphics.BOTTOM|Graphics.HCENTER);
            }
            else if (paused) { // draw the string "Paused" above the menu...
               drawText(g,"Paused",screenWidth >> 1,deltaY-2,Graphics.BOTTOM|Graphics.HCENTER);
            }
            else if (screenState == 5) {// draw the sound question above the yes/no menu
               // optionMenu[0] ("Sound") doubles as the first-run question.
               drawText(g,optionMenu[0],screenWidth >> 1,deltaY-2,Graphics.BOTTOM|Graphics.HCENTER);                  
            }
            
         break;

         case 30: case 31: case 35: // help text / text wrapping in progress
            menuBoxWidth = screenWidth;
            menuBoxHeight = 60;
            
            deltaY = (deltaY + screenHeight) - menuBoxHeight - 15;            
            deltaX = deltaX + (screenWidth >> 1) - (menuBoxWidth >> 1);
            
            // draw background
            cxtHolder.setColor(0xff446677);
            g.fillRect(deltaX, (deltaY), menuBoxWidth, menuBoxHeight);
            
            // draw border
            g.setColor(0xff000000);
            g.drawRect(deltaX, deltaY, menuBoxWidth-1, menuBoxHeight);
            
            // Wrapped text is clipped to the box; the clip is reset before the title is drawn
            // above it.
            g.setClip(deltaX, deltaY, menuBoxWidth, menuBoxHeight);
            
            g.setFont(menuFont);
            // draw instructions
             g.setColor(0xffffffff);
             if (screenState != 35) { //credits
                drawWrappedText(g, deltaX + 1, deltaY + 1,
                  scrollOffset, menuBoxWidth - 2, menuBoxHeight - 2, menuFont);
            // scroller
             // calculate max scroll
                int scrollHeight = (((menuBoxHeight) >> 2));
                int scrollRange = (menuBoxHeight - scrollHeight - 2);
                // maxScroll works out to lines * 10 - 40, the same limit the DOWN key allows, so
                // at the last position the thumb reaches the end of its range. Example: 20 lines
                // give 160, and offset -160 moves the thumb 160 * 43 / 160 = 43 px down.
                int maxScroll = (wrappedLines.length * 10) -
                   ((menuBoxHeight) - 10) + 10;
               
                g.setColor(0xffaaaaaa);
                g.fillRect(deltaX + menuBoxWidth - 6,
                   (2 + deltaY) + ((Math.abs(scrollOffset) * scrollRange)
                    / maxScroll), 4,scrollHeight);

                // reset clipping
                g.setClip(0, 0, screenWidth, screenHeight);
                
                // State 30 maps to mainMenu[3], the "Help" label.
                drawText(g, mainMenu[screenState-27] + ":",
                   deltaX+(screenWidth >> 1), deltaY-2, Graphics.BOTTOM|Graphics.HCENTER);
             } else if (screenState == 35) { // text is being wrapped
             
                drawText(g,"Please wait...",
                   deltaX + (menuBoxWidth >> 1), deltaY + (menuBoxHeight >> 1) , Graphics.BOTTOM|Graphics.HCENTER);
             }
         break;
      }

      // draw softkey hints on screen
      if (screenState > 10 || screenState == 5) {
          
         // draw softkey hints (only in "menu" mode)
         g.setFont(menuFont);
         if (showSelectHint) {
            // In the picnic menu the select key resets the scores, so the hint names that action.
            if (screenState == 21)
               drawText(g, "Reset", screenWidth-1, screenHeight-1,
                  Graphics.BOTTOM|Graphics.RIGHT);
            else
               drawText(g, "Select", screenWidth-1, screenHeight-1,
                  Graphics.BOTTOM| Graphics.RIGHT);
         }
         if (showBackHint) {
            drawText(g, "Back", 1, screenHeight-1,
               Graphics.BOTTOM|Graphics.LEFT);
         }
      }
   }
   
   // tiles the image over the given area, scrolling it with time
   public static void tileImage(Graphics g, Image image, int w, int h) {
      // The offset advances one pixel every 100 ms and wraps at the image width. The same offset
      // is used on both axes, so the tiling drifts diagonally; x starts one tile to the left so no
      // gap opens at the left edge.
      int xOffset =
         (int)((System.currentTimeMillis()/100)%image.getWidth());
      for (int y = -xOffset; y < h; y += image.getHeight()) {
         for (int x = (-image.getWidth()+xOffset); x < w;
            x += image.getWidth()) {
            g.drawImage(image,x,y,Graphics.TOP|Graphics.LEFT);
         }
      }
   }
  
   
   // returns the width of the widest item with the given suffix appended
   private static int maxLabelWidth(String[] items, String additional, Font font) {
      int max = 0;
      for (int i = 0; i < items.length; i++) {
         int li =
            font.stringWidth(items[i]+additional);
         if (li > max) max = li;
      }
      
      return max;
   }
  
   // utility method to cause a short-lived thread delay
   private void waitMillis(int ms) {
      long currentTime = System.currentTimeMillis();
      repaintNow();
      // The wait is polled in 100 ms sleeps, so it can run up to about 100 ms past ms. Only one
      // repaint happens, before the wait.
      while (System.currentTimeMillis()-currentTime < ms)
        try { Thread.sleep(100); } catch (Exception ex) {}      
   }
   
   // key was pressed
   public void keyPressed (int key) {
    
      // cancel key does nothing when there is no back action
      if (!showBackHint && isCancelKey(key)) return;
            
      ////////////////////////////////////////////////////
      // Handle "back" and "selected" keys
      //
      if (showBackHint && isCancelKey(key)) {
          
         if (screenState == 22) { // options
            saveSettings(); // save new settings to device
            if (!paused) {
               showMainMenu (); // show main menu
               selectedIndex = 2; // highlight "options"
            } else {
               // Passing null keeps the existing returnScreen.
               showImageScreen(GameCanvas.backgroundImage,null); // back to the pause menu
               selectedIndex = 0; // highlight "resume game"
            }
         }
         else if (screenState == 21) { // picnic menu
            showMainMenu (); // show main menu
            selectedIndex = 1; // highlight "love meter"
         }
         
         else if (screenState == 24) { // pause menu
            // Back in the pause menu shows the screen that opened it again; state 2 makes
            // commandAction() route softkeys to the race screen.
            backgroundImage = null; // free the image
            if (returnScreen != null) {
               display.setCurrent(returnScreen); // go back to the called screen
            }
            clearMenus(); // free menus, not needed anymore
            screenState = 2;
         }
         else if (screenState == 26) { // confirm menu
             // Back in a confirmation is the same as choosing "No": index 1 is selected and the
             // select key -6 is replayed.
             selectedIndex = 1; // highlight "no"
             keyPressed(-6);
         }
         else if (screenState == 30) { // help (credits)
             showMainMenu (); // show main menu
             selectedIndex = 3; // highlight "help"
         }
         else if (screenState == 31) {
             showMainMenu (); // show main menu
             selectedIndex = 4;
         }
      }
      else if (screenState == 20 || screenState == 21 || screenState == 22 ||
          screenState == 24 ||
         screenState == 26 || screenState == 5) {
         if (getGameAction(key) == Canvas.DOWN && currentItems != null) {
            selectedIndex += 1;
            if (selectedIndex >= currentItems.length) selectedIndex = 0;
            // Empty labels are separators; the same key is replayed to step over them, so every
            // list reached here needs at least one non-empty item or this recursion never ends.
            if (currentItems[selectedIndex].equals("")) {
               keyPressed(key);
               return;
            }
         }
         else if (getGameAction(key) == Canvas.UP && currentItems != null) {
            selectedIndex -= 1;
            if (selectedIndex < 0) selectedIndex = currentItems.length - 1;
            // Same separator skip as for DOWN, moving upward and wrapping to the last item.
            if (currentItems[selectedIndex].equals("")) {
               keyPressed(key);
               return;
            }
         } 
         else if (isSelectKey(key)) {
            // The first select only opens a confirmation; the "Yes" answer replays this key with
            // confirmed true, which reaches clearScores().
            if (screenState == 21) { // picnic menu
               if (!confirmed) {
                  showConfirm(null, "Reset highscores?",
                     key, selectedIndex);
               } else {
                   raceScreen.clearScores();

               }
               return;
            }
            // Items are matched by their text, not their index, and main-menu labels are tested
            // first. The pause menu's "Options" and "Exit game" therefore run the main-menu
            // branches with the same labels, so those labels must stay identical across menus for
            // that sharing to hold.
            String item = currentItems[selectedIndex];
            // main menu
            if (item.equals(mainMenu[0])) screenState = 8; // new game
            else if (item.equals(mainMenu[1])) { // highscores (picnic menu)
               currentItems = null;
               selectedIndex = 0;
               showBackHint = true;
               screenState = 21; // show the picnic menu
               raceScreen.showLoveMeter();
               }
            else if (item.equals(mainMenu[2])) { // options (option menu)
               currentItems = optionMenu;
               selectedIndex = 0;
               showBackHint = true;
               screenState = 22;// options
            }
            else if (item.equals(mainMenu[3])) showCredits(); // help (credits)
            else if (item.equals(mainMenu[4])) {// quit
               if (!confirmed) {
                  showConfirm(null, item, key, selectedIndex);
               }
               else {
                  // Clearing loopThread ends the while loop in run().
                  loopThread = null;  
                  midlet.exitApp();
               }
               return;
            }
            // options menu
            else if (item.equals(optionMenu[0])) { // sound
               // Settings hold 0 or 1, so 1 - x toggles them. The menu music is stopped and
               // started again after the change.
               settings[0] = 1 - settings[0];
			   soundManager.stopSounds();
			   soundManager.playSound(2,0);
            }
            else if (item.equals(optionMenu[1])) { // vibration
               settings[1] = 1 - settings[1];
            }
            else if (item.equals(optionMenu[2])) { // backlight
               settings[2] = 1 - settings[2];
               DeviceControl.getDefaultDeviceControl().setDeviceActive(5, settings[2] != 0);
            }
            // pause menu
            else if (item.equals(pauseMenu[0])) { // resume game
               // Resume replays the right softkey, which in state 24 returns to returnScreen.
               keyPressed(-7);
            }
            else if (item.equals(pauseMenu[1])) { // restart level
               if (!confirmed) showConfirm(null, item, key, selectedIndex);
               // Back to the race as "Resume game" does, so the soft keys reach the race again.
               else { raceScreen.restartLevel(); keyPressed(-7); }
               
            }
            else if (item.equals(pauseMenu[3])) {// exit to main menu
               if (!confirmed) {
                  showConfirm(null, item, key, selectedIndex);
               }
               else {
               	raceScreen.exitToMenu();
               	backgroundImage = null; 
               	if (returnScreen != null) {
               		display.setCurrent(returnScreen); // go back to the called screen
               	}
                  
               }
               return;
            }
            // yes/no answer (sound question at launch or confirmation)
            else if (item.equals(yesNo[0]) || item.equals(yesNo[1])) {
               // In the first-run question the answer sets sound, and moving to state 6 ends the
               // wait loop in run().
               if (screenState == 5) {
                  if (item.equals(yesNo [0])) settings[0] = 1;
                  else settings[0] = 0;
                  
                  ++screenState;
                  return;
               }
               // The state, items, selection and hints saved by showConfirm() are restored before
               // the replay below, so the replayed key is handled by the menu that asked for
               // confirmation, this time with confirmed true.
               screenState = savedState;
               currentItems = savedItems;
               // Integer.MAX_VALUE in confirmIndex keeps the current selection instead of
               // restoring one.
               if (confirmIndex != Integer.MAX_VALUE)
                  selectedIndex = confirmIndex;
               showSelectHint = savedSelectHint;
               showBackHint = savedBackHint;

               // if yes...
               if (item.equals(yesNo[0])) {
                  // peform action again...
                  confirmed = true;
                  // Integer.MAX_VALUE in confirmKey means there is no key to replay.
                  if (confirmKey != Integer.MAX_VALUE)
                  keyPressed(confirmKey);
                                  
                  if (returnScreen != null) {
	                   display.setCurrent(returnScreen);
	               }
               }
               // Cleared after the replay so the next select in that menu asks again.
               confirmed = false;
            }
         }
      }
      else if (screenState == 30 || screenState == 31) { // text scrolling
          if (getGameAction(key) == Canvas.UP) {
             // One press scrolls one 10 px line; 0 is the top of the text and the upper limit.
             scrollOffset += 10;
             if (scrollOffset > 0) scrollOffset = 0;
          } else if (getGameAction(key) == Canvas.DOWN) {
             scrollOffset -= 10;
             // The lowest offset is -(lines * 10 - 40), which puts the last line at the bottom of
             // the 60 px box; 20 lines give -160.
             int lastScrollOffset = -((wrappedLines.length * 10) - 50 + 10);
             if (scrollOffset < lastScrollOffset)
                scrollOffset = lastScrollOffset;
          }
      }
   }
   
   // key was released
   public void keyReleased (int key) {
   }
   
   // called whenever the canvas needs to be repainted immediately. This is done
   // by calling repaint() and serviceRepaints() - which in turn calls paint().
   public void repaintNow () {
	  // The flag is set only around serviceRepaints(), which returns after paint() has run, so
	  // paint() draws only in this window.
	  repainting = true;
      repaint(); 
      serviceRepaints();
      Thread.yield();
      repainting = false;
   }
   
   // show the main menu 
   public void showMainMenu () {
      screenState = 20;
      currentItems = mainMenu;
      showSelectHint = true;
      showBackHint = false;
   }
   
   // show the pause menu over the given background image
   public void showImageScreen(Image bg, Displayable screen) {
      backgroundImage = bg; 
      
      // Menus may have been dropped by clearMenus() during the game, so they are rebuilt before
      // the pause menu is shown.
      if (pauseMenu == null) {
         loadMenus();
      }

      screenState = 24;
      currentItems = pauseMenu;
      showBackHint = true;
      showSelectHint = true;
      // returnScreen is replaced only by a non-null screen.
      if (screen != null) returnScreen = screen;
      
      display.setCurrent(this);

   }
   
   // show a confirmation text on screen
   private void showConfirm(Displayable screen, String message, int key, int index) {
      // confirmed starts false so the first pass through a guarded action opens this dialog
      // instead of running the action.
      confirmed = false;
      if (screen != null) this.returnScreen = screen;
      
      display.setCurrent(this);
      
      // Saved here and restored when "Yes" or "No" is chosen.
      savedState = screenState;
      savedItems = currentItems;
      savedSelectHint = showSelectHint;
      savedBackHint = showBackHint;
      
      screenState = 26;
      // New strings with the same text as yesNo; keyPressed() compares with equals(), so they
      // still match.
      currentItems = new String[] { 
         "Yes",
         "No" };
      selectedIndex = 0;
      confirmMessage = message;
      confirmKey = key;
      confirmIndex = index;
      showBackHint = true;
      showSelectHint = true;
      repaintNow();
   }
   
   // initialize the credits textView
   public void showCredits() {
      loadVersionText();
      wrapText(versionText, screenWidth-20, menuFont);
      screenState = 30;
      scrollOffset = 0;
      showSelectHint = false;
      showBackHint = true;
   }
   
 
   
   // the convention on this menu system is that if we're in a menu, and the
   // menu has a selected item, the softkey (or the OK) key will have a special
   // meaning ("select").
   public boolean isSelectKey(int key) {
      // FIRE or the left softkey (-6), which commandAction() also produces for leftCommand.
      return ((((getGameAction(key) == Canvas.FIRE) || (key==-6))));
   }

   
   // ...and if we're in a menu mode, the right softkey means cancel
   public boolean isCancelKey(int key) {
      return key == -7;
   }
   
   // text wrapping; '¤' marks a line break
   private void wrapText(String st, int width, Font font) {
      int stateBefore = screenState;
      // State 35 shows "Please wait..." while wrapping runs; the earlier state is put back at the
      // end.
      screenState = 35;
      repaintNow();

      StringBuffer line = new StringBuffer();
      Vector lines = new Vector();
      // Each pass appends one word, up to and including its space, while the line still fits
      // width. Text after the last space is never added, so the input has to end with a space.
      for (int p = 0; p < st.length();) {
         int sp = st.indexOf(' ', p);
         int sy = st.indexOf('¤', p);
         if (sp < 0) {
            lines.addElement(line.toString());
            break;
         }

         StringBuffer candidate = null;
         if (font.stringWidth(
            (candidate = 
            new StringBuffer(line.toString()+
            st.substring(p, sp+1))).toString()) <= width &&
            !(sy > 0 && sy < sp)) {
            line = candidate;
            p = sp+1;
         } else {
            lines.addElement(line.toString());
            line.setLength(0);
            if (sy < sp) { // if '¤' just after wrap
               p++;
            }
         }

      }
      
      wrappedLines = new String[lines.size()];
      for (int i = 0; i < wrappedLines.length; i++) {
         wrappedLines[i] = (String)lines.elementAt(i);
      }
      screenState = stateBefore;
   }
   
   // renders the multiline text on screen
   private void drawWrappedText(Graphics g, int x, int y, int yOffset, int width, int height, Font f) {
      if (wrappedLines != null) {
         int ty = y+yOffset;
         for (int l = 0; l < wrappedLines.length; l++) {
            // Only lines from one row above the box down to its bottom edge are drawn; rows are 10
            // px apart.
            if (ty >= y-10 && ty < y+height)
               g.drawString(wrappedLines[l], x, ty, Graphics.TOP | Graphics.LEFT);
            ty += 10;
         }
      }
   }

   // caption text
   public void drawText(Graphics g, String st, int x, int y, int a) {
      drawShadowText(g, st, x, y, a, 0xffffffff);     
   }

   /**
    * A black copy offset by 1 px is drawn first, then the text in its own colour on top.
    */
   public static void drawShadowText(Graphics g, String st, int x, int y, int a, int color) {
      g.setColor(0xff000000);
      g.drawString(st, x+1, y+1, a);
      
      g.setColor(color);
      g.drawString(st, x, y, a);   
   }

		
   // load menus
   private void loadMenus() {
      // main menu
      mainMenu = new String[5];
      // Offsets follow the index ranges noted above menuItems: main 0..4, options 6..8, pause
      // 11..15. Moving entries there means changing these.
      for (int i = 0; i < 5; i++) {
         mainMenu[i] = menuItems[i];
      }
      
      // options menu
      optionMenu = new String[3];
      for (int i = 0; i < 3; i++) {
         optionMenu[i] = menuItems[i+6];
      }
      
      // pause menu
      pauseMenu = new String[5];
      for (int i = 0; i < 5; i++) {
         pauseMenu[i] = menuItems[i+11];
      }
   }

      
   // clear menues
   private void clearMenus() {
      // Also drops the menu arrays; showImageScreen() rebuilds them through loadMenus().
      currentItems = null;
      mainMenu = null;
      optionMenu = null;
      pauseMenu = null;
   }
   
   // load the help/credits text and insert the game version into it
   private void loadVersionText() {     
      // load version text
      DataInputStream in = new DataInputStream
         (this.getClass().getResourceAsStream(
         "/d.b"));
         
      StringBuffer st = new StringBuffer();

      try {
         // Skips a fixed header and one string; the second modified-UTF string is the help text.
         // Any read failure leaves versionText unchanged.
         in.skip(2992+54L);
         in.readUTF();
         versionText = in.readUTF();
         versionText = new StringBuffer(versionText).insert(14,
         " ¤v"+midlet.getAppProperty("MIDlet-Version")).toString();
         
         in.close();
      } catch (Exception ex) { }
   } 
   
   // load settings from the record store
   private void loadSettings() {
      try {
         byte[] dat = readRecord("rO");
         DataInputStream in =
            new DataInputStream(
            new ByteArrayInputStream(dat));
         // The record is settings.length big-endian ints, 24 bytes for the six entries, in the
         // order saveSettings() writes them. If the record is missing or short, values read before
         // the failure are kept and the rest keep their defaults.
         for (int i = 0; i < settings.length; i++) {
            settings[i] = in.readInt();
         }
            
         in.close();
      } catch (Exception ex) {
      }
   }

   // save settings to the record store
   public void saveSettings() {
      try {
         ByteArrayOutputStream out =
            new ByteArrayOutputStream();
         DataOutputStream dOut =
            new DataOutputStream(out);
         
         for (int i = 0; i < settings.length; i++) {
            dOut.writeInt(settings[i]);
         }
         writeRecord("rO", out.toByteArray());
         out.close();
         dOut.close();
      } catch (Exception ex) { }
   }
   
   // loads data from record store
   public byte[] readRecord(String name) throws Exception {
      byte[] data = new byte[0];
      // openRecordStore with false throws when the store does not exist yet; loadSettings() then
      // keeps the defaults. Only record 1 is read.
      RecordStore store =
         RecordStore.openRecordStore(name,
         false);
      
      data = store.getRecord(1);
      store.closeRecordStore();
      
      return data;
   }
   
   // writes data to a record store
   public void writeRecord(String name, byte[] data) throws Exception {
      RecordStore store =
         RecordStore.openRecordStore(name,
         true);

      ByteArrayOutputStream out =
         new ByteArrayOutputStream();
      out.write(data, 0, data.length);
      data = out.toByteArray();
 
      // The store holds a single record; the first addRecord() in a new store gets id 1, which
      // readRecord() reads.
      if (store.getNumRecords() == 1) {
         store.setRecord(1, data, 0,
            data.length);
      } else {
         store.addRecord(data, 0, data.length);
      }

      store.closeRecordStore();
   }

   // loads image from the jar file
   public static Image loadImage(String uri) {
      Image image = null;
      try {
         // Returns null when the resource is missing or cannot be decoded.
         image = Image.createImage("/"+uri+".png");
      } catch (Exception ex) {}
      
      return image;
   }
   
   public static void vibrate(int time) {
      // Vibration runs only while settings[1] is on.
      if (settings[1]!=0) new VibrationThread(time).start();
   }
   
   public static void drawImageClipped(Image image, int x, int y, int w, int h, Graphics g, int ox, int oy) { 
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      
      // Draws the w x h region at (x, y) of the image at (ox, oy) by shifting the image and
      // clipping. setClip replaces the clip, so the previous one is restored afterwards.
      g.setClip(ox, oy, w, h);
      g.drawImage(image, ox-x, oy-y, Graphics.TOP|Graphics.LEFT);
      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   // device option hook; currently has no effect
   public static void applyDeviceOption(int option, int state) {
      applyDeviceOptionFlag(option,state,true);
   }

   public static void applyDeviceOptionFlag(int option, int state, boolean optionFlag) {
      if (settings[3]!=0) {}
   }
   
}
