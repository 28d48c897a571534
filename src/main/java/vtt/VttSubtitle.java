package vtt;

import android.text.SpannableStringBuilder;

import app.files2.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import subtitle.CueSubtitle;
import subtitle.SubtitleCue;

/**
 * WebVTT cues may overlap: the events are every start and end in order, and the cues at a time
 * are all those running then.
 */
public class VttSubtitle extends CueSubtitle {
  private final List<SubtitleCue> cueList;
  private final List<long[]> spans;

  VttSubtitle(List<SubtitleCue> cueList, List<long[]> spans) {
    super(sortedTimes(spans), new SubtitleCue[spans.size() * 2]);
    this.cueList = cueList;
    this.spans = spans;
    for (int i = 0; i < spans.size(); i++) {
      int index = AppUtils.lowerBoundIndex(times, spans.get(i)[0], true, false);
      while (cues[index] != null) index++;
      cues[index] = cueList.get(i);
    }
  }

  private static long[] sortedTimes(List<long[]> spans) {
    long[] times = new long[spans.size() * 2];
    for (int i = 0; i < spans.size(); i++) {
      times[i * 2] = spans.get(i)[0];
      times[i * 2 + 1] = spans.get(i)[1];
    }
    Arrays.sort(times);
    return times;
  }

  /**
   * Cues running at the time. Those without a line or position are joined into one, first, as
   * the view draws every cue in the same place.
   */
  @Override
  protected List<SubtitleCue> cuesAt(long timeUs) {
    List<SubtitleCue> result = new ArrayList<>();
    SubtitleCue plain = null;
    for (int i = 0; i < spans.size(); i++) {
      if (spans.get(i)[0] > timeUs || timeUs >= spans.get(i)[1]) continue;
      SubtitleCue cue = cueList.get(i);
      if (cue.verticalFraction != Float.MIN_VALUE || cue.horizontalFraction != Float.MIN_VALUE) {
        result.add(cue);
      } else if (plain == null) {
        plain = cue;
      } else {
        plain = new SubtitleCue(new SpannableStringBuilder(plain.text).append('\n').append(cue.text));
      }
    }
    if (plain != null) result.add(0, plain);
    return result;
  }
}
