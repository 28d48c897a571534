package com.quadelix.lplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import androidx.preference.PreferenceManager;

import app.media.DataBaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void onCreateStoresTheVersionCodeAndOpensTheDatabase() {
        App app = (App) RuntimeEnvironment.getApplication();
        assertEquals(60000466, PreferenceManager.getDefaultSharedPreferences(app).getInt("versionCode", 0));
        assertNotNull(App.getHandler());
        assertNotNull(DataBaseHelper.instance.getWritableDatabase());
    }
}
