package subtitle;

import android.text.SpannableStringBuilder;

import app.files2.AppUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Events at ascending times (µs) with the cue that starts at each, null where one ends. Built by
 * {@link #fromCues} it pairs them as SubtitleController pages: event 2k starts cue k, 2k+1 ends it.
 */
public class CueSubtitle implements Subtitle {
  protected final long[] times;
  protected final SubtitleCue[] cues;
  private int lastIndex = Integer.MIN_VALUE;
  private List<SubtitleCue> current = Collections.emptyList();

  protected CueSubtitle(long[] times, SubtitleCue[] cues) {
    this.times = times;
    this.cues = cues;
  }

  /**
   * Sorts {start, end} spans by start, joins texts that start together with a line break and
   * ends each cue at the latest when the next one starts.
   */
  public static CueSubtitle fromCues(List<long[]> spans, List<CharSequence> texts) {
    TreeMap<Long, SpannableStringBuilder> byStart = new TreeMap<>();
    TreeMap<Long, Long> ends = new TreeMap<>();
    for (int i = 0; i < spans.size(); i++) {
      long start = spans.get(i)[0];
      SpannableStringBuilder text = byStart.get(start);
      if (text == null) {
        byStart.put(start, new SpannableStringBuilder(texts.get(i)));
      } else {
        text.append('\n').append(texts.get(i));
      }
      ends.merge(start, spans.get(i)[1], Math::max);
    }
    long[] times = new long[byStart.size() * 2];
    SubtitleCue[] cues = new SubtitleCue[times.length];
    int i = 0;
    for (Map.Entry<Long, SpannableStringBuilder> entry : byStart.entrySet()) {
      Long next = byStart.higherKey(entry.getKey());
      long end = ends.get(entry.getKey());
      times[i] = entry.getKey();
      times[i + 1] = Math.max(times[i], next == null ? end : Math.min(end, next));
      cues[i] = new SubtitleCue(entry.getValue());
      i += 2;
    }
    return new CueSubtitle(times, cues);
  }

  @Override
  public int getEventCount() {
    return times.length;
  }

  @Override
  public long getEventTime(int index) {
    return times[index];
  }

  @Override
  public SubtitleCue getCue(int index) {
    return cues[index];
  }

  /**
   * A query from outside needsUpdate (a refresh, the cue list) makes the next needsUpdate report a
   * change, so what was shown meanwhile is replaced.
   */
  @Override
  public final List<SubtitleCue> getCuesAt(long timeUs) {
    lastIndex = Integer.MIN_VALUE;
    return cuesAt(timeUs);
  }

  protected List<SubtitleCue> cuesAt(long timeUs) {
    int index = getIndexBefore(timeUs);
    return index == -1 || cues[index] == null
        ? Collections.emptyList() : Collections.singletonList(cues[index]);
  }

  @Override
  public int getIndexAfter(long timeUs) {
    int index = AppUtils.upperBoundIndex(times, timeUs, false, false);
    return index < times.length ? index : -1;
  }

  /** Last event at or before the time, -1 if none. */
  @Override
  public int getIndexBefore(long timeUs) {
    return AppUtils.upperBoundIndex(times, timeUs, false, false) - 1;
  }

  /** Keeps the cues at the time for getAllCues when the time has passed another event. */
  @Override
  public boolean needsUpdate(long timeUs) {
    int index = getIndexBefore(timeUs);
    if (index == lastIndex) return false;
    current = getCuesAt(timeUs);
    lastIndex = index;
    return true;
  }

  @Override
  public List<SubtitleCue> getAllCues() {
    return current;
  }
}
