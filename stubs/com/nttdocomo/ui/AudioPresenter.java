// Stand-in for the phone runtime (DoJa profile); not the phone's own code.
package com.nttdocomo.ui;

/**
 * There is no sound device: play() prints one line with the sound's size and reports it
 * complete to the listener.
 */
public class AudioPresenter implements MediaPresenter {
    public static final int AUDIO_COMPLETE = 2;
    private MediaListener listener;
    private MediaSound sound;

    public static AudioPresenter getAudioPresenter() {
        return new AudioPresenter();
    }

    public void setMediaListener(MediaListener listener) {
        this.listener = listener;
    }

    public void setSound(MediaSound sound) {
        this.sound = sound;
    }

    public void setAttribute(int attribute, int value) {
    }

    /**
     * Reports complete at once here; a device reports it later.
     */
    public void play() {
        System.out.println("AudioPresenter: play " + sound.data.length + " bytes");
        if (listener != null) {
            listener.mediaAction(this, AUDIO_COMPLETE, 0);
        }
    }

    public void stop() {
    }
}
