package com.quadelix.lplayer

import android.content.BroadcastReceiver
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import base.BaseActivity
import billing.DonateDialogFragment
import common.AppSettings
import app.files2.AppUtils
import app.files2.FileNavigator
import ads.AdController
import app.databinding.PlayerBinding
import app.media.MediaInfo
import app.media.VideoRepository
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.interfaces.IMedia
import org.videolan.libvlc.util.DisplayManager
import subtitle.SubtitleController
import subtitle.SubtitleTrack

// This file shows one part of the ActivityPlayer class: the handling of media player events,
// which updates the player controls, the subtitle renderers and the track selection.
// Members used here but declared in other parts of the class:
//   private fun setToolbarTitle(title: String)
//   private fun showControls(activity: ActivityPlayer)
//   private fun clickNextButton(activity: ActivityPlayer)
//   private fun refreshControls(activity: ActivityPlayer)
//   private fun <T> addMediaFiles(files: List<T>, first: Boolean, second: Boolean, third: Boolean)
//   private fun updatePlayPauseButtons()
//   private fun advanceTrack()
//   private fun restartProgressUpdates()
//   private fun shouldShowAd(): Boolean
//   private fun seekTo(position: Long, first: Boolean, second: Boolean, vararg extra: Long)
//   private fun selectAudioTrack(descriptions: Array<MediaPlayer.TrackDescription>)
//   private fun applyAutoRotation(landscape: Boolean)
//   private fun setMainButtonsEnabled(enabled: Boolean)
//   private fun setSeekButtonsEnabled(enabled: Boolean)
//   private fun setSubtitleButtonsEnabled(enabled: Boolean)
//   private fun selectPreferredSubtitle()
//   private fun selectTextTrack(index: Int, first: Boolean, second: Boolean)
class ActivityPlayer : BaseActivity(), View.OnClickListener, MediaPlayer.EventListener, DonateDialogFragment.InteractionListener {

    companion object {

        /**
         * The delay in milliseconds before moving to the next item after a playback error.
         */
        private const val CONTROL_SHOW_TIMER: Long = 2000L
    }

    private lateinit var binding: PlayerBinding

    private var displayManager: DisplayManager? = null
    private var volumeReceiver: BroadcastReceiver? = null

    private val eventSource: FileNavigator = FileNavigator()

    private var allowMultiple = false

    private lateinit var mDataBaseLab: VideoRepository

    private var currentMedia: MediaInfo? = null

    private var startTime = System.currentTimeMillis()

    private val playlist = ArrayList<SubtitleTrack>()

    private var busy: Boolean = false

    private var lastState = 0
    /**
     * -1 means no track is selected, matching the reset used when no tracks are saved.
     */
    private var selectedTrack = -1

    private var controlsVisible = false
    private var locked = false

    private var playButton: ImageButton? = null
    private var btnPlay: ImageButton? = null

    private var btnScreenRotation: ImageButton? = null

    private var autoPlay = false

    private var adController: AdController? = null
    private var adRunnable: Runnable? = null

    private var autoHideTask: Runnable? = null

    private var isAdShowing = false

    private lateinit var mVlcPlayer: MediaPlayer
    private lateinit var mTextRenderer: SubtitleController
    private lateinit var mTextRendererSec: SubtitleController
    private lateinit var mSLoad: SLoad

