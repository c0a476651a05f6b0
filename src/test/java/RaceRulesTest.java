/*
 * Checks collision and finish rules by building RaceViews on the shipped tracks directly, outside
 * the race loop, and driving one Rider through checkCollisions and update by hand. emulator starts
 * the MIDlet once and copies the race screen's size into RaceView's statics, which track needs
 * before it builds a view. JUnit makes a new instance, and so a new Rider, for each test, but
 * Rider's static flags and RandomSource.hitCounts are shared, so counts are compared with values
 * read just before.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The race rules on the shipped tracks: pickups, ramps, water, roadside objects, the finish. */
public class RaceRulesTest extends Emulator {
    private Rider rider = new Rider(3);

    @BeforeClass
    public static void emulator() throws Exception {
        start();
        RaceView.screenWidth = race.getWidth();
        RaceView.screenHeight = race.getHeight();
    }

    private RaceView track(int level) {
        Image screen = Image.createImage(RaceView.screenWidth, RaceView.screenHeight);
        RaceView view = new RaceView(race, screen.getGraphics(), GraphicsHelper.bindGraphics(screen.getGraphics()), level, true);
        // 256 is one full 50 ms step, the same value raceFrame computes, so each call advances the
        // view and the rider by one frame.
        view.setSpeed(256);
        rider.setTimeStep(256);
        return view;
    }

    /** Puts the scooter where the collision box at depth z, lateral x, lies. */
    private void placeAt(int x, int z) {
        // The collision box sits 6400 units ahead of the rider's distance; setting
        // previousDistance to the same value means no movement happened between frames.
        rider.distance = rider.previousDistance = z - 6400;
        rider.sway = -x;
    }

    private int firstColumn(TrackTable table, int from) {
        int column = from;
        while (table.valueAt(column, false) == 0) {
            column++;
        }
        return column;
    }

    @Test
    public void aPickupCountsOnceAndARampStartsOneJump() {
        RaceView view = track(0);
        boolean counted = false;
        for (int[] object : view.trackData.objects) {
            int type = object[4];
            // Only an object alone in its column, in a column with no object table value, is used,
            // so nothing else can collide at that spot.
            if (type > 0 && view.trackData.objectsInColumn(object[1] / 40, false).size() == 1
                    && view.trackData.objectTable.valueAt(object[1] / 40, false) == 0) {
                int before = RandomSource.hitCounts[type];
                placeAt(object[0], object[1] << 8);
                view.checkCollisions(rider);
                // A second check at the same spot must not count again: the pickup's type is
                // overwritten with 666 once taken.
                view.checkCollisions(rider);
                assertEquals(before + 1, RandomSource.hitCounts[type]);
                assertEquals(666, object[4]);
                counted = true;
                break;
            }
        }
        assertTrue(counted);

        int column = firstColumn(view.trackData.objectTable, 20);
        // The table value 2 picks the positive side; the scooter is placed at half of 3072 on that
        // side.
        int side = view.trackData.objectTable.valueAt(column, false) == 2 ? 1 : -1;
        int jumps = RandomSource.hitCounts[4];
        placeAt(side * 3072 / 2, column * 40 << 8);
        view.checkCollisions(rider);
        // The jump starts on the first check and lasts 1800 ms, the length of MathTables' jump
        // curve.
        assertTrue(System.currentTimeMillis() - rider.lastJumpTime < 1800);
        view.checkCollisions(rider);
        // A second check during the same jump adds no jump.
        assertEquals(jumps + 1, RandomSource.hitCounts[4]);
        assertTrue(rider.running);
    }

    @Test
    public void waterAndRoadsideObjectsCrashTheScooter() {
        RaceView view = track(3);
        int column = 10;
        while (view.trackData.edgeTable.valueAt(column, false) != 0x4040) {
            column++;
        }
        // 500 units beyond 1280 to the side puts the scooter off the narrow bridge, where the
        // water crashes it.
        placeAt(1280 + 500, column * 40 << 8); // off the narrow bridge
        view.checkCollisions(rider);
        assertFalse(rider.running);

        rider.reset();
        view.resetState();
        for (int[] object : view.trackData.objects) {
            // A type 0 object is a roadside object; the block table's 0xf0000 bits must be clear
            // in its column.
            if (object[4] == 0 && (view.trackData.blockTable.valueAt(object[1] / 40, false) & 0xf0000) == 0) {
                placeAt(object[0], object[1] << 8);
                view.checkCollisions(rider);
                assertFalse(rider.running);
                // After a crash the rider is pushed back to one unit behind the box's reach: 6400
                // + 768 + 1 before the object's depth.
                assertEquals((object[1] << 8) - 6400 - 768 - 1, rider.distance);
                break;
            }
        }
    }

    @Test
    public void theFirstGearPressStartsAndTheFinishStopsTheScooter() {
        RaceView view = track(1);
        // update returns 0 while waiting for the first press and 1 on the frame that crosses the
        // finish.
        assertEquals(0, rider.update(view));
        assertEquals("waits for the first press", 0, rider.speed);
        rider.switchGear();
        assertFalse("the first press keeps low gear", Rider.highGear);
        rider.switchGear();
        assertTrue(Rider.highGear);

        // One column before the finish with speed 40000 makes the next update cross it; up to 100
        // more updates let the scooter slow to a stall.
        rider.distance = (view.trackData.position - 1) * 40 << 8;
        rider.speed = 40000;
        assertEquals(1, rider.update(view));
        assertFalse(rider.running);
        for (int i = 0; i < 100 && !Rider.stalled; i++) {
            rider.update(view);
        }
        assertTrue(Rider.stalled);
        assertEquals(0, rider.speed);
    }
}
