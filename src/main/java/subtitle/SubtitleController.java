/*
 * Loads a subtitle file in the background, decodes it and keeps the displayed cues in step with
 * playback. load starts a LoadTask that reads, re-encodes and decodes the file, stores the result
 * in subtitles and posts finishLoad to the handler, which reports to the Listener. While started,
 * run ticks every 10 ms on the handler, extrapolating the last position given to setPosition with
 * the wall clock and passing it, shifted by the delay, to updateCues. seek, setDelay and
 * refreshCues update at once; nextCue, findAdjacentCue and getCueList navigate the decoded events
 * from the last evaluated position.
 */
package subtitle;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import app.files2.AppUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import android.icu.text.CharsetDetector;
import android.icu.text.CharsetMatch;
import java.util.Objects;
import org.apache.commons.io.FilenameUtils;
import vtt.VttSubtitle;

public class SubtitleController implements Handler.Callback, Runnable {
  /**
   * Sentinel for no cue: SubtitleInfo.update sets index to it and label to null.
   */
  private static final long INDEX_UNKNOWN = -1L;

  private final Handler handler;

  /**
   * Written by the load task's background thread and read on the handler thread, hence volatile;
   * null until a load decodes, and again after release.
   */
  private volatile Subtitle subtitles;

  private final Listener listener;

  private LoadTask loadTask;

  /**
   * Microseconds with inverted sign, e.g. setDelay(2000) (milliseconds) stores -2,000,000.
   */
  private long delay = 0L;

  /**
   * Playback time in microseconds with the delay applied; negative while the delay puts it before
   * the start.
   */
  private long currentTime;
  /**
   * Time last evaluated by updateCues or refreshCues; nextCue and findAdjacentCue search from it.
   */
  private long lastPosition;

  /**
   * Clock anchor for elapsedMillis: the millisecond position last anchored, with lastClock the
   * wall time then; zero forces a re-anchor on the next tick.
   */
  private long seekBase;
  private long lastClock;

  private boolean running;

  private long basePosition;

  private boolean seeking;

  private SubtitleInfo info = new SubtitleInfo();

  /**
   * One shared instance is returned and overwritten by every update call.
   */
  public class SubtitleInfo {
    public long index;
    public String label;

    public SubtitleInfo update(long position) {
      String label = null;
      if (position != INDEX_UNKNOWN) {
        // Undoes the delay to give milliseconds, plus one: an event at 8,000,001 µs with delay
        // -2,000,000 gives 10,000,001 / 1000 + 1 = 10001.
        index = ((position + (delay * -1L)) / 1000L) + 1L;
        // Events count two per page: getIndexAfter returning 5 gives page 3, shown as "3/"
        // followed by pageCount.
        double page = subtitles.getIndexAfter(position);
        label = ((int) Math.ceil(page / 2.0d)) + "/" + pageCount;
      } else {
        index = INDEX_UNKNOWN;
      }
      this.label = label;
      return this;
    }
  }

  /**
   * Set by finishLoad to ceil(eventCount / 2), so 5 events give 3.
   */
  private int pageCount;
  /**
   * Shared with the caller; while false, finishLoad drops a finished load without calling the
   * listener.
   */
  private AtomicBoolean enabled;

  private static class LoadTask extends AsyncTask<File, Void, Void> {
    private WeakReference<SubtitleController> owner;

    LoadTask(SubtitleController controller) {
      owner = new WeakReference<>(controller);
    }

    @Override
    protected Void doInBackground(File... params) {
      Process.setThreadPriority(9);
      SubtitleController owner = this.owner.get();
      // Cancellation is checked between stages; once cancelled, nothing is posted to the listener.
      if (isCancelled()) return null;
      File file = params[0];
      File cache = params[1];
      int len = (int) file.length();

      byte[] subData = new byte[len];
      try (BufferedInputStream fis = new BufferedInputStream(new FileInputStream(file))) {
        fis.read(subData, 0, len);
      } catch (IOException e) {
        // A file that can't be read is reported as not loaded, as load does for a missing one.
        owner.handler.post(() -> owner.listener.onLoaded(false, cache));
        return null;
      }
      if (isCancelled()) return null;

      // convert encoding
      String text;
      // ICU guesses the charset from the raw bytes; the text is re-encoded with the default
      // charset (UTF-8 on Android), which SubtitleDecoder.lines reads as UTF-8, and if getString
      // fails the raw bytes are kept.
      CharsetDetector detector = new CharsetDetector();
      detector.setText(subData);
      CharsetMatch encoding = detector.detect();

      if (isCancelled()) return null;
      try {
        text = encoding.getString();
        subData = text.getBytes();
      } catch (final IOException ignored) {
      }

      if (isCancelled()) return null;
      // The extension picks the decoder case-insensitively: "a.ASS" gives SSA, "a.vtt" WebVTT, and
      // anything else, including no extension, SubRip.
      String extension = FilenameUtils.getExtension(file.getName());
      String mimeType = extension.matches("(?i:ass|ssa)") ? "text/x-ssa"
              : (extension.matches("(?i:vtt)") ? "text/vtt" : "application/x-subrip");

      if (isCancelled()) return null;

      SubtitleDecoder decoder = SubtitleDecoder.createDecoder(mimeType);

      // Assigned from the background thread; a decode failure leaves null, which finishLoad
      // reports as not loaded.
      owner.subtitles = decoder.decode(subData);
      if (isCancelled()) return null;
      owner.handler.post(() -> {
        finishLoad(owner, cache);
      });
      return null;
    }

