package bindings;

import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.quadelix.lplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubtitlesDialogBindingImplTest {
    @Test
    public void dirtyShowsTheAddButtonsInsteadOfTheTrackList() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        View root = LayoutInflater.from(activity).inflate(R.layout.layout_subtitles_dlg, null);
        SubtitlesDialogBindingImpl binding = new SubtitlesDialogBindingImpl(null, root);
        binding.executePendingBindings();
        assertEquals(View.VISIBLE, binding.subtitleList.getVisibility());
        assertEquals(View.GONE, binding.applyButton.getVisibility());

        binding.setDirty(true);
        binding.executePendingBindings();
        assertEquals(View.GONE, binding.subtitleList.getVisibility());
        assertEquals(View.VISIBLE, binding.applyButton.getVisibility());
        assertEquals(View.VISIBLE, binding.cancelButton.getVisibility());

        binding.setDirty(false);
        binding.executePendingBindings();
        assertEquals(View.VISIBLE, binding.subtitleList.getVisibility());
        assertEquals(View.GONE, binding.cancelButton.getVisibility());
    }
}
