package vtt;

import android.text.Html;
import android.text.Layout;

import app.files2.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import srt.SrtSubtitleDecoder;
import subtitle.Subtitle;
import subtitle.SubtitleCue;
import subtitle.SubtitleDecoder;
import subtitle.SubtitleDecoderException;

/**
 * WebVTT: cues of a timing line with optional settings and text lines up to a blank line. b, i
 * and u become spans, other tags are dropped, entities are decoded.
 */
public class VttSubtitleDecoder extends SubtitleDecoder {
  private static final Pattern TIMING = Pattern.compile(
      "(?:(\\d+):)?(\\d+):(\\d+)\\.(\\d+)\\s*-->\\s*(?:(\\d+):)?(\\d+):(\\d+)\\.(\\d+)(.*)");
  private static final int UNSET = Integer.MIN_VALUE;

  @Override
  protected Subtitle decodeInternal(byte[] data, int size, boolean reset)
      throws SubtitleDecoderException {
    String[] lines = lines(data, size);
    if (!lines[0].startsWith("WEBVTT")) {
      throw new SubtitleDecoderException("Missing WEBVTT header");
    }
    List<SubtitleCue> cues = new ArrayList<>();
    List<long[]> spans = new ArrayList<>();
    // Cue ids and NOTE, STYLE and REGION blocks hold no "-->" and are skipped.
    forEachCue(lines, 1, TIMING, (timing, text) -> {
      String html = text.replaceAll("<(?!/?[biu]>)[^>]*>", "").replace("\n", "<br>");
      if (html.trim().isEmpty()) return;
      spans.add(new long[] {SrtSubtitleDecoder.timeUs(timing, 1), SrtSubtitleDecoder.timeUs(timing, 5)});
      cues.add(cue(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY), timing.group(9).trim()));
    });
    return new VttSubtitle(cues, spans);
  }

  /** Applies the settings line:, position:, size: and align:; malformed ones are ignored. */
  private static SubtitleCue cue(CharSequence text, String settings) {
    Layout.Alignment alignment = null;
    int alignAnchor = 1;
    float line = Float.MIN_VALUE;
    float position = Float.MIN_VALUE;
    float size = Float.MIN_VALUE;
    int lineType = UNSET;
    int lineAnchor = UNSET;
    int positionAnchor = UNSET;
    for (String setting : settings.split("\\s+")) {
      String[] pair = AppUtils.splitOnce(setting, ":");
      if (pair.length < 2) continue;
      String[] value = AppUtils.splitOnce(AppUtils.toLowerCaseInvariant(pair[1]), ",");
      try {
        switch (pair[0]) {
          case "line":
            lineType = value[0].endsWith("%") ? 0 : 1;
            line = lineType == 0 ? percent(value[0]) : Float.parseFloat(value[0]);
            lineAnchor = value.length > 1 ? anchor(value[1]) : 0;
            break;
          case "position":
            position = percent(value[0]);
            positionAnchor = value.length > 1 ? anchor(value[1]) : UNSET;
            break;
          case "size":
            size = percent(value[0]);
            break;
          case "align":
            alignAnchor = anchor(value[0]);
            alignment = alignAnchor == 0 ? Layout.Alignment.ALIGN_NORMAL
                : alignAnchor == 2 ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_CENTER;
            break;
        }
      } catch (NumberFormatException ignored) {
      }
    }
    // Without its own anchor a position is anchored as the text is aligned.
    if (position != Float.MIN_VALUE && positionAnchor == UNSET) positionAnchor = alignAnchor;
    return new SubtitleCue(text, alignment, line, lineType, lineAnchor, position, positionAnchor,
        size);
  }

  private static float percent(String value) {
    return Float.parseFloat(value.replace("%", "")) / 100f;
  }

  /** start, left and line-left give 0; end, right and line-right 2; anything else (centre) 1. */
  private static int anchor(String value) {
    return value.endsWith("start") || value.endsWith("left") ? 0
        : value.endsWith("end") || value.endsWith("right") ? 2 : 1;
  }
}
