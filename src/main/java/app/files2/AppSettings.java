/*
 * Reads and writes the app's settings as typed key-value pairs in the default SharedPreferences,
 * which it fetches anew on every call through App.getContext(). Every public accessor goes through
 * one of the private load or save helpers, keyed by a fixed string. Paired accessors take
 * isSecondary and pick a key with a "Sec" suffix, so the primary and secondary text styles are
 * stored apart. Range-checked getters write the default back through the matching setter when the
 * stored value is out of range, so later reads return that default directly. Writes use apply(),
 * except setSubLangs, which uses commit().
 */
package app.files2;

import com.quadelix.lplayer.App;
import com.quadelix.lplayer.R;

import androidx.core.content.ContextCompat;

import android.content.SharedPreferences;
import android.graphics.Color;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Set;

import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;

import org.videolan.libvlc.MediaPlayer;

import androidx.preference.PreferenceManager;

/**
 * Typed access to the app's default shared preferences. Range-checked getters
 * reset stored values that are out of range back to their defaults.
 */
public final class AppSettings {

    /**
     * The only instance, since the constructor is private; it is assigned in the static
     * initializer, and every static accessor routes through it.
     */
    public static final AppSettings INSTANCE;

    private AppSettings() {
    }

    public static final boolean getAlwaysCopyText() {
        AppSettings appSettings = INSTANCE;
        return appSettings.loadBoolean("prefAlwaysCopyText", false);
    }

    public final int getAspect() {
        // The default is the ordinal of libVLC's SURFACE_BEST_FIT scale type, so the stored int is
        // read as an enum ordinal; there is no range check, so any stored int is returned as is.
        int ordinal = MediaPlayer.ScaleType.SURFACE_BEST_FIT.ordinal();
        return loadInt("ic_controls_aspect", ordinal);
    }

    public final boolean getAudioBoost() {
        return loadBoolean("prefAudioBoost", true);
    }

    public final boolean getBackBtnPreviousFolder() {
        return loadBoolean("prefBackBtnPreviousFolder", true);
    }

    public final boolean getBrightnessSave() {
        return loadBoolean("prefBrightnessSave", true);
    }

    public final float getBrightnessValue() {
        // No range check; -1.0 is returned until setBrightnessValue stores a value.
        return loadFloat("prefBrightnessValue", -1.0f);
    }

    public static final int getDictIdx() {
        AppSettings appSettings = INSTANCE;
        // Valid indexes are 0..20 inclusive; for example a stored 21 or -1 is overwritten with 2
        // through setDictIdx, and 2 is returned.
        int dictIdx = appSettings.loadInt("prefDictIdx", 2);
        if (dictIdx < 0 || dictIdx > 20) {
            setDictIdx(2);
            dictIdx = 2;
        }
        return dictIdx;
    }

    /**
     * isSecondary chooses between the primary key and its "Sec" twin; the same key choice is
     * repeated in setEdgeType, so both must keep matching keys.
     */
    public final int getEdgeType(boolean isSecondary) {
        String edgeType;
        if (!isSecondary) {
            edgeType = "prefEdgeType";
        } else {
            edgeType = "prefEdgeTypeSec";
        }
        int edgeTypeIdx = loadInt(edgeType, 1);
        // Accepted range is 0..4; for example a stored 7 is rewritten as 1 in storage and 1 is
        // returned.
        if (edgeTypeIdx < 0 || edgeTypeIdx > 4) {
            setEdgeType(1, isSecondary);
            edgeTypeIdx = 1;
        }
        return edgeTypeIdx;
    }

    public final int getHideTimeout() {
        int timeout = loadInt("prefHideTimeout", 2500);
        // Accepted range is 0..60000 inclusive; for example 70000 is replaced by 2500, both in
        // storage and in the result.
        if (timeout < 0 || timeout > 60000) {
            setHideTimeout(2500);
            timeout = 2500;
        }
        return timeout;
    }

    public final int getHwAcceleration() {
        int accel = loadInt("prefHwAcceleration", -1);
        // Accepted range is -1..2, and -1 serves as both the default and the reset value.
        if (accel < -1 || accel > 2) {
            setHwAcceleration(-1);
            accel = -1;
        }
        return accel;
    }

    public final String getLastBrowserPath() {
        // Returns null when no path has been stored, unlike getPathVideoFile, which falls back to
        // an empty string.
        return loadString("lastBrowserPath", null);
    }

