/*
 * Stand-in for the phone's Nokia UI tone player (com.nokia.mid.sound.Sound), which no served
 * package provides. It keeps what it is given and makes no sound.
 */
package com.nokia.mid.sound;

public class Sound {

    private byte[] data = null;
    private int type = 0;
    private int gain = 0;
    private int loops = 0;
    private boolean playing = false;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public void play(int loops) {
        this.loops = loops;
        playing = true;
    }

    public void stop() {
        playing = false;
    }

    public void release() {
        stop();
        data = null;
    }
}
