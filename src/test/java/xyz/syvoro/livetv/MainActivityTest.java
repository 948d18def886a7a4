/*
 * Robolectric tests that start MainActivity through Screens.startMain, which waits until the
 * playlists and guide served by StubServers are in. They then read what the bound list rows, the
 * status line and the latest picker or guide dialog show. Each test starts its own activity and
 * drives it only through clicks, long clicks, search text and dialog picks, so the checks follow
 * filtering and favorites as a user sees them. Starting a second activity in one test stands for a
 * restart.
 */
package xyz.syvoro.livetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static xyz.syvoro.livetv.Screens.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Returns the channel names in list order, as Screens.rows binds them from the adapter; an
     * empty list means the current filter matches nothing.
     */
    private static List<String> names(MainActivity main) {
        List<String> names = new ArrayList<>();
        for (View r : rows(main)) names.add(text(r, R.id.name));
        return names;
    }

    /**
     * Returns the status line, which reports counts or a hint for an empty result.
     */
    private static String status(MainActivity main) {
        return ((TextView) main.findViewById(R.id.status)).getText().toString();
    }

    /**
     * Clicks the view with this id, such as a tab button.
     */
    private static void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
    }

    @Test
    public void startLoadsBothPlaylistsAndTheManualChannelsWithoutDuplicates() throws Exception {
        MainActivity main = startMain();
        // The four tabs, the search box and the What's On button must all be visible once loading
        // ends.
        for (int id : new int[] {R.id.tabAll, R.id.tabFavs, R.id.tabCats, R.id.tabRegions, R.id.search, R.id.btnWhatsOn}) {
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        }
        // The count of 13 is taken after duplicates are dropped, and the names must keep the order
        // listed below.
        assertEquals("13 channels • tap one to watch", status(main));
        assertEquals(Arrays.asList("Global News Calgary", "Global News Edmonton", "Global News Calgary HD",
                "CBC News Network", "Pluto TV Movies Canada", "Kids Zone", "Community 24", "TVO Docs",
                "Comedy Central Pluto TV", "Pluto Sports", "Hit Radio TV", "ABC News Live", "Retro TV"), names(main));
    }

    @Test
    public void m3uNamesGroupsAndPlutoIdsAreRead() throws Exception {
        MainActivity main = startMain();
        // The name follows the last comma, even when an attribute holds one.
        View hits = row(main, R.id.name, "Hit Radio TV");
        assertEquals("Music", text(hits, R.id.group));
        assertEquals("HI", text(hits, R.id.badge));
        assertEquals("Live", text(row(main, R.id.name, "Community 24"), R.id.group));
        // A Pluto logo gives the guide's id; another logo gives none.
        assertEquals(View.VISIBLE, row(main, R.id.name, "Kids Zone").findViewById(R.id.epg).getVisibility());
        assertEquals(View.GONE, row(main, R.id.name, "TVO Docs").findViewById(R.id.epg).getVisibility());
    }

    @Test
    public void searchMatchesNameOrGroupInAnyCase() throws Exception {
        MainActivity main = startMain();
        EditText search = main.findViewById(R.id.search);
        // Surrounding spaces and letter case are ignored: "  NEWS " keeps the five news channels,
        // "comedy" keeps one, and a text that matches nothing leaves no rows.
        search.setText("  NEWS ");
        assertEquals(Arrays.asList("Global News Calgary", "Global News Edmonton", "Global News Calgary HD",
                "CBC News Network", "ABC News Live"), names(main));
        search.setText("comedy");
        assertEquals(Arrays.asList("Comedy Central Pluto TV"), names(main));
        search.setText("no such channel");
        assertTrue(names(main).isEmpty());
    }

    @Test
    public void favoritesToggleAndPersistAcrossRestarts() throws Exception {
        MainActivity main = startMain();
        // With no favorites, the Favorites tab shows a hint instead of a count.
        click(main, R.id.tabFavs);
        assertEquals("No favorites yet — tap the ☆ on a channel to add one", status(main));
        click(main, R.id.tabAll);
        View row = row(main, R.id.name, "Kids Zone");
        assertEquals("☆", text(row, R.id.star));
        row.findViewById(R.id.star).performClick();
        // The row is looked up again because each call to rows binds fresh views.
        assertEquals("★", text(row(main, R.id.name, "Kids Zone"), R.id.star));

        // A second activity stands for a restart, and the star must still be filled, so the
        // favorite outlives the activity.
        MainActivity again = startMain();
        assertEquals("★", text(row(again, R.id.name, "Kids Zone"), R.id.star));
        click(again, R.id.tabFavs);
        assertEquals(Arrays.asList("Kids Zone"), names(again));
        // A search that misses every favorite gets its own message, not a zero count.
        assertEquals("1 favorites • tap one to watch", status(again));
        ((EditText) again.findViewById(R.id.search)).setText("news");
        assertEquals("No favorites match your search", status(again));
        ((EditText) again.findViewById(R.id.search)).setText("");
        // Unstarring while on the Favorites tab removes the row at once, which leaves the list
        // empty.
        row(again, R.id.name, "Kids Zone").findViewById(R.id.star).performClick();
        assertTrue(names(again).isEmpty());
    }

    @Test
    public void categoriesListEachTrimmedCategoryWithItsCountAndFilter() throws Exception {
        MainActivity main = startMain();
        click(main, R.id.tabCats);
        // The Categories tab opens a picker whose items are a category name, two spaces and its
        // channel count, in alphabetical order.
        AlertDialog picker = latestDialog();
        // " News " joins "News", and a blank group is "Other".
        assertEquals(Arrays.asList("Alberta News  (2)", "Classic TV  (1)", "Comedy  (1)", "Documentary  (1)",
                "Kids  (1)", "Movies  (1)", "Music  (1)", "News  (3)", "Other  (1)", "Sports  (1)"), items(picker));
        pick(picker, "News  (3)");
        // Picking an item filters the list, and the status line names the pick and its count.
        assertEquals("3 in News • tap All to clear", status(main));
        assertEquals(Arrays.asList("Global News Calgary HD", "CBC News Network", "ABC News Live"), names(main));
    }

    @Test
    public void regionsComeFromThePlaylists() throws Exception {
        MainActivity main = startMain();
        click(main, R.id.tabRegions);
        AlertDialog picker = latestDialog();
        // The region counts add up to 2 + 6 + 5 = 13, the number of channels.
        assertEquals(Arrays.asList("Alberta  (2)", "Canada  (6)", "USA  (5)"), items(picker));
        pick(picker, "USA  (5)");
        assertEquals("5 in USA • tap All to clear", status(main));
        assertEquals(Arrays.asList("Comedy Central Pluto TV", "Pluto Sports", "Hit Radio TV", "ABC News Live", "Retro TV"),
                names(main));
    }

    @Test
    public void filterCombinesTabPickAndSearchAndAllClearsThePick() throws Exception {
        MainActivity main = startMain();
        ((EditText) main.findViewById(R.id.search)).setText("global");
        click(main, R.id.tabRegions);
        pick(latestDialog(), "Canada  (6)");
        // The search and the region pick combine: of the three Global channels, only the HD one is
        // in Canada.
        assertEquals(Arrays.asList("Global News Calgary HD"), names(main));
        assertEquals("1 in Canada • tap All to clear", status(main));
        // A category pick replaces the region pick.
        click(main, R.id.tabCats);
        pick(latestDialog(), "Alberta News  (2)");
        // The search still applies, so Alberta News keeps both of its channels, since each name
        // holds Global.
        assertEquals(Arrays.asList("Global News Calgary", "Global News Edmonton"), names(main));

        click(main, R.id.tabAll);
        // All clears the pick but not the search, so three Global channels remain while the status
        // line shows the full count of 13.
        assertEquals(3, names(main).size());
        assertEquals("13 channels • tap one to watch", status(main));
        ((EditText) main.findViewById(R.id.search)).setText("");
        // Clearing the search then brings back all 13 channels.
        assertEquals(13, names(main).size());
    }

    @Test
    public void plutoRowsShowWhatIsOnNow() throws Exception {
        MainActivity main = startMain();
        String now = text(row(main, R.id.name, "Global News Edmonton"), R.id.epg);
        // Either program may be the one on now, depending on the clock, and the end time is
        // written in 12-hour form.
        assertTrue(now, now.matches("● Now: (Global News Edmonton|Oilers Tonight)  · until \\d{1,2}:\\d\\d [AP]M"));
        // Its Pluto id has no programs in the feed.
        assertEquals(View.GONE, row(main, R.id.name, "Retro TV").findViewById(R.id.epg).getVisibility());
    }

    @Test
    public void longPressShowsTheGuideAndWatchOrTapOpensThePlayer() throws Exception {
        MainActivity main = startMain();
        // A long press opens a guide dialog whose message starts with the current program, marked
        // with a dot, followed by more lines.
        row(main, R.id.name, "Comedy Central Pluto TV").performLongClick();
        AlertDialog guide = latestDialog();
        String text = ((TextView) guide.findViewById(android.R.id.message)).getText().toString();
        assertTrue(text, text.matches("(?s)● \\d{1,2}:\\d\\d [AP]M  (Stand-Up Hour|Sketch Night)\n.*"));
        guide.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The looper is run so that the intent started by the Watch button is recorded before it
        // is read.
        ShadowLooper.idleMainLooper();
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        // The player receives the stream address in the url extra and the channel in the name
        // extra.
        assertEquals("https://jmp2.uk/plu-5268abcd0ce20a8472000114.m3u8", player.getStringExtra("url"));
        assertEquals("Comedy Central Pluto TV", player.getStringExtra("name"));

        row(main, R.id.name, "Retro TV").performLongClick();
        assertEquals("No program guide available for this channel.",
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        // The long press itself starts nothing.
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        // A plain tap skips the guide and opens the player straight away.
        row(main, R.id.name, "Kids Zone").performClick();
        assertEquals("https://jmp2.uk/plu-5f1ac8099c46b2000714ba7e.m3u8", shadowOf(main).getNextStartedActivity().getStringExtra("url"));
    }
}
