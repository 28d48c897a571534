package subtitle;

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

}