    public final int getOutlineColor(boolean isSecondary) {
        String outlineColor;
        if (!isSecondary) {
            outlineColor = "prefOutlineColor";
        } else {
            outlineColor = "prefOutlineColorSec";
        }
        // Opaque black by default. There is no range check because every int is a valid color.
        return loadInt(outlineColor, Color.BLACK);
    }

    public static final int getOutlineThickness(boolean isSecondary) {
        String outlineKey;
        AppSettings appSettings = INSTANCE;
        if (!isSecondary) {
            outlineKey = "prefOutlineThickness";
        } else {
            outlineKey = "prefOutlineThicknessSec";
        }
        // The default of 2 is applied both when the key is missing and when the stored value is
        // bad.
        int outline = appSettings.loadInt(outlineKey, 2);
        // Thickness must be 1..8, so 0 counts as out of range; for example a stored 0 or 9 is
        // rewritten as 2.
        if (outline < 1 || outline > 8) {
            AppSettings appSettings2 = INSTANCE;
            appSettings2.setOutlineThickness(2, isSecondary);
            outline = 2;
        }
        return outline;
    }

    public final String getPathVideoFile() {
        String path = loadString("pathVideoFile", "");
        // With the non-null default of "", a missing key yields an empty string, and the check
        // guards the non-null return.
        Intrinsics.checkNotNull(path);
        return path;
    }

    public final int getPlaybackMode() {
        int mode = loadInt("plrPlaybackMode", 0);
        if (mode < 0 || mode > 2) {
            setPlaybackMode(0);
            mode = 0;
        }
        return mode;
    }

    public final int getPlrScreenOrientation() {
        // No range check; the default of 100 is returned until setPlrScreenOrientation stores
        // another value.
        return loadInt("plrScreenOrientation", 100);
    }

    public final int getPlsScreenOrientation() {
        return loadInt("plsScreenOrientation", 2);
    }

    public static final String getPreferredAudio() {
        AppSettings appSettings = INSTANCE;
        // A missing key gives "", so callers get an empty string rather than null when no language
        // is chosen.
        String loadString = appSettings.loadString("prefPreferredAudio", "");
        Intrinsics.checkNotNull(loadString);
        return loadString;
    }

    public static final String getPreferredSub() {
        AppSettings appSettings = INSTANCE;
        String loadString = appSettings.loadString("prefPreferredSub", "");
        Intrinsics.checkNotNull(loadString);
        return loadString;
    }

    public final int getSeekStep() {
        // Accepted range is 2000..60000; for example a stored 1000 is replaced by 5000 and 5000 is
        // returned.
        int step = loadInt("prefSeekStep", 5000);
        if (step < 2000 || step > 60000) {
            setSeekStep(5000);
            step = 5000;
        }
        return step;
    }

    public final int getSortOrder() {
        int sortOrder = loadInt("prefSortOrder", 0);
        // Accepted range is 0..4; anything else is reset to 0.
        if (sortOrder < 0 || sortOrder > 4) {
            setSortOrder(0);
            sortOrder = 0;
        }
        return sortOrder;
    }

    public static final Set<String> getSubLangs() {
        Set<String> subLangs;
        try {
            // Defaults to the device language.
            subLangs = SetsKt.setOf(Locale.getDefault().getISO3Language().toLowerCase(Locale.ENGLISH));
        } catch (MissingResourceException e) {
            // If the locale has no three-letter code, the default is the empty set.
            subLangs = SetsKt.emptySet();
        }
        // The computed default is used only when the key is absent, so a stored empty set stays
        // empty rather than falling back to the device language.
        Set<String> storedLangs = PreferenceManager.getDefaultSharedPreferences(App.getContext()).getStringSet("prefSubLangs", subLangs);
        // The null guard keeps the return non-null whatever getStringSet gives back.
        return storedLangs == null ? SetsKt.emptySet() : storedLangs;
    }

    public static final boolean getSubSingleCharacter() {
        AppSettings appSettings = INSTANCE;
        return appSettings.loadBoolean("subSingleCharacter", false);
    }

