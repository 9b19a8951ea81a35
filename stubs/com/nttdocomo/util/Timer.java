// Stand-in for the phone runtime (DoJa profile); not the phone's own code.
package com.nttdocomo.util;

import com.nttdocomo.ui.Launcher;

/**
 * A one-shot timer on its own thread; it reports under the launcher's event lock, one event at a
 * time, as the phone's single event thread does.
 */
public final class Timer {
    private TimerListener listener;
    private int time;
    /** Counts starts and stops, so that a thread whose start was stopped or restarted stays quiet. */
    private int generation;

    public void setListener(TimerListener listener) {
        this.listener = listener;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public synchronized void start() {
        final int started = ++generation;
        final int delay = time;
        Thread thread = new Thread() {
            public void run() {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    return;
                }
                synchronized (Launcher.EVENTS) {
                    if (isCurrent(started)) {
                        listener.timerExpired(Timer.this);
                    }
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() {
        ++generation;
    }

    private synchronized boolean isCurrent(int started) {
        return started == generation;
    }
}
