/*
 * Each test builds and fetches a fresh PlutoEpg from the StubServers feed, then reads timelines,
 * channel ids and the current and next program. The instrumented package lets
 * SystemClock.setCurrentTimeMillis set the time the fetch window and nowPlaying use.
 */
package xyz.syvoro.livetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

/** The guide against the stand-in feed, on Robolectric's clock, which the app's code then reads. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "xyz.syvoro.livetv")
public class PlutoEpgTest {

    private static final long HOUR = 3600_000L, DAY = 24 * HOUR;
    private static final String CALGARY = "62cbf23dcfb48300077f8348", SPORTS = "5421f71da6af422839419cb3";

    private static PlutoEpg fetched() {
        PlutoEpg epg = new PlutoEpg();
        epg.fetch();
        return epg;
    }

    @Test
    public void fetchAsksForEightHoursFromTheCurrentUtcHour() {
        long day = 20_000 * DAY;
        // At 14:37 UTC on day 20000, the window starts at the floored hour, 14:00, and ends 8
        // hours later at 22:00.
        SystemClock.setCurrentTimeMillis(day + 14 * HOUR + 37 * 60_000L);
        List<PlutoEpg.Program> calgary = fetched().timeline(CALGARY);
        // The feed covers the asked window with this channel's two-hour cycles.
        assertEquals(day + 14 * HOUR, calgary.get(0).start);
        assertEquals(day + 22 * HOUR, calgary.get(calgary.size() - 1).stop);
    }

    @Test
    public void malformedEntriesAreSkippedAndChannelsWithoutEntriesAbsent() {
        PlutoEpg epg = fetched();
        List<String> titles = new ArrayList<>();
        for (PlutoEpg.Program p : epg.timeline(SPORTS)) titles.add(p.title);
        // The open-ended entry, sent without a stop, is the only one dropped.
        assertEquals(Arrays.asList("Game of the Week", "Scoreboard"), new ArrayList<>(new LinkedHashSet<>(titles)));
        // A channel in the schedule whose entries are all invalid gets neither a timeline nor a
        // channel id.
        assertNull(epg.timeline("60d356a2e3b7b90007a5c9bb"));
        assertFalse(epg.channelIds().contains("60d356a2e3b7b90007a5c9bb"));
        // A null id gives null rather than an exception.
        assertNull(epg.nowPlaying(null));
    }

    @Test
    public void nowPlayingCountsTheStartAndNotTheStopAndNextUpFollows() {
        PlutoEpg epg = fetched();
        List<PlutoEpg.Program> calgary = epg.timeline(CALGARY);
        assertSame(calgary.get(0), epg.nowPlaying(CALGARY));
        assertSame(calgary.get(1), epg.nextUp(CALGARY));
        // At the first program's stop time the second one is on, so a start counts and a stop does
        // not.
        SystemClock.setCurrentTimeMillis(calgary.get(0).stop);
        assertSame(calgary.get(1), epg.nowPlaying(CALGARY));
        assertSame(calgary.get(2), epg.nextUp(CALGARY));
    }
}
