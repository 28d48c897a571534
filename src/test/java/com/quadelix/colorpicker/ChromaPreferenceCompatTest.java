package com.quadelix.colorpicker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChromaPreferenceCompatTest {

    private static void seekBars(View view, List<SeekBar> found) {
        if (view instanceof SeekBar) found.add((SeekBar) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) seekBars(((ViewGroup) view).getChildAt(i), found);
    }

    @Test
    public void thePickedColourIsKeptSavedAndShown() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        PreferenceManager manager = new PreferenceManager(activity);
        PreferenceScreen screen = manager.createPreferenceScreen(activity);
        ChromaPreferenceCompat preference = new ChromaPreferenceCompat(activity, null);
        preference.setKey("subtitleColour");
        screen.addPreference(preference);
        assertEquals("#FFFFFF", preference.getSummary().toString());

        preference.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ChromaDialog picker = (ChromaDialog) activity.getSupportFragmentManager().findFragmentByTag("ChromaDialog");
        AlertDialog dialog = (AlertDialog) picker.getDialog();
        List<SeekBar> channels = new ArrayList<>();
        seekBars(dialog.getWindow().getDecorView(), channels);
        assertEquals(3, channels.size()); // RGB
        channels.get(0).setProgress(0x12);
        channels.get(2).setProgress(0x34);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("#12FF34", preference.getSummary().toString());
        assertEquals(0xFF12FF34, manager.getSharedPreferences().getInt("subtitleColour", 0));
    }
}
