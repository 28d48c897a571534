/*
 * Drives ChromaPreferenceCompat on a real settings fragment: it checks the default summary and
 * swatch, opens ChromaDialog by clicking the row, sets two of its three channel seek bars,
 * confirms, then checks the new summary and the stored int. The main looper is idled after each
 * step that posts work so the fragment, dialog and change take effect before assertions.
 */
package com.quadelix.colorpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.quadelix.lplayer.R;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChromaPreferenceCompatTest {

    /** A settings screen holding the colour preference, as one is built from its XML. */
    public static class Settings extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            PreferenceManager manager = getPreferenceManager();
            PreferenceScreen screen = manager.createPreferenceScreen(manager.getContext());
            // Built in code with a null attribute set; the key is set before it is added, so it
            // reads and writes subtitleColour.
            ChromaPreferenceCompat preference = new ChromaPreferenceCompat(manager.getContext(), null);
            preference.setKey("subtitleColour");
            screen.addPreference(preference);
            setPreferenceScreen(screen);
        }
    }

    /**
     * Depth-first walk collecting seek bars in view order, so the test can take the first and
     * third as the first and last channel.
     */
    private static void seekBars(View view, List<SeekBar> found) {
        if (view instanceof SeekBar) found.add((SeekBar) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) seekBars(((ViewGroup) view).getChildAt(i), found);
    }

    @Test
    public void thePickedColourIsKeptSavedAndShown() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Settings settings = new Settings();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, settings).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        ChromaPreferenceCompat preference = settings.findPreference("subtitleColour");
        // With nothing stored the summary shows white, #FFFFFF.
        assertEquals("#FFFFFF", preference.getSummary().toString());
        View row = settings.getListView().getChildAt(0);
        assertNotNull(((ImageView) row.findViewById(R.id.chroma_shape)).getDrawable()); // the swatch

        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The picker is found by its ChromaDialog tag in the activity's fragment manager, not the
        // settings fragment's.
        ChromaDialog picker = (ChromaDialog) activity.getSupportFragmentManager().findFragmentByTag("ChromaDialog");
        AlertDialog dialog = (AlertDialog) picker.getDialog();
        List<SeekBar> channels = new ArrayList<>();
        seekBars(dialog.getWindow().getDecorView(), channels);
        assertEquals(3, channels.size()); // RGB
        // Red becomes 0x12 and blue 0x34 while green keeps 0xFF from the white default, so the
        // summary reads #12FF34 and the stored int adds full alpha, 0xFF12FF34.
        channels.get(0).setProgress(0x12);
        channels.get(2).setProgress(0x34);
        // Only the positive button commits the colour to the preference.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("#12FF34", preference.getSummary().toString());
        assertEquals(0xFF12FF34, settings.getPreferenceManager().getSharedPreferences().getInt("subtitleColour", 0));
    }
}
