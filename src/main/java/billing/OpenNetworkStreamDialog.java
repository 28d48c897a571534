/*
 * Shows a dialog with a URL field, an Open button and a Paste button. The constructor builds the
 * dialog and installs a show listener. Once the dialog is shown, setupButtons replaces both
 * buttons' click listeners, so neither closes the dialog on its own. Open closes the dialog and
 * passes the parsed Uri to the callback only when the text is longer than two characters;
 * otherwise it shows a toast. Paste copies the first clipboard item's text into the field and
 * leaves the dialog open.
 */
package billing;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.files2.AppUtils;

import com.quadelix.lplayer.R;

import kotlin.jvm.internal.Intrinsics;

public final class OpenNetworkStreamDialog {

    public interface NetworkStreamCallback {
        void onUrlEntered(Uri uri);
    }



    /**
     * Runs from the show listener because the dialog's buttons are available only once it is
     * shown. Overriding their listeners replaces the builder's dismiss-on-click, so each handler
     * decides whether the dialog closes.
     */
    private static final void setupButtons(AlertDialog alertDialog, EditText editText,
                                           NetworkStreamCallback callback,
                                           Context context, DialogInterface dialogInterface) {
        Intrinsics.checkNotNullParameter(alertDialog, "$alertDialog");
        Intrinsics.checkNotNullParameter(callback, "$callback");
        Intrinsics.checkNotNullParameter(context, "$context");
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(v -> onPositiveClick(
                        editText,
                        dialogInterface,
                        callback,
                        v
                ));
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                .setOnClickListener(v -> pasteFromClipboard(
                        context,
                        editText,
                        v
                ));
    }

    private static final void onPositiveClick(EditText editText,
                                              DialogInterface dialogInterface,
                                              NetworkStreamCallback callback, View view) {
        Intrinsics.checkNotNullParameter(callback, "$callback");
        String urlString = editText.getText().toString();
        // Requires at least three characters: "ab" shows a toast and keeps the dialog open, while
        // "abc" is accepted. No other check is made before Uri.parse.
        if (urlString.length() > 2) {
            dialogInterface.dismiss();
            Uri uri = Uri.parse(urlString);
            Intrinsics.checkNotNullExpressionValue(uri, "parse(url)");
            callback.onUrlEntered(uri);
        }
        else {
            AppUtils.showShortToastRes(R.string.type_more_letters);
        }
    }

    private static final void pasteFromClipboard(Context context, EditText editText, View view) {
        Intrinsics.checkNotNullParameter(context, "$context");
        // The service may be null, which makes Paste do nothing.
        ClipboardManager clipManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipManager == null || !clipManager.hasPrimaryClip()) {
            return;
        }
        ClipData primaryClip = clipManager.getPrimaryClip();
        if (primaryClip == null || primaryClip.getItemCount() <= 0) {
            return;
        }
        // Only the first clip item is used, and its text replaces the whole field rather than
        // being inserted at the cursor.
        editText.setText(primaryClip.getItemAt(0).getText());
    }



    public OpenNetworkStreamDialog(Context context, NetworkStreamCallback callback) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(callback, "callback");
        View view = View.inflate(context, R.layout.dialog_open_network_stream, null);
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.menu_pls_online)
                .setPositiveButton(R.string.menu_pls_online_open_link, null)
                .setNegativeButton(R.string.paste, null)
                .setIcon(R.drawable.ic_cast_connected)
                .setView(view)
                .create();
        Intrinsics.checkNotNullExpressionValue(alertDialog, "Builder(context)\n       \u2026                .create()");
        // Looked up before show so that the on-show lambda can capture it for both button
        // handlers.
        EditText editText = view.findViewById(R.id.urlInput);
        alertDialog.setOnShowListener(dialogInterface -> setupButtons(
                alertDialog,
                editText,
                callback,
                context,
                dialogInterface
        ));
        alertDialog.show();
    }
}
