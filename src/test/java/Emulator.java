import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet once per test JVM in MicroEmulator, headless and on the system class loader,
 * so tests see the game's statics, and presses keys as a player would.
 */
public class Emulator {
    static Start midlet;
    static Display display;
    static GameCanvas canvas;
    static RandomSource race;
    /** GameCanvas states seen from the start until the main menu. */
    static final List<Integer> startStates = new ArrayList<Integer>();
    static boolean logoShown;
    /** Lines printed to standard output, among them the device stand-ins' lines. */
    static final List<String> output = Collections.synchronizedList(new ArrayList<String>());

    static synchronized void start() throws Exception {
        // Later calls return at once; the MIDlet and its statics live for the whole test JVM.
        if (canvas != null) {
            return;
        }
        final PrintStream out = System.out;
        // Every byte still reaches the real stream; each '\n' closes a line into output, without
        // the newline.
        System.setOut(new PrintStream(new OutputStream() {
            private StringBuilder line = new StringBuilder();

            public void write(int b) {
                out.write(b);
                if (b == '\n') {
                    output.add(line.toString());
                    line.setLength(0);
                } else {
                    line.append((char) b);
                }
            }
        }, true));
        // The emulator reads the version from this JAD; the Help test expects the same
        // midlet.version property.
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter writer = new FileWriter(jad);
        writer.write("MIDlet-Version: " + System.getProperty("midlet.version") + "\n");
        writer.close();
        final String[] args = { "--usesystemclassloader", "--rms", "memory", "--propertiesjad", jad.getPath(), "Start" };
        Thread thread = new Thread(new Runnable() {
            public void run() {
                Headless.main(args);
            }
        });
        // A daemon thread, so the emulator cannot keep the JVM alive after the tests.
        thread.setDaemon(true);
        thread.start();
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof Start);
        midlet = (Start) MIDletBridge.getCurrentMIDlet();
        display = midlet.display;
        canvas = (GameCanvas) midlet.gameCanvas;
        race = (RandomSource) get(canvas, "raceScreen");
        // Polled every 5 ms so that short-lived screens are still recorded; it gives up after 15
        // s.
        long end = System.currentTimeMillis() + 15000;
        while (state() != 5 && System.currentTimeMillis() < end) {
            record();
            Thread.sleep(5);
        }
        record();
        canvas.keyPressed(-6); // "Yes" to sound
        waitFor("the main menu", () -> state() == 20);
        record();
    }

    private static void record() {
        int state = state();
        if (state == 1 && GameCanvas.backgroundImage != null) {
            logoShown = true;
        }
        // States 0 and 6 are left out, and consecutive repeats collapse into one entry, so the
        // list shows each screen change.
        if (state != 0 && state != 6 && (startStates.isEmpty() || startStates.get(startStates.size() - 1) != state)) {
            startStates.add(state);
        }
    }

    static Object get(Object o, String name) {
        try {
            // A Class argument reads a static field; only fields declared on that exact class are
            // found.
            Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o instanceof Class ? null : o);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    static int state() {
        return (Integer) get(canvas, "screenState");
    }

    static String[] items() {
        return (String[]) get(canvas, "currentItems");
    }

    static String selected() {
        return items()[(Integer) get(canvas, "selectedIndex")];
    }

    static PicnicMenuScreen picnicMenu() {
        return (PicnicMenuScreen) get(race, "picnicMenu");
    }

    static int raceState() {
        return (Integer) get(race, "state");
    }

    static Rider rider() {
        return (Rider) get(race, "rider");
    }

    static RaceView raceView() {
        return (RaceView) get(race, "raceView");
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // fail throws, so a stuck wait ends the test and reports the screen states at that
                // moment.
                fail("timed out waiting for " + what + " (state " + state() + ", race state " + raceState() + ", current " + display.getCurrent() + ")");
            }
            Thread.sleep(20);
        }
    }

    /** Moves the GameCanvas cursor down to the item with this label and selects it. */
    static void choose(String label) {
        // At most 10 presses; if the label never comes up, whatever item is current gets selected.
        for (int i = 0; i < 10 && !selected().equals(label); i++) {
            canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
        }
        canvas.keyPressed(-6);
    }

    /** From the main menu to the track list. */
    static void openTrackList() throws Exception {
        choose("Race");
        waitFor("the track list", () -> display.getCurrent() == race && race.isShown() && raceState() == 0);
    }

    /** From the track list into a race on the selected track, the scooter started. */
    static void startRace() throws Exception {
        race.keyPressed(race.getKeyCode(Canvas.FIRE));
        waitFor("the race", () -> raceState() == 1 && rider() != null);
        race.keyPressed(Canvas.KEY_NUM5);
    }

    /** Puts the scooter just before the finish and waits for the picnic scene. */
    static void finishRace() throws Exception {
        Rider rider = rider();
        // Columns are 40 units and distance is shifted by 8: position 100 gives 97 * 40 * 256 =
        // 993280.
        int target = (raceView().trackData.position - 3) * 40 * 256;
        while (rider.distance < target) { // the race loop may write over a single set
            rider.distance = target;
            Thread.sleep(30);
        }
        waitFor("the picnic scene", () -> raceState() == 2);
    }

    /** The Back soft key in a race: the pause menu. */
    static void pauseRace() throws Exception {
        softKey(-7);
        waitFor("the pause menu", () -> state() == 24 && canvas.isShown());
    }

    /** From the pause menu to the main menu, confirmed with Yes. */
    static void exitToMainMenu() throws Exception {
        choose("Exit to main menu");
        canvas.keyPressed(-6); // Yes
        waitFor("the main menu", () -> state() == 20 && display.getCurrent() == canvas);
    }

    /** From the track list back to the main menu. */
    static void leaveTrackList() throws Exception {
        softKey(-7);
        waitFor("the main menu", () -> state() == 20 && display.getCurrent() == canvas);
    }

    /** A soft key as the emulator delivers it: as a command to GameCanvas's listener. */
    static void softKey(int key) {
        String name = key == -6 ? "leftCommand" : "rightCommand";
        // Sent for whichever screen is current, which may be the race rather than GameCanvas.
        canvas.commandAction((javax.microedition.lcdui.Command) get(GameCanvas.class, name), display.getCurrent());
    }

    static int printed(String text) {
        int count = 0;
        synchronized (output) {
            for (String line : output) {
                if (line.contains(text)) {
                    count++;
                }
            }
        }
        return count;
    }
}
