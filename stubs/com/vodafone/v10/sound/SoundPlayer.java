// Stand-in for the handset's device API, which no registry serves: the player hands out its
// fixed number of sound tracks.
package com.vodafone.v10.sound;

public class SoundPlayer {
    private static SoundPlayer player = new SoundPlayer();
    private SoundTrack[] tracks = new SoundTrack[4];
    private int handedOut;

    public static SoundPlayer getPlayer() {
        return player;
    }

    public int getTrackCount() {
        return tracks.length;
    }

    /** Each call hands out the next track; once all are out it starts again at the first. */
    public SoundTrack getTrack() {
        int i = handedOut++ % tracks.length;
        if (tracks[i] == null) {
            tracks[i] = new SoundTrack(i);
        }
        return tracks[i];
    }
}
