package com.quadelix.lplayer

import ads.AdBanner
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import androidx.core.view.GestureDetectorCompat
import base.BaseActivity
import billing.DonateDialogFragment
import com.android.billingclient.api.SkuDetails
import com.quadelix.lplayer.ui.PlaybackController
import com.quadelix.lplayer.ui.SubtitleView
import app.databinding.PlayerBinding
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToInt
import app.media.MediaInfo
import app.media.VideoRepository
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.DisplayManager
import subtitle.SubtitleController
import subtitle.SubtitleCue
import subtitle.SubtitleTrack
import util.AppSettings
import app.files2.AppUtils
import app.files2.BillingManager
import vlc.LibVlcUtil

class ActivityPlayer : BaseActivity(), View.OnClickListener, MediaPlayer.EventListener, DonateDialogFragment.InteractionListener {
    private lateinit var binding: PlayerBinding
    private lateinit var displayManager: DisplayManager
    private var gestureMode = 0
    private var isPrepared = false
    private lateinit var dataBase: VideoRepository
    private var currentMedia: MediaInfo? = null
    private var intentHandled = false
    private var lockHidden = false
    private var bgTrackId = 0
    private var seekGestureActive = false
    private var locked = false
    private var lockButton: ImageButton? = null
    private var screenOrientation = 0
    private var playbackFinished = false
    private var seekReversed = false
    private var adView: AdBanner? = null
    private var resumeAfterSeek = false
    private var isDragging = false
    private lateinit var vlcPlayer: MediaPlayer
    private lateinit var textRenderer: SubtitleController
    private lateinit var secondaryTextRenderer: SubtitleController
    private lateinit var subLoader: SLoad
    private lateinit var libVlcUtil: LibVlcUtil
    private var billingHelper: BillingManager? = null
    private lateinit var gestureDetector: GestureDetectorCompat
    private var touchAction = 0
    private var minScreenDimension = 0
    private var initTouchY = 0f
    private val isRunning = AtomicBoolean(false)
    private val playlist = ArrayList<SubtitleTrack>()
    private var mode = -1
    private val progressTask: Runnable
    private var lastY = -1f
    private var lastX = -1f
    private val displayMetrics = DisplayMetrics()
    private val hideOverlayTask: Runnable
    private val gestureListener: GestureDetector.SimpleOnGestureListener
    private val hideInfoTask: Runnable
    private var lastSeekPosition = -1L

