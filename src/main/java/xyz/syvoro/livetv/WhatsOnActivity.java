/*
 * Shows the guide entries from Guide.entries as one scrolling list under genre headers, filtered
 * by a Now / Coming Up tab pair and a search box. Each tab click and each search keystroke calls
 * rebuild. It filters the entries, groups and sorts them, flattens them into the shared rows list,
 * then refreshes the adapter and the status line. ShowAdapter reads rows directly and tells
 * headers from shows by their type. Tapping a show starts PlayerActivity for that entry's channel.
 * onCreate sets search, status and adapter before the first rebuild, because rebuild uses all
 * three.
 */
package xyz.syvoro.livetv;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * "What's on & upcoming", grouped by genre A-Z with a search box.
 */
public class WhatsOnActivity extends AppCompatActivity {

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder.
     */
    private static final int TYPE_HEADER = 0, TYPE_SHOW = 1;

    private TextView status, tabNow, tabSoon;
    private EditText search;
    private ShowAdapter adapter;

    /**
     * Flattened list read by ShowAdapter: each genre's header String comes right before that
     * genre's entries, so adapter positions map one to one to rows.
     */
    private final List<Object> rows = new ArrayList<>(); // String (genre header) or Guide.Entry
    /**
     * True keeps only entries whose isNow() is true; false keeps every entry.
     */
    private boolean nowOnly = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_whatson);

        status = findViewById(R.id.status);
        tabNow = findViewById(R.id.tabNow);
        tabSoon = findViewById(R.id.tabSoon);

        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ShowAdapter();
        list.setAdapter(adapter);

        // Each tab sets the filter, recolours both tabs, then rebuilds the list.
        tabNow.setOnClickListener(v -> { nowOnly = true; updateTabs(); rebuild(); });
        tabSoon.setOnClickListener(v -> { nowOnly = false; updateTabs(); rebuild(); });

        search = findViewById(R.id.search);
        search.addTextChangedListener(new TextWatcher() {
            // Rebuilding on every text change keeps the list in step with the search as it is
            // typed.
            public void onTextChanged(CharSequence s, int i, int b, int c) { rebuild(); }
            public void beforeTextChanged(CharSequence s, int i, int b, int c) {}
            public void afterTextChanged(Editable s) {}
        });

        // First draw, with the Now tab selected and an empty query.
        updateTabs();
        rebuild();
    }

    /**
     * The selected tab gets text_primary and the other gets text_dim.
     */
    private void updateTabs() {
        tabNow.setTextColor(ContextCompat.getColor(this,
                nowOnly ? R.color.text_primary : R.color.text_dim));
        tabSoon.setTextColor(ContextCompat.getColor(this,
                nowOnly ? R.color.text_dim : R.color.text_primary));
    }

    /** Rebuild the grouped list from the guide using the current filters. */
    private void rebuild() {
        // The query and each field below are lower-cased with the same Locale.US, so matching
        // ignores case; an empty query skips the text filter.
        String q = search.getText().toString().trim().toLowerCase(Locale.US);
        // TreeMap keeps genre keys in natural String order, which gives the A-Z header order, with
        // case counting.
        Map<String, List<Guide.Entry>> byGenre = new TreeMap<>();
        for (Guide.Entry e : Guide.entries) {
            if (nowOnly && !e.isNow()) continue;
            // An entry is dropped only when the query occurs in none of its title, channel name or
            // genre.
            if (!q.isEmpty()
                    && !e.title.toLowerCase(Locale.US).contains(q)
                    && !e.channelName.toLowerCase(Locale.US).contains(q)
                    && !e.genre.toLowerCase(Locale.US).contains(q)) continue;
            List<Guide.Entry> bucket = byGenre.get(e.genre);
            if (bucket == null) { bucket = new ArrayList<>(); byGenre.put(e.genre, bucket); }
            bucket.add(e);
        }

        // rows is refilled completely before notifyDataSetChanged, so the adapter never binds
        // half-built contents.
        rows.clear();
        int count = 0;
        for (Map.Entry<String, List<Guide.Entry>> en : byGenre.entrySet()) {
            List<Guide.Entry> shows = en.getValue();
            Collections.sort(shows, new Comparator<Guide.Entry>() {
                public int compare(Guide.Entry a, Guide.Entry b) {
                    // earlier start first; fall back to title order
                    if (a.start != b.start) return Long.compare(a.start, b.start);
                    return a.title.compareToIgnoreCase(b.title);
                }
            });
            // A bucket of three "Movies" entries gives the header "Movies  (3)".
            rows.add(en.getKey() + "  (" + shows.size() + ")");
            rows.addAll(shows);
            // count totals the show rows only, not the headers; it chooses the status text below.
            count += shows.size();
        }
        adapter.notifyDataSetChanged();

        if (count == 0) {
            // On the Now tab the empty message points to Coming Up, which keeps every entry.
            status.setText(nowOnly
                    ? "Nothing matched — try Coming Up or clear the search"
                    : "Nothing matched your search");
        } else {
            // For example, 12 matches on the Now tab read "12 shows on now • tap one to watch".
            status.setText(count + (nowOnly ? " shows on now" : " shows coming up") + " • tap one to watch");
        }
    }

    private void openPlayer(Guide.Entry e) {
        // The channel URL and name go to PlayerActivity as the "url" and "name" extras.
        Intent i = new Intent(this, PlayerActivity.class);
        i.putExtra("url", e.channelUrl);
        i.putExtra("name", e.channelName);
        startActivity(i);
    }

    // ---------- RecyclerView adapter (headers + show rows) ----------

    class ShowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public int getItemViewType(int position) {
            // Header rows are the Strings in rows; every other row is a Guide.Entry.
            return (rows.get(position) instanceof String) ? TYPE_HEADER : TYPE_SHOW;
        }

        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            LayoutInflater inf = LayoutInflater.from(parent.getContext());
            if (type == TYPE_HEADER) {
                return new HeaderVH(inf.inflate(R.layout.item_genre_header, parent, false));
            }
            return new ShowVH(inf.inflate(R.layout.item_show, parent, false));
        }

        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Object row = rows.get(position);
            if (holder instanceof HeaderVH) {
                ((HeaderVH) holder).header.setText((String) row);
                // Header rows only need their text set, so the show binding is skipped.
                return;
            }
            ShowVH vh = (ShowVH) holder;
            final Guide.Entry e = (Guide.Entry) row;
            vh.title.setText(e.title);
            vh.channel.setText(e.channelName);
            vh.time.setText(PlutoEpg.localTime(e.start));
            // The live tag marks entries on now, which matters mainly in Coming Up, where current
            // and later shows are mixed.
            vh.liveTag.setVisibility(e.isNow() ? View.VISIBLE : View.GONE);
            // The click listener is set again on each bind because holders are recycled across
            // different entries.
            vh.itemView.setOnClickListener(v -> openPlayer(e));
        }

        public int getItemCount() { return rows.size(); }
    }

    static class HeaderVH extends RecyclerView.ViewHolder {
        TextView header;
        HeaderVH(View v) { super(v); header = v.findViewById(R.id.header); }
    }

    static class ShowVH extends RecyclerView.ViewHolder {
        TextView time, liveTag, title, channel;
        ShowVH(View v) {
            super(v);
            time = v.findViewById(R.id.time);
            liveTag = v.findViewById(R.id.liveTag);
            title = v.findViewById(R.id.title);
            channel = v.findViewById(R.id.channel);
        }
    }
}