    override fun onEvent(event: MediaPlayer.Event) {
        when (event.type) {
            MediaPlayer.Event.MediaChanged -> {
                setMainButtonsEnabled(true)
                mTextRenderer.stop()
                mTextRendererSec.stop()
                currentMedia?.let { m ->
                    setToolbarTitle(m.file.name)
                    if (!m.isFileBased || m.file.exists()) {
                        AppSettings.pathVideoFile = m.uri.toString()
                    }
                }
                // Marks that the next Playing event must apply this item's stored state; that
                // branch clears the flag, so the state is applied once per media change.
                isAdShowing = true
                setSubtitleButtonsEnabled(false)
            }
            MediaPlayer.Event.ESSelected -> if (event.esChangedType == IMedia.Track.Type.Video) {
                val track = mVlcPlayer.currentVideoTrack ?: return
                val media = currentMedia ?: return

                if (!media.orientationSet) {
                    // Landscape is chosen only when the frame is at least as wide as it is tall
                    // and neither orientation value excludes it. orientationSet limits this to
                    // once per item.
                    if (track.width >= track.height && track.orientation != 6 && media.orientation != 5)
                        applyAutoRotation(true)
                    else
                        applyAutoRotation(false)
                    media.orientationSet = true
                }
                // The size and rotation are written only when they differ from the stored values,
                // which avoids redundant writes on every video track selection.
                if (media.videoWidth != track.width || media.videoHeight != track.height) {
                    mDataBaseLab.setVideoSize(track.width, track.height)
                }
                if (media.orientation != track.orientation) {
                    mDataBaseLab.rotation = track.orientation
                }
            }
            MediaPlayer.Event.Playing -> {
                if (locked)
                    locked = false

                // Hide progress bar
                if (binding.pbHeaderProgress.visibility == View.VISIBLE)
                    binding.pbHeaderProgress.visibility = View.GONE

                // Hide UI if playing started
                if (binding.nonPlayable.visibility == View.VISIBLE)
                    binding.nonPlayable.visibility = View.GONE

                // Change play icon on button
                updatePlayPauseButtons()

                // Disable sleeping screen mode
                window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

                // Apply the stored state once after the media has changed
                if (isAdShowing) {
                    isAdShowing = false
                    // Without a current item this returns early, which also skips starting the
                    // renderers and restarting progress updates below.
                    val media = currentMedia ?: return

                    // On first load, both renderers, the subtitle playlist and both views are
                    // emptied before tracks are rebuilt, so nothing from the previous item
                    // remains.
                    if (!media.isLoaded) {
                        mTextRenderer.release()
                        mTextRendererSec.release()

                        mTextRenderer.stop()
                        mTextRendererSec.stop()

                        mTextRenderer.clearCues()
                        mTextRendererSec.clearCues()

                        playlist.clear()

                        binding.subView.reset()
                        binding.subSecView.reset()

                        if (media.hasSavedTracks()) {
                            lastState = media.savedState()
                            selectedTrack = media.savedTrack()

                            if (media.isFileBased) mSLoad.setMediaFile(media.file)
                            // The playlist keeps a fixed order: embedded tracks first, then local
                            // tracks, which exist only for file-based media.
                            playlist.addAll(mSLoad.embeddedTracks)
                            if (media.isFileBased) playlist.addAll(mSLoad.localTracks)

                            val extraFiles = media.extraFiles
                            if (extraFiles != null) addMediaFiles(extraFiles, false, false, false)

                            seekTo(media.currentPosition(), false, false)

                            mVlcPlayer.audioTracks?.let { audioTracks ->
                                if (!media.hasAudioChoice()) {
                                    selectAudioTrack(audioTracks)
                                    selectPreferredSubtitle()

                                    mDataBaseLab.isPlayed = true
                                    mDataBaseLab.selectAudioTrack(audioTracks, mVlcPlayer.audioTrack)
                                } else {
                                    // select last played audio track
                                    if (mVlcPlayer.audioTracksCount > media.audioTrackIndex()) {
                                        mVlcPlayer.audioTrack = audioTracks[media.audioTrackIndex()].id
                                    } else {
                                        mDataBaseLab.selectAudioTrack(audioTracks, mVlcPlayer.audioTrack)
                                    }
                                }
                            }
                        } else {
                            // Without saved tracks, the defaults are state 0 and track -1.
                            lastState = 0
                            selectedTrack = -1

                            if (media.isFileBased) mSLoad.setMediaFile(media.file)
                            playlist.addAll(mSLoad.embeddedTracks)
                            if (media.isFileBased) playlist.addAll(mSLoad.localTracks)

                            // set tracks are loaded
                            media.tracksLoaded = true

                            seekTo(media.currentPosition(), false, false)

                            mVlcPlayer.audioTracks?.let { audioTracks ->
                                if (!media.hasAudioChoice()) {
                                    selectAudioTrack(audioTracks)
                                    selectPreferredSubtitle()
                                    mDataBaseLab.isPlayed = true
                                }

                                mDataBaseLab.selectAudioTrack(audioTracks, mVlcPlayer.audioTrack)
                            }
                        }
                        // The saved state and selected track are applied in both branches; the two
                        // calls differ only in their third argument.
                        selectTextTrack(lastState, false, false)
                        selectTextTrack(selectedTrack, false, true)

                        if (media.isFileBased) mSLoad.load(media)

                        media.tracksApplied = true
                    } else {
                        seekTo(media.currentPosition(), false, false)

                        mVlcPlayer.audioTracks?.let { audioTracks ->
                            // select last played audio track
                            if (mVlcPlayer.audioTracksCount > media.audioTrackIndex()) {
                                mVlcPlayer.audioTrack = audioTracks[media.audioTrackIndex()].id
                            } else {
                                mDataBaseLab.selectAudioTrack(audioTracks, mVlcPlayer.audioTrack)
                            }
                        }

                        selectTextTrack(lastState, false, false)
                        selectTextTrack(selectedTrack, false, true)

                        if (media.isFileBased) mSLoad.load(media)
                    }

                    if (media.audioDelay() != 0L)
                        // The player delay is 1000 times the stored value (libVLC takes
                        // microseconds here), so a stored 250 becomes 250000. A stored zero leaves
                        // the player's delay untouched.
                        mVlcPlayer.audioDelay = 1000 * media.audioDelay()

                    // The subtitle delay is passed to the player only when a subtitle track is
                    // selected; -1 means none.
                    if (mVlcPlayer.spuTrack != -1) {
                        mVlcPlayer.spuDelay = 1000 * media.subtitleDelay()
                    }

                    mTextRenderer.delay = media.subtitleDelay()
                    mTextRendererSec.delay = media.subtitleDelay()

                    // The rate is stored as a percentage, so 150 becomes 1.5f. It is written only
                    // when it differs from the current rate.
                    if (mVlcPlayer.rate != (media.playbackRate() / 100.0f))
                        mVlcPlayer.rate = media.playbackRate() / 100.0f
                }

                // Start rendering subtitles
                mTextRenderer.start()
                mTextRendererSec.start()

                // Keep hidden subtitles
                val media = currentMedia ?: return
                if ((!media.isAudioOnly)) {
                    // Subtitles shown during a pause are hidden again on resume. The
                    // Paused/Stopped branch reverses this under the same isSubIfPaused setting.
                    if (AppSettings.isSubIfPaused && !AppSettings.isShowPrevSubsOnly) {
                        if (binding.subView.isSubShown())
                            binding.subView.setSubHidden(true)
                        if (binding.subSecView.isSubShown())
                            binding.subSecView.setSubHidden(true)
                    }
                }

                if (binding.adViewWrapper.visibility == View.VISIBLE) {
                    binding.adViewWrapper.visibility = View.GONE
                    binding.adClose.visibility = View.GONE
                }
                restartProgressUpdates()
            }
            MediaPlayer.Event.SeekableChanged -> {
                val media = currentMedia ?: return
                media.updateSeekable(event.seekable)

                // Enable or disable seekbar (buttons and timebar)
                setSeekButtonsEnabled(media.isSeekable)
                binding.timeBar.isEnabled = media.isSeekable
            }
            // Surfaces are refreshed only when at least one video output exists.
            MediaPlayer.Event.Vout -> if (event.voutCount > 0) {
                mVlcPlayer.updateVideoSurfaces()
            }
            MediaPlayer.Event.EndReached -> {
                // The position is reset to 0, so reopening a finished item starts at the
                // beginning.
                mDataBaseLab.setPosition(0L)
                if (adController != null) {
                    // When an ad is shown, advanceTrack is not called here; adRunnable holds the
                    // follow-up action instead.
                    if (AppUtils.isRandomHit(2) && shouldShowAd()) {
                        adRunnable = Runnable { refreshControls(this) }
                        adController?.show(this)
                    } else {
                        advanceTrack()
                    }
                } else {
                    advanceTrack()
                }
            }
            // Both pause and stop release the keep-screen-on flag and halt subtitle rendering.
            MediaPlayer.Event.Paused, MediaPlayer.Event.Stopped -> {
                if (!controlsVisible)
                    updatePlayPauseButtons()
                // Enable device sleeping when player was paused
                window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                mTextRenderer.stop()
                mTextRendererSec.stop()

                if (currentMedia?.isAudioOnly != true && AppSettings.isSubIfPaused) {
                    if (!binding.subView.isSubShown())
                        binding.subView.setSubHidden(false)
                    if (!binding.subSecView.isSubShown())
                        binding.subSecView.setSubHidden(false)
                }
            }
            MediaPlayer.Event.EncounteredError -> {
                locked = false

                // hide progress bar
                if (binding.pbHeaderProgress.visibility == View.VISIBLE)
                    binding.pbHeaderProgress.visibility = View.GONE

                // Show the non-playable view
                if (binding.nonPlayable.visibility != View.VISIBLE) {
                    binding.nonPlayable.visibility = View.VISIBLE
                    // Posting defers showControls until this event has been handled.
                    App.handler.post { showControls(this) }
                }

                currentMedia?.apply { controlsShown = true }

                setMainButtonsEnabled(false)
                setSeekButtonsEnabled(false)
                setSubtitleButtonsEnabled(false)

                // The player skips to the next item after CONTROL_SHOW_TIMER only when the list
                // holds more than one item and a next one exists.
                if (eventSource.size() > 1) {
                    if (eventSource.hasNext()) {
                        autoHideTask = Runnable { clickNextButton(this) }
                        App.handler.postDelayed(autoHideTask!!, CONTROL_SHOW_TIMER)
                    }
                }

                // The path is cleared so that a failed item is not remembered. MediaChanged sets
                // it only for non-file media or existing files.
                AppSettings.pathVideoFile = ""
            }
            MediaPlayer.Event.TimeChanged -> {
                // While busy, player time updates are dropped, so the renderers, bar and label
                // keep their current position.
                if (busy) return

                val media = currentMedia ?: return
                media.updatePosition(event.timeChanged)

                mTextRenderer.position = media.currentPosition()
                mTextRendererSec.position = media.currentPosition()
                binding.timeBar.setPosition(media.currentPosition())

                binding.position.text = AppUtils.formatTime(media.currentPosition())
            }
            MediaPlayer.Event.LengthChanged -> {
                val length = event.lengthChanged
                // The duration is written only when the reported length differs from the stored
                // one. The labels then read media.duration(), not the event value.
                val isLengthChanged = length == currentMedia?.duration()
                if (!isLengthChanged) {
                    mDataBaseLab.setDuration(length)
                }
                val media = currentMedia ?: return
                binding.duration.text = AppUtils.formatTime(media.duration())
                binding.timeBar.setDuration(media.duration())
            }
            MediaPlayer.Event.Buffering -> {
                // Buffering reports are ignored unless playing. Only a full 100 percent clears the
                // progress and non-playable views, the same as Playing.
                if (!mVlcPlayer.isPlaying) return

                val isBuffered = event.buffering == 100f
                if (isBuffered) {
                    if (locked)
                        locked = false

                    // hide progress bar
                    if (binding.pbHeaderProgress.visibility == View.VISIBLE)
                        binding.pbHeaderProgress.visibility = View.GONE

                    // hide UI if playing started
                    if (binding.nonPlayable.visibility == View.VISIBLE)
                        binding.nonPlayable.visibility = View.GONE
                }
            }
        }
    }

}