    /**
     * Alpha is kept within 0.25..1.0 inclusive; for example 0.1 or 1.2 is reset to 1.0 in storage
     * and returned as 1.0.
     */
    public static final float getTextAlpha(boolean isSecondary) {
        float alpha;
        String textAlpha;
        boolean outOfRange;
        AppSettings appSettings = INSTANCE;
        if (!isSecondary) {
            textAlpha = "prefTextAlpha";
        } else {
            textAlpha = "prefTextAlphaSec";
        }
        alpha = appSettings.loadFloat(textAlpha, 1.0f);
        // The lower bound is tested first and the upper bound only when it passes; failing either
        // marks the value as out of range.
        int belowMin = alpha < 0.25f ? 1 : 0;
        if (belowMin == 0) {
            outOfRange = alpha > 1.0f;
        } else {
            outOfRange = true;
        }
        if (outOfRange) {
            AppSettings appSettings2 = INSTANCE;
            appSettings2.setTextAlpha(1.0f, isSecondary);
            alpha = 1.0f;
        }
        return alpha;
    }

    public static final float getTextBottomMargin(boolean isSecondary) {
        float margin;
        String mgn;
        boolean outOfRange;
        AppSettings appSettings = INSTANCE;
        if (!isSecondary) {
            mgn = "prefTextBottomMargin";
        } else {
            mgn = "prefTextBottomMarginSec";
        }
        // The margin is kept within 0.0..0.2; for example -0.01 or 0.3 is reset to 0.023.
        margin = appSettings.loadFloat(mgn, 0.023f);
        int belowMin = margin < 0.0f ? 1 : 0;
        if (belowMin == 0) {
            outOfRange = margin > 0.2f;
        } else {
            outOfRange = true;
        }
        if (outOfRange) {
            AppSettings appSettings2 = INSTANCE;
            appSettings2.setTextBottomMargin(0.023f, isSecondary);
            margin = 0.023f;
        }
        return margin;
    }

    public final int getTextColor(boolean isSecondary) {
        String textColor;
        if (!isSecondary) {
            textColor = "prefTextColor";
        } else {
            textColor = "prefTextColorSec";
        }
        // The default color is looked up from resources on every call, even when a value is
        // stored, because the argument is evaluated before loadInt runs; any int is accepted as a
        // color.
        int color = loadInt(textColor, ContextCompat.getColor(App.getContext(), R.color.text_default_color));
        return color;
    }

    public static final float getTextSize(boolean isSecondary) {
        float textSizeVal;
        boolean outOfRange;
        String textSize;
        AppSettings appSettings = INSTANCE;
        if (!isSecondary) {
            textSize = "prefTextSize";
        } else {
            textSize = "prefTextSizeSec";
        }
        // The size is kept within 0.02..0.05; for example 0.06 is reset to 0.032, and 0.02 itself
        // is accepted.
        textSizeVal = appSettings.loadFloat(textSize, 0.032f);
        int belowMin = textSizeVal < 0.02f ? 1 : 0;
        if (belowMin == 0) {
            outOfRange = textSizeVal > 0.05f;
        } else {
            outOfRange = true;
        }
        if (outOfRange) {
            AppSettings appSettings2 = INSTANCE;
            appSettings2.setTextSize(0.032f, isSecondary);
            textSizeVal = 0.032f;
        }
        return textSizeVal;
    }

    public final int getVersionCode() {
        // Returns 0 until setVersionCode stores a value.
        return loadInt("versionCode", 0);
    }

    public final boolean isFirstRun() {
        // Returns true until setFirstRun(false) has been stored.
        return loadBoolean("prefFirstRun", true);
    }

    public final boolean isGestureBrightness() {
        return loadBoolean("prefGestureBrightness", true);
    }

    public final boolean isGestureSeek() {
        return loadBoolean("prefGestureSeek", true);
    }

    public final boolean isGestureVolume() {
        return loadBoolean("prefGestureVolume", true);
    }

    public final boolean isHideNavigationBar() {
        return loadBoolean("hideNavigationBar", false);
    }

    public final boolean isLastPosition() {
        return loadBoolean("prefLastPosition", true);
    }

    public final boolean isLastRoot() {
        return loadBoolean("prefLastRoot", true);
    }

    public final boolean isNomediaScan() {
        return loadBoolean("prefNomediaScan", true);
    }

    public final boolean isReplayByPrevButton() {
        return loadBoolean("prefReplayByPrevButton", false);
    }

    public final boolean isSeekSBtns() {
        return loadBoolean("prefSeekSBtns", false);
    }

    public final boolean isShowPrevSubsOnly() {
        return loadBoolean("showPrevSubsOnly", false);
    }

    public final boolean isStartLastFolder() {
        return loadBoolean("prefStartLastFolder", false);
    }

    public final boolean isSubGesture() {
        return loadBoolean("prefSubGesture", true);
    }

    public final boolean isSubIfPaused() {
        return loadBoolean("prefSubIfPaused", false);
    }

