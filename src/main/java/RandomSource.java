import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The race screen: the track list, the race itself and the picnic scene after it. open() runs
 * them on GameCanvas's loop thread and draws every frame into an off-screen image, which paint()
 * copies to the screen. It also holds the random numbers and the counters the race classes share.
 */
public class RandomSource extends Canvas {
    private static final int STATE_TRACKS = 0;
    private static final int STATE_RACE = 1;
    private static final int STATE_PICNIC = 2;

    private static Random random = new Random();

    public static long startTime;               // when the picnic scene began
    public static int frame;                    // painted race and picnic frames
    public static int tick;                     // running time in ms
    public static int[] hitCounts = new int[5]; // [1..3] fruits by type, [4] jumps
    public static String picnicLoveLabel;
    public static String totalLoveLabel;

    public GameCanvas canvas;
    public int scrollOffset;

    private Display display;
    private PicnicMenuScreen picnicMenu;
    private Image screen;
    private Graphics graphics;
    private RaceView raceView;
    private Rider rider;
    private String[][] labels;

    private int state;
    private int trackKey;        // handleKey result waiting for the loop
    private int steering;        // 1 left, 2 right, 0 none
    private int raceTime;        // ms since the scooter started
    private int love;            // love of the last finished run
    private boolean finished;
    private boolean leaving;

    public RandomSource(Display display, GameCanvas canvas) {
        this.display = display;
        this.canvas = canvas;
        picnicMenu = new PicnicMenuScreen(canvas, display, 0, getWidth(), getHeight(), true);
    }

    /** A random int of either sign. */
    public static int next() {
        return random.nextInt();
    }

    /** A random int that is never negative. */
    public static int nextRandom() {
        // The unsigned shift clears the sign bit, so results run from 0 to 2^31 - 1 with no
        // Math.abs overflow at Integer.MIN_VALUE.
        return random.nextInt() >>> 1;
    }

    /** Readies the track list; GameCanvas shows "Please wait..." meanwhile. */
    public void prepare() {
        RaceView.screenWidth = getWidth();
        RaceView.screenHeight = getHeight();
        screen = GraphicsHelper.createImage(RaceView.screenWidth, RaceView.screenHeight, 0);
        graphics = screen.getGraphics();
        picnicMenu.setState(PicnicMenuScreen.STATE_MAIN);
        state = STATE_TRACKS;
        trackKey = 0;
    }

    /** Runs the track list, the races and the picnic scenes until the player goes back. */
    public void open() {
        leaving = false;
        long lastTime = System.currentTimeMillis();
        while (!leaving) {
            long now = System.currentTimeMillis();
            // A full step is 50 ms; a longer gap, such as the pause menu, counts as two steps.
            int elapsed = (int) Math.min(now - lastTime, 100);
            lastTime = now;
            if (!isShown()) {
                // The pause menu is up: GameCanvas paints only through repaintNow, and its own
                // loop is waiting here.
                canvas.repaintNow();
            } else {
                // tick advances only while the race screen is shown, so the pause menu stops it.
                tick += elapsed;
                GraphicsHelper.bindGraphics(graphics);
                graphics.setClip(0, 0, RaceView.screenWidth, RaceView.screenHeight);
                if (state == STATE_TRACKS) {
                    // keyPressed runs on the event thread and only records the key; the race
                    // starts or the list closes here, on the loop thread.
                    if (trackKey == 1) {
                        startRace();
                    } else if (trackKey == -1) {
                        leaving = true;
                    }
                    // Cleared every frame so that one key press acts only once.
                    trackKey = 0;
                    picnicMenu.paint(graphics);
                } else if (state == STATE_RACE) {
                    raceFrame(elapsed);
                } else {
                    raceView.paint(null);
                    graphics.setFont(GameCanvas.menuFont);
                    GameCanvas.drawShadowText(graphics, picnicLoveLabel + " " + love, RaceView.screenWidth >> 1, 4,
                            Graphics.TOP | Graphics.HCENTER, 0xFFFFFFFF);
                    GameCanvas.drawShadowText(graphics, totalLoveLabel + " " + totalLove(), RaceView.screenWidth >> 1, 16,
                            Graphics.TOP | Graphics.HCENTER, 0xFFFFFFFF);
                    frame++; // every 16th frame starts a rising heart
                }
                repaint();
                serviceRepaints();
            }
            try { Thread.sleep(40); } catch (Exception ex) {}
        }
        // Runs however the loop is left, so race images are released before GameCanvas takes over.
        endRace();
        // Tracks opened on the list itself are kept too.
        picnicMenu.save();
    }

    private void startRace() {
        // A race left for the picnic scene keeps its view until here, so its images are released
        // first.
        endRace();
        raceView = new RaceView(this, graphics, GraphicsHelper.bindGraphics(graphics), picnicMenu.chosenIndex, true);
        rider = new Rider(3);
        clearRun();
        state = STATE_RACE;
        SoundManager.playSound(0, 1);
    }

    private void clearRun() {
        for (int i = 0; i < hitCounts.length; i++) {
            hitCounts[i] = 0;
        }
        raceTime = 0;
        steering = 0;
        finished = false;
    }

