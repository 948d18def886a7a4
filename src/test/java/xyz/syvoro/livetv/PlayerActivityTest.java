/*
 * Robolectric tests of PlayerActivity, each built from an intent that carries the name extra and,
 * unless null, the url extra. Results are checked through the ExoPlayer, the status text, toasts,
 * the options menu and the saved preferences. StubServers serves live HLS for a scheduled Pluto
 * id, while the offline, DASH and rtmp addresses below all end on the player's error path.
 * Playback checks poll with Screens.waitFor, because the player only moves forward while the main
 * looper runs.
 */
package xyz.syvoro.livetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static xyz.syvoro.livetv.Screens.*;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.MimeTypes;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    /**
     * This Pluto id is in the StubServers schedule, so jmp2.uk answers it with a live playlist.
     */
    private static final String HLS = "https://jmp2.uk/plu-5421f71da6af422839419cb3.m3u8";

    /**
     * Builds the activity without running any lifecycle step, so a test can stop between steps; a
     * null url leaves the extra out.
     */
    private static ActivityController<PlayerActivity> build(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("name", "Pluto Sports");
        if (url != null) intent.putExtra("url", url);
        return Robolectric.buildActivity(PlayerActivity.class, intent);
    }

    private static PlayerActivity open(String url) {
        return build(url).setup().get();
    }

    private static ExoPlayer player(PlayerActivity screen) {
        return (ExoPlayer) ((PlayerView) screen.findViewById(R.id.player)).getPlayer();
    }

    private static TextView status(PlayerActivity screen) {
        return screen.findViewById(R.id.playerStatus);
    }

    @Test
    public void playsHlsAndPausesOnStopAndReleasesOnDestroy() throws Exception {
        ActivityController<PlayerActivity> controller = build(HLS).create();
        PlayerActivity screen = controller.get();
        assertEquals(View.VISIBLE, status(screen).getVisibility());
        // The status already says Buffering right after create, before start.
        assertEquals("Buffering…", status(screen).getText().toString());
        // Runs the rest of the launch sequence in the order Android calls it.
        controller.start().postCreate(null).resume().visible();
        assertEquals("Pluto Sports", screen.getSupportActionBar().getTitle().toString());
        ExoPlayer player = player(screen);
        // The media item is tagged as HLS, as expected for an .m3u8 address.
        assertEquals(MimeTypes.APPLICATION_M3U8, player.getCurrentMediaItem().localConfiguration.mimeType);
        waitFor(() -> player.getPlaybackState() == Player.STATE_READY);
        assertEquals(View.GONE, status(screen).getVisibility());

        controller.pause().stop();
        // Stopping only pauses playback; the player is released only on destroy.
        assertFalse(player.getPlayWhenReady());
        controller.destroy();
        assertTrue(player.isReleased());
    }

    @Test
    public void aStreamThatFailsSaysSoAndNoUrlClosesTheScreen() throws Exception {
        // Three failures: a path the server answers with 404, a DASH address with no route on the
        // server, and an rtmp address whose data source fails on open.
        for (String url : Arrays.asList("https://jmp2.uk/offline/tvo-docs.m3u8", "https://jmp2.uk/dash/abc-news.mpd",
                "rtmp://jmp2.uk/live/prairie-sports")) {
            PlayerActivity screen = open(url);
            if (url.endsWith(".mpd")) {
                assertEquals(MimeTypes.APPLICATION_MPD, player(screen).getCurrentMediaItem().localConfiguration.mimeType);
            }
            waitFor(() -> status(screen).getText().toString().equals("Can't play this channel"));
            assertEquals(View.VISIBLE, status(screen).getVisibility());
            assertEquals("Stream offline or unsupported — try another", ShadowToast.getTextOfLatestToast());
        }
        // With no url extra, the screen finishes itself.
        assertTrue(open(null).isFinishing());
    }

    @Test
    public void qualityMenuCapsTheLocalPlayerAndIsKept() throws Exception {
        PlayerActivity screen = open(HLS);
        RoboMenu menu = new RoboMenu(screen);
        // Item id 1 is the Quality entry.
        screen.onCreateOptionsMenu(menu);
        assertEquals("Quality", menu.findItem(1).getTitle().toString());
        // Expected height and bitrate caps for each tier index: tier 0 has no cap, and tier 3 caps
        // at 360 rows and 600000 bit/s.
        int[][] caps = {{Integer.MAX_VALUE, Integer.MAX_VALUE}, {720, 2_500_000}, {480, 1_200_000}, {360, 600_000}};
        // The tiers are picked out of order, so each pick must replace the caps of the one before.
        for (int tier : new int[] {2, 1, 3, 0}) {
            screen.onOptionsItemSelected(menu.findItem(1));
            pick(latestDialog(), items(latestDialog()).get(tier));
            TrackSelectionParameters p = player(screen).getTrackSelectionParameters();
            assertEquals(caps[tier][0], p.maxVideoHeight);
            assertEquals(caps[tier][1], p.maxVideoBitrate);
            assertEquals(Integer.MAX_VALUE, p.maxVideoWidth);
        }
        assertEquals(Arrays.asList("Auto (best)", "High — 720p", "Medium — 480p", "Data Saver — 360p"), items(latestDialog()));

        screen.onOptionsItemSelected(menu.findItem(1));
        pick(latestDialog(), "Data Saver — 360p");
        // The choice is saved as its tier index under quality in the livetv preferences, and a new
        // screen applies it again.
        assertEquals(3, screen.getSharedPreferences("livetv", 0).getInt("quality", -1));
        assertEquals(360, player(open(HLS)).getTrackSelectionParameters().maxVideoHeight);
    }

    @Test
    public void withoutACastSessionTheCastButtonHidesAndPlaybackStaysLocal() throws Exception {
        PlayerActivity screen = open(HLS);
        // With no Cast session the button hides, and the local player plays the url as given.
        assertEquals(View.GONE, screen.findViewById(R.id.castButton).getVisibility());
        assertNotNull(player(screen));
        assertEquals(HLS, player(screen).getCurrentMediaItem().localConfiguration.uri.toString());
    }
}