    private static void finishLoad(SubtitleController owner, File cache) {
      if (!owner.enabled.get()) {
        return;
      }
      if (owner.subtitles != null) {
        if (owner.subtitles.getEventCount() != 0) {
          owner.pageCount = (int) Math.ceil(owner.subtitles.getEventCount() / 2.0d);
          owner.listener.onLoaded(true, cache);
        } else {
          owner.listener.onLoaded(false, cache);
          owner.pageCount = 0;
        }
      } else {
        owner.listener.onLoaded(false, cache);
      }
    }

    @Override
    protected void onPostExecute(Void p) {
      owner.get().loadTask = null;
    }
  }

  public interface Listener {
    void onCues(List<SubtitleCue> cues);
    void onLoaded(boolean result, File cacheFile);
    void onCuesReset();
  }

  public SubtitleController(Listener listener, Looper looper, AtomicBoolean enabled) {
    this.enabled = enabled;
    this.listener = Objects.requireNonNull(listener);
    // Ticks and load results go through this handler, so start, stop and load need a non-null
    // looper.
    handler = looper == null ? null : new Handler(looper, this);
  }

  private void dispatchCues(List<SubtitleCue> cues) {
    listener.onCues(cues);
  }

  public void refreshCues() {
    // Shows the cues active at currentTime; with no subtitles it clears them, and with a negative
    // time it leaves the display as it is.
    if (currentTime >= 0L && subtitles != null) {
      lastPosition = currentTime;
      dispatchCues(subtitles.getCuesAt(lastPosition));
    } else {
      if (subtitles == null) {
        clearCues();
      }
    }
  }

  private long elapsedMillis() {
    long base = basePosition;
    // Re-anchors when the reported position changed or the anchor was reset, otherwise adds wall
    // time since the anchor: setPosition(5000) anchors at 5000, and a tick 250 ms later gives
    // 5250.
    if (seekBase != base || seekBase == 0L) {
      seekBase = base;
      lastClock = System.currentTimeMillis();
    } else {
      long clock = System.currentTimeMillis();
      base = base + (clock - lastClock);
    }
    return base;
  }

  private void onCuesReceived(List<SubtitleCue> cues) {
    listener.onCues(cues);
  }

  private void updateCues(long delta, boolean force) {
    // delta is in microseconds; a 10 s position with a 2000 ms delay gives 8,000,000.
    currentTime = delta + this.delay;
    if (currentTime >= 0L && subtitles != null) {
      // Without force, a backward move with no delay is skipped and lastPosition stays as it was.
      if (force
              || lastPosition <= currentTime
              || this.delay != 0L) {
        // When the decoder reports a change, the whole cue list is dispatched, not only the active
        // cues.
        if (subtitles.needsUpdate(currentTime)) {
          dispatchCues(subtitles.getAllCues());
        }
        lastPosition = currentTime;
      }
    } else {
      lastPosition = currentTime;
    }
  }

  @Override
  public boolean handleMessage(Message msg) {
    // Only message 0, carrying a cue list, is handled; any other code throws.
    switch (msg.what) {
      case 0:
        onCuesReceived((List<SubtitleCue>) msg.obj);
        return true;
      default:
        throw new IllegalStateException();
    }
  }

  public void cancelLoad() {
    // Cancels with interrupt unless the task is already cancelled and no longer running.
    if (loadTask != null &&
        (!loadTask.isCancelled() || loadTask.getStatus() == AsyncTask.Status.RUNNING)) {
      loadTask.cancel(true);
    }
  }

  public void clearCues() {
    dispatchCues(Collections.<SubtitleCue>emptyList());
  }

  public void release() {
    // Afterwards the lookups report unknown and getCueList returns null.
    subtitles = null;
  }

