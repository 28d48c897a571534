package app.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;
import kotlin.jvm.internal.Intrinsics;

/**
 * Singleton Toast utility.
 *
 * All public methods are safe to call from any thread (they post to the main looper).
 *
 * Usage examples:
 *   ToastUtil.instance.showResource(ctx, R.string.my_msg, Toast.LENGTH_SHORT);
 *   ToastUtil.instance.showText(ctx, "Hello!", Toast.LENGTH_LONG);
 *   ToastUtil.instance.cancel();
 */
public final class ToastUtil {

    public static final ToastUtil instance = new ToastUtil();

    /**
     * Read and written only inside runnables posted to the main looper, so it needs no locking. At
     * most one toast is tracked at a time.
     */
    private static Toast currentToast;

    private ToastUtil() {}

    // ── Helpers ───────────────────────────────────────────────────────────

    /** Must be called from the main thread. */
    private static void cancelToast() {
        if (currentToast != null) currentToast.cancel();
        currentToast = null;
    }

    /** Must be called from the main thread. */
    private static void showToast(Context ctx, String message, int duration) {
        // Cancelling first means a new message replaces the old one instead of queueing behind it.
        if (currentToast != null) currentToast.cancel();
        // The application context keeps the static field from holding a caller's Activity after it
        // is gone.
        currentToast = Toast.makeText(ctx.getApplicationContext(), message, duration);
        if (currentToast != null) currentToast.show();
    }

    // ── Public API ────────────────────────────────────────────────────────

    /** Cancel any visible toast. */
    public final void cancel() {
        new Handler(Looper.getMainLooper()).post(ToastUtil::cancelToast);
    }

    /** Calls showResource, using a duration of 0 when bit 4 of the mask is set. */
    public static void showResourceWithDefaults(ToastUtil util, Context context, int msg, int duration, int mask, Object marker) {
        // Only the 4 bit is tested: a mask of 5 gives 5 & 4 = 4, so the duration becomes 0
        // (LENGTH_SHORT); a mask of 3 gives 0, so the caller's duration is kept.
        util.showResource(context, msg, (mask & 4) != 0 ? Toast.LENGTH_SHORT : duration);
    }

    /** Show a toast from a string resource. 0 => LENGTH_SHORT. */
    public final void showResource(Context context, int msg, int duration) {
        Intrinsics.checkNotNullParameter(context, "context");
        // The lookup runs on the calling thread, so a bad resource id fails there, before anything
        // is posted.
        String text = context.getString(msg);
        Intrinsics.checkNotNullExpressionValue(text, "context.getString(msgRes)");
        showText(context, text, duration);
    }

    /** Show a toast with the given text and duration. */
    public final void showText(final Context context, final String msg, final int duration) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(msg,     "msg");
        new Handler(Looper.getMainLooper()).post(() -> showToast(context, msg, duration));
    }

    /** Show a LENGTH_LONG toast from a string resource. */
    public final void showLong(Context context, int msg) {
        Intrinsics.checkNotNullParameter(context, "context");
        String s = context.getString(msg);
        Intrinsics.checkNotNullExpressionValue(s, "context.getString(msgRes)");
        showText(context, s, Toast.LENGTH_LONG);
    }
}
