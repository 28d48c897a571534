package span;

import android.text.TextPaint;
import android.text.style.UnderlineSpan;

/**
 * Marks a word of a subtitle line for dictionary look-up without drawing an underline.
 */
public class NoUnderlineSpan extends UnderlineSpan {
  @Override
  public void updateDrawState(TextPaint ds) {
    ds.setUnderlineText(false);
  }
}
