/*
 * Robolectric tests that drive the subtitle picker through its real views and file system. Before
 * each test, two folders and eight files of mixed types are created on the emulated external
 * storage. Each test then starts the activity with the extras from playerIntent, with write
 * permission granted or denied. It waits through settle or await for the loader thread and the
 * folder watcher, and finds and taps rows of the entry list by the names they show. The picked
 * files come back in the result intent and are read back with AppUtils, the same way the player
 * reads them.
 */
package com.quadelix.filepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.files2.AppUtils;
import com.quadelix.lplayer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The subtitle picker as ActivityPlayer.openSubtitlePicker starts it (request 25). */
@RunWith(RobolectricTestRunner.class)
public class SubPickerActivityTest {
    /**
     * Root of the emulated external storage; the start path, the expected folder titles and every
     * created file are built from it.
     */
    private final File storage = Environment.getExternalStorageDirectory();

    @Before
    public void storageWithFiles() throws IOException {
        // The folders come first because Subs/x.srt below needs its parent; File.createNewFile
        // throws IOException when the parent folder is missing.
        for (String dir : new String[]{"Movies", "Subs"}) new File(storage, dir).mkdirs();
        // Only a.ass, b.SRT, c.ssa and d.vtt at the root are subtitle types, and g.mp3 is the one
        // audio file. e.txt and f.mp4 should appear in no listing, and x.srt sits one level down.
        for (String name : new String[]{"b.SRT", "a.ass", "c.ssa", "d.vtt", "e.txt", "f.mp4", "g.mp3", "Subs/x.srt"}) {
            new File(storage, name).createNewFile();
        }
    }

    /** The extras ActivityPlayer.openSubtitlePicker puts. */
    private static Intent playerIntent() {
        // ALLOW_MULTIPLE lets several rows be checked, MODE 0 is the subtitle filter, and
        // START_PATH opens the storage root.
        return new Intent(RuntimeEnvironment.getApplication(), SubPickerActivity.class)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                .putExtra("lplayer.intent.ALLOW_CREATE_DIR", false)
                .putExtra("lplayer.intent.MODE", 0)
                .putExtra("lplayer.intent.START_PATH", Environment.getExternalStorageDirectory().getPath());
    }

