/*
 * Turns a millisecond player position into the text the time view shows.
 */
package com.mivorio.dev130378.app295281;

/**
 * Formats a player position for the time view.
 */
public class TimeFormatter {

    /**
     * Formats a position in milliseconds as minutes and seconds, "m:ss". Minutes are not wrapped
     * into hours, so 75 minutes is "75:00".
     */
    public static String format(int ms) {
        // Integer division truncates: 65999 ms gives 65 s, so minutes 1 and seconds 5, giving
        // "1:05".
        int seconds = ms / 1000;
        int minutes = seconds / 60;
        seconds = seconds % 60;
        return minutes + (seconds < 10 ? ":0" : ":") + seconds;
    }
}
