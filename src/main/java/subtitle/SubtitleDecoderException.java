/*
 * Checked decoding failure with a message; SubtitleDecoder.decode turns it into a null result.
 */
package subtitle;

public class SubtitleDecoderException extends Exception {
  public SubtitleDecoderException(String message) {
    super(message);
  }
}
