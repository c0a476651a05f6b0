/*
 * Loads twelve sound resources into Sound objects when constructed and reserves every track the
 * device sound player offers. playSound plays a sound on the first free track and stopSounds stops
 * the tracks that are playing. The player, tracks and sounds are static and are filled by the
 * constructor, so a SoundManager must be built before either static method is called.
 */
import com.vodafone.v10.sound.Sound;
import com.vodafone.v10.sound.SoundPlayer;
import com.vodafone.v10.sound.SoundTrack;

import java.io.InputStream;

public final class SoundManager {
    private static final String[] soundPaths =
            { "/start.spf", "/start2.spf", "/title0.spf", "/crash.spf", "/goal0.spf", "/horn.spf",
              "/jump.spf", "/lose.spf", "/eat.spf", "/eat.spf", "/title1.spf", "/goal1.spf" };

    private byte[][] sampleData;
    private int[] sampleSizes;
    private static SoundPlayer player;
    private static SoundTrack[] tracks;

    private static Sound[] sounds = new Sound[soundPaths.length];

    public SoundManager() {
        int i;
        sampleData = new byte[soundPaths.length][];
        // Byte counts read for each resource, in the same order as soundPaths.
        sampleSizes = new int[]{ 120, 120, 2815, 250, 432, 142, 183, 265, 126, 126, 5385, 427 };
        player = SoundPlayer.getPlayer();
        int trackCount = player.getTrackCount();
        tracks = new SoundTrack[trackCount];
        for (i = 0; i < trackCount; i++) {
            tracks[i] = player.getTrack();
        }

        // A missing or failing resource leaves its sounds entry null, and playSound then skips
        // that index.
        for (i = 0; i < soundPaths.length; i++) {
            try {
                InputStream stream = getClass().getResourceAsStream(soundPaths[i]);
                sampleData[i] = new byte[sampleSizes[i]];
                stream.read(sampleData[i]);
                stream.close();
                sounds[i] = new Sound(sampleData[i]);
            } catch (Exception e) {
            }
        }
    }

    public static void playSound(int soundIndex, int volume) {
        // A zero in settings[0] mutes every sound; a volume of 0 is raised to 1.
        if (GameCanvas.settings[0] != 0x0) {
            if (volume == 0x0) {
                volume = 0x1;
            }
            // Index 2 also plays index 10 and index 4 also plays index 11 first, so each of these
            // sounds takes two tracks.
            if (soundIndex == 0x2) {
                playSound(0xA, volume);
            } else {
                if (soundIndex == 0x4) {
                    playSound(0xB, volume);
                }
            }
            try {
                if (sounds[soundIndex] != null) {
                    // A track in state 1 has its sound removed, then the first track reporting
                    // state 0 takes the new sound and the loop ends; if no track is free, the
                    // sound is dropped.
                    for (int i = 0; i < tracks.length; ++i) {
                        if (tracks[i].getState() == 0x1) {
                            tracks[i].removeSound();
                        }
                        if (tracks[i].getState() == 0x0) {
                            tracks[i].setSound(sounds[soundIndex]);
                            tracks[i].play(volume);
                            return;
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    public static void stopSounds() {
        for (int i = 0; i < tracks.length; ++i) {
            // Only tracks in state 2 are stopped; tracks in other states are left as they are.
            if (tracks[i].getState() == 0x2) {
                tracks[i].stop();
            }
        }
    }
}
