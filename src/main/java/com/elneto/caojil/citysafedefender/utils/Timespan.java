package com.elneto.caojil.citysafedefender.utils;

/**
 * 两个时间点之间的时长
 */
public class Timespan {

    private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;

    /**
     * Whole days, cut toward zero; negative when the span runs backwards.
     */
    public long day;

    /**
     * The span from subtrahend to minuend, both in milliseconds.
     */
    public static Timespan sub(long minuend, long subtrahend) {
        Timespan timespan = new Timespan();
        timespan.day = (minuend - subtrahend) / MILLIS_PER_DAY;
        return timespan;
    }
}