    override fun onPause() {
        dataBase.cancelCleanup()
        App.handler.removeCallbacks(progressTask)
        if (vlcPlayer.isPlaying) {
            vlcPlayer.pause()
        }

        currentMedia?.let { media ->
            dataBase.setPositionTime(media.position)
            // A local path is kept only while its file still exists; remote media is always kept.
            if (!media.isLocal || media.file.exists()) {
                val uri = media.uri.toString()
                if (uri != AppSettings.pathVideoFile) {
                    AppSettings.pathVideoFile = uri
                }
            }
        }

        window?.clearFlags(128)

        adView?.c()

        super.onPause()

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // The same request code is used by ensureWritePermission in onStart.
        if (requestCode == 231) {
            // An empty result array counts as denial and closes the player.
            if (grantResults.isNotEmpty() && grantResults[0] == 0) {
                openCurrentMedia()
            } else {
                AppUtils.showShortToastRes(R.string.no_storage_permission)
                finish()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        adView?.d()
        loadInterstitialAd()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("SAVED_INSTANCE_STATE_CONSUMED_INTENT", intentHandled)
    }

    override fun onStart() {
        super.onStart()
        isRunning.set(true)
        val vout = binding.videoLayout
        libVlcUtil.attachToLayout(vout, displayManager)

        // When permission is still missing, opening is left to onRequestPermissionsResult.
        if (AppUtils.ensureWritePermission(this, 231)) {
            openCurrentMedia()
        }

        if (AppSettings.brightnessSave) {
            val savedBrightness = AppSettings.brightnessValue
            // -1 means no brightness has been saved.
            if (savedBrightness != -1f) {
                setScreenBrightness(savedBrightness)
            }
        }
    }

    override fun onStop() {
        lockHidden = false
        binding.subView.setLockMode(false)
        binding.subSecView.setLockMode(false)
        // Cleared before the loaders are cancelled, so late load callbacks see isRunning false and
        // skip applying results.
        isRunning.set(false)
        textRenderer.cancelLoad()
        secondaryTextRenderer.cancelLoad()
        subLoader.stopPlayback()
        textRenderer.stop()
        secondaryTextRenderer.stop()
        binding.subView.hideCues()
        binding.subSecView.hideCues()
        libVlcUtil.detach()
        applyScreenBrightness()
        super.onStop()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (lockHidden) {
            showOverlay()
            return true
        }
        if (gestureDetector.onTouchEvent(event)) {
            return true
        }
        if (gestureMode == 0) {
            return false
        }
        // Until ACTION_DOWN sets lastX and lastY, they hold -1 and both deltas stay 0.
        val gestureX = if (lastX != -1f && lastY != -1f) event.x - lastX else 0f
        val dragY = if (lastX != -1f && lastY != -1f) event.y - lastY else 0f
        // Ratio of vertical to horizontal movement since the last stored point. With no horizontal
        // movement this is Infinity, or NaN when both deltas are 0; NaN fails the "> 2f" test
        // below.
        val ref = Math.abs(dragY / gestureX)
        // Horizontal drag in centimetres: 160 px at 320 xdpi is 0.5 in, or 1.27 cm.
        val horizontalDistance = gestureX / displayMetrics.xdpi * 2.54f
        // Seek scale grows with vertical distance from the touch start and is never below 1. With
        // no vertical offset it is (0 + 0.5) * 2 = 1; 320 px at 320 xdpi gives (1 + 0.5) * 2 = 3.
        val percentage = ((Math.abs(initTouchY - event.y) / displayMetrics.xdpi + 0.5f) * 2f).coerceAtLeast(1f)
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                initTouchY = event.rawY
                lastY = initTouchY
                initVolume()
                touchAction = 0
                lastX = event.rawX
            }

            MotionEvent.ACTION_UP -> {
                // touchAction 4 marks a horizontal seek gesture
                if (touchAction == 4) {
                    if (!percentage.isNaN()) {
                        // The final seek call passes true; ACTION_MOVE passes false for the same
                        // gesture.
                        onHorizontalSeek(percentage.roundToInt(), if (seekReversed) -horizontalDistance else horizontalDistance, true)
                    }
                    App.handler.postDelayed(hideOverlayTask, 500L)
                    lastSeekPosition = -1L
                    seekGestureActive = false
                    // Playback resumes only if the seek gesture set resumeAfterSeek.
                    if (resumeAfterSeek) {
                        if (!vlcPlayer.isPlaying) {
                            vlcPlayer.play()
                        }
                    }
                    resumeAfterSeek = false
                    isDragging = false
                }
                lastX = -1f
                lastY = -1f
            }

            MotionEvent.ACTION_MOVE -> {
                if (touchAction != 4 && ref > 2f) {
                    // A vertical move under 5% of the shorter screen side is ignored. The stored
                    // point is not updated, so small moves add up until they pass the threshold.
                    if (Math.abs(dragY / minScreenDimension) < 0.05) {
                        return false
                    }
                    lastY = event.rawY
                    lastX = event.rawX
                    handleSwipeVolume(dragY)
                } else if (gestureMode and 4 != 0 && !percentage.isNaN()) {
                    onHorizontalSeek(percentage.roundToInt(), if (seekReversed) -horizontalDistance else horizontalDistance, false)
                }
            }
        }
        // The event counts as consumed only once a gesture type has been chosen.
        return touchAction != 0
    }

    override fun onTrackballEvent(event: MotionEvent): Boolean {
        if (!locked && !lockHidden) {
            applyControlsVisibility(isControlsHidden())
            return true
        }
        return false
    }

    override fun onSkuSelected(skuDetails: SkuDetails) {
        billingHelper?.launchPurchase(this, skuDetails)
    }

