/*
 * Plays one channel whose URL and title arrive as intent extras. It keeps a local ExoPlayer and,
 * when the Cast SDK initialises, a CastPlayer alongside it. Both players report to one shared
 * listener that sets the status text. setCurrentPlayer is the one place that stops the outgoing
 * player, points the view at the incoming one and loads a freshly built media item into it. The
 * chosen quality index is stored in the "livetv" preferences and turned into track-selection
 * limits on the local player only; onCreate builds that player first and skips Cast entirely if
 * building it fails.
 */
package xyz.syvoro.livetv;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.cast.CastPlayer;
import androidx.media3.cast.SessionAvailabilityListener;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.rtmp.RtmpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;
import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;

/**
 * Player screen. Plays the selected stream with ExoPlayer; rtmp:// / rtmps://
 * URLs go through the RTMP datasource, everything else through the default
 * datasource as DASH (.mpd) or HLS.
 *
 * <p>Also hosts a Google Cast button. When a Cast session becomes available,
 * playback moves to the Cast player; when it goes away, playback returns to
 * the local player.
 */
public class PlayerActivity extends AppCompatActivity {

    // ── Quality presets ───────────────────────────────────────────────────
    // 0 = Auto: unconstrained. Constrained tiers cap height + bitrate.
    private static final String[] QUALITY_LABELS = {
        "Auto (best)", "High — 720p", "Medium — 480p", "Data Saver — 360p"
    };
    /**
     * QUALITY_HEIGHT and QUALITY_BITRATE run parallel to QUALITY_LABELS and are indexed by the
     * same saved quality value. A height of 0 marks the unconstrained tier, which applyQuality
     * tests instead of the bitrate; index 2, for example, caps video at 480 pixels high and
     * 1,200,000 bits per second.
     */
    private static final int[]    QUALITY_HEIGHT  = { 0, 720, 480,  360  };
    private static final int[]    QUALITY_BITRATE = { 0, 2_500_000, 1_200_000, 600_000 };

    private ExoPlayer   localPlayer;   // the non-cast player
    private CastPlayer  castPlayer;    // null if Cast setup failed
    private Player      currentPlayer; // whichever is active right now
    private PlayerView  playerView;
    private TextView    statusView;
    private SharedPreferences prefs;
    private MediaRouteButton castButton;

    private String url;
    private String name;
    /**
     * Index into the three quality arrays, read from preferences in onCreate and rewritten by the
     * quality dialog.
     */
    private int    quality;

