/*
 * Drives the video list screen in Robolectric the way a user would. Each test puts video files
 * into the emulated external storage with ListScreen.video, starts the screen, then acts through
 * menu items, clicks, long presses, dialogs and activity callbacks. It checks the rows, titles,
 * toasts and dialogs, and reads back what the app keeps in the AppSettings.INSTANCE and
 * VideoRepository.INSTANCE singletons. Where a test starts a second screen, it is checking that a
 * choice survives a fresh activity. The dialog helper is called only after the action that opens a
 * dialog, because it takes whichever dialog was shown last.
 */
package com.quadelix.lplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.files2.AppSettings;
import app.media.MediaInfo;
import app.media.VideoRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;

/** The jobs of the video list screen, each as a user does it on the screen the app starts. */
@RunWith(RobolectricTestRunner.class)
public class ActivityPlaylistTest {
    /**
     * The single permission array that the tests grant to the application and pass back to
     * onRequestPermissionsResult, matching what the activity asked for.
     */
    private static final String[] WRITE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Runs the main looper's pending work first, so that a dialog shown from a posted task already
     * exists. It then returns the newest dialog Robolectric recorded; the cast fails if that
     * dialog is not an AppCompat AlertDialog.
     */
    private static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void withoutPermissionTheGrantViewShowsAndGrantingListsTheStorage() throws IOException {
        ListScreen.video("Movies/alpha.mp4");
        // Started with false, the grant view is visible and a permission request with code 231 is
        // pending; the same code is used for both answers below.
        ListScreen screen = ListScreen.start(false);
        View grant = screen.activity.findViewById(R.id.no_permission);
        assertEquals(View.VISIBLE, grant.getVisibility());
        assertEquals(231, shadowOf(screen.activity).getLastRequestedPermission().requestCode);

        // -1 is PackageManager.PERMISSION_DENIED; a denial only brings a toast and leaves the
        // grant view showing.
        screen.activity.onRequestPermissionsResult(231, WRITE, new int[]{-1});
        assertEquals("The list needs access to the storage", ShadowToast.getTextOfLatestToast());
        grant.performClick();
        // The permission is granted on the application before the granted (0) result arrives, so
        // any permission check made inside the callback already passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        screen.activity.onRequestPermissionsResult(231, WRITE, new int[]{0});
        // With a single volume the storage root lists its folders with no ".." row; compare the
        // two-volume test, where a ".." row leads up to the volume list.
        screen.settleOn("Movies");
        assertEquals(View.GONE, grant.getVisibility());
        assertEquals("Phone", screen.title());
        assertEquals(60000466, AppSettings.INSTANCE.getVersionCode()); // stored by App at the start
    }

    /** A second storage volume (an SD card) beside the primary one. */
    @Implements(Environment.class)
    public static class ShadowCardEnvironment extends ShadowEnvironment {
        /**
         * Static because the shadowed Environment method is static; the test must set it before
         * the activity starts, or the second path is built from null.
         */
        static File card;

        /**
         * Returns two cache dirs, the primary volume's own first entry followed by one under the
         * card, so the app's list of external cache dirs holds one entry per volume.
         */
        @Implementation
        protected static File[] buildExternalStorageAppCacheDirs(String packageName) {
            return new File[]{ShadowEnvironment.buildExternalStorageAppCacheDirs(packageName)[0],
                    new File(card, "Android/data/" + packageName + "/cache")};
        }
    }

    @Test
    @Config(shadows = ShadowCardEnvironment.class)
    public void theStorageChooserOpensEitherStorage() throws IOException {
        // The card is prepared before the activity starts: the cache path the shadow reports is
        // created and the volume is reported as mounted.
        ShadowCardEnvironment.card = RuntimeEnvironment.getTempDirectory().create("card").toFile();
        new File(ShadowCardEnvironment.card, "Android/data/com.quadelix.lplayer/cache").mkdirs();
        ShadowEnvironment.setExternalStorageState(ShadowCardEnvironment.card, Environment.MEDIA_MOUNTED);
        ListScreen.video("Movies/alpha.mp4");
        File onCard = new File(ShadowCardEnvironment.card, "Films/zulu.mkv");
        onCard.getParentFile().mkdirs();
        // 12000 zero bytes give the .mkv file a nonzero size; it holds no real media.
        java.nio.file.Files.write(onCard.toPath(), new byte[12000]);

        ListScreen screen = ListScreen.start(true);
        screen.settleOn("..", "Movies");
        assertEquals("Phone", screen.title());
        assertTrue(screen.item(R.id.menu_storage).isVisible());

        screen.menu(R.id.menu_storage);
        AlertDialog chooser = dialog();
        // The chooser lists exactly the two volumes, and row 1 is the card.
        assertEquals(2, chooser.getListView().getCount());
        chooser.getListView().performItemClick(null, 1, 1);
        screen.settleOn("..", "Films");
        assertEquals("SD card", screen.title());
        // Back from a volume's root goes up to a level titled "Storage" that lists both volumes by
        // name.
        screen.activity.onBackPressed();
        screen.settleOn("Phone", "SD card");
        assertEquals("Storage", screen.title());
    }