    public final boolean isSubOnOffButton() {
        return loadBoolean("prefSubOnOffButton", false);
    }

    public final boolean isTextBold(boolean isSecondary) {
        String textBold;
        if (!isSecondary) {
            textBold = "prefTextBold";
        } else {
            textBold = "prefTextBoldSec";
        }
        // Both text styles default to bold.
        return loadBoolean(textBold, true);
    }

    /**
     * Like every setter here, this stores the value without validation; the range-checked getters
     * correct a bad value on its next read.
     */
    public final void setAspect(int aspect) {
        saveInt("ic_controls_aspect", aspect);
    }

    public final void setAudioBoost(boolean value) {
        saveBoolean("prefAudioBoost", value);
    }

    public final void setBackBtnPreviousFolder(boolean value) {
        saveBoolean("prefBackBtnPreviousFolder", value);
    }

    public final void setBrightnessValue(float value) {
        saveFloat("prefBrightnessValue", value);
    }

    /**
     * Must use the same keys as getEdgeType, because that getter calls this to reset out-of-range
     * values.
     */
    public final void setEdgeType(int value, boolean isSecondary) {
        String edgeType;
        if (!isSecondary) {
            edgeType = "prefEdgeType";
        } else {
            edgeType = "prefEdgeTypeSec";
        }
        saveInt(edgeType, value);
    }

    public final void setFirstRun(boolean value) {
        saveBoolean("prefFirstRun", value);
    }

    public final void setGestureBrightness(boolean value) {
        saveBoolean("prefGestureBrightness", value);
    }

    public final void setGestureSeek(boolean value) {
        saveBoolean("prefGestureSeek", value);
    }

    public final void setGestureVolume(boolean value) {
        saveBoolean("prefGestureVolume", value);
    }

    public final void setHideNavigationBar(boolean value) {
        saveBoolean("hideNavigationBar", value);
    }

    public final void setHideTimeout(int timeout) {
        saveInt("prefHideTimeout", timeout);
    }

    public final void setHwAcceleration(int accel) {
        saveInt("prefHwAcceleration", accel);
    }

    public final void setLastBrowserPath(String path) {
        saveString("lastBrowserPath", path);
    }

    public final void setLastPosition(boolean value) {
        saveBoolean("prefLastPosition", value);
    }

    public final void setLastRoot(boolean value) {
        saveBoolean("prefLastRoot", value);
    }

    public final void setNomediaScan(boolean value) {
        saveBoolean("prefNomediaScan", value);
    }

    public final void setOutlineColor(int color, boolean isSecondary) {
        String outlineColor;
        if (!isSecondary) {
            outlineColor = "prefOutlineColor";
        } else {
            outlineColor = "prefOutlineColorSec";
        }
        saveInt(outlineColor, color);
    }

    /**
     * getOutlineThickness calls this to write back its default, so the keys must match the
     * getter's.
     */
    public final void setOutlineThickness(int thickness, boolean isSecondary) {
        String outlineKey;
        if (!isSecondary) {
            outlineKey = "prefOutlineThickness";
        } else {
            outlineKey = "prefOutlineThicknessSec";
        }
        saveInt(outlineKey, thickness);
    }

    public final void setPathVideoFile(String path) {
        saveString("pathVideoFile", path);
    }

    public final void setPlaybackMode(int mode) {
        saveInt("plrPlaybackMode", mode);
    }

    public final void setPlrScreenOrientation(int orientation) {
        saveInt("plrScreenOrientation", orientation);
    }

    public final void setPlsScreenOrientation(int orientation) {
        saveInt("plsScreenOrientation", orientation);
    }

    public final void setReplayByPrevButton(boolean value) {
        saveBoolean("prefReplayByPrevButton", value);
    }

    public final void setSeekSBtns(boolean value) {
        saveBoolean("prefSeekSBtns", value);
    }

    public final void setSeekStep(int value) {
        saveInt("prefSeekStep", value);
    }

    public final void setShowPrevSubsOnly(boolean value) {
        saveBoolean("showPrevSubsOnly", value);
    }

    public final void setSortOrder(int sortOrder) {
        saveInt("prefSortOrder", sortOrder);
    }

    public final void setStartLastFolder(boolean value) {
        saveBoolean("prefStartLastFolder", value);
    }

    public final void setSubGesture(boolean value) {
        saveBoolean("prefSubGesture", value);
    }

    public final void setSubIfPaused(boolean value) {
        saveBoolean("prefSubIfPaused", value);
    }

