package subtitle;

import app.files2.AppUtils;

import java.util.Arrays;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import srt.SrtSubtitleDecoder;
import ssa.SsaSubtitleDecoder;
import vtt.VttSubtitleDecoder;

public abstract class SubtitleDecoder {
   /**
    * Maps a MIME type to its decoder; any type other than these three throws
    * IllegalArgumentException.
    */
   protected static SubtitleDecoder createDecoder(String mimeType) {
     switch (mimeType) {
       case "application/x-subrip":
         return new SrtSubtitleDecoder();
       case "text/vtt":
         return new VttSubtitleDecoder();
       case "text/x-ssa":
         return new SsaSubtitleDecoder(null);
       default:
         throw new IllegalArgumentException("Attempted to create decoder for unsupported format");
     }
  }

  /**
   * Decodes the whole array without reset; a SubtitleDecoderException yields null, so callers must
   * check for null.
   */
  protected final Subtitle decode(byte[] data) {
    try {
      return decodeInternal(data, data.length, false);
    } catch (SubtitleDecoderException e) {
      return null;
    }
  }

  protected abstract Subtitle decodeInternal(byte[] data, int size, boolean reset)
      throws SubtitleDecoderException;

  /** The first size bytes of data as UTF-8 text lines, without a byte order mark. */
  protected static String[] lines(byte[] data, int size) {
    return AppUtils.splitKeepEmpty(
        AppUtils.bytesToUtf8(Arrays.copyOf(data, size)).replace("\uFEFF", ""), "\r\n|\r|\n");
  }

  /**
   * Hands each cue block from line start on to cue: the matched timing line and the text lines
   * after it up to a blank line, joined by "\n". Lines outside a block (ids, notes, stray text)
   * are skipped.
   */
  protected static void forEachCue(String[] lines, int start, Pattern timing,
      BiConsumer<Matcher, String> cue) {
    for (int i = start; i < lines.length; i++) {
      Matcher matcher = timing.matcher(lines[i]);
      if (!matcher.find()) continue;
      StringBuilder text = new StringBuilder();
      while (i + 1 < lines.length && !lines[i + 1].trim().isEmpty()) {
        text.append(text.length() == 0 ? "" : "\n").append(lines[++i]);
      }
      cue.accept(matcher, text.toString());
    }
  }

}
