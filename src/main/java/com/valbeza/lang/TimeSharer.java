package com.valbeza.lang;

import com.valbeza.runtime.OS;

/**
 * Lets other threads run for a while now and then during long loops.
 */
public class TimeSharer {

    /**
     * Call once per step of a long loop; each call yields once and nothing more.
     */
    public static void yield() {
        OS.yield();
    }
}
