package subtitle;

/**
 * Row of the cue list: time label, start in milliseconds plus one, and plain text.
 */
public class SubtitleCue2 {
  private final String timeLabel;
  private final long time;
  private final String text;

  public SubtitleCue2(String timeLabel, long time, String text) {
    this.timeLabel = timeLabel;
    this.time = time;
    this.text = text;
  }

  public String getTimeLabel() {
    return timeLabel;
  }

  public long getTime() {
    return time;
  }

  public long getStartTime() {
    return time;
  }

  public String getText() {
    return text;
  }
}
