/*
 * Takes the playback position and duration, and reports scrub start, move and stop to one
 * listener, each with itself and a position, plus a cancel flag on stop.
 */
package com.quadelix.lplayer.ui;

public interface PlaybackController {

    void setListener(PlaybackListener listener);

    void setPosition(long position);

    void setDuration(long duration);

    interface PlaybackListener {
        void onScrubStart(PlaybackController controller, long position);
        void onScrubMove(PlaybackController controller, long position);
        void onScrubStop(PlaybackController controller, long position, boolean canceled);
    }


}
