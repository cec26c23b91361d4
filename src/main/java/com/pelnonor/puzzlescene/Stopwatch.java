package com.pelnonor.puzzlescene;

public class Stopwatch {

    long startTime;

    public Stopwatch() {
        restart();
    }

    public void restart() {
        startTime = java.lang.System.currentTimeMillis();
    }

    public long elapsedMillis() {
        return java.lang.System.currentTimeMillis() - startTime;
    }

    public long secondsPart() {
        return (elapsedMillis() / 1000) % 60;
    }

    public long minutesPart() {
        return (elapsedMillis() / 60000) % 60;
    }
}
