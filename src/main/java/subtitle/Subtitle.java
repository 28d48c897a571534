/*
 * Read-only view of decoded cues: events are indexed in time order, and callers look cues up by
 * index or by microsecond time.
 */
package subtitle;

import java.util.List;

public interface Subtitle {
  int getEventCount();

  List<SubtitleCue> getCuesAt(long timeUs);
  SubtitleCue getCue(int index);

  List<SubtitleCue> getAllCues();
  long getEventTime(int index);

  int getIndexAfter(long timeUs);
  int getIndexBefore(long timeUs);

  boolean needsUpdate(long timeUs);
}
