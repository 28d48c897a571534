/*
 * Checks SubtitleView under Robolectric with native graphics. show builds a frame that holds a
 * RelativeLayout container and the view, makes the container the view's root, styles the view and
 * lays it out at 1000x500. It then hands over one cue per string, draws once and idles the main
 * looper before laying the container out again. The tests read the TextView lines the view put in
 * the container through line(i) and check their text, style, spans, layout rules, shadow pixels,
 * the dictionary intent a tap starts and wrapping against padding.
 */
package com.quadelix.lplayer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spannable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quadelix.lplayer.R;

import app.files2.AppSettings;
import java.util.Collections;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import span.NoUnderlineSpan;
import subtitle.SubtitleCue;
import subtitle.SubtitleStyle;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SubtitleViewTest {
    private AppCompatActivity activity;
    private RelativeLayout container;
    private SubtitleView view;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Setting the dictionary index before each test means the intent the tap test expects does
        // not depend on whatever the settings held.
        AppSettings.setDictIdx(0); // ColorDict, the first of listDict
    }

    /** A SubtitleView over its container, laid out at 1000x500; secondary marks it by its attr. */
    private void show(boolean secondary, int edgeType, String... texts) {
        FrameLayout root = new FrameLayout(activity);
        container = new RelativeLayout(activity);
        view = new SubtitleView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.subSecondary, String.valueOf(secondary)).build());
        root.addView(container);
        root.addView(view);
        activity.setContentView(root);
        // Lines are read back as children of this container, so it becomes the view's root before
        // any cue is set.
        view.setRootView(container);
        view.setStyle(new SubtitleStyle(Color.YELLOW, Color.BLACK, Color.TRANSPARENT, edgeType, Color.BLUE, null));
        // 1 << 30 is the EXACTLY mode bit of MeasureSpec and binds before |, so this is an exact
        // 1000 px width and 500 px height.
        root.measure(1000 | 1 << 30, 500 | 1 << 30);
        root.layout(0, 0, 1000, 500);
        // With 0.04 on this 1000x500 view, the first test expects 40 px text.
        view.setTextSize(0.04f);
        SubtitleCue[] cues = new SubtitleCue[texts.length];
        for (int i = 0; i < texts.length; i++) cues[i] = new SubtitleCue(texts[i]);
        view.setCues(java.util.Arrays.asList(cues));
        // The cue lines are read only after a draw and an idle of the main looper. The container
        // is laid out again afterwards because those children arrive after the first layout pass.
        view.draw(new Canvas(Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
        container.measure(1000 | 1 << 30, 500 | 1 << 30);
        container.layout(0, 0, 1000, 500);
    }

    private TextView line(int i) {
        return (TextView) container.getChildAt(i);
    }

    @Test
    public void aCueShowsInItsContainerWithTheStyleAndEachWordMarkedForLookUp() {
        show(false, 1, "Hello big world");
        TextView line = line(0);
        assertEquals("Hello big world", line.getText().toString());
        assertEquals(Color.YELLOW, line.getCurrentTextColor());
        assertEquals(40f, line.getTextSize(), 0.5f); // 4 % of the longer side
        Spannable text = (Spannable) line.getText();
        NoUnderlineSpan[] words = text.getSpans(0, text.length(), NoUnderlineSpan.class);
        assertEquals(3, words.length);
        assertEquals("big", text.subSequence(text.getSpanStart(words[1]), text.getSpanEnd(words[1])).toString());
        assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) line.getLayoutParams()).getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));

        // The same TextView object is checked after reset, so reset empties the line in place.
        view.reset();
        assertEquals("", line.getText().toString());
    }

    @Test
    public void theSecondaryViewKeepsItsCuesAtTheTopAndStacksSimultaneousOnes() {
        show(true, 1, "first", "second");
        RelativeLayout.LayoutParams first = (RelativeLayout.LayoutParams) line(0).getLayoutParams();
        RelativeLayout.LayoutParams second = (RelativeLayout.LayoutParams) line(1).getLayoutParams();
        assertEquals(RelativeLayout.TRUE, first.getRule(RelativeLayout.ALIGN_PARENT_TOP));
        // The second line's BELOW rule holds the first line's id, so the first line needs an id
        // for the stacking to work.
        assertEquals(line(0).getId(), second.getRule(RelativeLayout.BELOW));
        assertTrue(line(1).getTop() >= line(0).getBottom());
    }

    @Test
    public void aDropShadowIsDrawnInTheEdgeColour() {
        show(false, 2, "Shadow");
        Bitmap drawn = Bitmap.createBitmap(line(0).getWidth(), line(0).getHeight(), Bitmap.Config.ARGB_8888);
        line(0).draw(new Canvas(drawn));
        int shadow = 0;
        for (int x = 0; x < drawn.getWidth(); x++)
            for (int y = 0; y < drawn.getHeight(); y++)
                if (Color.alpha(drawn.getPixel(x, y)) > 0 && Color.blue(drawn.getPixel(x, y)) > Color.red(drawn.getPixel(x, y))) shadow++;
        assertTrue(shadow > 0);
    }

    private void tap(TextView line, int offset) {
        Layout layout = line.getLayout();
        // Layout offsets are relative to the text area, so the total padding is added. The extra 1
        // px puts the touch just inside the character at offset and just below the first line's
        // top.
        float x = line.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset) + 1;
        float y = line.getTotalPaddingTop() + layout.getLineTop(0) + 1;
        long now = SystemClock.uptimeMillis();
        DictionaryMovementMethod method = view.getLinkTouchMovementMethod();
        method.onTouchEvent(line, (Spannable) line.getText(), MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        method.onTouchEvent(line, (Spannable) line.getText(), MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void tappingAWordHandsItsCleanedTextToTheChosenDictionary() {
        show(false, 1, "Don’t, stop!");
        // Offset 2 is the n of Don’t, so the tap lands on the first word.
        tap(line(0), 2);
        Intent lookUp = shadowOf(activity).getNextStartedActivity();
        assertEquals("colordict.intent.action.SEARCH", lookUp.getAction());
        assertEquals("com.socialnmobile.colordict", lookUp.getPackage());
        // The typographic apostrophe becomes a plain one and the trailing comma is dropped before
        // the query is sent.
        assertEquals("Don't", lookUp.getStringExtra("EXTRA_QUERY"));
    }

    @Test
    public void aLongCueWrapsInsideTheViewsRightPadding() {
        show(false, 1, "one two three four five six seven eight nine ten eleven twelve thirteen fourteen");
        view.setPadding(0, 0, 400, 0);
        View root = (View) view.getParent();
        root.measure(1000 | 1 << 30, 500 | 1 << 30);
        root.layout(0, 0, 1000, 500);
        view.draw(new Canvas(Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
        container.measure(1000 | 1 << 30, 500 | 1 << 30);
        container.layout(0, 0, 1000, 500);
        // 1000 px of width minus 400 px of right padding leaves 600 px for the line.
        assertTrue(line(0).getWidth() <= 600);
    }

    @Test
    public void styleChangesBeforeAStyleIsSetLeaveTheSharedDefault() {
        SubtitleView fresh = new SubtitleView(activity, null);
        fresh.setForegroundColor(Color.RED);
        fresh.setEdgeType(3);
        // White and edge type 0 are the default's values, so these asserts catch a setter that
        // wrote into the shared object.
        assertEquals(Color.WHITE, SubtitleStyle.DEFAULT.foregroundColor);
        assertEquals(0, SubtitleStyle.DEFAULT.edgeType);
    }
}
