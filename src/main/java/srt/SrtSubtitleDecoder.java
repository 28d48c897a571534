package srt;

import android.text.Html;

import app.files2.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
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
    String[] lines = AppUtils.splitKeepEmpty(
        AppUtils.bytesToUtf8(Arrays.copyOf(data, size)).replace("\uFEFF", ""), "\r\n|\r|\n");
    List<long[]> spans = new ArrayList<>();
    List<CharSequence> texts = new ArrayList<>();
    for (int i = 0; i < lines.length; i++) {
      Matcher timing = TIMING.matcher(lines[i]);
      // Index lines, blank lines and stray text outside a block are skipped.
      if (!timing.find()) continue;
      StringBuilder text = new StringBuilder();
      while (i + 1 < lines.length && !lines[i + 1].trim().isEmpty()) {
        text.append(text.length() == 0 ? "" : "<br>").append(lines[++i]);
      }
      String html = text.toString().replaceAll("\\{\\\\[^}]*\\}", "");
      if (html.trim().isEmpty()) continue;
      spans.add(new long[] {timeUs(timing, 1), timeUs(timing, 5)});
      texts.add(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
    }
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
