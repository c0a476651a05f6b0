/*
 * Drives the running MIDlet through Emulator's helpers: the mainMenu method starts the emulator
 * once per JVM and puts sound, vibration and the track locks back before each test, then each test
 * presses keys on GameCanvas or the race screen and reads private fields by reflection to check
 * the result. The race loop runs on its own thread, so every change the tests wait for goes
 * through waitFor rather than being read once. All tests share one MIDlet and its record store,
 * and z_exitGameAsksFirst ends that MIDlet, so the name order keeps it last.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * What a player does, run through the MIDlet in the emulator. Each test starts and ends on the
 * main menu; exiting the game comes last, since nothing runs after it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest extends Emulator {

    @Before
    public void mainMenu() throws Exception {
        // start returns at once after the first call, so only the first test pays for booting the
        // emulator and answering the sound question.
        start();
        waitFor("the main menu", () -> state() == 20);
        // Sound and vibration are switched on again, since tests f, h and i switch them off.
        GameCanvas.settings[0] = 1;
        GameCanvas.settings[1] = 1;
        // A fresh array locks every track again, so unlocks left by an earlier test, such as the
        // code in c, do not move the track list cursor.
        picnicMenu().unlocked = new boolean[12];
    }

    @Test
    public void a_startShowsLogoHeaderSoundQuestionThenMenu() {
        assertTrue(logoShown);
        // 1 logo, 3 sliding header, 5 sound question, 20 main menu
        assertEquals("[1, 3, 5, 20]", startStates.toString());
        assertEquals(1, GameCanvas.settings[0]);
        assertArrayEquals(new String[] { "Race", "Love meter", "Options", "Help", "Exit game" }, items());
    }

    @Test
    public void b_raceOnChosenTrackToPicnicSceneAndBack() throws Exception {
        openTrackList();
        // While the race screen shows the track list, GameCanvas stays in state 2.
        assertEquals(2, state());
        race.keyPressed(race.getKeyCode(Canvas.DOWN));
        race.keyPressed(race.getKeyCode(Canvas.DOWN)); // locked tracks are skipped
        race.keyPressed(race.getKeyCode(Canvas.FIRE));
        waitFor("the race", () -> raceState() == 1 && rider() != null);
        // A second with no key must leave the scooter at distance 0, because the rider waits for
        // its first gear press.
        Thread.sleep(1000);
        assertEquals("no key yet: the scooter waits", 0, rider().distance);
        int[][] opponents = (int[][]) get(raceView(), "opponents");
        for (int i = 0; i < 6; i++) {
            // Untouched opponents stay at their start places: for i = 0 that is (20 << 16) / 40 =
            // 32768, and each later one sits 5 << 16 / 40 further on.
            assertEquals("and so do the opponents", ((20 + i * 5) << 16) / 40, opponents[i][1]);
        }
        // This is the first gear press: it clears Rider.firstInput, which lets raceFrame move the
        // opponents and count race time.
        race.keyPressed(Canvas.KEY_NUM5);
        assertEquals(0, picnicMenu().chosenIndex);
        assertEquals(0, raceView().level);
        Rider rider = rider();
        // RandomSource.frame grows once per painted race frame, so a larger value later proves the
        // loop kept running.
        int frame = RandomSource.frame;
        race.keyPressed(race.getKeyCode(Canvas.LEFT));
        waitFor("the scooter to move and steer", () -> rider.distance > 0 && rider.sway > 0);
        race.keyReleased(race.getKeyCode(Canvas.LEFT));
        assertTrue(RandomSource.frame > frame);

        // Two opponents nearer than the crashed scooter: one frame draws it, and its crash, once.
        pauseRace();
        // The pause gives the race loop time to notice that the race screen is hidden and stop
        // stepping, so the paint below is the only one touching the view.
        Thread.sleep(100);
        for (int i = 0; i < 2; i++) {
            // Distance is in 1/256 units with 40 per column, so this puts both opponents in the
            // scooter's column: distance 25600 gives 100, column 2, and 2 << 16 = 131072.
            opponents[i][1] = (rider.distance >> 8) / 40 << 16;
        }
        set(raceView(), "crashTimer", 9216);
        // 256 is one full 50 ms step, the value raceFrame computes as (50 << 8) / 50, so one frame
        // must take exactly 256 off the crash timer.
        raceView().setSpeed(256);
        raceView().paint(rider);
        assertEquals(9216 - 256, get(raceView(), "crashTimer"));
        choose("Resume game");

        // finishRace jumps the scooter to three columns before the finish, so the run ends on time
        // and finish() stores its love and calls unlock.
        finishRace();
        int love = picnicMenu().scores[0];
        assertTrue(love > 0);
        assertTrue(picnicMenu().unlocked[0]);
        // In the picnic scene any key returns to the track list.
        race.keyPressed(Canvas.KEY_NUM1);
        waitFor("the track list", () -> raceState() == 0);
        leaveTrackList();
    }

    @Test
    public void c_finishingInTimeOpensTheNextTrackAndTheCodeOpensAll() throws Exception {
        openTrackList();
        startRace();
        // One second past the limit makes finish() take its late branch, which sets love to 0 and
        // returns before saving or unlocking.
        int late = picnicMenu().getTimeLimit() + 1000;
        // raceFrame adds elapsed time to raceTime on the loop thread and can write over a single
        // set from here, so the value is set again until it reads back.
        while ((Integer) get(race, "raceTime") < late) {
            set(race, "raceTime", late);
            Thread.sleep(30);
        }
        finishRace();
        assertFalse("late: the spot is taken", picnicMenu().unlocked[0]);
        race.keyPressed(Canvas.KEY_NUM1);
        waitFor("the track list", () -> raceState() == 0);

        // A preset love no run can beat shows that finish() replaces the score and time only when
        // the new love is higher.
        picnicMenu().scores[0] = 100000;
        picnicMenu().names[0] = "1";
        startRace();
        finishRace();
        assertTrue(picnicMenu().unlocked[0]); // track 1 now opens
        assertEquals("only a better love is kept", 100000, picnicMenu().scores[0]);
        assertEquals("1", picnicMenu().names[0]);
        race.keyPressed(Canvas.KEY_NUM1);
        waitFor("the track list", () -> raceState() == 0);
        race.keyPressed(race.getKeyCode(Canvas.DOWN));
        // The left soft key reaches GameCanvas as a command and starts a race on the selected
        // track, track 1, which is now open.
        softKey(-6);
        waitFor("the race on track 1", () -> raceState() == 1 && raceView() != null && raceView().level == 1);
        pauseRace();
        exitToMainMenu();

        openTrackList();
        // Four zeros and the pound key must change nothing; five zeros and the pound key must open
        // all twelve tracks.
        for (int i = 0; i < 4; i++) {
            race.keyPressed(Canvas.KEY_NUM0);
        }
        race.keyPressed(Canvas.KEY_POUND);
        assertFalse(picnicMenu().unlocked[5]);
        for (int i = 0; i < 5; i++) {
            race.keyPressed(Canvas.KEY_NUM0);
        }
        race.keyPressed(Canvas.KEY_POUND);
        for (int i = 0; i < 12; i++) {
            assertTrue(picnicMenu().unlocked[i]);
        }
        leaveTrackList();
    }

    @Test
    public void d_pauseMenuItemsDoWhatTheySay() throws Exception {
        openTrackList();
        startRace();
        pauseRace();
        assertArrayEquals(new String[] { "Resume game", "Restart level", "Options", "Exit to main menu", "Exit game" }, items());
        // The first sleep lets the loop see the pause; after it, open() only calls repaintNow, so
        // the frame counter must stand still.
        Thread.sleep(100);
        int frame = RandomSource.frame;
        Thread.sleep(200);
        assertEquals("the race waits", frame, RandomSource.frame);

        choose("Resume game");
        waitFor("the race again", () -> race.isShown() && RandomSource.frame > frame);

        Rider rider = rider();
        waitFor("the scooter to move", () -> rider.distance > 0);
        pauseRace();
        choose("Restart level");
        // State 26 is the Yes/No question, also used below for Reset and Exit game.
        assertEquals(26, state());
        canvas.keyPressed(-6); // Yes
        // restartLevel resets the same Rider object instead of making a new one, so the reference
        // taken before still sees distance 0 and the wait for the first press.
        assertTrue(Rider.firstInput);
        assertEquals(0, rider.distance);
        waitFor("the race again", () -> race.isShown());

        pauseRace();
        choose("Options");
        assertEquals(22, state());
        // Back from options opened in the pause menu returns to the pause menu (state 24), not to
        // the main menu.
        canvas.keyPressed(-7);
        assertEquals(24, state());

        choose("Exit game");
        // DOWN moves from Yes to No before the press.
        canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
        canvas.keyPressed(-6); // No
        assertEquals(24, state());
        assertTrue(MIDletBridge.getCurrentMIDlet() == midlet);

        exitToMainMenu();
        // Leaving open() runs endRace, which drops the race view.
        assertEquals(null, raceView());
    }

    @Test
    public void e_loveMeterShowsLoveAndTimeAndResets() throws Exception {
        openTrackList();
        startRace();
        pauseRace();
        exitToMainMenu();

        // reset(false) clears the scores so that track 2's 40 is the only love; with just track 0
        // unlocked the count in the last row is 1.
        picnicMenu().reset(false);
        picnicMenu().scores[2] = 40;
        picnicMenu().names[2] = "33";
        picnicMenu().unlocked[0] = true;
        choose("Love meter");
        assertEquals(21, state());
        String[][] labels = race.getLabels();
        assertArrayEquals(new String[] { "40", "33 s" }, labels[2]);
        assertEquals("40", labels[7][0]);
        assertEquals("1", labels[7][1]);

        canvas.keyPressed(-6); // Reset
        assertEquals(26, state());
        canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
        canvas.keyPressed(-6); // No
        // Declining keeps the labels as they were.
        assertEquals("40", race.getLabels()[2][0]);

        canvas.keyPressed(-6);
        // The first press asks again with the cursor back on Yes; the second confirms, and
        // clearScores resets and rebuilds the rows.
        canvas.keyPressed(-6); // Yes
        assertEquals(21, state());
        assertArrayEquals(new String[] { "0", "0 s" }, race.getLabels()[2]);
        assertEquals("0", race.getLabels()[7][0]);
        Thread.sleep(100);
        assertTrue("the love meter stays on screen", display.getCurrent() == canvas);
        canvas.keyPressed(-7);
        assertEquals(20, state());
        assertTrue(display.getCurrent() == canvas);
    }

    @Test
    public void f_optionsToggleSoundVibrationBacklightAndAreSaved() throws Exception {
        choose("Options");
        assertEquals(22, state());
        // The emulated device prints a play line for each start of the music; counting those lines
        // shows whether switching sound on starts it again.
        int music = printed("play 2815 bytes");
        canvas.keyPressed(-6); // Sound off
        canvas.keyPressed(-6); // and on: the music starts again
        assertEquals(1, GameCanvas.settings[0]);
        assertEquals(music + 1, printed("play 2815 bytes"));
        int stops = printed(": stop");
        canvas.keyPressed(-6); // off: the music stops
        assertEquals(0, GameCanvas.settings[0]);
        assertTrue(printed(": stop") > stops);
        assertEquals(music + 1, printed("play 2815 bytes"));
        canvas.keyPressed(-6);

        choose("Vibration");
        assertEquals(0, GameCanvas.settings[1]);
        int backlightOff = printed("backlight off");
        choose("Backlight");
        assertEquals(0, GameCanvas.settings[2]);
        assertEquals(backlightOff + 1, printed("backlight off"));
        canvas.keyPressed(-7);
        assertEquals(20, state());

        // The settings record holds three ints in order, sound, vibration and backlight, so 1, 0,
        // 0 is sound on with the other two off.
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(canvas.readRecord("rO")));
        assertEquals(1, saved.readInt());
        assertEquals(0, saved.readInt());
        assertEquals(0, saved.readInt());
        // Backlight is switched back on so later tests run with it on.
        choose("Options");
        choose("Backlight");
        canvas.keyPressed(-7);
    }

    @Test
    public void g_helpShowsTextWithVersionAndScrolls() throws Exception {
        choose("Help");
        assertEquals(30, state());
        String[] lines = (String[]) get(canvas, "wrappedLines");
        // Wrapped lines keep a trailing space after their last word.
        assertEquals("Scooter Lovers ", lines[0]);
        assertEquals("v" + System.getProperty("midlet.version") + " ", lines[1]);
        int up = canvas.getKeyCode(Canvas.UP);
        int down = canvas.getKeyCode(Canvas.DOWN);
        canvas.keyPressed(up);
        // At the top UP cannot scroll further; each DOWN moves the text up 10 px.
        assertEquals(0, get(canvas, "scrollOffset"));
        canvas.keyPressed(down);
        assertEquals(-10, get(canvas, "scrollOffset"));
        for (int i = 0; i < lines.length + 5; i++) {
            canvas.keyPressed(down);
        }
        // Scrolling stops when the last line reaches the bottom: with 30 lines the offset stops at
        // -(300 - 40) = -260.
        assertEquals(-(lines.length * 10 - 40), get(canvas, "scrollOffset"));
        canvas.keyPressed(-7);
        assertEquals(20, state());
    }

    @Test
    public void h_soundAndVibrationOnlyWhileEnabled() throws Exception {
        GameCanvas.vibrate(10);
        // The vibrator prints its off line later, so the test waits for it before taking the
        // counts.
        waitFor("the vibrator", () -> printed("vibrator off") > 0);
        int vibrations = printed("vibrator on");
        int sounds = printed("SoundTrack");
        GameCanvas.settings[0] = 0;
        GameCanvas.settings[1] = 0;
        GameCanvas.vibrate(10);
        SoundManager.playSound(3, 1);
        Thread.sleep(100);
        // With both settings off, neither call may print anything new.
        assertEquals(vibrations, printed("vibrator on"));
        assertEquals(sounds, printed("SoundTrack"));
        GameCanvas.settings[0] = 1;
        SoundManager.stopSounds();
        // The crash sound prints its own play line, one per call while sound is on.
        int crashes = printed("play 250 bytes");
        SoundManager.playSound(3, 1);
        assertEquals(crashes + 1, printed("play 250 bytes"));
    }

    @Test
    public void i_settingsUnlocksAndScoresSurviveARestart() throws Exception {
        choose("Options");
        choose("Vibration");
        // Vibration goes off here and must come back from the record below.
        canvas.keyPressed(-7);
        openTrackList();
        for (int i = 0; i < 5; i++) {
            race.keyPressed(Canvas.KEY_NUM0);
        }
        // Five zeros and the pound key open every track, so the saved unlocks include track 5.
        race.keyPressed(Canvas.KEY_POUND);
        leaveTrackList();

        // The in-memory setting is changed first so that only loadSettings can bring back the
        // stored 0.
        GameCanvas.settings[1] = 1;
        java.lang.reflect.Method load = GameCanvas.class.getDeclaredMethod("loadSettings");
        load.setAccessible(true);
        load.invoke(canvas);
        assertEquals(0, GameCanvas.settings[1]);
        // A new screen built from the record store must match the live one's scores, names and
        // unlocks.
        PicnicMenuScreen loaded = new PicnicMenuScreen(canvas, display, 0, 176, 176, false);
        assertTrue(loaded.unlocked[5]);
        assertArrayEquals(picnicMenu().scores, loaded.scores);
        assertArrayEquals(picnicMenu().names, loaded.names);
    }

    @Test
    public void z_exitGameAsksFirst() throws Exception {
        choose("Exit game");
        assertEquals(26, state());
        canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
        canvas.keyPressed(-6); // No
        assertEquals(20, state());
        choose("Exit game");
        canvas.keyPressed(-6); // Yes
        // The MIDlet ends on another thread, so the test waits for MIDletBridge to drop it.
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertNotEquals(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
