/*
 * Stand-in for the three outside servers that the app names and that can't be reached here, doing
 * their work from the data files in stubs/data:
 *   iptv-org.github.io  GET /iptv/countries/<cc>.m3u: the playlists in stubs/data/iptv/countries;
 *   api.pluto.tv        GET /v2/channels?start=...&stop=...: the guide feed for that window, each
 *                       channel of stubs/data/schedule.tsv with its programs laid back to back;
 *   jmp2.uk             GET /plu-<id>.m3u8 (an id of the schedule) and /live/<name>.m3u8: a live
 *                       HLS media playlist whose segments all carry stubs/data/segment.ts.
 * One HTTPS server on 127.0.0.1:443 routes by Host, with the self-signed certificate of
 * stubs/data/stubs.p12. The JVM finds it through -Djdk.net.hosts.file=stubs/data/hosts and trusts
 * it through -Djavax.net.ssl.trustStore (pom.xml). Surefire registers this class as a JUnit
 * listener, so the server is up before Robolectric installs Conscrypt, after which the JDK's own
 * server-side TLS fails in that JVM.
 */
package xyz.syvoro.livetv.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServers extends RunListener {

    private static final Path DATA = Paths.get("stubs", "data");
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final Pattern PLAYLIST = Pattern.compile("/iptv/countries/[a-z]{2}\\.m3u");
    private static final Pattern PLUTO_STREAM = Pattern.compile("/plu-([0-9a-f]+)\\.m3u8");
    private static final Pattern SEGMENT = Pattern.compile(".*/seg-\\d+\\.ts");
    private static HttpsServer server;

    @Override
    public void testRunStarted(Description description) throws Exception {
        start();
    }

    public static synchronized void start() throws Exception {
        if (server != null) return;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(DATA.resolve("stubs.p12"))) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        ssl.createSSLEngine(); // loads the JDK's TLS classes while they still can be
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StubServers::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    private static void handle(HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String path = ex.getRequestURI().getPath();
        Path file = DATA.resolve(path.substring(1));
        try {
            if (host.equals("iptv-org.github.io") && PLAYLIST.matcher(path).matches() && Files.exists(file)) {
                send(ex, 200, "audio/x-mpegurl", Files.readAllBytes(file));
            } else if (host.equals("api.pluto.tv") && path.equals("/v2/channels")) {
                guide(ex);
            } else if (host.equals("jmp2.uk") && isStream(path)) {
                send(ex, 200, "application/vnd.apple.mpegurl", livePlaylist().getBytes(StandardCharsets.UTF_8));
            } else if (host.equals("jmp2.uk") && SEGMENT.matcher(path).matches()) {
                send(ex, 200, "video/mp2t", Files.readAllBytes(DATA.resolve("segment.ts")));
            } else {
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private static boolean isStream(String path) throws IOException {
        if (path.startsWith("/live/") && path.endsWith(".m3u8")) return true;
        Matcher m = PLUTO_STREAM.matcher(path);
        return m.matches() && schedule().containsKey(m.group(1));
    }

    /** A live playlist: three one-second segments, moving on with the clock, and no end tag. */
    private static String livePlaylist() {
        long first = System.currentTimeMillis() / 1000;
        StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:1\n")
                .append("#EXT-X-MEDIA-SEQUENCE:").append(first).append('\n');
        for (long n = first; n < first + 3; n++) sb.append("#EXTINF:1.0,\nseg-").append(n).append(".ts\n");
        return sb.toString();
    }

    /** The guide feed: every channel of the schedule with the programs that cover [start, stop). */
    private static void guide(HttpExchange ex) throws IOException {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        Map<String, String> query = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getQuery();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        long start, stop;
        try {
            start = iso.parse(String.valueOf(query.get("start"))).getTime();
            stop = iso.parse(String.valueOf(query.get("stop"))).getTime();
        } catch (ParseException e) {
            send(ex, 400, "text/plain", "start and stop are required".getBytes(StandardCharsets.UTF_8));
            return;
        }
        StringBuilder json = new StringBuilder("[");
        for (Map.Entry<String, List<String[]>> ch : schedule().entrySet()) {
            if (json.length() > 1) json.append(',');
            json.append("{\"_id\":").append(quote(ch.getKey())).append(",\"timelines\":[");
            List<String[]> programs = ch.getValue();
            long cycle = 0;
            for (String[] p : programs) cycle += minutes(p) * 60_000L;
            boolean first = true;
            // Programs repeat back to back from the epoch; start from the cycle holding `start`.
            for (long t = cycle == 0 ? stop : start - Math.floorMod(start, cycle); t < stop; ) {
                for (String[] p : programs) {
                    long end = t + minutes(p) * 60_000L;
                    if (end > start || t >= start) {
                        if (!first) json.append(',');
                        first = false;
                        json.append("{\"start\":").append(quote(iso.format(t)));
                        if (end > t) json.append(",\"stop\":").append(quote(iso.format(end)));
                        json.append(",\"title\":").append(quote(p[3]))
                            .append(",\"episode\":{\"genre\":").append(quote(p[2]))
                            .append(",\"description\":").append(quote(p[4])).append("}}");
                    }
                    t = end;
                    if (t >= stop) break;
                }
            }
            json.append("]}");
        }
        send(ex, 200, "application/json", json.append(']').toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Pluto id to its programs ({id, minutes, genre, title, description}), in file order. */
    private static Map<String, List<String[]>> schedule() throws IOException {
        Map<String, List<String[]>> byId = new LinkedHashMap<>();
        for (String line : Files.readAllLines(DATA.resolve("schedule.tsv"), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\t", -1);
            List<String[]> programs = byId.computeIfAbsent(f[0], k -> new ArrayList<>());
            if (f.length >= 5) programs.add(f);
        }
        return byId;
    }

    private static long minutes(String[] program) {
        return program[1].isEmpty() ? 0 : Long.parseLong(program[1]);
    }

    private static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
