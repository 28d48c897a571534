/*
 * Checks that AppSettings replaces an out-of-range stored value with its default, both in what it
 * returns and in the preferences.
 */
package app.files2;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {
    @Test
    public void anOutOfRangeStoredValueIsResetToItsDefault() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // A seek step of 1999 is rejected and rewritten as 5000, while a sort order of 3 is kept
        // as stored.
        prefs.edit().putInt("prefSeekStep", 1999).putInt("prefSortOrder", 3).commit();
        assertEquals(5000, AppSettings.INSTANCE.getSeekStep());
        assertEquals(5000, prefs.getInt("prefSeekStep", 0));
        assertEquals(3, AppSettings.INSTANCE.getSortOrder());
    }
}
