/*
 * Starts the playlist activity the way the launcher intent starts it under Robolectric, with or
 * without the storage write permission, and gives tests readers and actions over its list rows,
 * toolbar and menu. The readers look only at the RecyclerView's attached children, so they see
 * just the rows that are laid out. The actions click or select, then idle the main looper so
 * posted work runs before the next assertion. settle polls with real sleeps because the list fills
 * in from other threads, and startedPlayer reads the activity shadow's queue of intents started
 * for a result.
 */
package com.quadelix.lplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The list screen as the app starts it, over files in the device's storage (for the tests). */
final class ListScreen {
    /**
     * Kept so tests can move the lifecycle on (pause, stop, destroy) after setup has brought the
     * activity to resumed.
     */
    final ActivityController<ActivityPlaylist> controller;
    final ActivityPlaylist activity;

    private ListScreen(boolean granted) {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity is built, because setup runs its whole start-up, and any
        // permission check made there happens inside that call.
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(ActivityPlaylist.class, launch).setup();
        activity = controller.get();
    }

    /**
     * Without the permission the condition holds at once, so settle returns after its three forced
     * passes. With it, settle waits until the list is visible and the header progress bar is not,
     * or until the 2 s run out.
     */
    static ListScreen start(boolean granted) {
        ListScreen screen = new ListScreen(granted);
        screen.settle(() -> !granted || screen.list().getVisibility() == View.VISIBLE
                && screen.activity.findViewById(R.id.pb_header_progress).getVisibility() != View.VISIBLE);
        return screen;
    }

    /** A video file of the given path under the storage, big enough for the list (over 10 kB). */
    static File video(String path) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The content is all zeros; only its 12000-byte length is meant to count.
            out.write(new byte[12000]);
        }
        return file;
    }

    /** Runs the main looper while the list's threads work, until the condition holds (2 s at most). */
    void settle(BooleanSupplier until) {
        // The first three passes (i = 0, 1, 2) run before the condition is ever checked, so
        // start-up work is idled at least three times. After 200 passes of 10 ms the method
        // returns without failing, and the caller's own assertions then report the state.
        for (int i = 0; i < 200 && !(i > 2 && until.getAsBoolean()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // A real sleep gives background threads time to post results to the main looper,
                // which idle alone does not wait for.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    void settleOn(String... titles) {
        // Waits for exactly these titles in this order, then asserts, so a timeout fails with both
        // lists in the message.
        settle(() -> titles().equals(List.of(titles)));
        assertEquals(List.of(titles), titles());
    }

    RecyclerView list() {
        return activity.findViewById(R.id.videos_rv);
    }

    List<String> titles() {
        List<String> titles = new ArrayList<>();
        RecyclerView list = list();
        // A hidden list reads as empty, so settleOn with no titles matches a screen whose list is
        // not shown.
        if (list.getVisibility() != View.VISIBLE) return titles;
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    View row(String title) {
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.title)).getText().toString().equals(title)) return row;
        }
        // The failure lists the titles that are shown, to make a wrong or missing row plain.
        throw new AssertionError("no row " + title + " in " + titles());
    }

    String line2(String title) {
        return ((TextView) row(title).findViewById(R.id.subTitle)).getText().toString();
    }

    CharSequence title() {
        return ((Toolbar) activity.findViewById(R.id.toolbar_playlist)).getTitle();
    }

    MenuItem item(int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar_playlist)).getMenu().findItem(id);
    }

    void menu(int id) {
        // Calls the activity's handler directly with the toolbar item rather than clicking the
        // menu, then idles so the work it posted runs.
        activity.onOptionsItemSelected(item(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    void open(String title) {
        row(title).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The player screen started last (request 35), or null. */
    Intent startedPlayer() {
        // The shadow hands out each recorded start once, so a second call gets the next one, or
        // null when none is left.
        var started = shadowOf(activity).getNextStartedActivityForResult();
        if (started == null) return null;
        assertTrue(started.requestCode == 35);
        return started.intent;
    }
}
