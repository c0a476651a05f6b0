// Stand-in for the handset's device API, which no registry serves: a track prints what it plays
// and counts as playing for 8 ms per byte of its clip. States: 0 free, 1 a clip set and not
// playing, 2 playing.
package com.vodafone.v10.sound;

public class SoundTrack {
    private int number;
    private Sound sound;
    private long endTime;

    SoundTrack(int number) {
        this.number = number;
    }

    public int getState() {
        if (sound == null) {
            return 0;
        }
        return System.currentTimeMillis() < endTime ? 2 : 1;
    }

    public void setSound(Sound sound) {
        this.sound = sound;
        endTime = 0;
    }

    public void removeSound() {
        sound = null;
    }

    public void play(int volume) {
        endTime = System.currentTimeMillis() + sound.data.length * 8L;
        System.out.println("SoundTrack " + number + ": play " + sound.data.length + " bytes at volume " + volume);
    }

    public void stop() {
        endTime = 0;
        System.out.println("SoundTrack " + number + ": stop");
    }
}
