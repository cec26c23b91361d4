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
        return (java.lang.System.currentTimeMillis() / 1000) % 60;
    }

    public long minutesPart() {
        return (java.lang.System.currentTimeMillis() / 60000) % 60;
    }
}