    @Test
    public void foldersOpenAndBackGoesToThePreviousFolderOrLeaves() throws IOException {
        ListScreen.video("Movies/alpha.mp4");
        ListScreen.video("Movies/Trips/beach.mp4");
        ListScreen.video("top.mp4");
        // A folder without videos is not listed: the root shows only Movies and top.
        new File(Environment.getExternalStorageDirectory(), "Empty").mkdirs();
        ListScreen screen = ListScreen.start(true);
        screen.settleOn("Movies", "top");
        assertEquals(1, VideoRepository.INSTANCE.getDirs().size());

        screen.open("Movies");
        screen.settleOn("..", "Trips", "alpha");
        screen.open("Trips");
        screen.settleOn("..", "beach");
        // The ".." row and the back key (while the back action is "previous folder") both go up
        // one level.
        screen.open("..");
        screen.settleOn("..", "Trips", "alpha");
        screen.activity.onBackPressed();
        screen.settleOn("Movies", "top");

        screen.open("Movies");
        screen.settleOn("..", "Trips", "alpha");
        // Choosing the default back action clears getBackBtnPreviousFolder, so back then finishes
        // the activity even inside a subfolder.
        screen.menu(R.id.menu_pls_back_action_default);
        assertFalse(AppSettings.INSTANCE.getBackBtnPreviousFolder());
        screen.activity.onBackPressed();
        assertTrue(screen.activity.isFinishing());
    }

    @Test
    public void sortsByNameAndDateBothWaysAndKeepsTheChoice() throws IOException {
        // Modification times are a=1e12 < c=2e12 < b=3e12 ms. Date ascending therefore gives a, c,
        // b, and descending gives b, c, a, while name order is a, b, c; the ".." row stays first
        // in every order.
        ListScreen.video("Movies/b.mp4").setLastModified(3_000_000_000_000L);
        ListScreen.video("Movies/a.mp4").setLastModified(1_000_000_000_000L);
        ListScreen.video("Movies/c.mp4").setLastModified(2_000_000_000_000L);
        ListScreen screen = ListScreen.start(true);
        screen.open("Movies");
        screen.settleOn("..", "a", "b", "c");

        screen.menu(R.id.menu_sort_name_desc);
        screen.settleOn("..", "c", "b", "a");
        screen.menu(R.id.menu_sort_date);
        screen.settleOn("..", "a", "c", "b");
        screen.menu(R.id.menu_sort_date_desc);
        screen.settleOn("..", "b", "c", "a");
        screen.menu(R.id.menu_sort_name);
        screen.settleOn("..", "a", "b", "c");
        // The last choice is date-descending; the fresh screen below must show that item checked
        // and AppSettings must hold sort order 3.
        screen.menu(R.id.menu_sort_date_desc);

        ListScreen again = ListScreen.start(true);
        assertTrue(again.item(R.id.menu_sort_date_desc).isChecked());
        assertEquals(3, AppSettings.INSTANCE.getSortOrder());
    }

    @Test
    public void nomediaStartFolderOrientationRefreshAndExit() throws IOException {
        ListScreen.video("Movies/alpha.mp4");
        ListScreen.video("Private/secret.mp4");
        // The .nomedia file hides Private from the default listing.
        new File(Environment.getExternalStorageDirectory(), "Private/.nomedia").createNewFile();
        ListScreen screen = ListScreen.start(true);
        screen.settleOn("Movies");

        // Toggling this item turns isNomediaScan off, and the hidden folder appears.
        screen.menu(R.id.menu_pls_nomedia);
        screen.settleOn("Movies", "Private");
        assertFalse(AppSettings.INSTANCE.isNomediaScan());

        screen.menu(R.id.menu_pls_orientation_sensor);
        // 4 is ActivityInfo.SCREEN_ORIENTATION_SENSOR, the value that the orientation item
        // requests.
        assertEquals(4, screen.activity.getRequestedOrientation());
        screen.menu(R.id.menu_pls_start_with_last_folder);
        screen.open("Movies");
        screen.settleOn("..", "alpha");
        // A file added after the folder was listed only appears once the refresh item runs.
        ListScreen.video("Movies/later.mp4");
        screen.menu(R.id.menu_refresh);
        screen.settleOn("..", "alpha", "later");

        // With "start with last folder" chosen, a new activity opens straight into Movies with its
        // title, and the orientation choice is kept as well.
        ListScreen again = ListScreen.start(true);
        again.settleOn("..", "alpha", "later");
        assertEquals("Movies", again.title());
        assertEquals(4, again.activity.getRequestedOrientation());
        again.menu(R.id.menu_exit);
        assertTrue(again.activity.isFinishing());
    }

