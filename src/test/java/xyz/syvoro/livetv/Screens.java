package xyz.syvoro.livetv;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Drives the app's screens in Robolectric as a user would, against the stand-in servers. */
final class Screens {
    private Screens() {}

    /** Runs the main looper, its clock moving on no faster than real time, until done holds; fails after 30 s. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** Opens the launcher screen and waits until the channel list and the guide are in. */
    static MainActivity startMain() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> guideShown(main));
        return main;
    }

    /** Whether a channel row shows a now-line, as it does once the guide is applied. */
    static boolean guideShown(Activity main) {
        return rows(main).stream().anyMatch(r -> r.findViewById(R.id.epg).getVisibility() == View.VISIBLE);
    }

    /** Each row of the screen's list as its adapter binds it. */
    static List<View> rows(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.list);
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder vh = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(vh, i);
            rows.add(vh.itemView);
        }
        return rows;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The row whose name (or, in What's On, title) is the given text. */
    static View row(Activity screen, int id, String text) {
        for (View r : rows(screen)) if (r.findViewById(id) != null && text(r, id).equals(text)) return r;
        throw new AssertionError("no row " + text);
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The items of the picker dialog on screen. */
    static List<String> items(AlertDialog dialog) {
        ListView lv = dialog.getListView();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) items.add(String.valueOf(lv.getAdapter().getItem(i)));
        return items;
    }

    /** Picks the item of the picker dialog on screen. */
    static void pick(AlertDialog dialog, String item) {
        int i = items(dialog).indexOf(item);
        if (i < 0) throw new AssertionError("no item " + item + " in " + items(dialog));
        dialog.getListView().performItemClick(null, i, i);
        ShadowLooper.idleMainLooper();
    }
}
