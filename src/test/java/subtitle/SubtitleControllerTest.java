/*
 * Checks SubtitleController under Robolectric by loading real files. load writes the bytes to a
 * temporary file and builds a controller on the main looper. Its listener stores the latest cues
 * in shown and the load result in loaded, and load then waits for that result. cueAt seeks and
 * reads the first shown cue, so assertions made through it see what the controller reported for
 * that position. The tests cover SubRip, SSA, WebVTT, a windows-1251 file without extension, sync
 * delay, stepping between cues and a missing file.
 */
package subtitle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.os.Looper;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubtitleControllerTest {
  private static final String SRT = "1\n00:00:01,000 --> 00:00:02,000\n<b>Привет</b> <i>мир</i>\n\n"
      + "2\n00:00:03,000 --> 00:00:04,000\n{\\an8}<u>Вторая</u> <font color=\"#ff0000\">строка</font>\nдва\n\n"
      + "3\n00:00:05,000 --> 00:00:06,000\nТретья\n";

  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private List<SubtitleCue> shown;
  /**
   * A Boolean so that null means no onLoaded yet. The wait loop and the missing-file test rely on
   * telling that apart from false.
   */
  private Boolean loaded;

  /** Loads as the player does: a controller on the main looper, enabled, fed a file. */
  private SubtitleController load(String name, byte[] data) throws Exception {
    File file = tmp.newFile(name);
    Files.write(file.toPath(), data);
    SubtitleController controller = new SubtitleController(new SubtitleController.Listener() {
      @Override public void onCues(List<SubtitleCue> cues) { shown = cues; }
      @Override public void onLoaded(boolean result, File cacheFile) { loaded = result; }
      @Override public void onCuesReset() { }
    }, Looper.getMainLooper(), new AtomicBoolean(true));
    controller.load(file, file);
    // Sleeping lets loading progress, and idling delivers the posted callbacks. The loop ends once
    // a result has arrived and loading has stopped, or after 500 rounds of 10 ms.
    for (int i = 0; (loaded == null || controller.isLoading()) && i < 500; i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return controller;
  }

  private Spanned cueAt(SubtitleController controller, long ms) {
    // No looper idle follows, so seek must report cues before it returns. An empty list gives
    // null.
    controller.seek(ms);
    return shown.isEmpty() ? null : (Spanned) shown.get(0).text;
  }

  /** The span of the type that covers exactly the given text. */
  private static <T> T span(Spanned text, Class<T> type, String covered) {
    // The first span whose range text equals covered is returned. If none matches, the thrown
    // AssertionError fails the test.
    for (T span : text.getSpans(0, text.length(), type)) {
      if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(covered)) return span;
    }
    throw new AssertionError("no " + type.getSimpleName() + " on " + covered);
  }

  @Test
  public void subRipGivesTimedCuesWithSpansAndCueList() throws Exception {
    SubtitleController controller = load("movie.srt", SRT.getBytes("UTF-8"));
    assertTrue(loaded);
    assertEquals(null, cueAt(controller, 999));
    Spanned first = cueAt(controller, 1000);
    assertEquals("Привет мир", first.toString());
    assertEquals(Typeface.BOLD, span(first, StyleSpan.class, "Привет").getStyle());
    assertEquals(Typeface.ITALIC, span(first, StyleSpan.class, "мир").getStyle());
    assertEquals(null, cueAt(controller, 2000));
    Spanned second = cueAt(controller, 3999);
    // The {\an8} override tag is dropped from the text, while the line break stays.
    assertEquals("Вторая строка\nдва", second.toString());
    span(second, UnderlineSpan.class, "Вторая");
    assertEquals(0xffff0000, span(second, ForegroundColorSpan.class, "строка").getForegroundColor());

    List<SubtitleCue2> list = controller.getCueList();
    assertEquals(3, list.size());
    assertEquals("00:03", list.get(1).getTimeLabel());
    // A cue starting at 3000 ms is listed as 3001, one past its start.
    assertEquals(3001, list.get(1).getStartTime());
    assertEquals("Вторая строка\nдва", list.get(1).getText());
  }

  @Test
  public void ssaDropsOverridesAndBreaksLines() throws Exception {
    String ssa = "[Script Info]\nTitle: test\n\n[V4+ Styles]\nFormat: Name, Fontname\nStyle: Default,Arial\n\n"
        + "[Events]\nFormat: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text\n"
        + "Comment: 0,0:00:00.00,0:00:09.00,Default,,0,0,0,,скрытый текст\n"
        + "Dialogue: 0,0:00:01.50,0:00:03.00,Default,,0,0,0,,{\\i1}Привет, как дела?{\\i0}\\NХорошо, спасибо.\n";
    SubtitleController controller = load("movie.ass", ssa.getBytes("UTF-8"));
    // Nothing shows at 1000 although the Comment event spans 0 to 9 s, so Comment lines are not
    // shown.
    assertEquals(null, cueAt(controller, 1000));
    assertEquals("Привет, как дела?\nХорошо, спасибо.", cueAt(controller, 1500).toString());
    assertEquals(null, cueAt(controller, 3000));
  }

  @Test
  public void webVttMergesPlainCuesAndKeepsPositionedOnes() throws Exception {
    String vtt = "WEBVTT\n\nNOTE a comment\n\nintro\n00:01.000 --> 00:04.000\n<v Bob><b>Hi</b> &amp; bye</v>\n\n"
        + "00:02.000 --> 00:03.000\n<c.yellow>Over</c>lap <00:02.500>now\n\n"
        + "00:02.000 --> 00:03.000 line:10% position:20% size:50% align:start\nTop\n";
    SubtitleController controller = load("movie.vtt", vtt.getBytes("UTF-8"));
    controller.seek(2500);
    // Three cues are active at 2500. The two without settings merge in start order into one, and
    // the positioned one stays separate.
    assertEquals(2, shown.size());
    Spanned merged = (Spanned) shown.get(0).text;
    assertEquals("Hi & bye\nOverlap now", merged.toString());
    assertEquals(Typeface.BOLD, span(merged, StyleSpan.class, "Hi").getStyle());
    SubtitleCue top = shown.get(1);
    assertEquals("Top", top.text.toString());
    // line:10%, position:20% and size:50% become the fractions 0.1, 0.2 and 0.5, and align:start
    // maps to ALIGN_NORMAL.
    assertEquals(0.1f, top.verticalFraction, 1e-6);
    assertEquals(0.2f, top.horizontalFraction, 1e-6);
    assertEquals(0.5f, top.maxWidthFraction, 1e-6);
    assertEquals(Layout.Alignment.ALIGN_NORMAL, top.alignment);
    assertEquals("Hi & bye", cueAt(controller, 3500).toString());
  }

  @Test
  public void windows1251FileWithoutExtensionIsReadAsSubRip() throws Exception {
    String srt = "1\n00:00:01,000 --> 00:00:02,000\nПривет, как дела?\n\n2\n00:00:03,000 --> 00:00:04,000\nХорошо, спасибо.\n";
    // With no extension and windows-1251 bytes, both the format and the charset must come from the
    // content.
    SubtitleController controller = load("subtitles", srt.getBytes(Charset.forName("windows-1251")));
    assertTrue(loaded);
    assertEquals("Хорошо, спасибо.", cueAt(controller, 3000).toString());
  }

  @Test
  public void syncDelayShiftsCues() throws Exception {
    SubtitleController controller = load("movie.srt", SRT.getBytes("UTF-8"));
    assertEquals("Привет мир", cueAt(controller, 1500).toString());
    controller.setDelay(1000);
    // With a 1000 ms delay the first cue runs from 2000 to 3000, so nothing shows at 1500.
    assertTrue(shown.isEmpty());
    assertEquals("Привет мир", cueAt(controller, 2500).toString());
    assertEquals("Вторая строка\nдва", cueAt(controller, 4500).toString());
    controller.refreshCues();
    assertEquals("Вторая строка\nдва", shown.get(0).text.toString());
    controller.setDelay(-1000);
    // The new delay replaces the old one: with -1000 at 4500, the third cue covers 4000 to 5000.
    // Had it been added to the earlier 1000, the net 0 would show nothing at 4500.
    assertEquals("Третья", shown.get(0).text.toString());
  }

  @Test
  public void stepsToNextAndPreviousCue() throws Exception {
    SubtitleController controller = load("movie.srt", SRT.getBytes("UTF-8"));
    controller.seek(3500);
    SubtitleController.SubtitleInfo info = controller.nextCue();
    // The third cue starts at 5000 ms and is reported as 5001. The label counts cues from 1 out of
    // 3.
    assertEquals(5001, info.index);
    assertEquals("3/3", info.label);
    info = controller.findAdjacentCue(false);
    assertEquals(1001, info.index);
    assertEquals("1/3", info.label);
    assertEquals(3001, controller.findAdjacentCue(true).index);
    controller.seek(5500);
    // Inside the last cue there is no next one, and this is reported as -1.
    assertEquals(-1, controller.nextCue().index);
  }

  @Test
  public void missingFileReportsFailure() throws Exception {
    SubtitleController controller = load("movie.srt", SRT.getBytes("UTF-8"));
    // Cleared so the assertion below sees only the new report.
    loaded = null;
    // No wait loop follows, so the failure, and the end of loading, must be reported before load
    // returns.
    controller.load(new File(tmp.getRoot(), "gone.srt"), null);
    assertFalse(loaded);
    assertFalse(controller.isLoading());
  }
}
