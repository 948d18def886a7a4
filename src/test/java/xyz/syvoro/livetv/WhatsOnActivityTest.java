/*
 * Robolectric tests of WhatsOnActivity and of Guide.entries, the shared list that is filled by the
 * time Screens.startMain returns. The screen shows genre headers, each with its show count,
 * followed by that genre's shows; lines turns the rows into text so whole listings can be
 * compared. The first test empties Guide.entries to check the What's On button's guard, then
 * starts MainActivity again to refill it. The second rebuilds the expected Coming Up listing from
 * Guide.entries itself.
 */
package xyz.syvoro.livetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static xyz.syvoro.livetv.Screens.*;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class WhatsOnActivityTest {

    /** Headers as they read, shows as "title @ channel". */
    private static List<String> lines(WhatsOnActivity screen) {
        List<String> lines = new ArrayList<>();
        for (View r : rows(screen)) {
            // A row that has a header view is a genre header, and any other row is a show.
            lines.add(r.findViewById(R.id.header) != null ? text(r, R.id.header)
                    : text(r, R.id.title) + " @ " + text(r, R.id.channel));
        }
        return lines;
    }

    @Test
    public void whatsOnWaitsForTheGuideThenListsShowsByGenre() throws Exception {
        MainActivity main = startMain();
        Guide.entries.clear(); // as before the guide has loaded
        main.findViewById(R.id.btnWhatsOn).performClick();
        // With no entries, the button shows a dialog instead of opening the screen.
        assertTrue(((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString()
                .startsWith("Guide is still loading"));
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        main = startMain();
        main.findViewById(R.id.btnWhatsOn).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(WhatsOnActivity.class.getName(), intent.getComponent().getClassName());
        // The screen is built from the recorded intent, the way the system would start it.
        WhatsOnActivity screen = Robolectric.buildActivity(WhatsOnActivity.class, intent).setup().get();
        TextView status = screen.findViewById(R.id.status);

        // Now: the show on each of the six Pluto channels with a guide, LIVE, under its genre.
        int shows = 0;
        for (View r : rows(screen)) {
            if (r.findViewById(R.id.header) != null) {
                // A header reads as a capitalised genre, two spaces and a count from 1 to 6.
                assertTrue(text(r, R.id.header).matches("[A-Z]\\w+  \\([1-6]\\)"));
                continue;
            }
            shows++;
            assertEquals(View.VISIBLE, r.findViewById(R.id.liveTag).getVisibility());
        }
        assertEquals(6, shows);
        // The status line must give the same count as the show rows counted above.
        assertEquals("6 shows on now • tap one to watch", status.getText().toString());

        screen.findViewById(R.id.tabSoon).performClick();
        // Coming Up also holds shows that have not begun, and their LIVE tag is hidden.
        assertTrue(rows(screen).stream().anyMatch(r -> r.findViewById(R.id.liveTag) != null
                && r.findViewById(R.id.liveTag).getVisibility() == View.GONE));
        // The Other header counts every entry of that genre in Guide.entries.
        assertTrue(lines(screen).contains("Other  (" + Guide.entries.stream().filter(e -> e.genre.equals("Other")).count() + ")"));

        EditText search = screen.findViewById(R.id.search);
        search.setText("EDMONTON");
        // The search ignores case and also matches the channel name; header lines pass this check
        // unchanged.
        assertTrue(lines(screen).stream().allMatch(l -> !l.contains(" @ ") || l.endsWith(" @ Global News Edmonton")));
        search.setText("weather");
        // After searching weather, the first line is the Weather header.
        assertTrue(lines(screen).get(0).startsWith("Weather  ("));
        search.setText("oilers");
        row(screen, R.id.title, "Oilers Tonight").performClick();
        // Tapping a show opens the player on the stream of that show's channel.
        Intent player = shadowOf(screen).getNextStartedActivity();
        assertEquals("https://jmp2.uk/plu-62cbf2de1fba5f0007e47d9c.m3u8", player.getStringExtra("url"));
        assertEquals("Global News Edmonton", player.getStringExtra("name"));

        search.setText("no such show");
        assertEquals("Nothing matched your search", status.getText().toString());
        screen.findViewById(R.id.tabNow).performClick();
        // With no match, each tab has its own message, and the Now tab points to Coming Up.
        assertEquals("Nothing matched — try Coming Up or clear the search", status.getText().toString());
    }

    @Test
    public void guideKeepsTheNextSixHoursOncePerPlutoIdSortedByGenreStartAndTitle() throws Exception {
        startMain();
        long now = System.currentTimeMillis();
        assertFalse(Guide.entries.isEmpty());
        for (Guide.Entry e : Guide.entries) {
            // Each entry must overlap the next six hours: it ends after now and starts before now
            // plus 6 h.
            assertTrue(e.title, e.stop > now && e.start < now + 6 * 3600_000L);
            // Global News Calgary HD shares its Pluto id with the manual channel listed before it.
            assertFalse(e.channelName.equals("Global News Calgary HD"));
        }
        // Shows already running count as well, so at least one entry started before now.
        assertTrue(Guide.entries.stream().anyMatch(e -> e.start < now));
        assertTrue(Guide.entries.stream().anyMatch(e -> e.channelName.equals("Global News Calgary")));

        // Built without an intent, the screen must still list Guide.entries as startMain left
        // them.
        WhatsOnActivity screen = Robolectric.buildActivity(WhatsOnActivity.class).setup().get();
        screen.findViewById(R.id.tabSoon).performClick();
        Map<String, List<Guide.Entry>> byGenre = new TreeMap<>();
        // TreeMap orders the genres by natural String order.
        for (Guide.Entry e : Guide.entries) byGenre.computeIfAbsent(e.genre, g -> new ArrayList<>()).add(e);
        List<String> expected = new ArrayList<>();
        for (Map.Entry<String, List<Guide.Entry>> g : byGenre.entrySet()) {
            // Within a genre, shows sort by start time and then by title, ignoring case; each
            // group is led by its header line.
            g.getValue().sort(Comparator.<Guide.Entry>comparingLong(e -> e.start)
                    .thenComparing((a, b) -> a.title.compareToIgnoreCase(b.title)));
            expected.add(g.getKey() + "  (" + g.getValue().size() + ")");
            for (Guide.Entry e : g.getValue()) expected.add(e.title + " @ " + e.channelName);
        }
        assertEquals(expected, lines(screen));
    }
}
