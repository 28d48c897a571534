package com.quadelix.lplayer.ui;

/**
 * Playback control surface that reports position changes to listeners.
 */
public interface PlaybackController {

    /**
     * Every callback receives the controller and the current position.
     */
    interface PlaybackListener {
        void onPlay(PlaybackController controller, long position);
        void onPause(PlaybackController controller, long position);
        void onSeek(PlaybackController controller, long position, boolean fromUser);
    }


}
