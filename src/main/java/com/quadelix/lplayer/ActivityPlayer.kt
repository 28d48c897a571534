package com.quadelix.lplayer

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.DialogInterface
import android.content.res.Configuration
import android.media.AudioManager
import android.net.Uri
import android.util.DisplayMetrics
import android.view.GestureDetector
import android.view.Menu
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.widget.EditText
import android.widget.ImageButton
import androidx.core.view.GestureDetectorCompat
import app.databinding.PlayerBinding
import util.AppSettings
import app.files2.AppUtils
import app.files2.BillingManager
import app.files2.FileNavigator
import app.media.MediaInfo
import app.media.VideoRepository
import billing.DonateDialogFragment
import d5.e_2
import d5.h_2
import d5.k_2
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean
import vlc.LibVlcUtil
import subtitle.SubtitleController
import subtitle.SubtitleTrack
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.DisplayManager

class ActivityPlayer : e.b_2(), View.OnClickListener, MediaPlayer.EventListener,
    DonateDialogFragment.InteractionListener {
    private lateinit var binding: PlayerBinding

    private var displayManager: DisplayManager? = null

    private var gestureMode: Int = 0
    private val isRunning = AtomicBoolean(false)

    private var receiver: BroadcastReceiver? = null
    private var audioManager: AudioManager? = null

    private var allowMultiple = false
    private var maxVolume = 0
    private var muted = false
    private lateinit var mDataBaseLab: VideoRepository

    private var lastSeekStep = 0

    private var currentMedia: MediaInfo? = null

    private var currentVolume = 0f
    private var currentVolume2 = 0f

    private var intentUri: Uri? = null

    private var intentHandled = false

    private var isTv = false

    private var gestureLocked = false
    private var busy = false
    private val eventSource = FileNavigator()

    private val playlist = ArrayList<SubtitleTrack>()
    private var lastState = 0
    private var selectedTrack = -1
    private var controlsVisible = false
    private lateinit var playButton: ImageButton
    private lateinit var mBtnNext: ImageButton
    private lateinit var btnPlay: ImageButton
    private lateinit var btnPause: ImageButton
    private lateinit var btnFastForward: ImageButton
    private lateinit var btnRewind: ImageButton
    private lateinit var btnSubRepeat: ImageButton
    private lateinit var mBtnSubPrev: ImageButton
    private lateinit var mBtnSubNext: ImageButton
    private lateinit var btnAspect: ImageButton
    private lateinit var mBtnScreenRotation: ImageButton
    private lateinit var mBtnSubOnOffBtn: ImageButton
    private var menu: Menu? = null
    private var adView: h_2? = null
    private var controlsHidden = false
    private var isPlaybackRequested = false
    private var adController: l5.a_2? = null
    private var adRunnable: Runnable? = null
    private var audioSyncRunnable: Runnable? = null
    private var hideRunnable: Runnable? = null
    private var lockTask: Runnable? = null
    private var autoHideTask: Runnable? = null
    private var isAdShowing = false
    private lateinit var mVlcPlayer: MediaPlayer
    private var textRenderer: SubtitleController? = null
    private var secondaryTextRenderer: SubtitleController? = null
    private var subLoader: SLoad? = null

    private var libVlcUtil: LibVlcUtil? = null
    private var billingHelper: BillingManager? = null

    private var gestureDetector: GestureDetectorCompat? = null
    private var lastPosition: Long = 0
    private var lastConfiguration: Configuration? = null

    private var initialUiState = 0

    private var gestureBlocked = false

    private var autoPlay = false
    private var adEnabled = false
    private var overlayShown = false

    private var isDragging = false
    private var lastGestureTime: Long = 0
    private var gestureMode2 = 0
    private var minScreenDimension = 0
    private var brightness = 0f
    private var brightnessChanged = true
    /**
     * -1 is the window value for "no override", which leaves screen brightness to the system
     * setting.
     */
    private var defaultBrightness = -1f
    private var lastY = -1f
    private var gestureStartY = -1f
    private val displayMetrics = DisplayMetrics()
    private val progressTask = Runnable { clearLoadingFlag(this@ActivityPlayer) }

    private val interstitialListener: l5.b_2 =
        object : l5.b_2() {
            // Keeps the loaded interstitial and attaches its callback before it can be shown from
            // playWithAd.
            override fun b(interstitialAd: l5.a_2) {
                super.b(interstitialAd)
                adController = interstitialAd
                adController?.b(AdCallback(this@ActivityPlayer))
            }

            override fun a(loadAdError: k_2) {
                super.a(loadAdError)
            }
        }

    private val adEventListener: d5.b_2 = object : d5.b_2() {
        override fun r() {
            adEnabled = true
        }

        // A failed reload does not clear adEnabled while a banner is on screen, so the visible
        // banner still counts as loaded.
        override fun l(loadAdError: k_2) {
            super.l(loadAdError)
            if (binding.adViewWrapper.visibility != View.VISIBLE) adEnabled = false
        }
    }

    private val hideControlsTask =
        Runnable { onIdleTimeout(this@ActivityPlayer) }

    private val hideControlsRunnable =
        Runnable { onPlayerReady(this) }

    private val gestureListener: GestureDetector.SimpleOnGestureListener =
        object : GestureDetector.SimpleOnGestureListener() {
            override fun onDoubleTap(e: MotionEvent): Boolean {
                if (areGesturesBlocked(this@ActivityPlayer)) return true
                App.handler.removeCallbacks(getSingleTapTask(this@ActivityPlayer))
                // a double tap undoes the control toggle of its first tap
                if (isControlsToggledByTap(this@ActivityPlayer)) {
                    setControlsVisibility(
                        this@ActivityPlayer,
                        wereControlsVisible(this@ActivityPlayer)
                    )
                    setControlsToggledByTap(this@ActivityPlayer, false)
                }
                // the outer 30% of the width on each side jumps between subtitles
                val sideWidth = (binding.frameContainer.width * 0.3).toInt()
                if (AppSettings.isSubNavigationEnabled() && mBtnSubPrev.tag as Int == 1
                    && e.x < sideWidth
                ) {
                    onClick(mBtnSubPrev)
                    return true
                }
                if (AppSettings.isSubNavigationEnabled() && mBtnSubNext.tag as Int == 1
                    && e.x > binding.frameContainer.width - sideWidth
                ) {
                    onClick(mBtnSubNext)
                    return true
                }
                if (mVlcPlayer.isPlaying) {
                    mVlcPlayer.pause()
                    // After pausing, when a banner view exists but showControlsOrAd returns false,
                    // playback progress is saved instead.
                    if (adView != null && !tryShowControlsOrAd(this@ActivityPlayer, false)) {
                        releaseResources(this@ActivityPlayer)
                    }
                    return true
                }
                play(this@ActivityPlayer)
                return true
            }

            // The single-tap action waits 200 ms, so a second tap inside that window can cancel it
            // in onDoubleTap before it runs.
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                if (areGesturesBlocked(this@ActivityPlayer)) return true
                setControlsToggledByTap(this@ActivityPlayer, false)
                App.handler.removeCallbacks(getSingleTapTask(this@ActivityPlayer))
                App.handler.postDelayed(getSingleTapTask(this@ActivityPlayer), 200)
                return true
            }
        }

    private val hideOverlayRunnable =
        Runnable { hideOverlayView(this@ActivityPlayer) }

    private var lastSeekPosition: Long = -1

    private val hideOverlayTask = Runnable { pauseIfPlaying(this@ActivityPlayer) }

    private var startTime2 = System.currentTimeMillis()


    /**
     * Subtitle views get margins so they sit between the toolbar's bottom edge and the top of the
     * bottom controls. Before layout both values are 0, so one retry is posted for after the next
     * layout pass; the retry passes false, so it never posts again.
     */
    private fun adjustBottomBars(retry: Boolean) {
        val top = binding.toolbarPlayer.bottom
        val h = binding.frameContainer.height
        val bottom = h - binding.bottomControls.top
        if (top > 0 && bottom > 0) {
            binding.subView.setMargins(bottom, top)
            binding.subSecView.setMargins(bottom, top)
        } else if (retry) {
            binding.bottomControls.post { updateBottomBars(this@ActivityPlayer) }
        }
    }

    /**
     * convenience shortcut for set text in seconds
     *
     * @param view   the view containing the text
     * @param millis the milliseconds to set in the text view
     */
    private fun setTextInSeconds(view: EditText, millis: Long) {
        // Whole milliseconds become decimal seconds, e.g. 1500 gives "1.5" and 250 gives "0.25".
        view.setText(java.lang.Double.toString(millis / 1000.0))
    }

    private fun setToolbarTitle(title: String) {
        binding.toolbarPlayer.title = title
    }


    /**
     * The attributes must be assigned back to the window for the new brightness to take effect.
     * With no window, nothing changes.
     */
    private fun setScreenBrightness(screenBrightness: Float) {
        val window = this.window ?: return
        val layoutParams = window.attributes
        layoutParams.screenBrightness = screenBrightness
        window.attributes = layoutParams
    }


    /**
     * if adController is loaded show ad else play video
     */
    private fun playWithAd() {
        // The interstitial is shown only when one has loaded, AppUtils.isRandomHit(20) passes and
        // shouldShowAd() agrees. In that branch playback does not start here; adRunnable holds the
        // play call for after the ad.
        if (adController != null && AppUtils.isRandomHit(20) && shouldShowAd()) {
            this.adController?.d(this)
            adRunnable = Runnable { playAfterAd(this) }
        } else mVlcPlayer.play()
    }


    @SuppressLint("MissingPermission")
    private fun showControlsOrAd(show: Boolean): Boolean {
        // Returns true whenever a banner view exists and AppUtils.isRandomHit(6) passes, even if
        // it only requested a load. On false the caller does its own fallback.
        if (adView != null && AppUtils.isRandomHit(6)) {
            // Showing controls hides the banner and restarts hideControlsTask 800 ms out, so that
            // task never fires twice.
            if (show) {
                App.handler.removeCallbacks(hideControlsTask)
                binding.adViewWrapper.visibility = View.GONE
                binding.adClose.visibility = View.GONE
                App.handler.postDelayed(hideControlsTask, 800)
            } else {
                // A banner that has already loaded is shown; otherwise a load is requested and the
                // banner stays hidden until it arrives.
                if (adEnabled) {
                    binding.adViewWrapper.visibility = View.VISIBLE
                    binding.adClose.visibility = View.VISIBLE
                } else {
                    val adRequest: e_2 = e_2.a_2().c()
                    adView?.b(adRequest)
                }
            }
            return true
        }
        return false
    }

    private fun applyControlsVisibility(show: Boolean) {
        if (show) {
            binding.toolbarPlayer.visibility = View.VISIBLE
            if (AppSettings.getScreenOrientation() == 100) mBtnScreenRotation.visibility =
                View.VISIBLE
            if (AppSettings.isSubOnOffButton()) mBtnSubOnOffBtn.visibility =
                View.VISIBLE
            binding.bottomControls.visibility = View.VISIBLE
            adjustBottomBars(true)
            setFullscreen(false)
            restartProgressUpdates()
        } else {
            // Cancels any pending pauseIfPlaying before hiding, so it cannot fire while the
            // controls are gone.
            App.handler.removeCallbacks(hideOverlayTask)
            if (binding.adViewWrapper.visibility == View.VISIBLE) {
                App.handler.removeCallbacks(hideControlsTask)
                binding.adViewWrapper.visibility = View.GONE
                binding.adClose.visibility = View.GONE
                App.handler.postDelayed(hideControlsTask, 800)
            }
            binding.toolbarPlayer.visibility = View.GONE
            mBtnScreenRotation.visibility = View.GONE
            if (AppSettings.isSubOnOffButton()) mBtnSubOnOffBtn.visibility =
                View.GONE
            binding.bottomControls.visibility = View.GONE
            // With the bars hidden, subtitles drop their margins and may use the full frame.
            binding.subView.setMargins(0, 0)
            binding.subSecView.setMargins(0, 0)
            setFullscreen(true)
        }
    }

    companion object {
        private fun handleWindowInsets(
            activity: ActivityPlayer,
            v: View?,
            insets: WindowInsets
        ): WindowInsets {
            // The insets are passed through unchanged; only a redraw is scheduled.
            activity.scheduleInvalidate()
            return insets
        }

        private fun updateBottomBars(activity: ActivityPlayer) {
            activity.adjustBottomBars(false)
        }

        private fun onSystemUiVisibilityChange(activity: ActivityPlayer, visibility: Int) {
            activity.scheduleInvalidate()
        }

        private fun setSeekPosition(activity: ActivityPlayer, state: Int) {
            activity.lastState = state
        }

        private fun setSelectedIndex(activity: ActivityPlayer, idx: Int) {
            activity.selectedTrack = idx
        }

        private fun setLastUpdateTime(activity: ActivityPlayer, time: Long) {
            activity.lastPosition = time
        }

        private fun setOverlayShown(activity: ActivityPlayer, shown: Boolean) {
            activity.overlayShown = shown
        }

        private fun updateControlsState(activity: ActivityPlayer, enabled: Boolean) {
            activity.setSubtitleButtonsEnabled(enabled)
        }

        private fun showControls(activity: ActivityPlayer) {
            activity.applyControlsVisibility(true)
        }

        private fun applyPlaybackState(
            activity: ActivityPlayer, id: Int, tracked: Boolean,
            fromUser: Boolean
        ) {
            activity.selectTextTrack(id, tracked, fromUser)
        }

        private fun clickNextButton(activity: ActivityPlayer) {
            activity.mBtnNext.callOnClick()
            // autoHideTask is cleared once the next button has fired, so the finished task is not
            // kept.
            activity.autoHideTask = null
        }

        private fun play(activity: ActivityPlayer) {
            activity.playWithAd()
        }

        private fun refreshControls(activity: ActivityPlayer) {
            activity.updateControls()
        }

        private fun playAfterAd(activity: ActivityPlayer) {
            activity.mVlcPlayer.play()
        }

        private fun tryShowControlsOrAd(activity: ActivityPlayer, show: Boolean): Boolean {
            return activity.showControlsOrAd(show)
        }

        private fun onAudioTrackSelected(
            activity: ActivityPlayer,
            audios: Array<MediaPlayer.TrackDescription>, dialogInterface: DialogInterface, i: Int
        ) {
            // The stored audio delay is reset to 0 before switching, and both the chosen list
            // position i, not the track id, and a zero sync are saved.
            activity.mVlcPlayer.setAudioDelay(0)
            activity.mVlcPlayer.setAudioTrack(audios[i].id)
            dialogInterface.dismiss()
            activity.mDataBaseLab.setAudioIdx(i)
            activity.mDataBaseLab.setAudioSync(0)
        }

        private fun onScreenRotationSelected(dialogInterface: DialogInterface, i: Int) {
            AppSettings.setDictIdx(i)
            dialogInterface.dismiss()
        }

        private fun setControlsVisibility(activity: ActivityPlayer, show: Boolean) {
            activity.applyControlsVisibility(show)
        }

        private fun releaseResources(activity: ActivityPlayer) {
            activity.saveProgress()
        }
    }
}
