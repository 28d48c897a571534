package subtitle;

import android.graphics.Bitmap;
import android.text.Layout;

/**
 * One cue as SubtitleRenderer draws it. An unset dimension is Float.MIN_VALUE, an unset type
 * Integer.MIN_VALUE; anchors are 0 start, 1 middle, 2 end.
 */
public class SubtitleCue {
  public final CharSequence text;
  /** Null means centred. */
  public final Layout.Alignment alignment;
  public final Bitmap bitmap = null;
  /** Fraction of the height (verticalMode 0) or a line number (verticalMode 1). */
  public final float verticalFraction;
  public final int verticalMode;
  public final int verticalAnchor;
  public final float horizontalFraction;
  public final int horizontalAnchor;
  public final float maxWidthFraction;
  public final float spacingFraction = Float.MIN_VALUE;
  public final boolean useCueColor = false;
  public final int cueColor = 0;

  public SubtitleCue(CharSequence text) {
    this(text, null, Float.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Float.MIN_VALUE,
        Integer.MIN_VALUE, Float.MIN_VALUE);
  }

  public SubtitleCue(CharSequence text, Layout.Alignment alignment, float verticalFraction,
                     int verticalMode, int verticalAnchor, float horizontalFraction,
                     int horizontalAnchor, float maxWidthFraction) {
    this.text = text;
    this.alignment = alignment;
    this.verticalFraction = verticalFraction;
    this.verticalMode = verticalMode;
    this.verticalAnchor = verticalAnchor;
    this.horizontalFraction = horizontalFraction;
    this.horizontalAnchor = horizontalAnchor;
    this.maxWidthFraction = maxWidthFraction;
  }
}
