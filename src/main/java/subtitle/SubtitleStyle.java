/*
 * Colors, edge settings and typeface for drawing subtitles; DEFAULT gives white text and edges on
 * black, a transparent window, edge type 0 and a null typeface.
 */
package subtitle;

import android.graphics.Color;
import android.graphics.Typeface;

public final class SubtitleStyle {

  /**
   * Foreground, edge and typeface fields stay writable, so a change to DEFAULT reaches every user
   * of it.
   */
  public static final SubtitleStyle DEFAULT = new SubtitleStyle(
      Color.WHITE, Color.BLACK, Color.TRANSPARENT, 0, Color.WHITE, null);

  public int foregroundColor;
  public final int backgroundColor;
  public final int windowColor;
  public int edgeType;
  public int edgeColor;
  public Typeface typeface;

  public SubtitleStyle(int foregroundColor, int backgroundColor,
                       int windowColor, int edgeType, int edgeColor, Typeface typeface) {
    this.foregroundColor = foregroundColor;
    this.backgroundColor = backgroundColor;
    this.windowColor = windowColor;
    this.edgeType = edgeType;
    this.edgeColor = edgeColor;
    this.typeface = typeface;
  }
}
