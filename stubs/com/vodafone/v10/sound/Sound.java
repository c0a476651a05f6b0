// Stand-in for the handset's device API, which no registry serves: a sound clip is its bytes.
package com.vodafone.v10.sound;

public class Sound {
    byte[] data;

    public Sound(byte[] data) {
        this.data = data;
    }
}
