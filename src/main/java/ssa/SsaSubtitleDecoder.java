package ssa;

import app.files2.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import subtitle.CueSubtitle;
import subtitle.Subtitle;
import subtitle.SubtitleDecoder;
import subtitle.SubtitleDecoderException;

/**
 * SubStation Alpha / Advanced SubStation: Dialogue lines of the [Events] section, columns named
 * by its Format line. Override blocks {...} are dropped, \N and \n break the line, \h is a hard
 * space.
 */
public class SsaSubtitleDecoder extends SubtitleDecoder {
  private static final String DEFAULT_FORMAT =
      "Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text";
  private static final Pattern TIME = Pattern.compile("(\\d+):(\\d+):(\\d+)[.:](\\d+)");

  private final String format;

  /**
   * @param initializationData null to read everything from the file; otherwise [0] is the
   *     events Format line and [1] the header.
   */
  public SsaSubtitleDecoder(List<byte[]> initializationData) {
    format = initializationData == null
        ? DEFAULT_FORMAT
        : AppUtils.bytesToUtf8(initializationData.get(0)).replaceFirst("(?i)^Format:", "");
  }

  @Override
  protected Subtitle decodeInternal(byte[] data, int size, boolean reset)
      throws SubtitleDecoderException {
    String[] lines = lines(data, size);
    List<String> columns = columns(format);
    boolean events = false;
    List<long[]> spans = new ArrayList<>();
    List<CharSequence> texts = new ArrayList<>();
    for (String line : lines) {
      line = line.trim();
      if (line.startsWith("[")) {
        events = line.equalsIgnoreCase("[Events]");
        continue;
      }
      String[] field = AppUtils.splitOnce(line, ":");
      if (!events || field.length < 2) continue;
      if (field[0].equalsIgnoreCase("Format")) {
        columns = columns(field[1]);
      } else if (field[0].equalsIgnoreCase("Dialogue")) {
        int start = columns.indexOf("start");
        int end = columns.indexOf("end");
        int textIndex = columns.indexOf("text");
        if (start < 0 || end < 0 || textIndex < 0) {
          throw new SubtitleDecoderException("Format line lacks Start, End or Text");
        }
        // The text is the last column and may itself hold commas.
        String[] values = field[1].split(",", columns.size());
        if (values.length < columns.size()) continue;
        Matcher startTime = TIME.matcher(values[start].trim());
        Matcher endTime = TIME.matcher(values[end].trim());
        String text = values[textIndex].replaceAll("\\{[^}]*\\}", "").replace("\\N", "\n")
            .replace("\\n", "\n").replace("\\h", "\u00A0");
        if (!startTime.matches() || !endTime.matches() || text.trim().isEmpty()) continue;
        spans.add(new long[] {timeUs(startTime), timeUs(endTime)});
        texts.add(text);
      }
    }
    return CueSubtitle.fromCues(spans, texts);
  }

  private static List<String> columns(String format) {
    return Arrays.asList(AppUtils.toLowerCaseInvariant(format).trim().split("\\s*,\\s*"));
  }

  /** H:MM:SS.cc (centiseconds) in microseconds. */
  private static long timeUs(Matcher matcher) {
    long seconds = Long.parseLong(matcher.group(1)) * 3600L
        + Long.parseLong(matcher.group(2)) * 60L + Long.parseLong(matcher.group(3));
    return (seconds * 100L + Long.parseLong(matcher.group(4))) * 10000L;
  }
}
