package app.files2;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import com.quadelix.lplayer.App;
import com.quadelix.lplayer.R;

import androidx.appcompat.app.AppCompatActivity;

import androidx.core.os.EnvironmentCompat;

import billing.DonateDialogFragment;

import androidx.preference.PreferenceManager;

import androidx.documentfile.provider.DocumentFile;

import androidx.core.app.ActivityCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.LongBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.videolan.libvlc.util.AndroidUtil;

@SuppressWarnings({"deprecation", "FieldNamingConvention"})

public final class AppUtils {

    // True on Android 8.0 (API 26) and later; evaluated once when the class loads.
    public static final boolean isAtLeastO = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;

    // Single generator used by randomChance.
    private static Random random = new Random();

    public static String getStoragePathForUri(Uri uri) {
        String path = null;

        if (uri != null && "file".equals(uri.getScheme())) {
            path = uri.getPath();
            if (TextUtils.isEmpty(path)) {
                return null;
            }

            List<File> storageRoots = AppUtils.getStorageRoots(App.getContext());
            for (File storageRoot : storageRoots) {
                if (path.startsWith(storageRoot.getAbsolutePath())) {
                    path = storageRoot.getAbsolutePath();
                    return path;
                }
            }
        }

        return null;
    }

    // With EXTRA_ALLOW_MULTIPLE set, each string in the custom PATHS extra is parsed as a URI, and
    // a missing list yields an empty result. Otherwise the single data URI is added as is, so the
    // list holds one null element when the intent carries no data.
    public static List<Uri> getUrisFromIntent(Intent intent) {
        List<Uri> uriList = new ArrayList<Uri>();
        if (intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)) {
            List<String> paths = intent.getStringArrayListExtra("lplayer.intent.PATHS");
            if (paths != null) {
                for (String path : paths) {
                    uriList.add(Uri.parse(path));
                }
            }
        } else {
            uriList.add(intent.getData());
        }
        return uriList;
    }

    /**
     * API >= 23: Request the explicit permission.
     * API < 23: Permission is granted when installing, nothing to request.
     */
    public static boolean ensureWritePermission(Activity activity, int requestCode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        else if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Asks the system and returns false at once. The outcome is delivered later to the
            // activity's onRequestPermissionsResult with requestCode, so callers must continue
            // from there.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * @return primary and secondary storage folders composed of (actual file objects)
     */
    public static List<File> getStorageRoots(Context context) {
        // The primary external storage directory always comes first. Every further root is derived
        // from a per-volume app cache folder that is mounted, read-only included, and does not lie
        // under the primary path.
        List<File> roots = new ArrayList<File>();
        final File primaryDirectory = Environment.getExternalStorageDirectory();
        roots.add(primaryDirectory);    // internal storage

        // getExternalCacheDirs returns one app cache folder per volume, and entries can be null
        // for volumes that are unavailable, hence the null skip below.
        File[] externalStorages = context.getExternalCacheDirs();

        if (externalStorages != null) {
            for (File file : externalStorages) {
                if (file == null || file.getAbsolutePath().contains(primaryDirectory.getAbsolutePath())) {
                    continue;   // already added
                }
                String state = EnvironmentCompat.getStorageState(file);
                if (state.equals(Environment.MEDIA_MOUNTED) || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
                    // Before Lollipop the volume root is found by walking up from the cache folder
                    // while the parent reports the same total space, i.e. stays on the same file
                    // system, and stopping at the mount point.
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                        long total = file.getTotalSpace();
                        File folder = file;
                        while (true) {
                            File parent = folder.getParentFile();
                            if (parent != null && parent.getTotalSpace() == total) {
                                folder = parent;
                            }
                            else {
                                break;
                            }
                        }
                        roots.add(folder);
                    }
                    else {

                        // extract the SDCARD root location of the multiple SDCARDs
                        String path = file.getAbsolutePath();
                        // Cuts the path at its first "Android" text. For example,
                        // /storage/ABCD-1234/Android/data/pkg/cache leaves /storage/ABCD-1234/ as
                        // the volume root.
                        String[] remains = path.split("Android");
                        File sdCardRoot = new File(remains[0]);

                        roots.add(sdCardRoot);
                    }
                }
            }
        }
        return roots;
    }

    public static String getResString(int resId) {
        return App.getContext().getString(resId);
    }

    // Reused by formatTime. The formatter appends into formatBuilder, so the builder has to be
    // cleared before each call or outputs would pile up.
    private static final StringBuilder formatBuilder = new StringBuilder();
    private static final Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());

    // Rounds milliseconds to the nearest second, then prints h:mm:ss when at least one hour is
    // left, otherwise mm:ss. For example, 3,725,400 ms becomes 3725 s and prints 1:02:05, while
    // 59,600 ms rounds up to 01:00.
    public static String formatTime(long time) {
        time = (time + 500) / 1000;
        long seconds = time % 60;
        time /= 60;
        long minutes = time % 60;
        long hours = time / 60;
        formatBuilder.setLength(0);
        // Formatter.format returns the formatter itself, and its toString yields the builder's
        // current text.
        return (hours > 0 ? formatter.format("%d:%02d:%02d", hours, minutes, seconds)
                : formatter.format("%02d:%02d", minutes, seconds)).toString();
    }

    // Returns a PNG path in the external cache's thumbs folder named size_modDate_file, so a
    // changed size or modification date gives a new name. For example, 2048, 77 and clip.mkv give
    // 2048_77_clip.mkv.png. A plain file sitting at the folder's name is replaced by a directory.
    // The result is null when the folder can't be made, and the PNG itself is not created here.
    public static File getThumbnailFile(String file, long size, long modDate) {
        File folder = new File(App.getContext().getExternalCacheDir(), "thumbs");
        if (folder.exists()) {
            if (folder.isFile())
                if (!folder.delete() || !folder.mkdirs())
                    return null;
        } else if (!folder.mkdirs())
            return null;
        return new File(folder, size + "_" + modDate + "_" + file + ".png");
    }

    public static Uri resolveContentUri(Uri uri) {
        if (uri == null || !TextUtils.equals(uri.getScheme(), "content"))
            return uri;
        if (TextUtils.equals(uri.getAuthority(), "media"))
            return resolveMediaStoreUri(uri);
        else
            try {
                final ParcelFileDescriptor pfd = App.getContext().getContentResolver().openFileDescriptor(uri, "r");
                // openFileDescriptor can return null; the original URI is then passed on.
                if (pfd == null) {
                    return uri;
                }
                return AndroidUtil.LocationToUri("fd://" + pfd.getFd());
            } catch (FileNotFoundException fileNotFoundException) {
                return null;
            } catch (IllegalArgumentException illegalArgumentException) {
                return null;
            } catch (SecurityException securityException) {
                return null;
            }
    }

    // Reads the DATA column of the first row and turns that file path into a URI. A null cursor,
    // an empty result or an exception falls back to the original URI, except that an exception on
    // a scheme-less URI converts its path instead.
    private static Uri resolveMediaStoreUri(Uri uri) {
        Uri res = null;
        try {
            Cursor cursor = App.getContext().getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null) {
                // A provider without a DATA column makes this throw, which the catch below
                // handles.
                int pathColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                if (cursor.moveToFirst()) {
                    res = AndroidUtil.PathToUri(cursor.getString(pathColumn));
                }
                cursor.close();
            } else
                res = uri;
        } catch (Exception e) {
            if (uri.getScheme() == null)
                res = AndroidUtil.PathToUri(uri.getPath());
            else
                res = uri;
        }
        if (res == null)
            res = uri;
        return res;
    }

    // Maps value linearly from [min, max] onto [minTarget, maxTarget] without clamping. For
    // example, 5 in 0..10 onto 100..200 gives 150, and 15 gives 250. Equal min and max divide by
    // zero, giving infinity or NaN.
    public static float interpolate(float min, float value, float max, float minTarget, float maxTarget) {
        return minTarget + (value - min) / (max - min) * (maxTarget - minTarget);
    }

    /**
     * Returns `true` if the given URI uses the `file://` scheme.
     */
    public static boolean isFileUri(Uri uri) {
        // Throws NullPointerException for a null uri.
        return ContentResolver.SCHEME_FILE.equals(uri.getScheme());
    }

    // Only LF (0x0a) and CR (0x0d) count; other line separators do not.
    public static boolean isNewlineChar(int codePoint) {
        return (codePoint == 0x0a || codePoint == 0x0d);
    }

    // Same test as ensureWritePermission but never prompts; always true below Android 6.0.
    public static boolean hasStoragePermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isThreadTerminated(Thread thread) {
        // A null thread counts as terminated, so callers need no separate null check.
        return (thread == null || thread.getState() == Thread.State.TERMINATED);
    }

    //----- donations -----
    private static void showDonateDialog(boolean darkModeActive, AppCompatActivity activity, DialogInterface dialog, int which) {
        // Shows the donation fragment through the activity's support fragment manager under the
        // companion's tag.
        DonateDialogFragment.Companion ddf = DonateDialogFragment.Companion;
        DonateDialogFragment dialogFragment = ddf.newInstance(darkModeActive);
        dialogFragment.show(activity.getSupportFragmentManager(), ddf.getTag());
    }
    //---------------------

    /**
     * Returns whether a file uri outside the primary storage has no writable document tree granted for it.
     */
    public static boolean needsDocumentTreeAccess(Uri uri) {
        // True only on Lollipop or later, for an absolute file path outside the primary storage
        // directory, when no stored tree reaches the file or the found document can't be written.
        // The tree lookup runs before the scheme and path checks.
        String path = uri.getPath();
        DocumentFile docFile = getDocumentFileForUri(uri);
        return AndroidUtil.isLolliPopOrLater && "file".equals(uri.getScheme()) && !TextUtils.isEmpty(path)
                && path.startsWith("/") && !path.startsWith(Environment.getExternalStorageDirectory().getPath())
                && (docFile == null || !docFile.canWrite());
    }

    /**
     * Deletes a file uri's document through the document tree granted for its storage; false when
     * no grant reaches it or the delete fails.
     */
    public static boolean deleteWithDocumentTree(Uri uri) {
        DocumentFile docFile = getDocumentFileForUri(uri);
        return docFile != null && docFile.delete();
    }

    public static void runDelayed(Runnable runnable, int delayMillis) {
        // The runnable runs on the thread of App.getHandler() after delayMillis.
        App.getHandler().postDelayed(runnable, delayMillis);
    }

    public static boolean randomChance(int bound) {
        // True with probability 1/bound when bound is at least 2; for example, bound 10 gives one
        // chance in ten. nextInt throws IllegalArgumentException for a bound of zero or less.
        return random.nextInt(bound) == 1;
    }

    // Children are deleted first because File.delete fails on a non-empty directory. A failed
    // child is not reported, but it leaves its parent in place, so the result tells whether the
    // top file is gone. Null or nonexistent input gives false.
    public static boolean deleteRecursive(File file) {
        if (file != null && file.exists()) {
            if (file.isDirectory()) {
                File[] children = file.listFiles();
                if (children != null) {
                    for (File child : children) {
                        deleteRecursive(child);
                    }
                }
            }
            if (file.exists()) {
                file.delete();
            }
            return !file.exists();
        }
        return false;
    }

    // The last toast shown. Each new one cancels it, so messages replace each other instead of
    // queuing.
    private static Toast toast;

    private static void showToast(String message, int duration) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(App.getContext(), message, duration);
        toast.show();
    }

    // The reference is kept after cancelling, so a later call just cancels it again.
    public static void cancelToast() {
        if (toast != null) {
            toast.cancel();
        }
    }

    // Resolves the string resource, then takes the same thread-dependent path as showLongToast.
    public static void showLongToastRes(@StringRes int resId) {
        String msg = App.getContext().getString(resId);
        showLongToast(msg);
    }

    public static void showLongToast(final String message) {
        // On the main looper's thread the toast shows at once. From any other thread the work is
        // posted through App.getHandler(), and the method returns before the toast appears.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showLongToastNow(message);
        }
        else {
            App.getHandler().post(() -> showLongToastNow(message));
        }
    }

    private static void showLongToastNow(String message) {
        showToast(message, Toast.LENGTH_LONG);
    }

    /**
     * Shows a dialog with the app version and info.
     */
    public static void showAboutDialog(AppCompatActivity activity, boolean darkModeActivated, BillingManager billingManager) {
        // Fills the about_text placeholders, renders the result as HTML and makes its links
        // clickable. The full-version line shows yes or no from the billing state.
        final View layout = View.inflate(activity, R.layout.dialog_about, null);
        final TextView infoView = layout.findViewById(R.id.info);
        // _FULL_VERSION_ must be replaced before _VERSION_, because _VERSION_ also occurs inside
        // _FULL_VERSION_ and would otherwise break that placeholder.
        String html = getResString(R.string.about_text)
                .replace("_APP_NAME_", App.getContext().getString(R.string.app_short_name))
                .replace("_FULL_VERSION_", getResString(billingManager.isFullVersionPurchased() ?
                        R.string.yes : R.string.no))
                .replace("_VERSION_", "1.0.32");
        infoView.setText(Html.fromHtml(html));
        infoView.setMovementMethod(LinkMovementMethod.getInstance());
        // Theme 0 lets AlertDialog.Builder use the activity's default dialog theme; CustomDialog
        // applies only in dark mode.
        AlertDialog.Builder ab = new AlertDialog.Builder(activity,
                darkModeActivated ? R.style.CustomDialog : 0)
                .setTitle(R.string.menu_about)
                .setPositiveButton(R.string.ok, null)
                .setIcon(R.mipmap.ic_launcher)
                .setView(layout);

        // The positive button only dismisses, since its listener is null; the negative one opens
        // the donation dialog.
        ab.setNegativeButton(R.string.donate, (d, w) -> showDonateDialog(darkModeActivated, activity, d, w));
        AlertDialog ad = ab.create();
        ad.show();
    }

    public static void showShortToastRes(@StringRes int resId) {
        String msg = App.getContext().getString(resId);
        showShortToast(msg);
    }

    public static boolean equalsNullSafe(Object obj1, Object obj2) {
        // Two nulls are equal; otherwise obj1.equals decides, so the result follows obj1's equals.
        return (obj1 == null) ? obj2 == null : obj1.equals(obj2);
    }

    public static void showShortToast(final String message) {
        // Same main-thread check as showLongToast, with the short duration.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showShortToastNow(message);
        }
        else {
            App.getHandler().post(() -> showShortToastNow(message));
        }
    }

    private static void showShortToastNow(String message) {
        showToast(message, Toast.LENGTH_SHORT);
    }

    /**
     * Returns the index after the last element equal to {@code key}, or that last matching index
     * when {@code fromIndex} is set; when the key is absent, returns its insertion point.
     *
     * @param array       sorted array to search.
     * @param key         search key
     * @param fromIndex   if true, step back onto the last matching element.
     * @param stayInBound if true, the result is capped at the last index of the array.
     */
    public static int upperBoundIndex(long[] array, long key, boolean fromIndex, boolean stayInBound) {
        // Needs an ascending array. binarySearch may land on any of several equal keys, so the
        // loop walks forward to the first larger element. For {1,3,3,5} and key 3 it ends at 3, or
        // at 2 with fromIndex. Key 4 is absent: binarySearch returns -4, and ~(-4) is the
        // insertion point 3. Key 6 gives 4, which stayInBound caps to 3.
        int index = Arrays.binarySearch(array, key);
        if (index >= 0) {
            // Move past every element equal to the key
            do {
                index++;
            }
            while (index < array.length && array[index] == key);

            if (fromIndex) {
                index--;
            }
        } else {
            index = ~index;
        }
        return stayInBound ? Math.min(array.length - 1, index) : index;
    }

    public static void registerLocalReceiver(Context context, BroadcastReceiver receiver, String action) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
                new IntentFilter(action));
    }

    public static void sendLocalBroadcast(Context context, String action) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
    }

    public static String[] splitKeepEmpty(String src, String regex) {
        return src.split(regex, -1);
    }

    /**
     * Splits the given string at the first match of the regex.
     **/
    public static String[] splitOnce(String src, String regex) {
        return src.split(regex, 2);
    }

    public static String toLowerCaseInvariant(String src) {
        return src == null ? null : src.toLowerCase(Locale.US);
    }

    public static void unregisterLocalReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    // Counterpart of upperBoundIndex on an ascending array. It returns the index just before the
    // first element equal to key, or that first match with fromIndex. When the key is absent it
    // returns the index of the last smaller element. In {1,3,3,5}, key 3 gives 0 (1 with
    // fromIndex), key 4 gives 2, and key 0 gives -1, which stayInBound raises to 0.
    public static int lowerBoundIndex(long[] array, long key, boolean fromIndex, boolean stayInBound) {
        int index = Arrays.binarySearch(array, key);
        if (index < 0) {
            // binarySearch returned -(insertionPoint) - 1, so this equals insertionPoint - 1. For
            // key 4, -(-4 + 2) = 2.
            index = -(index + 2);
        } else {
            // Move before every element equal to the key
            do {
                index--;
            }
            while (index >= 0 && array[index] == key);

            if (fromIndex) {
                index++;
            }
        }
        return stayInBound ? Math.max(0, index) : index;
    }

    public static boolean canWriteSettings(Context context) {
        // Always false below Android 6.0, where Settings.System.canWrite does not exist.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.System.canWrite(context);
    }

    /**
     * Closes {@code closeable} ignoring IOExceptions.
     */
    public static boolean closeQuietly(Closeable closeable) {
        // Returns true only when close completes; a null argument or an IOException gives false.
        try {
            if (closeable != null) {
                closeable.close();
                return true;
            }
        } catch (IOException ignored) {
        }
        return false;
    }

    /**
     * Computes a 64-bit hash from the file size and the sums of the little-endian longs in the
     * first and the last 64 KiB of the file, as a hexadecimal string, or null on a read error.
     */
    public static String computeFileHash(File file) {
        FileChannel channel = null;
        FileInputStream is = null;
        final long fileSize = file.length();

        // Size of the block read from each end of the file.
        final int FILE_ID_CONTENT_LENGTH = 65536;
        // Files shorter than 64 KiB use their full length for both blocks, so the same bytes are
        // summed twice.
        final int bufferLength = (int) Math.min(
                FILE_ID_CONTENT_LENGTH,
                fileSize
        );
        try {
            is = new FileInputStream(file);
            channel = is.getChannel();

            long hash = fileSize;

            // First block: 64k starting from the beginning of the file.
            ByteBuffer buffer = channel.map(FileChannel.MapMode.READ_ONLY,
                    0, bufferLength);
            // Memory-mapped read of the first bufferLength bytes. Only whole 8-byte groups are
            // summed, so a 100-byte file contributes 96 bytes and its last 4 are ignored.
            hash += sumLittleEndianLongs(buffer);

            // Second block: 64k ending on the last byte of the file.
            buffer = ByteBuffer.allocateDirect(bufferLength);
            // Starts 64 KiB before the end, or at 0 for smaller files. Positional reads don't move
            // the channel position. The loop stops once the buffer is full (read returns 0) or at
            // end of file (-1).
            long startOffset = Math.max(fileSize - FILE_ID_CONTENT_LENGTH, 0);
            while (true) {
                int readBytes = channel.read(buffer, startOffset);
                if (readBytes <= 0) {
                    break;
                }

                startOffset += readBytes;
            }

            // Limits the buffer to the bytes actually read so only those are summed.
            buffer.flip();
            hash += sumLittleEndianLongs(buffer);

            // Sums wrap on long overflow. %016x prints 16 lowercase hex digits, showing a negative
            // sum in two's complement.
            return String.format("%016x", hash);
        } catch (IOException e) {
            return null;
        } finally {
            closeQuietly(channel);
            closeQuietly(is);
        }
    }

    // Reads from the buffer's position to its limit as little-endian longs; fewer than 8 trailing
    // bytes are skipped. Also switches the passed buffer's byte order.
    private static long sumLittleEndianLongs(ByteBuffer content) {
        final LongBuffer longBuffer = content.order(ByteOrder.LITTLE_ENDIAN)
                .asLongBuffer();
        long sum = 0;
        while (longBuffer.hasRemaining()) {
            sum += longBuffer.get();
        }
        return sum;
    }

    public static int clampInt(int value, int min, int max) {
        // For example, 15 in 0..10 gives 10 and -3 gives 0. When min exceeds max the result is
        // min.
        return Math.max(min, Math.min(value, max));
    }

    public static long clampLong(long value, long min, long max) {
        return Math.max(min, Math.min(value, max));
    }

    // Truncates rather than rounds and never wraps hours. For example, 3,725,999 ms gives 01:02:05
    // and 90,000,000 ms gives 25:00:00. Digits follow the default locale.
    public static String formatHms(long duration) {
        return String.format(Locale.getDefault(), "%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(duration),
                TimeUnit.MILLISECONDS.toMinutes(duration) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration)),
                TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)));
    }

    /**
     * return whether or not the underlying file is a directory.
     */
    public static boolean isSafDirectory(Uri fileUri) {
        boolean b;
        // False when no stored tree reaches the URI or the document provider throws while
        // checking.
        DocumentFile docFile = getDocumentFileForUri(fileUri);
        if (docFile != null) {
            try {
                b = docFile.isDirectory();
            } catch (Exception e) {
                return false;
            }
            return b;
        }
        return false;
    }

    public static float dpToPx(float dp) {
        // Scales by densityDpi / 160; for example, 16 dp at 480 dpi is 48 px.
        return (dp * ((float)App.getContext().getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    private static DocumentFile getDocumentFileForUri(Uri metaUri) {
        // Finds the tree URI stored in default preferences under "tree_uri_" plus the storage
        // root, then walks the URI path down that tree one name at a time. The result is null when
        // nothing is stored or a name is not found.
        String root = getStoragePathForUri(metaUri);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        String key = "tree_uri_" + root;
        String treeUriStr = sharedPreferences.getString(key, null);
        if (treeUriStr == null) {
            return null;
        }
        Uri treeUri = Uri.parse(treeUriStr);
        DocumentFile treeFile = DocumentFile.fromTreeUri(App.getContext(), treeUri);
        final String[] segments = metaUri.getPath().split("/");
        // Index 3 skips the empty text before the leading slash plus the first two segments. For
        // example, /storage/ABCD-1234/Movies/a.mkv splits into "", storage, ABCD-1234, Movies,
        // a.mkv, and only Movies then a.mkv are looked up.
        for (int i = 3; i < segments.length; i++) {
            if (treeFile == null) {
                return null;
            }
            // findFile gives null for a missing name. The next pass then returns null, and on the
            // last segment that null is the result.
            treeFile = treeFile.findFile(segments[i]);
        }
        return treeFile;
    }

    public static long getFolderSize(File folder) {
        // Sums file lengths through every subdirectory. listFiles returns null for a
        // non-directory, an unreadable folder or an I/O error, and that level counts as 0.
        File[] files = folder.listFiles();
        long length = 0;
        if (files == null) {
            return length;
        }
        for (File f :  files) {
            length += f.isFile() ? f.length() : getFolderSize(f);
        }
        return length;
    }

    public static String bytesToUtf8(byte[] bytes) {
        // Malformed UTF-8 sequences become replacement characters rather than failing.
        return new String(bytes, Charset.forName("UTF-8"));
    }

    public static File getFileFromRootUri(Uri uri) {
        // Expects an encoded path whose first segment is the root name. For example,
        // /root/sdcard/My%20Movies/a.mkv gives root "root" and child sdcard/My Movies/a.mkv,
        // resolved under "/". A path without a second slash makes indexOf return -1 and substring
        // throw StringIndexOutOfBoundsException. Any root other than "root" throws
        // IllegalArgumentException.
        String path = uri.getEncodedPath();
        int startPos = path.indexOf('/', 1);
        String encodedRoot = path.substring(1, startPos);
        String encodedPath = path.substring(startPos + 1);

        String root = Uri.decode(encodedRoot);
        String childPath = Uri.decode(encodedPath);

        if (!"root".equalsIgnoreCase(root)) {
            throw new IllegalArgumentException(String.format("Can't decode paths to '%s', only for 'root' paths.", root));
        }

        File rootPath = new File("/");
        File childFile = new File(rootPath, childPath);

        File canonical;
        try {
            // The canonical form resolves ".", ".." and symbolic links before the containment
            // check below.
            canonical = childFile.getCanonicalFile();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + childFile);
        }

        String rootPathString = rootPath.getPath();
        String canonicalPathString = canonical.getPath();
        if (!canonicalPathString.startsWith(rootPathString)) {
            throw new SecurityException("Resolved path jumped beyond configured root");
        }

        return canonical;
    }

    // The unit index is floor(log base 1024 of n), and at most one decimal is shown. For example,
    // 1536 gives index 1 and prints "1.5 kB", and 1023 prints "1,023 B" using default-locale
    // grouping. Zero or negative sizes print "0" with no unit.
    public static String formatFileSize(long n) {
        if (n <= 0)
            return "0";
        String[] units = {"B", "kB", "MB", "GB", "TB"};
        int i = (int) (Math.log10(n) / Math.log10(1024));
        DecimalFormat formatter = new DecimalFormat("#,##0.#");
        return formatter.format(n / Math.pow(1024, i)) + " " + units[i];
    }

    public static long getFileLength(File file) {
        return file.length();
    }

    public static long getFileSizeKb(File file) {
        // Integer division truncates: 1500 bytes give 1, and getFileSizeMb divides again, so
        // 3,000,000 bytes give 2929 KB and then 2 MB.
        return getFileLength(file) / 1024;
    }

    public static long getFileSizeMb(File file) {
        return getFileSizeKb(file) / 1024;
    }

    public static Intent createLaunchIntent(String pkg) {
        // Null when the package isn't installed or has no launcher activity.
        return App.getContext().getPackageManager().getLaunchIntentForPackage(pkg);
    }
}
