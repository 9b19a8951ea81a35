// Stand-in for the phone runtime (DoJa profile); not the phone's own code.
package com.nttdocomo.util;

public interface TimerListener {
    void timerExpired(Timer source);
}
