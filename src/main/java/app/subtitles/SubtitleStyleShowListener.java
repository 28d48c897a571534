/*
 * Holds the parts of a subtitle dialog and, when that dialog is shown, passes all of them together
 * with the shown DialogInterface to SubtitleDialogs.attachSearchClick. Every field is set once in
 * the constructor and passed on as is. The AtomicBoolean and ArrayList are handed over as the same
 * objects, so any change the callee makes to the cancel flag or the item list is visible to every
 * other holder of those references.
 */
package app.subtitles;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.ads.PlayerSettings;
import app.media.MediaInfo;
import app.media.VideoRepository;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class SubtitleStyleShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog $dialog;
    public final AtomicBoolean $cancelled;
    public final EditText $valueInput;
    public final Button $okButton;
    public final Context $context;
    public final ProgressBar $progressBar;
    public final TextView $statusText;
    public final PlayerSettings $settings;
    public final MediaInfo $track;
    public final ArrayList $items;
    public final VideoRepository $styleStore;
    public final Function2<Integer, Boolean, Unit> $host;
    public final boolean $secondary;

    /**
     * Stores every argument exactly as given, with no null checks, so a null reaches
     * attachSearchClick unchanged.
     */
    public SubtitleStyleShowListener(AlertDialog dialog, AtomicBoolean cancelled, EditText valueInput, Button okButton, Context context, ProgressBar progressBar, TextView statusText, PlayerSettings settings, MediaInfo track, ArrayList items, VideoRepository styleStore, Function2<Integer, Boolean, Unit> host, boolean secondary) {
        this.$dialog = dialog;
        this.$cancelled = cancelled;
        this.$valueInput = valueInput;
        this.$okButton = okButton;
        this.$context = context;
        this.$progressBar = progressBar;
        this.$statusText = statusText;
        this.$settings = settings;
        this.$track = track;
        this.$items = items;
        this.$styleStore = styleStore;
        this.$host = host;
        this.$secondary = secondary;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        // Nothing is passed on until the dialog's show event arrives, and each show event repeats
        // the call with the same held values.
        SubtitleDialogs.attachSearchClick(this.$dialog, this.$cancelled, this.$valueInput, this.$okButton, this.$context, this.$progressBar, this.$statusText, this.$settings, this.$track, this.$items, this.$styleStore, this.$host, this.$secondary, dialogInterface);
    }
}