    @Test
    public void rowsShowAThumbnailAndTheProbedDurationAndSize() throws IOException {
        File file = ListScreen.video("Movies/alpha.mp4");
        DataSource source = DataSource.toDataSource(file.getAbsolutePath());
        // Metadata is registered for the file's exact absolute path before the screen starts, so
        // the retriever shadow answers when the app probes that file.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "83000");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
        ListScreen screen = ListScreen.start(true);
        screen.open("Movies");
        // Waits until the row exists and its second line contains an "x", which shows that the
        // width and height have been probed.
        screen.settle(() -> screen.titles().contains("alpha") && screen.line2("alpha").contains("x"));

        // 83000 ms is 83 s, shown as 01:23, followed by width x height and then the container as
        // MP4.
        assertEquals("01:23  1920x1080  MP4", screen.line2("alpha"));
        assertNotNull(((ImageView) screen.row("alpha").findViewById(R.id.ImageView)).getDrawable());
        // The probed duration and width are kept in the repository's record for the file, not only
        // shown in the row.
        MediaInfo stored = VideoRepository.INSTANCE.openVideo(Uri.fromFile(file), false, false);
        assertEquals(83000, stored.getDuration());
        assertEquals(1920, stored.getWidth());
    }

    @Test
    public void aFileOpensInThePlayerAndTheListFollowsTheFolderItReturnsFrom() throws IOException {
        File alpha = ListScreen.video("Movies/alpha.mp4");
        ListScreen.video("Clips/zulu.mkv");
        ListScreen screen = ListScreen.start(true);
        screen.open("Movies");
        screen.settleOn("..", "alpha");
        screen.open("alpha");

        Intent player = screen.startedPlayer();
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals(Uri.fromFile(alpha), player.getData());
        assertEquals(ActivityPlayer.class.getName(), player.getComponent().getClassName());
        // The player intent carries the folder of the opened file under "lastFolderPath".
        assertEquals(alpha.getParent(), player.getStringExtra("lastFolderPath"));

        File clips = new File(Environment.getExternalStorageDirectory(), "Clips");
        // A player result that names another folder switches the list to that folder, here Clips.
        shadowOf(screen.activity).receiveResult(player, Activity.RESULT_OK,
                new Intent().putExtra("lastFolderPath", clips.getAbsolutePath()));
        screen.settleOn("..", "zulu");
        assertEquals("Clips", screen.title());

        // After pause and resume, the play button starts the player for the video path stored in
        // AppSettings.
        AppSettings.INSTANCE.setPathVideoFile(Uri.fromFile(alpha).toString());
        screen.controller.pause().resume();
        View play = screen.activity.findViewById(R.id.fab);
        play.performClick();
        assertEquals(Uri.fromFile(alpha), screen.startedPlayer().getData());
    }

    @Test
    public void aLongPressDeletesTheFileAndItsRow() throws IOException {
        File alpha = ListScreen.video("Movies/alpha.mp4");
        ListScreen.video("Movies/beta.mp4");
        ListScreen screen = ListScreen.start(true);
        screen.open("Movies");
        screen.settleOn("..", "alpha", "beta");

        screen.row("alpha").performLongClick();
        AlertDialog actions = dialog();
        // Row 0 of the long-press dialog leads to a confirmation that names the file's full path;
        // its positive button deletes both the file and its row.
        actions.getListView().performItemClick(null, 0, 0);
        AlertDialog confirm = dialog();
        assertEquals(alpha.getAbsolutePath() + " will be deleted.",
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        screen.settleOn("..", "beta");
        assertFalse(alpha.exists());
    }

    @Test
    public void networkStreamsOpenAndTheirHistoryListsClearsAndReopens() {
        ListScreen screen = ListScreen.start(true);
        screen.menu(R.id.menu_pls_online_open_link);
        AlertDialog open = dialog();
        EditText url = open.findViewById(R.id.urlInput);
        url.setText("ab");
        // A two-letter entry is refused with a toast and the dialog stays open.
        open.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Type at least 3 letters", ShadowToast.getTextOfLatestToast());
        assertTrue(open.isShowing());
        ClipboardManager clipboard = (ClipboardManager) screen.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("url", "https://example.com/live.m3u8"));
        // The negative button fills the field from the clipboard instead of closing the dialog.
        open.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("https://example.com/live.m3u8", url.getText().toString());
        open.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(open.isShowing());
        Uri stream = screen.startedPlayer().getData();
        assertEquals("https://example.com/live.m3u8", stream.toString());

        // The player records each stream it opens.
        VideoRepository.INSTANCE.openVideo(stream, false, false);
        // The history dialog holds one entry per recorded stream, and picking it starts the player
        // again with the same URI.
        screen.menu(R.id.menu_pls_online_history);
        ListView history = dialog().findViewById(R.id.listView1);
        assertEquals(1, history.getCount());
        history.performItemClick(null, 0, 0);
        assertEquals(stream, screen.startedPlayer().getData());

        // After the history is cleared, the dialog shows a message instead of a list.
        screen.menu(R.id.menu_pls_online_history_clear);
        screen.menu(R.id.menu_pls_online_history);
        assertEquals("No streams opened yet",
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void theAboutDialogShowsTheAppAndItsFullVersionState() {
        ListScreen screen = ListScreen.start(true);
        screen.menu(R.id.menu_about);
        String about = ((TextView) dialog().findViewById(R.id.info)).getText().toString();
        // The about text begins with the app name, its version and whether the full version is
        // unlocked.
        assertTrue(about, about.startsWith("LPlayer\nVersion 1.0.32\nFull version: No"));
    }
}