    private void raceFrame(int elapsed) {
        // The step is in 1/256 of a 50 ms step: 50 ms gives 256, 25 ms gives 128, and the 100 ms
        // cap gives 512.
        int step = (elapsed << 8) / 50;
        rider.setTimeStep(step);
        raceView.setSpeed(step);
        if (steering != 0) {
            rider.steer(steering);
        }
        if (!Rider.firstInput) { // the opponents start with the scooter
            raceView.updateOpponents(rider);
        }
        if (rider.update(raceView) == 1 && !finished) {
            finish();
        }
        // Race time starts with the first gear press and freezes at the finish.
        if (!Rider.firstInput && !finished) {
            raceTime += elapsed;
        }
        raceView.paint(rider);
        rider.drawHud(graphics, raceView.graphicsContext, RaceView.screenWidth, RaceView.screenHeight, 0);
        // Clamped so the display shows 0 once past the limit: with limit 60000 and raceTime 61500
        // it shows 0, not -1.
        int secondsLeft = Math.max(0, picnicMenu.getTimeLimit() - raceTime) / 1000;
        graphics.setFont(GameCanvas.menuFont);
        GameCanvas.drawShadowText(graphics, "" + secondsLeft, 5, 22, Graphics.TOP | Graphics.LEFT, 0xFFFFFFFF);
        frame++;
        // Once the scooter has stopped after the finish the picnic scene follows.
        if (finished && Rider.stalled) {
            raceView.loadStatusImages(0);
            startTime = System.currentTimeMillis();
            state = STATE_PICNIC;
        }
    }

    /** Inside the time limit the picnic is won and its love saved; past it the spot is taken. */
    private void finish() {
        finished = true;
        int timeLimit = picnicMenu.getTimeLimit();
        // Strictly greater, so finishing exactly on the limit still wins.
        if (raceTime > timeLimit) {
            SoundManager.playSound(7, 1);
            love = 0;
            return;
        }
        SoundManager.playSound(4, 1);
        int level = picnicMenu.chosenIndex;
        // With 3 fruits, 2 jumps, limit 60000 and raceTime 45500: 30 + 50 + 14 = 94, since the
        // leftover seconds are truncated.
        love = (hitCounts[1] + hitCounts[2] + hitCounts[3]) * 10 + hitCounts[4] * 25
                + (timeLimit - raceTime) / 1000;
        // Only a higher love replaces the stored one; names then holds that run's whole seconds as
        // text.
        if (love > picnicMenu.scores[level]) {
            picnicMenu.scores[level] = love;
            picnicMenu.names[level] = "" + raceTime / 1000;
        }
        picnicMenu.unlock(level, false, true);
        picnicMenu.save();
    }

    private void endRace() {
        if (raceView != null) {
            raceView.release();
            rider.releaseImages();
        }
        raceView = null;
        rider = null;
    }

    private int totalLove() {
        int total = 0;
        for (int i = 0; i < picnicMenu.scores.length; i++) {
            total += picnicMenu.scores[i];
        }
        return total;
    }

    /** Builds the love meter rows from the saved scores; GameCanvas shows each pair in turn. */
    public void showLoveMeter() {
        labels = new String[8][];
        // Rows 0..5 are the tracks, row 6 is a blank spacer and row 7 holds the totals.
        for (int i = 0; i < 6; i++) {
            labels[i] = new String[] { "" + picnicMenu.scores[i], picnicMenu.names[i] + " s" };
        }
        labels[6] = new String[] { "", "" };
        labels[7] = new String[] { "" + totalLove(), "" + picnicMenu.countUnlocked(-1) };
    }

    public String[][] getLabels() {
        return labels;
    }

    public void clearScores() {
        picnicMenu.reset(true);
        showLoveMeter();
    }

    /** The same track again from its start. */
    public void restartLevel() {
        // Needs a race in progress: rider and raceView are null before the first race and after
        // open() ends.
        rider.reset();
        raceView.resetState();
        clearRun();
        state = STATE_RACE;
    }

    /** Ends the race; open() returns to GameCanvas's main menu. */
    public void exitToMenu() {
        leaving = true;
    }

    public void paint(Graphics g) {
        if (screen != null) {
            g.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void keyPressed(int key) {
        int action = getGameAction(key);
        if (state == STATE_TRACKS) {
            int result = picnicMenu.handleKey(key);
            if (result != 0) {
                trackKey = result;
            }
        } else if (state == STATE_PICNIC) {
            // Any key leaves the picnic scene; its view stays until the next race or the end of
            // open().
            state = STATE_TRACKS;
        } else if (key == -7) {
            // The pause menu takes the screen; open() then sees isShown() false and only calls
            // repaintNow until the race is shown again.
            canvas.showImageScreen(screen, this);
        } else if (action == LEFT || key == KEY_NUM4) {
            steering = 1;
        } else if (action == RIGHT || key == KEY_NUM6) {
            steering = 2;
        } else if (action == UP || action == DOWN || key == KEY_NUM5) {
            // The start sound plays only for the press that starts the scooter.
            if (Rider.firstInput) {
                SoundManager.playSound(1, 1);
            }
            rider.switchGear();
        }
    }

    public void keyReleased(int key) {
        int action = getGameAction(key);
        // Releasing either steering key stops steering, even while the other is still held.
        if (action == LEFT || action == RIGHT || key == KEY_NUM4 || key == KEY_NUM6) {
            steering = 0;
        }
    }
}
