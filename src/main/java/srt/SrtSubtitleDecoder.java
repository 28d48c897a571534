package srt;

import android.text.Html;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import subtitle.CueSubtitle;
import subtitle.Subtitle;
import subtitle.SubtitleDecoder;

/**
 * SubRip: blocks of an optional index, a timing line and text lines up to a blank line.
 * b, i, u and font color tags become spans; {\...} override tags are dropped.
 */
public class SrtSubtitleDecoder extends SubtitleDecoder {
  private static final Pattern TIMING = Pattern.compile(
      "(?:(\\d+):)?(\\d+):(\\d+)[,.](\\d+)\\s*-->\\s*(?:(\\d+):)?(\\d+):(\\d+)[,.](\\d+)");

  @Override
  protected Subtitle decodeInternal(byte[] data, int size, boolean reset) {
    List<long[]> spans = new ArrayList<>();
    List<CharSequence> texts = new ArrayList<>();
    forEachCue(lines(data, size), 0, TIMING, (timing, text) -> {
      String html = text.replaceAll("\\{\\\\[^}]*\\}", "").replace("\n", "<br>");
      if (html.trim().isEmpty()) return;
      spans.add(new long[] {timeUs(timing, 1), timeUs(timing, 5)});
      texts.add(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
    });
    return CueSubtitle.fromCues(spans, texts);
  }

  /** [H:]MM:SS,mmm from four groups starting at the given one, in microseconds. */
  public static long timeUs(Matcher matcher, int group) {
    String hours = matcher.group(group);
    long seconds = (hours == null ? 0L : Long.parseLong(hours)) * 3600L
        + Long.parseLong(matcher.group(group + 1)) * 60L + Long.parseLong(matcher.group(group + 2));
    return (seconds * 1000L + Long.parseLong(matcher.group(group + 3))) * 1000L;
  }
}
