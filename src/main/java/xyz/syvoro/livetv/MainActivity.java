/*
 * Lists live TV channels gathered from hand-added entries and downloaded M3U playlists, merged and
 * de-duplicated by name plus stream address on a single background thread. The full list lives in
 * `all`, and `filter` rebuilds `shown` from it using the favorites, category, region and search
 * state; the adapter draws only `shown`. Once the channel list is posted, the same thread fetches
 * the program guide. Applying the guide on the UI thread fills each channel's now and next fields
 * and rebuilds the static Guide entries that the What's On screen reads. Favorites persist in
 * shared preferences as name|url keys.
 */
package xyz.syvoro.livetv;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity {

    // ============ CHANNEL SOURCES ============
    // 1) Bulk channel lists (Canada + USA) from a public index.
    private static final String[] PLAYLISTS = {
            "https://iptv-org.github.io/iptv/countries/ca.m3u",
            "https://iptv-org.github.io/iptv/countries/us.m3u"
    };

    // 2) Channels added directly. They come first in the list.
    private static final Channel[] MANUAL = {
            new Channel("Global News Calgary", "Alberta News", "https://jmp2.uk/plu-62cbf23dcfb48300077f8348.m3u8", "62cbf23dcfb48300077f8348"),
            new Channel("Global News Edmonton", "Alberta News", "https://jmp2.uk/plu-62cbf2de1fba5f0007e47d9c.m3u8", "62cbf2de1fba5f0007e47d9c"),
    };
    // ==========================================

    private static String key(Channel c) { return c.name + "|" + c.url; }

    /**
     * Every loaded channel in merged order. It is replaced only on the UI thread after loading,
     * and the pickers, filter and guide steps all read from it.
     */
    private final List<Channel> all = new ArrayList<>();
    /**
     * The subset the adapter draws. Adapter positions index into this list, and filter rebuilds it
     * before each refresh.
     */
    private final List<Channel> shown = new ArrayList<>();
    private ChannelAdapter adapter;
    private TextView status, tabAll, tabCats, tabRegions, tabFavs;
    private EditText search;

    private SharedPreferences prefs;
    /**
     * Holds key() strings (name and url joined by a bar), so a favorite stays matched only while
     * both values stay the same.
     */
    private final Set<String> favorites = new HashSet<>();
    private boolean showingFavs = false;
    /**
     * At most one of showingFavs, activeCategory and activeRegion is set at a time, because each
     * tab handler clears the other two.
     */
    private String activeCategory = null;
    private String activeRegion = null;
    private final PlutoEpg epg = new PlutoEpg();
    /**
     * A single worker thread, so playlist downloads and the guide fetch run one after another,
     * never at once.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        prefs = getSharedPreferences("livetv", MODE_PRIVATE);
        // The stored set is copied into the field, so later edits go to the field and reach
        // storage only when toggleFavorite saves a new set.
        favorites.addAll(prefs.getStringSet("favorites", new HashSet<>()));

        status = findViewById(R.id.status);
        tabAll = findViewById(R.id.tabAll);
        tabCats = findViewById(R.id.tabCats);
        tabRegions = findViewById(R.id.tabRegions);
        tabFavs = findViewById(R.id.tabFavs);

        RecyclerView rv = findViewById(R.id.list);
        rv.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ChannelAdapter();
        rv.setAdapter(adapter);

        findViewById(R.id.btnWhatsOn).setOnClickListener(v -> openWhatsOn());
        tabAll.setOnClickListener(v -> resetToAll());
        tabFavs.setOnClickListener(v -> setTab(true));
        tabCats.setOnClickListener(v -> showCategoryPicker());
        tabRegions.setOnClickListener(v -> showRegionPicker());

        search = findViewById(R.id.search);
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {}
            // Filtering runs on every keystroke over the whole list and keeps whichever tab filter
            // is active.
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {
                filter(s.toString());
            }
        });

        // Styles are set before loading, so the All tab looks active while the list is still
        // empty.
        updateTabStyles();
        loadChannels();
    }

    // "All" tab: clears any active filter and shows everything.
    private void resetToAll() {
        showingFavs = false;
        activeCategory = null;
        activeRegion = null;
        updateTabStyles();
        filter(search.getText().toString());
    }

    // Favorites toggle.
    private void setTab(boolean favs) {
        showingFavs = favs;
        activeCategory = null;
        activeRegion = null; // one filter tab at a time
        updateTabStyles();
        filter(search.getText().toString());
    }

    // The Categories tab: shows a picker with every category found in the list.
    private void showCategoryPicker() {
        // TreeMap sorts the category names, so the picker is alphabetical. Counts come from all
        // channels, not just the filtered ones.
        Map<String, Integer> counts = new TreeMap<>(); // alphabetical order
        for (Channel c : all) {
            String cat = c.category();
            counts.put(cat, counts.getOrDefault(cat, 0) + 1);
        }
        // Before any channel has loaded there is nothing to pick, so no dialog opens.
        if (counts.isEmpty()) return;

        final List<String> cats = new ArrayList<>(counts.keySet());
        String[] labels = new String[cats.size()];
        for (int i = 0; i < cats.size(); i++) {
            labels[i] = cats.get(i) + "  (" + counts.get(cats.get(i)) + ")";
        }

        new AlertDialog.Builder(this)
                .setTitle("Pick a category")
                .setItems(labels, (dialog, which) -> {
                    // which is the tapped row, and labels were built in the same order as cats, so
                    // it maps back to the bare category name without the count suffix.
                    activeCategory = cats.get(which);
                    activeRegion = null;
                    showingFavs = false;
                    updateTabStyles();
                    filter(search.getText().toString());
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    // The Regions tab: shows a picker for Alberta / Canada / USA / Other.
    private void showRegionPicker() {
        // LinkedHashMap keeps regions in the order they are first seen in all, unlike the sorted
        // category picker.
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Channel c : all) counts.put(c.region, counts.getOrDefault(c.region, 0) + 1);
        if (counts.isEmpty()) return;
        final List<String> regs = new ArrayList<>(counts.keySet());
        String[] labels = new String[regs.size()];
        for (int i = 0; i < regs.size(); i++)
            labels[i] = regs.get(i) + "  (" + counts.get(regs.get(i)) + ")";
        new AlertDialog.Builder(this)
                .setTitle("Pick a region")
                .setItems(labels, (d, w) -> {
                    activeRegion = regs.get(w);
                    activeCategory = null; showingFavs = false;
                    updateTabStyles();
                    filter(search.getText().toString());
                })
                .setNegativeButton("Cancel", null).show();
    }

    private void updateTabStyles() {
        // All is dimmed whenever any filter tab is active. Favorites lights in the star colour
        // rather than the primary text colour.
        boolean anyFilter = showingFavs || activeCategory != null || activeRegion != null;
        tabAll.setTextColor(ContextCompat.getColor(this, anyFilter ? R.color.text_dim : R.color.text_primary));
        tabCats.setTextColor(ContextCompat.getColor(this, activeCategory != null ? R.color.text_primary : R.color.text_dim));
        tabRegions.setTextColor(ContextCompat.getColor(this, activeRegion != null ? R.color.text_primary : R.color.text_dim));
        tabFavs.setTextColor(ContextCompat.getColor(this, showingFavs ? R.color.star_on : R.color.text_dim));
    }

    // Toggle a channel in/out of favorites and remember it.
    private void toggleFavorite(Channel c) {
        String k = key(c);
        if (favorites.contains(k)) favorites.remove(k); else favorites.add(k);
        // Saves a copy of the whole set, then refilters so the star redraws and, in the Favorites
        // view, an unstarred channel drops out at once.
        prefs.edit().putStringSet("favorites", new HashSet<>(favorites)).apply();
        filter(search.getText().toString());
    }

    private void loadChannels() {
        // Network work runs on the io thread. The all list and the views change only inside the
        // runOnUiThread blocks.
        io.execute(() -> {
            // A channel is identified by BOTH name and stream address, so two
            // channels with the same name but different addresses are both
            // kept, while the same name+address appears only once.
            List<Channel> combined = new ArrayList<>();
            // Your hand-picked channels get the ALBERTA region.
            for (Channel c : MANUAL) { c.region = "Alberta"; combined.add(c); }
            for (String src : PLAYLISTS) {
                // The source address picks the region: a URL containing /ca.m3u gives Canada, one
                // containing /us.m3u gives USA, and anything else gives Other.
                String region = src.contains("/ca.m3u") ? "Canada" : (src.contains("/us.m3u") ? "USA" : "Other");
                // A playlist that throws is skipped, so one unreachable source still leaves the
                // other playlist and the manual channels.
                try { List<Channel> got = fetchM3U(src);
                    for (Channel c : got) c.region = region;
                    combined.addAll(got); } catch (Exception ignored) {}
            }

            // Remove duplicates. Each name+address keeps the position of its
            // first occurrence; a later duplicate replaces the earlier entry.
            Map<String, Channel> unique = new LinkedHashMap<>();
            for (Channel c : combined) unique.put(key(c), c);

            runOnUiThread(() -> {
                all.clear();
                all.addAll(unique.values());
                if (all.isEmpty()) {
                    status.setText("Couldn't load channels. Check WiFi and reopen.");
                } else {
                    status.setText(all.size() + " channels • tap one to watch");
                }
                // Uses an empty query rather than the search box text, so the first shown list is
                // unfiltered by search.
                filter("");
            });

            // Load the program guide, then show each channel's current program.
            epg.fetch();
            // Posts to the UI thread run in the order they were queued, so applyGuide always sees
            // all already filled by the earlier post.
            runOnUiThread(this::applyGuide);
        });
    }

    private void applyGuide() {
        for (Channel c : all) {
            PlutoEpg.Program now = epg.nowPlaying(c.plutoId);
            // nowTitle and nowUntil change only when a current program is found. nextTitle is
            // always overwritten, and becomes null when there is no next program.
            if (now != null) { c.nowTitle = now.title; c.nowUntil = PlutoEpg.localTime(now.stop); }
            PlutoEpg.Program next = epg.nextUp(c.plutoId);
            c.nextTitle = (next != null) ? next.title : null;
        }
        adapter.notifyDataSetChanged();
        // The What's On entries are rebuilt from the same guide data each time the guide is
        // applied.
        buildWhatsOn();
    }

    // Build the "What's On" data: every program airing in the next 6 hours
    // across all Pluto channels, each tagged with its channel.
    private void buildWhatsOn() {
        Guide.entries.clear();
        long now = System.currentTimeMillis();
        // 6 * 60 * 60 * 1000L is 21,600,000 ms, which is six hours. The L suffix keeps the product
        // in long arithmetic.
        long windowEnd = now + 6 * 60 * 60 * 1000L;
        Set<String> doneIds = new HashSet<>();
        for (Channel c : all) {
            // Set.add returns false for an id already seen, so channels sharing a Pluto id add
            // their programs once, tagged with the first such channel's name and url.
            if (c.plutoId == null || !doneIds.add(c.plutoId)) continue; // skip dupes/non-Pluto
            List<PlutoEpg.Program> tl = epg.timeline(c.plutoId);
            if (tl == null) continue;
            for (PlutoEpg.Program p : tl) {
                // Keeps programs that overlap the range from now up to windowEnd. For example,
                // with now at 10:00, a 9:30–10:30 show stays, while a 9:00–10:00 show and one
                // starting at 16:00 are dropped.
                if (p.stop <= now || p.start >= windowEnd) continue;
                Guide.add(p.title, p.genre, p.desc, c.name, c.url, p.start, p.stop);
            }
        }
    }

    private void openWhatsOn() {
        // Entries stay empty until the guide has been applied, so an empty list is reported as
        // still loading.
        if (Guide.entries.isEmpty()) {
            new AlertDialog.Builder(this).setTitle("What's On")
                    .setMessage("Guide is still loading — give it a few seconds after the channel list fills, then try again.")
                    .setPositiveButton("OK", null).show();
            return;
        }
        startActivity(new Intent(this, WhatsOnActivity.class));
    }

    private void showGuide(Channel c) {
        List<PlutoEpg.Program> tl = epg.timeline(c.plutoId);
        if (tl == null || tl.isEmpty()) {
            new AlertDialog.Builder(this).setTitle(c.name)
                    .setMessage("No program guide available for this channel.")
                    .setPositiveButton("OK", null).show();
            return;
        }
        long now = System.currentTimeMillis();
        StringBuilder sb = new StringBuilder();
        for (PlutoEpg.Program p : tl) {
            // Past shows are left out and the show airing now gets a dot. If every show is past,
            // the dialog opens with an empty message.
            if (p.stop <= now) continue; // skip past shows
            boolean current = now >= p.start && now < p.stop;
            sb.append(current ? "● " : "   ")
                    .append(PlutoEpg.localTime(p.start)).append("  ")
                    .append(p.title).append('\n');
        }
        new AlertDialog.Builder(this)
                .setTitle(c.name + " — Guide")
                .setMessage(sb.toString().trim())
                .setPositiveButton("Watch", (d, w) -> openPlayer(c))
                .setNegativeButton("Close", null)
                .show();
    }

    private void openPlayer(Channel c) {
        Intent i = new Intent(this, PlayerActivity.class);
        i.putExtra("url", c.url);
        i.putExtra("name", c.name);
        startActivity(i);
    }

    private void filter(String query) {
        // Lowercasing with Locale.US keeps matching the same whatever the device language.
        // Trimming makes a whitespace-only query match everything.
        String q = query.trim().toLowerCase(Locale.US);
        shown.clear();
        for (Channel c : all) {
            if (showingFavs && !favorites.contains(key(c))) continue;
            if (activeCategory != null && !c.category().equals(activeCategory)) continue;
            if (activeRegion != null && !c.region.equals(activeRegion)) continue;
            // The query must appear, ignoring case, as a substring of either the name or the
            // group.
            if (!q.isEmpty()
                    && !c.name.toLowerCase(Locale.US).contains(q)
                    && !c.group.toLowerCase(Locale.US).contains(q)) continue;
            shown.add(c);
        }
        adapter.notifyDataSetChanged();

        // An empty Favorites view says whether there are no favorites at all or none match the
        // search. Other empty results keep the count line, for example "0 in News".
        if (showingFavs && shown.isEmpty()) {
            status.setText(favorites.isEmpty()
                    ? "No favorites yet — tap the ☆ on a channel to add one"
                    : "No favorites match your search");
        } else if (!all.isEmpty()) {
            String info;
            if (showingFavs) info = shown.size() + " favorites";
            else if (activeCategory != null) info = shown.size() + " in " + activeCategory;
            else if (activeRegion != null) info = shown.size() + " in " + activeRegion;
            else info = all.size() + " channels";
            // Favorites counts as having no category or region, so it keeps the tap-to-watch hint;
            // only category and region views point to All.
            String hint = (activeCategory == null && activeRegion == null) ? " • tap one to watch" : " • tap All to clear";
            status.setText(info + hint);
        }
    }

    private List<Channel> fetchM3U(String url) throws Exception {
        List<Channel> result = new ArrayList<>();
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(12000);
        conn.setReadTimeout(15000);
        conn.setRequestProperty("User-Agent", "LiveTV/1.0");
        // If opening the stream throws, the exception reaches loadChannels, and the finally block
        // still disconnects.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
            String line, pending = null, pendingGroup = "", pendingPlutoId = null;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                // An #EXTINF line carries the attributes and the display name. They are held as
                // pending until the address line that follows.
                if (line.startsWith("#EXTINF")) {
                    int comma = line.lastIndexOf(',');
                    // The name is taken after the last comma, so `#EXTINF:-1
                    // group-title="News",CBC News` gives CBC News. A line with no comma names the
                    // channel Channel.
                    pending = (comma >= 0) ? line.substring(comma + 1).trim() : "Channel";
                    pendingGroup = attr(line, "group-title");
                    // Channel id comes from the logo URL (format .../channels/<id>/...)
                    pendingPlutoId = plutoIdFromLogo(attr(line, "tvg-logo"));
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    // Only addresses starting with http that follow an #EXTINF become channels. A
                    // bare address or one with any other scheme is dropped.
                    if (pending != null && line.startsWith("http")) {
                        result.add(new Channel(pending, pendingGroup, line, pendingPlutoId));
                    }
                    // Pending data is cleared after every address line, so one #EXTINF never names
                    // two streams.
                    pending = null; pendingGroup = ""; pendingPlutoId = null;
                }
            }
        } finally {
            conn.disconnect();
        }
        return result;
    }

    // Pull the Pluto channel id out of a logo URL like
    // https://images.pluto.tv/channels/<id>/...
    private static String plutoIdFromLogo(String logo) {
        if (logo == null) return null;
        final String marker = "images.pluto.tv/channels/";
        int i = logo.indexOf(marker);
        if (i < 0) return null;
        int start = i + marker.length();
        int end = logo.indexOf('/', start);
        return (end > start) ? logo.substring(start, end) : null;
    }

    /**
     * Returns the text between name=" and the next quote, so group-title="News" gives News. A
     * missing or empty attribute gives an empty string, never null.
     */
    private static String attr(String line, String name) {
        String tag = name + "=\"";
        int start = line.indexOf(tag);
        if (start < 0) return "";
        start += tag.length();
        int end = line.indexOf('"', start);
        return (end > start) ? line.substring(start, end) : "";
    }

    class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.VH> {

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_channel, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(VH holder, int position) {
            final Channel c = shown.get(position);
            holder.name.setText(c.name);
            holder.group.setText(c.group.isEmpty() ? "Live" : c.group);
            // The badge is the first two letters or digits of the name: Global News Calgary gives
            // GL, 24/7 gives 24, and a name with neither gives TV.
            String letters = c.name.replaceAll("[^A-Za-z0-9]", "");
            holder.badge.setText(letters.isEmpty() ? "TV"
                    : letters.substring(0, Math.min(2, letters.length())).toUpperCase(Locale.US));

            // Show what's on now (Pluto channels only).
            if (c.nowTitle != null) {
                holder.epg.setVisibility(View.VISIBLE);
                StringBuilder line = new StringBuilder("● Now: ").append(c.nowTitle);
                if (c.nowUntil != null) line.append("  · until ").append(c.nowUntil);
                holder.epg.setText(line.toString());
            } else {
                // Rows are recycled, so the guide line is hidden explicitly to stop a previous
                // channel's program from showing.
                holder.epg.setVisibility(View.GONE);
            }

            final boolean fav = favorites.contains(key(c));
            holder.star.setText(fav ? "★" : "☆");
            holder.star.setTextColor(ContextCompat.getColor(MainActivity.this,
                    fav ? R.color.star_on : R.color.text_dim));
            // Listeners are set on every bind, so a recycled row acts on the channel it now shows.
            holder.star.setOnClickListener(v -> toggleFavorite(c));

            holder.itemView.setOnClickListener(v -> openPlayer(c));
            // A long press shows the guide, and returning true consumes it so no click follows to
            // open the player.
            holder.itemView.setOnLongClickListener(v -> { showGuide(c); return true; });
        }

        @Override
        public int getItemCount() { return shown.size(); }

        class VH extends RecyclerView.ViewHolder {
            TextView name, group, badge, star, epg;
            VH(View v) {
                super(v);
                name = v.findViewById(R.id.name);
                group = v.findViewById(R.id.group);
                badge = v.findViewById(R.id.badge);
                star = v.findViewById(R.id.star);
                epg = v.findViewById(R.id.epg);
            }
        }
    }
}
