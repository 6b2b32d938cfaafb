/*
 * Holds one parsed status line, filled field by field by StreamInfoTask.parse. songTitle has
 * package access and is set there. The shared empty instance starts with all counts zero and an
 * empty title.
 */
package com.mivorio.dev130378.app295281;

/**
 * The status of a Shoutcast stream as its server's status page 7.html gives it.
 */
public class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo();

    /** 1 while the server has a source for the stream, 0 when it has none. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    String songTitle = "";

    /** The song now playing; empty when the server names none. */
    public String getDescription() {
        return songTitle;
    }

    /** The one instance that stands for "no status"; screens compare it by identity. */
    public static StreamInfo empty() {
        return EMPTY;
    }
}