    /**
     * The permission is set on the application before the activity is built, so the checks made
     * during setup already see it.
     */
    private static Activity start(Intent intent, boolean permission) {
        String[] write = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (permission) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(write);
        else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(write);
        // setup() runs create, start and resume. The following settle then gives the background
        // listing time to arrive.
        Activity activity = Robolectric.buildActivity(SubPickerActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    /** Lets the loader's thread and the file observer work, and the main looper run. */
    private static void settle() {
        // Ten rounds of a real 20 ms sleep and 20 ms of main-looper clock, about 200 ms in all.
        // The sleep lets other threads run, and the idle then runs what they posted to the main
        // thread.
        for (int i = 0; i < 10; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    private static void await(BooleanSupplier condition) {
        // Retries settle up to 50 times, about 10 s, stopping as soon as the condition holds. A
        // condition that never holds fails the final assertTrue, not with a timeout.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) settle();
        assertTrue(condition.getAsBoolean());
    }

    private static List<String> rows(Activity activity) {
        // Reads only the row views the RecyclerView has laid out (getChildCount), not the whole
        // adapter, so a very long list would be cut to what fits on screen.
        RecyclerView list = activity.findViewById(R.id.entry_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.entry_name)).getText().toString());
        }
        return names;
    }

    private static void tap(Activity activity, String row) {
        RecyclerView list = activity.findViewById(R.id.entry_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // The first laid-out row whose shown name matches exactly is clicked. Folders and
            // files are told apart only by name.
            if (((TextView) child.findViewById(R.id.entry_name)).getText().toString().equals(row)) {
                child.performClick();
                settle();
                return;
            }
        }
        // The message lists the rows that were visible, to help explain a missed tap.
        throw new AssertionError("no row " + row + " in " + rows(activity));
    }

    /**
     * Searches the view tree depth first and returns the first EditText found, or null when there
     * is none; the loop condition also stops at views that are not groups.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static String folder(Activity activity) {
        return ((TextView) activity.findViewById(R.id.current_folder)).getText().toString();
    }

    @Test
    public void opensAtTheStartPathWithFoldersThenSubtitleFiles() {
        Activity activity = start(playerIntent(), true);
        assertEquals(storage.getPath(), folder(activity));
        // ".." comes first, then folders, then the subtitle files in name order. The listed b.SRT
        // shows that the extension match ignores case.
        assertEquals(Arrays.asList("..", "Movies", "Subs", "a.ass", "b.SRT", "c.ssa", "d.vtt"), rows(activity));
    }

    @Test
    public void audioModeListsAudioFiles() {
        Activity activity = start(playerIntent().putExtra("lplayer.intent.MODE", 1), true);
        // MODE 1 swaps the filter for audio: only g.mp3 remains, and the folders are still listed.
        assertEquals(Arrays.asList("..", "Movies", "Subs", "g.mp3"), rows(activity));
    }

    @Test
    public void opensAFolderFollowsNewFilesGoesUpAndSorts() throws IOException {
        Activity activity = start(playerIntent(), true);
        tap(activity, "Subs");
        assertEquals(new File(storage, "Subs").getPath(), folder(activity));
        assertEquals(Arrays.asList("..", "x.srt"), rows(activity));

        // y.vtt is created after the folder was listed, so only the folder watcher can add it, and
        // await polls until the row appears.
        new File(storage, "Subs/y.vtt").createNewFile();
        await(() -> rows(activity).equals(Arrays.asList("..", "x.srt", "y.vtt")));

        tap(activity, "..");
        assertEquals(storage.getPath(), folder(activity));
        // One tap on the sort button reverses the name order inside each group, but folders still
        // come before files.
        activity.findViewById(R.id.button_sort).performClick();
        settle();
        assertEquals(Arrays.asList("..", "Subs", "Movies", "d.vtt", "c.ssa", "b.SRT", "a.ass"), rows(activity));
    }

    @Test
    public void picksCheckedFilesAsThePlayerReadsThem() {
        Activity activity = start(playerIntent(), true);
        tap(activity, "d.vtt");
        tap(activity, "a.ass");
        // The OK button finishes at once, so no settle is needed before reading the result.
        activity.findViewById(R.id.button_ok).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        List<Uri> uris = AppUtils.getUrisFromIntent(shadowOf(activity).getResultIntent());
        assertEquals(2, uris.size());
        // The result keeps the order of checking, not of the list: d.vtt was tapped first, so it
        // is the first URI.
        assertEquals(new File(storage, "d.vtt").getAbsoluteFile(), AppUtils.getFileFromRootUri(uris.get(0)).getAbsoluteFile());
        assertEquals(new File(storage, "a.ass").getAbsoluteFile(), AppUtils.getFileFromRootUri(uris.get(1)).getAbsoluteFile());
    }

    @Test
    public void createsAFolderWithAValidName() {
        Activity activity = start(playerIntent().putExtra("lplayer.intent.ALLOW_CREATE_DIR", true), true);
        activity.findViewById(R.id.button_new_folder).performClick();
        settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = editText(dialog.getWindow().getDecorView());

        // With the name field still empty, OK sets an error on the field and the dialog stays
        // open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.createFolderFailed), String.valueOf(name.getError()));
        assertTrue(dialog.isShowing());

        // After a valid name, the picker creates the folder and moves into it, as the folder title
        // below shows.
        name.setText("Extra");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(new File(storage, "Extra").isDirectory());
        assertEquals(new File(storage, "Extra").getPath(), folder(activity));
        tap(activity, "..");
        assertTrue(rows(activity).contains("Extra"));
    }

    @Test
    public void asksForStorageAndReturnsNothingWhenDenied() {
        Activity activity = start(playerIntent(), false);
        var request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));

        // A grant result of -1 is PackageManager.PERMISSION_DENIED. The picker then shows a toast,
        // and finishes cancelled with no result intent.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1});
        settle();
        assertEquals(activity.getString(R.string.permissionDenied), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(null, shadowOf(activity).getResultIntent());
    }
}
