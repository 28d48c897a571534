/*
 * Runs the app in Robolectric as an interactive driver, not as an assertion test. main hands the
 * command-line paths to the single JUnit test through a system property. That test copies them
 * into emulated storage, starts the first activity and then reads one command per line. A Deque of
 * Screen entries stands in for the activity back stack, and follow() pushes or pops it after each
 * command that can change the screen. settle() advances the main looper while worker threads run,
 * and shot() renders the top activity's windows to a PNG and prints their visible texts. A command
 * that throws a RuntimeException is reported and the loop goes on.
 */
package com.quadelix.lplayer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The start command's host (tools/start.sh): does the device's part and no more. Copies the files
 * or folders named on the command line into the device's external storage (probing each video with
 * ffprobe for the media framework's metadata), grants nothing, creates App from the manifest and
 * starts the launcher activity (given a video file, ActivityPlayer with a VIEW intent for it), runs
 * the main looper, saves a PNG of the windows and prints their texts, then takes user actions from
 * standard input, one per line (activities the app starts are started in turn, and a finished one
 * hands its result back to the one that asked for it):
 *   tap ID|TEXT · longtap ID|TEXT · menu ID|TITLE · type [ID] TEXT · back · wait MS · shot [NAME]
 *   touch X Y · doubletap X Y · swipe X1 Y1 X2 Y2 [MS] (screen pixels) · key NAME (KEYCODE_NAME)
 *   grant · deny (answer the pending permission request) · texts · quit
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    /**
     * Taken from the launcher.out system property, with target/screens relative to the working
     * directory as the default.
     */
    private static final File OUT = new File(System.getProperty("launcher.out", "target/screens"));
    /**
     * Counter for the default names screen-00, screen-01 and so on; it is only incremented when no
     * name is given.
     */
    private int shots;
    /**
     * The head is the activity that is showing; push, peek and pop all work on the head.
     */
    private final Deque<Screen> stack = new ArrayDeque<>();
    /**
     * The toast text printed last, compared by reference so that a toast still held as the latest
     * is not printed again on every shot.
     */
    private CharSequence lastToast;

    /** An activity of the app's task, with the one it returns its result to. */
    private static final class Screen {
        ActivityController<? extends Activity> controller;
        Activity caller;
        /**
         * -1 means the activity was started without asking for a result, so follow() delivers no
         * onActivityResult when it finishes.
         */
        int requestCode = -1;
    }

    public static void main(String[] args) {
        // JUnitCore creates the test instance itself, so the arguments travel in a newline-joined
        // property. The exit status is 0 only if the run test passed.
        System.setProperty("launcher.args", String.join("\n", args));
        Result result = JUnitCore.runClasses(Launcher.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Intent intent = null;
        for (String arg : System.getProperty("launcher.args", "").split("\n")) {
            if (arg.isEmpty()) continue;
            File copy = install(new File(arg));
            // Only the first argument that is a video file chooses ActivityPlayer; all the others
            // are only copied.
            if (copy.isFile() && intent == null && isVideo(copy)) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(copy))
                        .setClassName(RuntimeEnvironment.getApplication(), "com.quadelix.lplayer.ActivityPlayer");
            }
        }
        // Without a video argument, the manifest's launcher intent for the package starts the app.
        if (intent == null) {
            intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        }
        Screen first = new Screen();
        first.controller = Robolectric.buildActivity(activityClass(intent), intent).setup();
        stack.push(first);
        // follow() runs before the first shot in case the first activity started another one while
        // being created.
        settle(500);
        follow();
        shot(null);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            if (line.equals("quit")) break;
            System.out.println("> " + line);
            try {
                // act returns true only for commands that may change the screen; those get a
                // settle, a follow and a new shot.
                if (act(line)) {
                    settle(300);
                    follow();
                    // An empty stack means the app's last activity finished, so input is no longer
                    // read.
                    if (stack.isEmpty()) break;
                    shot(null);
                }
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        // Loads the class named by the intent's component; an intent without a component fails
        // here with a NullPointerException.
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    // ---- host: storage and media framework ----

    private File install(File source) throws IOException, InterruptedException {
        // Places the copy at the storage root under the source's own name. For a directory, the
        // walk starts at the directory itself, whose relative path is empty, so its entry maps
        // onto target and every file keeps its relative path; existing files are replaced.
        File target = new File(Environment.getExternalStorageDirectory(), source.getName());
        if (source.isDirectory()) {
            try (var walk = Files.walk(source.toPath())) {
                for (Path path : (Iterable<Path>) walk::iterator) {
                    File dest = new File(target, source.toPath().relativize(path).toString());
                    if (Files.isDirectory(path)) dest.mkdirs();
                    else copy(path.toFile(), dest);
                }
            }
        } else {
            copy(source, target);
        }
        System.out.println("storage: " + target);
        return target;
    }

    private void copy(File from, File to) throws IOException, InterruptedException {
        to.getParentFile().mkdirs();
        // COPY_ATTRIBUTES keeps the host file's modification time, which the app's date sorting
        // then sees.
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        if (isVideo(to)) probe(from, to);
    }

    private static boolean isVideo(File file) {
        // Matches the extension case-insensitively, so "A.MP4" also counts as a video.
        return file.getName().matches("(?i).*\\.(mp4|mkv|avi|webm|mov|3gp|m4v|ts|flv|wmv|mpg|mpeg)$");
    }

    /** What a device's media framework would read from the file: duration, size, rotation, audio. */
    private static void probe(File from, File to) throws IOException, InterruptedException {
        Process process;
        try {
            // ffprobe prints one key=value line per field; if it cannot be started, the copy gets
            // no registered metadata.
            process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                    "format=duration:stream=codec_type,width,height:stream_tags=rotate", "-of", "default=nw=1",
                    from.getAbsolutePath()).redirectErrorStream(true).start();
        } catch (IOException noFfprobe) {
            return;
        }
        String width = null, height = null, rotation = "0", duration = null;
        boolean audio = false;
        try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            for (String l; (l = out.readLine()) != null; ) {
                String[] kv = l.split("=", 2);
                if (kv.length < 2) continue;
                switch (kv[0]) {
                    // Only the first width and height lines count, while a later rotate tag
                    // overrides an earlier one, and audio is true once any stream is audio.
                    case "width": if (width == null) width = kv[1]; break;
                    case "height": if (height == null) height = kv[1]; break;
                    case "TAG:rotate": rotation = kv[1]; break;
                    case "codec_type": audio |= kv[1].equals("audio"); break;
                    case "duration":
                        try {
                            // Seconds become whole milliseconds, for example "83.52" becomes
                            // 83520; an unparsable value such as "N/A" leaves the duration unset.
                            duration = String.valueOf((long) (Double.parseDouble(kv[1]) * 1000));
                        } catch (NumberFormatException ignored) {
                        }
                        break;
                    default:
                }
            }
        }
        // Called after all the output is read, so a full pipe cannot block the process before it
        // exits.
        process.waitFor();
        DataSource source = DataSource.toDataSource(to.getAbsolutePath());
        if (duration != null) ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, duration);
        if (width != null) ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, width);
        if (height != null) ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, height);
        // Rotation is always registered, as "0" when no tag was read; HAS_AUDIO is set to null
        // when no audio stream was seen.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, rotation);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, audio ? "yes" : null);
        // HAS_VIDEO is only set when a width was read.
        if (width != null) ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
    }

    // ---- the looper and the windows ----

    /** Lets background threads work and the main looper run, advancing its clock by ms. */
    private static void settle(long ms) throws InterruptedException {
        // For example, 300 ms runs 6 steps of 50 ms; 0 ms runs none, and 10 ms still runs one full
        // 50 ms step.
        for (long done = 0; done < ms; done += 50) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private List<View> windows() {
        // Reads WindowManagerGlobal's private mViews list: the process's window roots in the order
        // they were added. It keeps only the shown or visible roots that belong to the top
        // activity, either its decor view or a window whose context unwraps to it, such as a
        // dialog. Callers treat the last entry as the topmost window, and the list is empty when
        // the stack is empty.
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            List<View> all = new ArrayList<>();
            Activity top = stack.isEmpty() ? null : stack.peek().controller.get();
            for (View view : (List<View>) views.get(instance)) {
                if ((view.isShown() || view.getVisibility() == View.VISIBLE) && top != null
                        && (view == top.getWindow().getDecorView() || unwrap(view.getContext()) == top)) all.add(view);
            }
            return all;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private Activity activity() {
        if (stack.isEmpty()) throw new IllegalStateException("no activity is showing");
        return stack.peek().controller.get();
    }

    /** The activity manager's part: starts what the top activity started, finishes what finished. */
    private void follow() throws Exception {
        // The guard caps the work at 20 starts or finishes per call, so an activity that keeps
        // starting others cannot loop forever.
        for (int guard = 0; guard < 20 && !stack.isEmpty(); guard++) {
            Screen top = stack.peek();
            Activity activity = top.controller.get();
            // A finishing top activity is popped and destroyed. The one below is restarted and
            // given the result through the protected onActivityResult (called by reflection), and
            // only then resumed.
            if (activity.isFinishing()) {
                stack.pop();
                top.controller.pause().stop().destroy();
                if (stack.isEmpty()) {
                    System.out.println("== the app's last activity finished");
                    return;
                }
                ActivityController<? extends Activity> back = stack.peek().controller;
                back.restart();
                if (top.requestCode >= 0) {
                    ShadowActivity result = shadowOf(activity);
                    ReflectionHelpers.callInstanceMethod(Activity.class, top.caller, "onActivityResult",
                            ClassParameter.from(int.class, top.requestCode),
                            ClassParameter.from(int.class, result.getResultCode()),
                            ClassParameter.from(Intent.class, result.getResultIntent()));
                }
                back.resume().visible();
                settle(300);
                continue;
            }
            // The application's queue of started activities is read first, with the activity's
            // started-for-result entry as the fallback; the result entry still supplies the
            // request code either way.
            ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent == null && forResult != null) intent = forResult.intent;
            if (intent == null) return;
            // An explicit component is used as given; otherwise the intent is resolved through the
            // package manager.
            android.content.ComponentName component = intent.getComponent() != null ? intent.getComponent()
                    : intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
            Class<? extends Activity> target = null;
            try {
                // Only activities of the app's own package are started; anything else is printed
                // as a system event and skipped.
                if (component != null && component.getPackageName().equals(activity.getPackageName())) {
                    target = activityClass(new Intent().setComponent(component));
                }
            } catch (ClassNotFoundException e) {
                target = null;
            }
            if (target == null) {
                System.out.println(intent.getAction() != null && intent.getAction().endsWith("REQUEST_PERMISSIONS")
                        ? "system: permission requested (answer: grant or deny)" : "system: no app here handles " + intent);
                continue;
            }
            System.out.println("system: starting " + target.getSimpleName());
            // The caller is paused and stopped but kept, so it can return when the new activity
            // finishes.
            top.controller.pause().stop();
            Screen next = new Screen();
            next.caller = activity;
            next.requestCode = forResult != null ? forResult.requestCode : -1;
            next.controller = Robolectric.buildActivity(target, intent.setComponent(component)).setup();
            stack.push(next);
            settle(300);
        }
    }

    private static Activity unwrap(android.content.Context context) {
        // Walks the ContextWrapper chain to the first Activity; it returns null when none is
        // reached, for example for the application context.
        while (context instanceof android.content.ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Draws the windows as a device's next frame does, then runs what that drawing posted (the
     * subtitle views lay out their cues as they draw).
     */
    private void frame() {
        for (View root : windows()) {
            // Each bitmap is at least 1x1 because Bitmap.createBitmap rejects zero sizes, which a
            // window that is not yet laid out would have.
            root.draw(new Canvas(Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888)));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void shot(String name) throws IOException {
        frame();
        List<View> roots = windows();
        if (roots.isEmpty()) return;
        // The first window, normally the activity's decor view, sets the size of the picture.
        View base = roots.get(0);
        int width = base.getRootView().getWidth(), height = base.getRootView().getHeight();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        for (View root : roots) {
            int[] at = new int[2];
            root.getLocationOnScreen(at);
            canvas.save();
            // A later window reported at 0,0, such as a dialog, is centred over a translucent
            // black layer. For example, a 900 px wide dialog on a 1080 px screen is shifted 90 px
            // to the right.
            if (root != base && at[0] == 0 && at[1] == 0) {
                canvas.drawColor(0x99000000);
                canvas.translate((width - root.getWidth()) / 2f, (height - root.getHeight()) / 2f);
            } else {
                canvas.translate(at[0], at[1]);
            }
            root.draw(canvas);
            canvas.restore();
        }
        OUT.mkdirs();
        File file = new File(OUT, (name != null ? name : String.format("screen-%02d", shots++)) + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + activity().getClass().getSimpleName() + " -> " + file.getPath());
        for (View root : roots) printTexts(root, "");
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && toast != lastToast) System.out.println("toast: " + toast);
        lastToast = toast;
    }

    /**
     * Hidden subtrees are skipped, and empty TextViews are skipped except for EditTexts, so blank
     * fields still appear. The indent is passed down unchanged.
     */
    private static void printTexts(View view, String indent) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            String id = idName(view);
            if (text.length() > 0 || view instanceof EditText) {
                System.out.println(indent + (id != null ? "[" + id + "] " : "") + text);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i), indent);
        }
    }

    /**
     * Views whose id has no resource entry make getResourceEntryName throw; those are treated as
     * having no name.
     */
    private static String idName(View view) {
        if (view.getId() == View.NO_ID) return null;
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---- user actions ----

    private boolean act(String line) {
        // Splits the line into the command word and the rest, which stays whole, so texts may
        // contain spaces.
        String[] parts = line.split("\\s+", 2);
        String arg = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "tap": return tap(find(arg));
            // "|| true" makes the command count as screen-changing even when no listener consumed
            // the long press.
            case "longtap": return clickable(find(arg)).performLongClick() || true;
            case "key":
                // The name is upper-cased and prefixed, so "enter" becomes KEYCODE_ENTER; an
                // unknown name gives KEYCODE_UNKNOWN.
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + arg.toUpperCase());
                activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                return true;
            case "menu": return menu(arg);
            case "type": return type(arg);
            case "back": // to the top window, as a device sends it: a dialog's closes the dialog
                // With no window showing, get(-1) throws, and run() reports the error.
                View top = windows().get(windows().size() - 1);
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                return true;
            case "wait":
                try {
                    settle(Long.parseLong(arg));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // wait settles on its own and returns false, so no shot follows; shot and texts
                // also return false after producing their output.
                return false;
            case "shot":
                try {
                    shot(arg.isEmpty() ? null : arg);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                return false;
            case "touch":
            case "doubletap":
            case "swipe":
                gesture(parts[0], arg);
                return true;
            case "texts":
                frame();
                for (View root : windows()) printTexts(root, "");
                return false;
            case "grant":
            case "deny":
                answerPermission(parts[0].equals("grant"));
                return true;
            default:
                System.out.println("! unknown action: " + parts[0]);
                return false;
        }
    }

    /** A row of a list (a dialog's choices, a menu) is picked through its list, as a touch would. */
    private static boolean tap(View view) {
        // Climbs to the child of an enclosing AdapterView and clicks that row through the list, so
        // the list's item-click listener fires. A plain click on the row view would not reach that
        // listener.
        for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
            if (child.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) child.getParent();
                int position = list.getPositionForView(child);
                return list.performItemClick(child, position, list.getItemIdAtPosition(position)) || true;
            }
        }
        return clickable(view).performClick() || true;
    }

    private static View clickable(View found) {
        // Returns the nearest clickable or long-clickable view, the found view itself included; if
        // no ancestor qualifies, the found view is returned.
        View target = found;
        while (!target.isClickable() && !target.isLongClickable() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        return target.isClickable() || target.isLongClickable() ? target : found;
    }

    /** The topmost view whose id name, text or description matches. */
    private View find(String key) {
        List<View> roots = windows();
        // Windows are searched from topmost down, so a dialog's view wins over a view behind it.
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = find(roots.get(i), key);
            if (found != null) return found;
        }
        throw new IllegalArgumentException("no view " + key);
    }

    private static View find(View view, String key) {
        // Depth-first search of shown views: the id name must match exactly, while text (trimmed)
        // and content description match case-insensitively. The first match wins.
        if (!view.isShown()) return null;
        if (key.equals(idName(view))) return view;
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().equalsIgnoreCase(key)) return view;
        if (view.getContentDescription() != null && view.getContentDescription().toString().equalsIgnoreCase(key)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), key);
                if (found != null) return found;
            }
        }
        return null;
    }

    private boolean menu(String key) {
        Activity activity = activity();
        Menu menu = null;
        // A visible Toolbar's menu is used in AppCompat activities, otherwise the options menu
        // Robolectric recorded. The item is handed straight to onOptionsItemSelected, so a hidden
        // item can still be chosen, though printMenu lists only visible ones.
        if (activity instanceof AppCompatActivity) {
            Toolbar toolbar = findToolbar(activity.getWindow().getDecorView());
            if (toolbar != null) menu = toolbar.getMenu();
        }
        if (menu == null) menu = shadowOf(activity).getOptionsMenu();
        MenuItem item = findItem(menu, key);
        if (item == null) {
            System.out.println("! no menu item " + key + "; the menu holds:");
            printMenu(menu, "  ");
            return false;
        }
        return activity.onOptionsItemSelected(item) || true;
    }

    private static Toolbar findToolbar(View view) {
        if (view instanceof Toolbar && view.isShown()) return (Toolbar) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Toolbar found = findToolbar(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static MenuItem findItem(Menu menu, String key) {
        if (menu == null) return null;
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Items with an id of 0 or less get an empty id name and can only be matched by title.
            String id = item.getItemId() > 0 ? RuntimeEnvironment.getApplication().getResources().getResourceEntryName(item.getItemId()) : "";
            if (key.equals(id) || (item.getTitle() != null && item.getTitle().toString().equalsIgnoreCase(key))) return item;
            if (item.hasSubMenu()) {
                MenuItem found = findItem(item.getSubMenu(), key);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void printMenu(Menu menu, String indent) {
        if (menu == null) return;
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (!item.isVisible()) continue;
            String id = item.getItemId() > 0 ? RuntimeEnvironment.getApplication().getResources().getResourceEntryName(item.getItemId()) : "";
            System.out.println(indent + "[" + id + "] " + item.getTitle() + (item.isChecked() ? " (checked)" : ""));
            if (item.hasSubMenu()) printMenu(item.getSubMenu(), indent + "  ");
        }
    }

    private boolean type(String arg) {
        View target = null;
        String text = arg;
        // With "type ID TEXT", the first word is tried as a view key, and the rest is typed only
        // if that view is an EditText. Otherwise the whole argument goes to the focused EditText
        // (a later window's focus wins) or else to the first shown EditText, searching from the
        // top window. For example, "type hello world" with no view matching "hello" types "hello
        // world".
        String[] parts = arg.split("\\s+", 2);
        if (parts.length == 2) {
            try {
                target = find(parts[0]);
                text = parts[1];
            } catch (IllegalArgumentException notAnId) {
                target = null;
            }
        }
        if (!(target instanceof EditText)) {
            target = null;
            for (View root : windows()) {
                View focused = root.findFocus();
                if (focused instanceof EditText) target = focused;
            }
            if (target == null) target = firstEditText(windows());
            text = arg;
        }
        if (target == null) throw new IllegalArgumentException("no text field");
        ((EditText) target).setText(text);
        return true;
    }

    private View firstEditText(List<View> roots) {
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = firstEditText(roots.get(i));
            if (found != null) return found;
        }
        return null;
    }

    private static View firstEditText(View view) {
        if (view instanceof EditText && view.isShown()) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = firstEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Touches on the screen, in pixels: a tap, two taps, or a drag from one point to another. */
    private void gesture(String kind, String arg) {
        // A swipe sends a down, ten moves and an up. Each move follows an advance of duration/10
        // ms of clock, so 300 ms gives 30 ms steps, and move i sits at fraction i/10 of the way. A
        // tap is a down, 50 ms, an up and an 80 ms gap; doubletap repeats this.
        String[] n = arg.trim().split("\\s+");
        float x = Float.parseFloat(n[0]), y = Float.parseFloat(n[1]);
        Activity activity = activity();
        long start = android.os.SystemClock.uptimeMillis();
        if (kind.equals("swipe")) {
            float toX = Float.parseFloat(n[2]), toY = Float.parseFloat(n[3]);
            int steps = 10;
            long duration = n.length > 4 ? Long.parseLong(n[4]) : 300;
            touch(activity, start, start, android.view.MotionEvent.ACTION_DOWN, x, y);
            for (int i = 1; i <= steps; i++) {
                ShadowLooper.idleMainLooper(duration / steps, TimeUnit.MILLISECONDS);
                touch(activity, start, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_MOVE,
                        x + (toX - x) * i / steps, y + (toY - y) * i / steps);
            }
            touch(activity, start, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, toX, toY);
            return;
        }
        for (int tap = 0; tap < (kind.equals("doubletap") ? 2 : 1); tap++) {
            long down = android.os.SystemClock.uptimeMillis();
            touch(activity, down, down, android.view.MotionEvent.ACTION_DOWN, x, y);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            touch(activity, down, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, x, y);
            ShadowLooper.idleMainLooper(80, TimeUnit.MILLISECONDS);
        }
    }

    private static void touch(Activity activity, long down, long time, int action, float x, float y) {
        // The event has no meta state and is recycled once dispatch returns.
        android.view.MotionEvent event = android.view.MotionEvent.obtain(down, time, action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The system's permission dialog: grants or denies what the activity last asked for. */
    private void answerPermission(boolean grant) {
        Activity activity = activity();
        // Answers the last request the activity recorded. The permissions are granted or denied on
        // the application before the callback, so checks inside it agree with the results: 0
        // (granted) or -1 (denied) for each permission.
        var request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            System.out.println("! no permission request is pending");
            return;
        }
        int[] results = new int[request.requestedPermissions.length];
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(request.requestedPermissions);
        for (int i = 0; i < results.length; i++) results[i] = grant ? 0 : -1;
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }
}