    /**
     * Both players share this listener, so it checks which one is current to word the status:
     * while casting, the "Casting to TV…" text stays visible even once the player is ready.
     */
    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int state) {
            boolean casting = (currentPlayer == castPlayer);
            if (state == Player.STATE_BUFFERING) {
                statusView.setVisibility(View.VISIBLE);
                statusView.setText(casting ? "Casting to TV…" : "Buffering…");
            } else if (state == Player.STATE_READY) {
                statusView.setVisibility(casting ? View.VISIBLE : View.GONE);
                if (casting) statusView.setText("Casting to TV…");
            } else if (state == Player.STATE_ENDED) {
                statusView.setVisibility(View.VISIBLE);
                statusView.setText("Stream ended");
            }
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            // Errors from either player lead to the same message; nothing here retries or switches
            // player.
            showError();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while this window is shown, so the screen timeout doesn't cut
        // into viewing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_player);
        playerView  = findViewById(R.id.player);
        statusView  = findViewById(R.id.playerStatus);
        castButton  = findViewById(R.id.castButton);
        prefs       = getSharedPreferences("livetv", MODE_PRIVATE);
        quality     = prefs.getInt("quality", 0);

        url  = getIntent().getStringExtra("url");
        name = getIntent().getStringExtra("name");
        // Without a URL there is nothing to play, so the screen closes at once; a missing name
        // only affects the title.
        if (url == null) { finish(); return; }
        setTitle(name);

        // buildLocalPlayer may throw, so it is guarded; on failure the error text is shown, Cast
        // is never set up and no player is made current.
        try {
            buildLocalPlayer();
        } catch (Throwable t) {
            // Show a readable message instead of force-closing.
            showError();
            return;
        }
        setupCast();   // on failure casting is off, playback still works

        // Start on whichever player is active right now.
        if (castPlayer != null && castPlayer.isCastSessionAvailable()) {
            setCurrentPlayer(castPlayer);
        } else {
            setCurrentPlayer(localPlayer);
        }
    }

    /** Initialise the Google Cast SDK and wire its session availability to
     *  the player-swap mechanism. Any failure leaves casting off and hides the
     *  Cast button; local playback continues. */
    private void setupCast() {
        try {
            CastContext castContext = CastContext.getSharedInstance(getApplicationContext());
            castPlayer = new CastPlayer(castContext);
            castPlayer.addListener(playerListener);
            // Both callbacks go through setCurrentPlayer, which ignores a switch to the player
            // already active, so a repeated callback does not reload the stream.
            castPlayer.setSessionAvailabilityListener(new SessionAvailabilityListener() {
                @Override public void onCastSessionAvailable()   { setCurrentPlayer(castPlayer);  }
                @Override public void onCastSessionUnavailable() { setCurrentPlayer(localPlayer); }
            });
            CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), castButton);
            castButton.setVisibility(View.VISIBLE);
        } catch (Throwable ignored) {
            // Clearing castPlayer matters because onCreate and onDestroy test it against null, and
            // the listener and setCurrentPlayer compare against it to decide whether casting is
            // on.
            castPlayer = null;
            castButton.setVisibility(View.GONE);
        }
    }

    // ── Quality menu ───────────────────────────────────────────────────────

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 1 is the only added entry and is the id onOptionsItemSelected matches; it sits
        // in the overflow menu.
        menu.add(Menu.NONE, 1, Menu.NONE, "Quality").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) { showQualityDialog(); return true; }
        return super.onOptionsItemSelected(item);
    }

    private void showQualityDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Video quality")
                .setSingleChoiceItems(QUALITY_LABELS, quality, (dialog, which) -> {
                    quality = which;
                    // Saved with apply(), which writes asynchronously, so the next player screen
                    // opens at the same tier.
                    prefs.edit().putInt("quality", quality).apply();
                    applyQuality();
                    dialog.dismiss();
                    Toast.makeText(this, QUALITY_LABELS[quality], Toast.LENGTH_SHORT).show();
                })
                .show();
    }

    private void applyQuality() {
        // Quality only shapes the local ExoPlayer's track selection; with no local player there is
        // nothing to constrain, and the Cast player is never touched.
        if (localPlayer == null) return;
        // Starts from the player's current parameters, so settings other than size and bitrate are
        // kept.
        TrackSelectionParameters.Builder b = localPlayer.getTrackSelectionParameters().buildUpon();
        int h = QUALITY_HEIGHT[quality];
        // Auto clears size constraints and lifts the bitrate cap to Integer.MAX_VALUE. Other tiers
        // leave width open and cap height, so Data Saver allows at most 360 pixels high and
        // 600,000 bits per second.
        if (h == 0) {
            b.clearVideoSizeConstraints().setMaxVideoBitrate(Integer.MAX_VALUE);
        } else {
            b.setMaxVideoSize(Integer.MAX_VALUE, h)
             .setMaxVideoBitrate(QUALITY_BITRATE[quality]);
        }
        localPlayer.setTrackSelectionParameters(b.build());
    }

    // ── Player internals ───────────────────────────────────────────────────

    /** Builds the local, on-device ExoPlayer. May throw — callers must guard it. */
    private void buildLocalPlayer() {
        // Tests the lowercased prefix, so any scheme beginning with rtmp, in any letter case,
        // takes the RTMP data source; buildItem repeats the same test to decide whether to set a
        // MIME type.
        boolean isRtmp = url.toLowerCase().startsWith("rtmp"); // covers rtmp:// and rtmps://
        DataSource.Factory dsf = isRtmp
                ? new RtmpDataSource.Factory()
                : new DefaultDataSource.Factory(this);

        // Every item this player loads goes through this data source, so the local player is tied
        // to the URL's scheme from the moment it is built.
        DefaultMediaSourceFactory msf = new DefaultMediaSourceFactory(this)
                .setDataSourceFactory(dsf);

        localPlayer = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(msf)
                .build();
        localPlayer.addListener(playerListener);
        // Runs after localPlayer is assigned, because applyQuality returns early while it is null;
        // this puts the saved tier in place before the first item is prepared.
        applyQuality();
    }

    /**
     * Built anew on each player switch, so each player gets its own item carrying the URL and the
     * channel name as its title.
     */
    private MediaItem buildItem() {
        String lower = url.toLowerCase();
        MediaItem.Builder builder = new MediaItem.Builder()
                .setUri(url)
                .setMediaMetadata(new MediaMetadata.Builder().setTitle(name).build());

        // Non-RTMP URLs are treated as DASH when they mention .mpd, HLS otherwise.
        if (!lower.startsWith("rtmp")) {
            String mime = lower.contains(".mpd") ? MimeTypes.APPLICATION_MPD
                                                 : MimeTypes.APPLICATION_M3U8;
            builder.setMimeType(mime);
        }
        return builder.build();
    }

    /** Switches the active player, handing off the streaming item. */
    private void setCurrentPlayer(Player newPlayer) {
        // Besides a null argument, this skips the already active player so the stream isn't torn
        // down and reloaded.
        if (newPlayer == null || newPlayer == currentPlayer) return;

        Player prev = currentPlayer;
        if (prev != null) {
            // The previous player is stopped and emptied before the new one starts, so the stream
            // never plays on both at once; no playback position carries over and the new player
            // loads the item from scratch.
            prev.stop();
            prev.clearMediaItems();
        }
        // currentPlayer is updated before prepare, so state callbacks from the new player already
        // see it as current when they word the status.
        currentPlayer = newPlayer;

        boolean casting = (newPlayer == castPlayer);
        playerView.setPlayer(newPlayer);
        playerView.setUseController(true);
        statusView.setVisibility(casting ? View.VISIBLE : View.GONE);
        if (casting) statusView.setText("Casting to TV…");

        newPlayer.setMediaItem(buildItem());
        newPlayer.setPlayWhenReady(true);
        newPlayer.prepare();
    }

    private void showError() {
        statusView.setVisibility(View.VISIBLE);
        statusView.setText("Can't play this channel");
        Toast.makeText(this, "Stream offline or unsupported — try another", Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pause the local player but keep Cast playing if active.
        if (currentPlayer == localPlayer && localPlayer != null) {
            localPlayer.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (castPlayer != null) {
            // The availability listener is detached before release, so no session callback can
            // call setCurrentPlayer during teardown.
            castPlayer.setSessionAvailabilityListener(null);
            castPlayer.release();
            castPlayer = null;
        }
        if (localPlayer != null) {
            localPlayer.release();
            localPlayer = null;
        }
    }
}
