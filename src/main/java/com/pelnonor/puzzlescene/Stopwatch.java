/*
 * Measures wall-clock time since construction or the last restart; elapsedMillis gives the total,
 * and secondsPart and minutesPart give 0..59 parts, so 125000 ms gives 5 and 2.
 */
package com.pelnonor.puzzlescene;

public class Stopwatch {

    long startTime;

    public Stopwatch() {
        restart();
    }

    public void restart() {
        startTime = System.currentTimeMillis();
    }

    public long elapsedMillis() {
        return System.currentTimeMillis() - startTime;
    }

    public long secondsPart() {
        return (elapsedMillis() / 1000) % 60;
    }

    public long minutesPart() {
        return (elapsedMillis() / 60000) % 60;
    }
}
