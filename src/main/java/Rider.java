/*
 * Models one rider's motion with fixed-point integers and draws its sprite, gear indicator and
 * speed meter. Each frame the owner sets a time step, passes input through steer, brake,
 * switchGear and kick, then calls update. update advances speed, sway and distance, asks the
 * RaceView to check collisions, and returns 1 once the rider passes the track limit. Rates are
 * scaled by timeStep and then shifted by 7 or 8 bits, so a step of 256 applies a per-256 rate
 * exactly once. The gear, start and stall flags are static, so every Rider instance shares them
 * and any reset clears them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Rider {
    private Image[] images;
    private Image sparkImage;
    private Image meterImage;
    private Image idleImage;
    private Image jumpImage;
    private Image shadowImage;
    private Image hudSheet;
    /**
     * Held within ±7680 by steer, and eased back to 0 by update in frames with no steer input.
     */
    public int steerAngle;
    /**
     * Set by kick to direction times 256, then moved toward 0 by timeStep in each update.
     */
    private int bounceOffset;
    public int variant;
    private int timeStep;
    public boolean steered;
    private boolean accelerating;
    private boolean brakingNow;
    private boolean brakingPrev;
    public boolean running;
    public int cooldown;
    public int speed;
    /**
     * Clamped to ±5120 in update; prevSway keeps the value from before the latest update.
     */
    public int sway;
    public int distance;
    public int prevSway;
    public int previousDistance;
    public static boolean stalled;

    static {
        Rider.stalled = false;
    }

    public long lastActionTime;
    public long lastJumpTime;
    public static boolean highGear;
    public static boolean firstInput;
    /**
     * Five (x, width) pairs across the rider sheet; frame offsets 2, 1, 0, -1, -2 select pairs 0
     * to 4.
     */
    private static final int[] frameBounds =
            { 0, 27, 27, 25, 52, 23, 75, 25, 100, 27 };

    public Rider(final int variant) {
        this.lastActionTime = 0L;
        this.lastJumpTime = 0L;
        this.variant = variant;
        try {
            this.images = new Image[4];
            this.images[0] = GameCanvas.loadImage("b" + variant + "1");
            this.idleImage = GameCanvas.loadImage("b311");
            this.jumpImage = GameCanvas.loadImage("b312");
            this.meterImage = GameCanvas.loadImage("n");
            this.hudSheet = GameCanvas.loadImage("v");
            // Scatters six random 3x3 dots on a 6x6 image. Red is raised to the green value
            // whenever it is lower, so red never falls below green, and blue is zero.
            this.sparkImage = GraphicsHelper.createImage(6, 6, 0);
            for (int i = 0; i < 6; ++i) {
                int rand = 0x7F + RandomSource.next() % 0x70;
                int rand2 = RandomSource.next() % 0xFF;
                if (rand < rand2) {
                    rand = rand2;
                }
                final Graphics graphics = this.sparkImage.getGraphics();
                GraphicsHelper.bindGraphics(graphics).setColor(
                        0x80 + RandomSource.next() % 127 << 24 | rand << 16
                                | rand2 << 8);
                graphics.fillArc(RandomSource.next() % 6,
                        RandomSource.next() % 6, 3, 3, 0, 360);
            }
            this.shadowImage = GameCanvas.loadImage("varjo");
        } catch (Exception ex) {
        }
        // Runs even when an image failed to load, so the motion state always starts from zero.
        this.reset();
    }

    public void reset() {
        this.distance = 0;
        this.sway = 0;
        this.previousDistance = 0;
        this.prevSway = 0;
        this.speed = 0;
        this.running = true;
        this.cooldown = 0;
        this.steerAngle = 0;
        this.steered = false;
        this.bounceOffset = 0;
        Rider.highGear = false;
        // While firstInput is true, update applies no acceleration; the first switchGear call
        // clears it.
        Rider.firstInput = true;
        Rider.stalled = false;
    }

    /**
     * drawRider and drawHud read these images, so call this only once the rider will not be drawn
     * again.
     */
    public void releaseImages() {
        this.images = null;
        this.idleImage = null;
        this.jumpImage = null;
        this.sparkImage = null;
        this.meterImage = null;
        this.shadowImage = null;
        this.hudSheet = null;
    }

    public void setTimeStep(final int timeStep) {
        this.timeStep = timeStep;
    }

    /**
     * In low gear at speed 0 with timeStep 256 the gain is 1520. The gain shrinks as speed rises,
     * to 320 at 38400, and above 38400 speed drops by 768 per step, so speed settles near 38400.
     */
    public void updateSpeed() {
        if (!this.running) {
            return;
        }
        final long currentTimeMillis = System.currentTimeMillis();
        // There is no acceleration and no cooldown countdown for 1800 ms after lastJumpTime.
        // lastJumpTime starts at 0, so before any jump this check never blocks.
        if (currentTimeMillis - this.lastJumpTime > 0L
                && currentTimeMillis - this.lastJumpTime < 1800L) {
            return;
        }
        // While cooldown is positive it counts down by timeStep, stopping at 0, and the rider
        // gains no speed.
        if (this.cooldown > 0) {
            this.cooldown -= this.timeStep;
            if (this.cooldown < 0) {
                this.cooldown = 0;
            }
        } else {
            this.accelerating = true;
            if (Rider.highGear) {
                if (this.speed > 32000) {
                    // Above 32000 in high gear the gain shrinks with speed and turns negative above
                    // 79360.
                    this.speed += (620 - (this.speed >> 7)) * this.timeStep >> 8;
                } else {
                    // At or below 32000 in high gear the gain is only 35 per 256 time units, far
                    // slower than low gear.
                    this.speed += 35 * this.timeStep >> 8;
                }
            } else if (this.speed < 38400) {
                this.speed += (1520 - (this.speed >> 5)) * this.timeStep >> 8;
            } else {
                this.speed -= 768 * this.timeStep >> 8;
            }
        }
    }

    public void brake() {
        this.brakingNow = true;
        // Variants 1 to 3 each have their own deceleration per 256 time units; any other variant
        // is not slowed. Example: variant 1 at speed 1000 with timeStep 256 loses 1322 and is
        // clamped to 0.
        switch (this.variant) {
            case 1: {
                this.speed -= 1322 * this.timeStep >> 8;
                break;
            }
            case 2: {
                this.speed -= 1264 * this.timeStep >> 8;
                break;
            }
            case 3: {
                this.speed -= 1022 * this.timeStep >> 8;
                break;
            }
        }
        if (this.speed < 0) {
            this.speed = 0;
        }
    }

    public void switchGear() {
        // The first press only ends the waiting state and leaves the gear unchanged.
        if (Rider.firstInput) {
            Rider.firstInput = false;
        } else {
            Rider.highGear = !Rider.highGear;
        }
    }

    public void steer(final int direction) {
        if (!this.running) {
            return;
        }
        final long currentTimeMillis = System.currentTimeMillis();
        if (this.lastJumpTime > currentTimeMillis
                && currentTimeMillis - this.lastJumpTime < 1800L) {
            return;
        }
        // Direction 1 raises the angle, direction 2 lowers it, and other values change nothing.
        // The rate is scaled by timeStep/128; for example, an angle of 0 with timeStep 256 gains
        // 864*2 = 1728.
        if (direction == 1 && direction != 2) {
            this.steerAngle += this.getSteerRate(this.steerAngle >= 0)
                    * this.timeStep >> 7;
            if (this.steerAngle > 7680) {
                this.steerAngle = 7680;
            }
            // Marks this frame as steered, so the next update skips its automatic recentring once.
            this.steered = true;
        }
        if (direction == 2 && direction != 1) {
            this.steerAngle -= this.getSteerRate(this.steerAngle <= 0)
                    * this.timeStep >> 7;
            if (this.steerAngle < -7680) {
                this.steerAngle = -7680;
            }
            this.steered = true;
        }
    }

    /**
     * Returns 864 when the push continues the current lean and 1280 when it reverses it; update
     * also uses 1280 to recentre.
     */
    private int getSteerRate(final boolean sameDirection) {
        if (sameDirection) {
            return 864;
        }
        return 1280;
    }

    /**
     * Index 0 scales the slope's push on sway and index 1 is the divisor turning steerAngle into
     * sway; any other index gives 0.
     */
    private int getTurnFactor(final int index) {
        if (index == 0) {
            return 850;
        }
        if (index == 1) {
            return 26;
        }
        return 0;
    }

    /**
     * Cancels steering when the kick is zero or points against the current lean, and always costs
     * an eighth of speed, for example 32000 down to 28000.
     */
    public void kick(final int direction) {
        this.bounceOffset = direction << 8;
        if (direction == 0
                || (direction < 0 && this.steerAngle > 0)
                || (direction > 0 && this.steerAngle < 0)) {
            this.steered = false;
            this.steerAngle = 0;
        }
        this.speed -= this.speed >> 3;
        GameCanvas.vibrate(100);

        // at most one sound per second after the last hit
        if (System.currentTimeMillis() - GameCanvas.timeStamp >= 1000L) {
            GameCanvas.applyDeviceOption(1, 11);
        }
    }

    /**
     * Returns 1 in the update where the end-of-track check fires, otherwise 0.
     */
    public int update(final RaceView raceView) {
        int result = 0;
        if (this.running && !Rider.firstInput) {
            this.updateSpeed();
        }

        this.prevSway = this.sway;
        if (this.running) {
            // Slope push example: slope 1, speed 25600, timeStep 256 gives 850*25 = 21250, then
            // >>2 gives 5312, *256 gives 1359872, and >>18 gives 5 added to sway.
            this.sway += (raceView.slope * this.getTurnFactor(0)
                    * (this.speed >> 10) >> 2) * this.timeStep >> 18;
        }
        if (this.steerAngle != 0) {
            // Steering example: steerAngle 7680 adds 7680/26 = 295 with timeStep 256. Java
            // division truncates toward zero, so -7680 gives -295.
            if (this.steerAngle < 23040) {
                this.sway += this.steerAngle / this.getTurnFactor(1)
                        * this.timeStep >> 8;
            } else {
                this.sway -= (92160 - this.steerAngle) / this.getTurnFactor(1)
                        * this.timeStep >> 8;
            }
        }
        // Clamps sway to the range -5120..5120.
        if (-this.sway < -5120) {
            this.sway = 5120;
        } else if (-this.sway > 5120) {
            this.sway = -5120;
        }
        if (!this.running) {
            // Once the rider stops running, speed loses a sixteenth each update whatever the
            // timeStep, for example 1600 to 1500.
            this.speed -= this.speed >> 4;
        }
        if (this.bounceOffset < 0) {
            this.bounceOffset += this.timeStep;
            if (this.bounceOffset > 0) {
                this.bounceOffset = 0;
            }
        } else if (this.bounceOffset > 0) {
            this.bounceOffset -= this.timeStep;
            if (this.bounceOffset < 0) {
                this.bounceOffset = 0;
            }
        }
        this.previousDistance = this.distance;
        // Example: speed 25600 with timeStep 256 moves distance by 1600.
        this.distance += (this.speed >> 4) * this.timeStep >> 8;
        // Runs after distance moves, so the view can compare previousDistance with distance.
        raceView.checkCollisions(this);

        if (!this.steered) {
            if (this.steerAngle > 0) {
                // Without steer input this frame the angle returns toward 0 at 1280 per 256 time
                // units, stopping at 0; for example, 7680 falls to 6400.
                this.steerAngle -= this.getSteerRate(false) * this.timeStep
                        >> 8;
                if (this.steerAngle < 0) {
                    this.steerAngle = 0;
                }
            } else if (this.steerAngle < 0) {
                this.steerAngle += this.getSteerRate(false) * this.timeStep
                        >> 8;
                if (this.steerAngle > 0) {
                    this.steerAngle = 0;
                }
            }
        } else {
            this.steered = false;
        }
        // distance>>8 divided by 40 gives track units, so one unit is 10240 distance. Past
        // trackData.position - 2 the rider brakes once and stops running, and stalled is set only
        // if that brake left speed at 0.
        if ((this.distance >> 8) / 40 > raceView.trackData.position - 2) {
            this.brake();
            if (this.speed == 0) {
                Rider.stalled = true;
            }
            this.running = false;
            result = 1;
        }
        // Input flags last only one update, so brakingPrev records whether brake was called since
        // the previous update.
        this.brakingPrev = this.brakingNow;
        this.brakingNow = false;
        this.accelerating = false;
        return result;
    }

    public void drawRider(final Graphics graphics,
                          final GraphicsContext graphicsContext, final int width,
                          final int baseY) {
        int frameOffset;
        if (this.variant == 2) {
            // Maps the lean to a frame offset; at the steering limit of 7680, variant 2 gives
            // 512>>8 = 2 and other variants give 768>>8 = 3.
            frameOffset = this.steerAngle / 15 >> 8;
        } else {
            frameOffset = this.steerAngle / 10 >> 8;
        }
        if (System.currentTimeMillis() - this.lastActionTime < 500L) {
            // For 500 ms after lastActionTime the frame cycles through -1, 0, 1, switching every
            // 128 ms.
            frameOffset = ((int) System.currentTimeMillis() >> 7) % 3 - 1;
        }
        if (this.variant == 2) {
            if (frameOffset < -2) {
                frameOffset = -2;
            } else if (frameOffset > 2) {
                frameOffset = 2;
            }
        } else if (frameOffset < -3) {
            frameOffset = -3;
        } else if (frameOffset > 3) {
            frameOffset = 3;
        }
        graphics.drawImage(this.shadowImage, width >> 1, baseY - 1, Graphics.HCENTER | Graphics.BOTTOM);
        int liftY;
        if (frameOffset == 0) {
            liftY = 0;
        } else {
            // Leaning frames are drawn one pixel lower than the upright frame.
            liftY = 1;
        }

        final boolean jumping = System.currentTimeMillis() - this.lastJumpTime < 1800L;
        if (jumping) {
            // During the 1800 ms jump the sprite is raised by the curve table entry for elapsed ms
            // / 10, shifted right by 10.
            liftY = -(MathTables.curveTable[(int) (System.currentTimeMillis() - this.lastJumpTime) / 10] >> 10);
        }
        if (jumping) {
            graphics.drawImage(this.jumpImage, width >> 1, baseY - 1 + liftY, Graphics.HCENTER | Graphics.BOTTOM);
        } else if (frameOffset == 0 && this.speed > 0
                && (RandomSource.frame & 0x1) == 0x0) {
            graphics.drawImage(this.idleImage, width >> 1, baseY - 1 + liftY, Graphics.HCENTER | Graphics.BOTTOM);
        } else {
            // The strip has only five frames, so the offset is clamped again to ±2 even for
            // variants allowed ±3.
            if (frameOffset < -2) {
                frameOffset = -2;
            } else if (frameOffset > 2) {
                frameOffset = 2;
            }
            // Example: offset 0 selects pair 2, so x 52 and width 23, drawn 11 pixels left of
            // centre with its bottom at baseY - 1 + liftY.
            RaceView.drawClipped(
                    this.images[0],
                    Rider.frameBounds[(-frameOffset + 2 << 1)],
                    0,
                    Rider.frameBounds[(-frameOffset + 2 << 1) + 1],
                    this.images[0].getHeight(),
                    graphics,
                    (width >> 1)
                            - (Rider.frameBounds[(-frameOffset + 2 << 1) + 1] >> 1),
                    baseY - 1 + liftY - this.images[0].getHeight());
        }
    }

    public void drawHud(final Graphics graphics,
                        final GraphicsContext graphicsContext, final int screenWidth,
                        final int screenHeight, final int state) {
        RaceView.drawClipped(this.hudSheet, 13, 0, 28, 38, graphics, screenWidth - 34, 6);
        // The gear cell sits at y 29 before the first input, at y 9 in high gear and at y 19 in
        // low gear.
        if (Rider.firstInput) {
            RaceView.drawClipped(this.hudSheet, 0, 0, 13, 13, graphics,
                    screenWidth - 34 + 13, 29);
        } else if (Rider.highGear) {
            RaceView.drawClipped(this.hudSheet, 0, 0, 13, 13, graphics,
                    screenWidth - 34 + 13, 9);
            RaceView.drawClipped(this.hudSheet, 4, 39, 4, 5, graphics,
                    screenWidth - 34 + 7, 13);
            // Blinks with a period of 512 ms when the high gear speed is below 33280.
            if (this.speed < 33280 && (System.currentTimeMillis() & 511L) < 256L) {
                RaceView.drawClipped(this.hudSheet, 0, 26, 13, 13, graphics,
                        screenWidth - 34 + 13, 9);
            }
        } else {
            RaceView.drawClipped(this.hudSheet, 0, 0, 13, 13, graphics,
                    screenWidth - 34 + 13, 19);
            RaceView.drawClipped(this.hudSheet, 0, 39, 4, 5, graphics,
                    screenWidth - 34 + 7, 23);
            // In low gear the alternate cell blinks once speed reaches 33280, with the same 512 ms
            // period as the high gear blink.
            if (this.speed >= 33280 && (System.currentTimeMillis() & 511L) < 256L) {
                RaceView.drawClipped(this.hudSheet, 0, 13, 13, 13, graphics,
                        screenWidth - 34 + 13, 19);
            }
        }
        RaceView.drawClipped(this.meterImage, 0, 0, 42, 16, graphics, screenWidth - 48,
                100 - 9);
        // Full width 42 corresponds to speed 300*256 = 76800; for example, speed 38400 gives
        // 1612800/300 = 5376, and >>8 gives 21 pixels.
        final int barWidth = this.speed * 42 / 300 >> 8;
        RaceView.drawClipped(this.meterImage, 42, 0, barWidth, 16, graphics, screenWidth - 48,
                100 - 9);
    }

}
