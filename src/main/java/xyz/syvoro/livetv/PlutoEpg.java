/*
 * Downloads Pluto's channel list with embedded programme timelines and keeps, per channel id, the
 * programmes parsed from it in feed order. fetch blocks on the network and fills the map, and the
 * lookup methods read it afterwards. Now-playing and next-up are computed against the device clock
 * at call time, so they run out once the fetched window has passed. A failed or partial download
 * leaves whatever was parsed before the failure.
 */
package xyz.syvoro.livetv;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/** Pluto's public channel-guide feed. Covers an 8-hour window per channel,
 *  starting at the current UTC hour. */
public class PlutoEpg {

    public static class Program {
        public final String title, genre, desc;
        public final long start, stop;   // epoch millis
        Program(String t, String g, String d, long st, long en) {
            title = t; genre = g; desc = d; start = st; stop = en;
        }
    }

    /**
     * Filled only by fetch, which replaces a channel's list when that id appears again but never
     * removes entries, so a repeated fetch keeps channels absent from the newer feed. It is a
     * plain HashMap with no synchronisation between the fetching thread and readers.
     */
    private final Map<String, List<Program>> byChannel = new HashMap<>();

    public List<Program> timeline(String channelId) {
        // Returns null both for a null id and for a channel that has no stored programmes.
        return channelId == null ? null : byChannel.get(channelId);
    }

    public Set<String> channelIds() { return byChannel.keySet(); }

    /** The program airing right now (start <= now < stop). */
    public Program nowPlaying(String channelId) {
        List<Program> tl = timeline(channelId);
        if (tl == null) return null;
        long now = System.currentTimeMillis();
        // Scans in feed order and returns the first programme whose half-open range contains now:
        // at 10:15 a 10:00–10:30 programme matches, but one stopping exactly at 10:15 does not.
        for (Program p : tl) {
            if (now >= p.start && now < p.stop) return p;
        }
        return null;
    }

    /** The next program starting after now. */
    public Program nextUp(String channelId) {
        List<Program> tl = timeline(channelId);
        if (tl == null) return null;
        long now = System.currentTimeMillis();
        // Returns the first programme in list order that starts strictly after now, which is the
        // soonest one only if the feed lists programmes by time.
        for (Program p : tl) {
            if (p.start > now) return p;
        }
        return null;
    }

    public static String localTime(long epochMs) {
        // Formats in the device's default time zone, giving for example 3:05 PM; a new formatter
        // is made per call rather than shared.
        return new SimpleDateFormat("h:mm a", Locale.US).format(new Date(epochMs));
    }

    /** Blocking fetch — call off the UI thread. Requests one time window
     *  covering "now". */
    public void fetch() {
        // Both ends are cut to whole UTC hours: fetched at 14:37 UTC, the request asks for 14:00
        // to 22:00, because now plus eight hours (22:37) is also truncated.
        SimpleDateFormat hourFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:00:00.000'Z'", Locale.US);
        hourFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        String window = "?start=" + hourFmt.format(new Date(now))
                      + "&stop="  + hourFmt.format(new Date(now + 8L * 3600 * 1000));

        // Programme times must match this UTC pattern with milliseconds; an entry whose start or
        // stop fails to parse throws inside the inner try and is dropped on its own.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));

        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL("https://api.pluto.tv/v2/channels" + window).openConnection();
            c.setConnectTimeout(12000);
            c.setReadTimeout(20000);
            c.setRequestProperty("User-Agent", "LiveTV/1.0");
            StringBuilder sb = new StringBuilder();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream()))) {
                // Lines are joined without separators, which leaves the JSON unchanged because it
                // cannot hold raw newlines inside strings.
                String ln; while ((ln = r.readLine()) != null) sb.append(ln);
            }
            JSONArray arr = new JSONArray(sb.toString());
            for (int i = 0; i < arr.length(); i++) {
                JSONObject ch = arr.optJSONObject(i);
                if (ch == null) continue;
                // Array slots that aren't objects, and channels lacking an id or a timelines
                // array, are skipped.
                String id = ch.optString("_id", null);
                JSONArray tl = ch.optJSONArray("timelines");
                if (id == null || tl == null) continue;
                List<Program> list = new ArrayList<>();
                for (int j = 0; j < tl.length(); j++) {
                    JSONObject e = tl.optJSONObject(j);
                    if (e == null) continue;
                    try {
                        long st = iso.parse(e.optString("start")).getTime();
                        long en = iso.parse(e.optString("stop")).getTime();
                        String title = e.optString("title", "Program");
                        JSONObject ep = e.optJSONObject("episode");
                        String genre = ep != null ? ep.optString("genre", "") : "";
                        String desc  = ep != null ? ep.optString("description", "") : "";
                        list.add(new Program(title, genre, desc, st, en));
                    } catch (Exception ignored) { /* skip malformed entry */ }
                }
                // A channel with no valid entries is never stored, so timeline returns null for it
                // rather than an empty list.
                if (!list.isEmpty()) byChannel.put(id, list);
            }
        } catch (Exception ignored) {
            // swallow — byChannel keeps whatever was parsed so far
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