    public final void setSubOnOffButton(boolean value) {
        saveBoolean("prefSubOnOffButton", value);
    }

    /**
     * The parameter named size holds the alpha value; getTextAlpha calls this with 1.0 to reset
     * out-of-range values.
     */
    public final void setTextAlpha(float size, boolean isSecondary) {
        String textAlpha;
        if (!isSecondary) {
            textAlpha = "prefTextAlpha";
        } else {
            textAlpha = "prefTextAlphaSec";
        }
        saveFloat(textAlpha, size);
    }

    public final void setTextBold(boolean bold, boolean isSecondary) {
        String textBold;
        if (!isSecondary) {
            textBold = "prefTextBold";
        } else {
            textBold = "prefTextBoldSec";
        }
        saveBoolean(textBold, bold);
    }

    /**
     * getTextBottomMargin calls this with 0.023 to reset values outside 0.0..0.2.
     */
    public final void setTextBottomMargin(float size, boolean isSecondary) {
        String textBtnMgn;
        if (!isSecondary) {
            textBtnMgn = "prefTextBottomMargin";
        } else {
            textBtnMgn = "prefTextBottomMarginSec";
        }
        saveFloat(textBtnMgn, size);
    }

    public final void setTextColor(int textColor, boolean isSecondary) {
        String color;
        if (!isSecondary) {
            color = "prefTextColor";
        } else {
            color = "prefTextColorSec";
        }
        saveInt(color, textColor);
    }

    /**
     * getTextSize calls this with 0.032 to reset values outside 0.02..0.05.
     */
    public final void setTextSize(float size, boolean isSecondary) {
        String textSize;
        if (!isSecondary) {
            textSize = "prefTextSize";
        } else {
            textSize = "prefTextSizeSec";
        }
        saveFloat(textSize, size);
    }

    public final void setVersionCode(int versionCode) {
        saveInt("versionCode", versionCode);
    }

    static {
        // Runs at class initialization, before any static accessor can execute, so INSTANCE is set
        // whenever they use it.
        AppSettings settings = new AppSettings();
        INSTANCE = settings;
    }

    public static final void setDictIdx(int idx) {
        AppSettings settings = INSTANCE;
        settings.saveInt("prefDictIdx", idx);
    }

    public static final void setPreferredAudio(String lang) {
        INSTANCE.saveString("prefPreferredAudio", lang);
    }

    public static final void setPreferredSub(String lang) {
        INSTANCE.saveString("prefPreferredSub", lang);
    }

    public static final void setAlwaysCopyText(boolean b) {
        AppSettings appSettings = INSTANCE;
        appSettings.saveBoolean("prefAlwaysCopyText", b);
    }

    public static final void setSubLangs(Set<String> set) {
        // This bypasses the save helpers because they have no string-set variant.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putStringSet("prefSubLangs", set);
        // commit() writes synchronously and blocks the caller until the write ends, unlike the
        // apply() used by the save helpers.
        edit.commit();
    }

    public static final void setSubSingleCharacter(boolean b) {
        AppSettings appSettings = INSTANCE;
        appSettings.saveBoolean("subSingleCharacter", b);
    }

    /**
     * Like every load helper, this returns the default only when the key is absent; a value of
     * another type under the key makes SharedPreferences throw ClassCastException.
     */
    private boolean loadBoolean(String p, boolean b) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        return sp.getBoolean(p, b);
    }

    private float loadFloat(String p, float f) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        return sp.getFloat(p, f);
    }

    private int loadInt(String p, int i) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        return sp.getInt(p, i);
    }

    private String loadString(String p, String s) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        return sp.getString(p, s);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * later load in the same process already sees the new value.
     */
    private void saveBoolean(String p, boolean b) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        SharedPreferences.Editor putBoolean = preferences.edit().putBoolean(p, b);
        putBoolean.apply();
    }

    private void saveFloat(String p, float f) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        SharedPreferences.Editor editPutFloat = preferences.edit().putFloat(p, f);
        editPutFloat.apply();
    }

    private void saveInt(String p, int i) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        SharedPreferences.Editor putInt = preferences.edit().putInt(p, i);
        putInt.apply();
    }

    /**
     * Passing null removes the key in SharedPreferences, so after setLastBrowserPath(null)
     * getLastBrowserPath returns null again.
     */
    private void saveString(String p, String s) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        SharedPreferences.Editor putString = preferences.edit().putString(p, s);
        putString.apply();
    }

}
