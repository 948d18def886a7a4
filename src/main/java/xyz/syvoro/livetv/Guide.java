/*
 * Holds one shared list of program entries with their channel and start and stop times. The list
 * is static, so anything that fills it and any screen that reads it see the same data until it is
 * cleared.
 */
package xyz.syvoro.livetv;

import java.util.ArrayList;
import java.util.List;

// Programs airing on guide channels, for the "What's On" screen.
public class Guide {

    public static final List<Entry> entries = new ArrayList<>();

    static void add(String title, String genre, String desc, String channel, String url, long start, long stop) {
        entries.add(new Entry(title, genre, desc, channel, url, start, stop));
    }

    public static class Entry {
        public final String title, genre, desc, channelName, channelUrl;
        public final long start, stop;

        Entry(String title, String genre, String desc, String channelName, String channelUrl, long start, long stop) {
            this.title = title;
            // A null or blank genre becomes Other. Surrounding spaces are trimmed, so entries
            // group under one genre name.
            this.genre = (genre == null || genre.trim().isEmpty()) ? "Other" : genre.trim();
            this.desc = desc;
            this.channelName = channelName;
            this.channelUrl = channelUrl;
            this.start = start;
            this.stop = stop;
        }

        /**
         * The interval is half-open: a program running from start to stop counts at start but no
         * longer at the exact stop millisecond.
         */
        public boolean isNow() {
            long n = System.currentTimeMillis();
            return n >= start && n < stop;
        }
    }
}