  public List<SubtitleCue2> getCueList() {
    // Flattens events into SubtitleCue2 rows; null when nothing is loaded or there are no events.
    if (subtitles == null || subtitles.getEventCount() <= 0) return null;
    List<SubtitleCue> cues = null;
    List<SubtitleCue2> result = new ArrayList<>();
    for (int i = 0; i < subtitles.getEventCount(); i++) {
      // WebVTT takes the cues active 1 µs after each event time; other formats use the event's own
      // cue and skip a null one.
      if (subtitles instanceof VttSubtitle) {
        cues = subtitles.getCuesAt(subtitles.getEventTime(i) + 1L);
      } else {
        if (cues == null)
          cues = new ArrayList<>();
        else
          cues.clear();
        SubtitleCue cue = subtitles.getCue(i);

        if (cue != null) {
          cues.add(cue);
        }
      }
      if (cues.size() > 0) {
        String itemName;
        long itemTime;

        if (result.size() > 0) {
          int lastResultItemIndex = result.size() - 1;
          for (SubtitleCue cue : cues) {
            itemName = cue.text.toString();
            // Microseconds to milliseconds: 1,500,000 gives a label for 1500 and a stored time of
            // 1501.
            itemTime = subtitles.getEventTime(i) / 1000L;
            String newTime = AppUtils.formatTime(itemTime);
            itemTime++;
            boolean found = false;
            // Skips a cue whose text and stored time match the last row from earlier events or a
            // row already added for this event.
            for (int ii = lastResultItemIndex; ii < result.size(); ii++) {
              if (result.get(ii).getText().equals(itemName) && result.get(ii).getTime() == itemTime) {
                found = true;
                break;
              }
            }
            if (!found)
              result.add(new SubtitleCue2(newTime, itemTime, itemName));
          }
        } else {
          for (SubtitleCue cue : cues) {
            itemName = cue.text.toString();
            itemTime = subtitles.getEventTime(i) / 1000L;
            String newTime = AppUtils.formatTime(itemTime);
            result.add(new SubtitleCue2(newTime, itemTime + 1L, itemName));
          }
        }


      }
    }
    return result;
  }

  public SubtitleInfo nextCue() {
    if (subtitles == null) return info.update(INDEX_UNKNOWN);
    // Scans forward from the first event after lastPosition for one with a cue and reports its
    // time plus 1 µs, so the lookup lands inside that event.
    int index = subtitles.getIndexAfter(lastPosition);
    if (index != -1) {
      boolean isGroup = subtitles instanceof VttSubtitle;
      long time = 0L;
      for (int i = index; i < subtitles.getEventCount(); i++) {
        if (isGroup) {
          time = subtitles.getEventTime(i) + 1L;
          if (subtitles.getCuesAt(time).size() != 0)
            return info.update(time);
        } else {
          if (subtitles.getCue(i) != null) {
            time = subtitles.getEventTime(i) + 1L;
            return info.update(time);
          }
        }
      }
    }
    return info.update(INDEX_UNKNOWN);
  }

  public SubtitleInfo findAdjacentCue(boolean next) {
    if (subtitles == null) return info.update(INDEX_UNKNOWN);
    int index = subtitles.getIndexBefore(lastPosition);
    if (index != -1) {
      boolean isGroup = subtitles instanceof VttSubtitle;
      long time = 0L;
      // Odd indices move to the even one of their pair, and previous then steps back a pair: from
      // index 4, next scans from 4 and previous from 2; from index 1, previous scans from 0.
      if (index % 2 != 0) {
        if (next) index--; else index++;
      }
      if (!next) {
        if (index >= 2)
          index -= 2;
        else
          index = 0;
      }
      for (int i = index; i >= 0; i--) {
        if (isGroup) {
          time = subtitles.getEventTime(i) + 1L;
          if (subtitles.getCuesAt(time).size() != 0)
            return info.update(time);
        } else {
          if (subtitles.getCue(i) != null) {
            time = subtitles.getEventTime(i) + 1L;
            return info.update(time);
          }
        }
      }
    }
    return info.update(INDEX_UNKNOWN);
  }

  public long getDelay() {
    return delay;
  }

  public void setDelay(long delayMs) {
    // Milliseconds to microseconds with the sign flipped; getDelay returns this stored value.
    // currentTime already holds the old delay: swap it for the new one.
    long delay = delayMs * -1L * 1000L;
    currentTime += delay - this.delay;
    this.delay = delay;
    // Redisplays at the shifted time at once, even while stopped.
    refreshCues();
  }

  @Override
  public void run() {
    // Ticks only while started and not inside seek; otherwise the loop ends and the anchor is
    // reset.
    if (running && !seeking) {
      updateCues(elapsedMillis() * 1000L, false);
      handler.postDelayed(this, 10L);
    } else {
      seekBase = 0L;
    }
  }

  public void start() {
    running = true;
    // Removing pending ticks first keeps repeated start calls from running two loops.
    handler.removeCallbacks(this);
    handler.post(this);
  }

  public void seek(long position) {
    seeking = true;
    long positionUs = position * 1000L; //to microseconds
    if (running) {
      // While running, re-anchors the clock at the seek target so later ticks extrapolate from it;
      // force makes a backward seek update as well.
      seekBase = position;
      lastClock = System.currentTimeMillis();
    } else {
      seekBase = 0L;
    }
    updateCues(positionUs, true);
    seeking = false;
  }

  public void setPosition(long position) {
    this.basePosition = position;
  }

  public boolean isLoading() {
    // A task that is still pending counts as not loading.
    return loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING;
  }

  public void stop() {
    running = false;
    handler.removeCallbacks(this);
    // Drops the pending tick and resets the anchor so the next start re-anchors.
    seekBase = 0L;
  }

  public void load(File f, File cache) {
    // A missing file is reported at once on the caller's thread, and the current subtitles are
    // kept.
    if (!f.exists()) {
      listener.onLoaded(false, cache);
      return;
    }

    listener.onCuesReset();
    cancelLoad();
    listener.onCuesReset();
    loadTask = new LoadTask(this);
    loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, f, cache);
  }
}