    private inner class PlaybackSeekListener : PlaybackController.PlaybackListener {
        private var lastPosition: Long = 0
        private var displayedPosition: Long = 0
        private var wasPlaying: Boolean = false

        override fun onScrubMove(timeBar: PlaybackController, position: Long) {
            // Seeks at most once per second of scrub distance. From 10000, a move to 10500 is
            // skipped and a move to 11000 seeks.
            if (Math.abs(displayedPosition - position) > 999L) {
                binding.position.setText(AppUtils.formatTime(position))
                seekTo(position, true, false, lastPosition)
                displayedPosition = position
            }
        }

        override fun onScrubStart(timeBar: PlaybackController, position: Long) {
            // The scrub start position is kept and passed to every seek in this gesture.
            lastPosition = position
            displayedPosition = position
            wasPlaying = vlcPlayer.isPlaying
            if (wasPlaying) {
                setOverlayVisible(true)
                vlcPlayer.pause()
            }
            // Progress updates stay stopped during the scrub. They restart only if playback was
            // running when it began.
            App.handler.removeCallbacks(progressTask)
        }

        override fun onScrubStop(timeBar: PlaybackController, position: Long, canceled: Boolean) {
            // The final position is applied even when the scrub is canceled.
            seekTo(position, true, false, lastPosition)
            if (wasPlaying) {
                setOverlayVisible(false)
                vlcPlayer.play()
                runPendingRefresh()
            }
        }
    }

    private inner class TextTrackListener : SLoad.SubtitleLoaderListener {
        override fun onProgress(index: Int, total: Int) {
            // A value of -1 means no track is selected in that slot.
            if (mode != -1 && mode < index || bgTrackId != -1 && bgTrackId < index) {
                showIndicators()
            }
        }

        override fun onReady() {
            // The queued update waits until both renderers have finished loading.
            if (textRenderer.isLoading) return
            if (secondaryTextRenderer.isLoading) return
            runQueuedUpdate()
        }

        override fun onTrackStatus(trackIndex: Int, ready: Boolean) {
            if (currentMedia != null && currentMedia!!.index == trackIndex) {
                if (currentMedia == null || ready != currentMedia!!.isSubReady) {
                    dataBase.setSubReady(true)
                }
            }
        }

        override fun onTrackAdded(track: SubtitleTrack) {
            // A track with the same position replaces the existing entry unless that entry's id is
            // 2; otherwise the track is appended.
            val idx = if (playlist.size > track.position) {
                if (playlist.get(track.position).id != 2) {
                    playlist.removeAt(track.position)
                    track.position
                } else playlist.size
            } else playlist.size
            playlist.add(idx, track)
            // A selected track is applied only while the activity is started. The last argument
            // picks primary (false) or background (true).
            if (mode == track.position && isRunning.get()) {
                applyPlaybackState(mode, false, false)
                runQueuedUpdate()
            }
            if (bgTrackId == track.position && isRunning.get()) {
                applyPlaybackState(bgTrackId, false, true)
                runQueuedUpdate()
            }
        }
    }

    private inner class SubtitleLoadListener(
        private val isSecondary: Boolean,
        private val subtitleView: SubtitleView
    ) : SubtitleController.Listener {
        override fun onLoaded(success: Boolean, file: File) {
            // Results for a file other than the current media, or those arriving after onStop, are
            // dropped. The queued update still runs.
            if (isRunning.get()) {
                val currentFile = if (currentMedia != null) currentMedia!!.file else null
                if (currentFile != null && currentFile.absolutePath == file.absolutePath) {
                    val controller = if (!isSecondary) textRenderer else secondaryTextRenderer
                    if (success) {
                        if (!isSecondary) {
                            // With an external primary subtitle loaded, the player's own subtitle
                            // track is turned off (-1).
                            vlcPlayer.setSpuTrack(-1)
                        }
                        updateControlsState(true)
                        controller.clearCues()
                        subtitleView.hideCues()
                        controller.refreshCues()
                        val player = vlcPlayer
                        // When paused, cues are refreshed but the controller is not started.
                        if (player.isPlaying) {
                            controller.start()
                        }
                    } else {
                        controller.clearCues()
                        AppUtils.showShortToastRes(R.string.could_not_load_subtitles)
                    }
                }
            }
            runQueuedUpdate()
        }

        override fun onCues(cues: List<SubtitleCue>) {
            subtitleView.setCues(cues)
            if (!isSecondary) {
                if (AppSettings.isShowPrevSubsOnly) {
                    // Both views are hidden once the stored last position is at or before the
                    // current time.
                    val hidden = getLastPosition() <= vlcPlayer.getTime()
                    binding.subView.setSubHidden(hidden)
                    binding.subSecView.setSubHidden(hidden)
                }
                setLastUpdateTime(vlcPlayer.getTime())
            }
        }

        override fun onCuesReset() {
            showIndicators()
        }
    }

    companion object
}
