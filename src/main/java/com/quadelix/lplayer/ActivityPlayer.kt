/*
 * Plays one media item at a time through a LibVLC MediaPlayer and draws subtitle cues from two
 * SubtitleController instances, primary and secondary, onto two SubtitleViews. Touch, key,
 * joystick and menu input become seeks, volume, brightness and track choices. Player callbacks
 * arrive in onEvent, which keeps currentMedia and its stored record in mDataBaseLab up to date. On
 * the first Playing after MediaChanged it rebuilds playlist and restores the saved tracks, delays,
 * speed and position. All delayed work goes through App.getHandler(), and an interstitial may hold
 * back play or a file change in adRunnable until AdCallback runs it.
 */
package com.quadelix.lplayer

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.view.GestureDetector
import android.view.InputDevice
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.view.WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.view.GestureDetectorCompat
import androidx.core.view.isVisible
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.lifecycleScope
import adapter.DictAdapter
import app.adapters.TrackAdapter
import app.ads.AdManager
import app.ads.PrivacyHelper
import app.databinding.PlayerBinding
import app.files2.AppSettings
import app.files2.AppUtils
import app.files2.BillingManager
import app.files2.DecimalDigitsInputFilter
import app.files2.FileNavigator
import app.files2.MotionAxisHelper
import app.files2.SkuItem
import app.helpers.ActivityHelper
import app.logging.log
import app.media.MediaInfo
import app.media.VideoRepository
import app.subtitles.SubtitleDialogs
import app.subtitles.SubtitleStylePanel
import app.vlc.LibVlcUtil
import billing.DonateDialogFragment
import com.android.billingclient.api.SkuDetails
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.quadelix.filepicker.SubPickerActivity
import com.quadelix.lplayer.ui.DictionaryMovementMethod
import com.quadelix.lplayer.ui.PlaybackController
import com.quadelix.lplayer.ui.SubtitleView
import java.io.File
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.round
import kotlin.math.roundToInt
import kotlin.math.sign
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.interfaces.IMedia
import org.videolan.libvlc.util.AndroidUtil
import org.videolan.libvlc.util.DisplayManager
import subtitle.PathSubtitleTrack
import subtitle.SubtitleController
import subtitle.SubtitleCue
import subtitle.SubtitleFileTrack
import subtitle.SubtitleStyle
import subtitle.SubtitleTrack
import subtitle.Track
import subtitle.VlcSubtitleTrack

/**
 * One activity object is passed as the click listener to ActivityHelper.findButton for every
 * control button. It is also set as the LibVLC event listener in onCreate, and it serves as the
 * donate dialog's listener, which supplies SKUs and starts purchases.
 */
class ActivityPlayer : AppCompatActivity(), View.OnClickListener,
    MediaPlayer.EventListener, DonateDialogFragment.InteractionListener {
    private lateinit var binding: PlayerBinding

    private lateinit var displayManager: DisplayManager

    /**
     * Bit mask of enabled touch gestures, rebuilt by updateSettingsFlags: 1 is volume, 2 is
     * brightness and 4 is seek. With 0, onTouchEvent stops after the gesture detector and reports
     * the event as unhandled.
     */
    private var gestureMode: Int = 0
    /**
     * True between onStart and onStop. It is also handed to both SubtitleController constructors.
     * The subtitle callbacks and hide timers check it, so they do nothing while the activity is
     * stopped.
     */
    private val isRunning = AtomicBoolean(false)

    /**
     * Set only when setupAds had to wait for AdManager's initialization broadcast; onDestroy
     * unregisters it if present.
     */
    private var receiver: BroadcastReceiver? = null
    private lateinit var audioManager: AudioManager

    /**
     * Stored by openSubtitlePicker and later passed by onActivityResult as the last addMediaFiles
     * argument, which selectTextTrack takes as its secondary flag. So it decides which renderer a
     * single picked file is loaded into.
     */
    private var allowMultiple = false
    /**
     * Top index of the music stream, read in onCreate. Volume code works in these steps. Values
     * above it form the boost range, up to maxVolume * MEDIA_VOLUME_MULTIPLIER, and are sent to
     * the player as a percentage over 100 instead of to the stream.
     */
    private var maxVolume = 0
    private var muted = false
    private lateinit var mDataBaseLab: VideoRepository

    /**
     * Player volume saved by setMuted(true) and given back on unmute.
     */
    private var volumeBeforeMute = 0

    /**
     * Record of the media in the player, from mDataBaseLab.openVideo in loadMedia. It stays null
     * until the first load, and most handlers return early while it is null.
     */
    private var currentMedia: MediaInfo? = null

    /**
     * Swipe volume in stream steps, kept as a float so small finger moves add up across
     * ACTION_MOVE events; initVolume resets it at each touch-down.
     */
    private var currentVolume = 0f
    /**
     * Last settled volume level, set by initVolume, by downward swipe steps and by the volume-down
     * key. adjustVolume compares it with maxVolume to decide whether a swipe may enter the boost
     * range.
     */
    private var currentVolume2 = 0f

    /**
     * Uri taken from an ACTION_VIEW intent by handleIntent; openCurrentMedia plays it once and
     * clears it.
     */
    private var intentUri: Uri? = null

    /**
     * Keeps handleIntent from taking the same intent twice. It is saved in onSaveInstanceState and
     * restored in onCreate, so a recreated activity does not reopen the launch uri; onNewIntent
     * clears it.
     */
    private var intentHandled = false

    /**
     * Lock mode, set from the menu and cleared by the lock button or onStop. While it is set,
     * touches only show the lock button and keys other than back are refused.
     */
    private var gestureLocked = false
    /**
     * While true, TimeChanged events are dropped, so the time bar and renderers keep the seek
     * target rather than an older player time. seekTo, loadMedia and horizontal seeks set it;
     * progressTask clears it when posted after the seek settles.
     */
    private var busy = false
    /**
     * Walks the files in the current media's folder; updateNavButtons loads it and the next and
     * previous buttons step through it.
     */
    private val eventSource = FileNavigator()

    /**
     * Subtitle tracks on offer: engine tracks and external files from mSLoad, plus files the user
     * added. lastState and selectedTrack index into it, and onTrackAdded may replace entries in
     * place by group.
     */
    private val playlist = ArrayList<SubtitleTrack>()
    /**
     * Index in playlist of the primary subtitle track, or -1 for none.
     */
    private var lastState = 0
    /**
     * Index in playlist of the secondary subtitle track, or -1 for none.
     */
    private var selectedTrack = -1
    /**
     * Set while a seek gesture or a time bar scrub has paused playback, so the Paused event does
     * not swap the play and pause buttons for that short pause.
     */
    private var pausedForSeek = false
    /**
     * True from loadMedia until Playing, a full buffer or an error. Generic motion and trackball
     * input are not handled meanwhile.
     */
    private var loadingMedia = false
    /**
     * Set when a single tap has toggled the controls, so a double tap arriving after that toggle
     * can flip them back; the next tap clears it.
     */
    private var isDoubleTapPending = false

    // Bottom player buttons
    private lateinit var mBtnPrev: ImageButton
    private lateinit var mBtnNext: ImageButton
    private lateinit var mBtnPlay: ImageButton
    private lateinit var mBtnPause: ImageButton
    private lateinit var mBtnFastForward: ImageButton
    private lateinit var mBtnRewind: ImageButton

    // Subtitle button
    private lateinit var mBtnSubRepeat: ImageButton
    private lateinit var mBtnSubPrev: ImageButton
    private lateinit var mBtnSubNext: ImageButton

    // Top player buttons
    private lateinit var mBtnAspect: ImageButton
    private lateinit var mBtnScreenRotation: ImageButton
    private lateinit var mBtnSubOnOffBtn: ImageButton
    /**
     * Options menu, null until onCreateOptionsMenu runs; callers reach it through null checks.
     */
    private var menu: Menu? = null
    /**
     * Banner view. It is created only when the full version is not purchased and destroyed again
     * once it is.
     */
    private var adView: AdView? = null
    /**
     * Set while a horizontal seek is moving. A later move too small to seek clears it and shows
     * the position with a zero offset.
     */
    private var isPlaybackRequested = false
    /**
     * Loaded interstitial. AdCallback drops it after it is shown or fails, so each ad is shown
     * once.
     */
    private var adController: InterstitialAd? = null
    /**
     * Action held back while an interstitial is on screen; AdCallback runs and clears it when the
     * ad closes or fails to show.
     */
    private var adRunnable: Runnable? = null
    /**
     * Repeats while the sync window's plus button is held.
     */
    private var audioSyncRunnable: Runnable? = null
    /**
     * Repeats while the sync window's minus button is held.
     */
    private var hideRunnable: Runnable? = null
    /**
     * Repeats while the speed window's plus button is held.
     */
    private var speedIncreaseRunnable: Runnable? = null
    /**
     * Repeats while the speed window's minus button is held.
     */
    private var speedDecreaseRunnable: Runnable? = null
    /**
     * Pending hide of the message line, replaced on each showMessage.
     */
    private var lockTask: Runnable? = null
    /**
     * Pending automatic move to the next file after a playback error; loadMedia cancels it.
     */
    private var autoHideTask: Runnable? = null
    /**
     * Set by MediaChanged so that only the first Playing after a new media restores tracks, delays
     * and speed.
     */
    private var restoreStateOnPlaying = false
    private lateinit var mVlcPlayer: MediaPlayer
    private lateinit var mTextRenderer: SubtitleController
    private lateinit var mTextRendererSec: SubtitleController
    private lateinit var mSLoad: SLoad

    /**
     * Creates mVlcPlayer, plays and reloads uris and attaches to the video layout. Its volume is
     * read as a percentage, where values over 100 belong to the boost range.
     */
    private lateinit var mLibVLCUtil: LibVlcUtil
    /**
     * Created in onCreateOptionsMenu. Until then loadInterstitialAd does nothing, because its
     * purchase check reads null.
     */
    private var billingHelper: BillingManager? = null

    private lateinit var gestureDetector: GestureDetectorCompat
    /**
     * Player time recorded at the primary renderer's last onCues; loadMedia resets it.
     * Show-previous-only mode compares it with the current time.
     */
    private var lastPosition: Long = 0
    /**
     * Configuration from the previous onConfigurationChanged. The banner is rebuilt only when the
     * orientation differs from it.
     */
    private var lastConfiguration: Configuration? = null

    /**
     * Orientation last seen by scheduleInvalidate, so inset changes trigger a redraw only after a
     * rotation.
     */
    private var initialUiState = 0

    /**
     * While true, taps, double taps and joystick seek and brightness input are ignored.
     */
    private var gestureBlocked = false

    private var autoPlay = false
    /**
     * True once a banner has loaded. A failed load clears it only if no banner is showing, and
     * interstitials are requested only while it is true.
     */
    private var adEnabled = false
    private var overlayShown = false

    /**
     * Whether playback was running when the current seek gesture began; the end of the gesture
     * resumes playback only then.
     */
    private var isDragging = false
    private var seekReversed = false
    /**
     * Time of the last joystick action, which limits them to one per 300 ms.
     */
    private var lastGestureTime: Long = 0
    /**
     * Kind of the gesture in progress: 0 none yet, 1 volume, 2 brightness, 4 seek. ACTION_DOWN
     * resets it. Once it is set, moves of another kind are ignored until the finger lifts.
     */
    private var gestureMode2 = 0
    /**
     * Smaller screen side in pixels, refreshed on configuration changes; swipe amounts are scaled
     * by it.
     */
    private var minScreenDimension = 0
    /**
     * Raw Y of the touch-down; the vertical drift from it scales seek precision.
     */
    private var initTouchY = 0f
    /**
     * Raw X of the touch-down, which decides the side of the screen a vertical swipe began on.
     */
    private var gestureStartX = 0f
    /**
     * True until restoreScreenBrightness has given the window a real brightness value, which must
     * happen before the first relative brightness change.
     */
    private var brightnessChanged = true
    /**
     * System brightness (0..1) recorded when automatic mode was switched to manual;
     * applyScreenBrightness writes it back and restores automatic mode. It starts at -1, which
     * equals BRIGHTNESS_OVERRIDE_NONE and means there is nothing to restore.
     */
    private var defaultBrightness = -1f
    /**
     * Last handled raw touch point. -1 means none, which makes the move deltas zero.
     */
    private var lastY = -1f
    private var lastX = -1f
    private val displayMetrics = DisplayMetrics()
    /**
     * Ends the busy window so TimeChanged updates apply again; it is posted 500 ms after seeks and
     * gesture ends.
     */
    private val progressTask = Runnable { busy = false }

    /**
     * Keeps the loaded interstitial and attaches the callback that runs adRunnable; a failed load
     * leaves adController null.
     */
    private val interstitialListener: InterstitialAdLoadCallback =
        object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                super.onAdLoaded(interstitialAd)
                adController = interstitialAd
                adController?.setFullScreenContentCallback(AdCallback(this@ActivityPlayer))
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                super.onAdFailedToLoad(loadAdError)
            }
        }

    private val adEventListener: AdListener = object : AdListener() {
        override fun onAdLoaded() {
            adEnabled = true
        }

        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
            super.onAdFailedToLoad(loadAdError)
            // A load failing while a banner is shown keeps adEnabled, so the visible ad stays in
            // use.
            if (binding.adViewWrapper.visibility != View.VISIBLE) adEnabled = false
        }
    }

    /**
     * Posted 800 ms after a banner is hidden; onIdleTimeout may show it again while playback is
     * paused.
     */
    private val hideControlsTask =
        Runnable { onIdleTimeout() }

    /**
     * The single-tap action, delayed 200 ms so that a double tap can cancel it.
     */
    private val hideControlsRunnable =
        Runnable { toggleControlsOnTap() }

    private val gestureListener: GestureDetector.SimpleOnGestureListener =
        object : GestureDetector.SimpleOnGestureListener() {
            // Double taps on the outer sides step through subtitles when that gesture is enabled
            // and the button's tag is 1. Elsewhere they toggle play and pause.
            override fun onDoubleTap(e: MotionEvent): Boolean {
                if (gestureBlocked) return true
                App.getHandler().removeCallbacks(hideControlsRunnable)
                // a double tap undoes the control toggle of its first tap
                if (isDoubleTapPending) {
                    setControlsVisibility(
                        this@ActivityPlayer,
                        isControlsHidden()
                    )
                    clearDoubleTapPending(this@ActivityPlayer)
                }
                // the outer 30% of the width on each side jumps between subtitles
                val sideWidth = (binding.frameContainer.width * 0.3).toInt()
                if (AppSettings.INSTANCE.isSubGesture() && mBtnSubPrev.tag as Int == 1
                    && e.x < sideWidth
                ) {
                    onClick(mBtnSubPrev)
                    return true
                }
                if (AppSettings.INSTANCE.isSubGesture() && mBtnSubNext.tag as Int == 1
                    && e.x > binding.frameContainer.width - sideWidth
                ) {
                    onClick(mBtnSubNext)
                    return true
                }
                if (mVlcPlayer.isPlaying) {
                    mVlcPlayer.pause()
                    // After pausing, when a banner view exists but showControlsOrAd returns false,
                    // an interstitial may be shown instead.
                    if (adView != null && !tryShowControlsOrAd(this@ActivityPlayer, false)) {
                        maybeShowInterstitial(this@ActivityPlayer)
                    }
                    return true
                }
                // Resuming goes through playWithAd, which may show an interstitial and start
                // playback only after it closes.
                play(this@ActivityPlayer)
                return true
            }

            override fun onSingleTapUp(e: MotionEvent): Boolean {
                // Each single tap clears the pending flag and re-arms the toggle, so the flag only
                // becomes true when the toggle really runs.
                if (gestureBlocked) return true
                clearDoubleTapPending(this@ActivityPlayer)
                App.getHandler().removeCallbacks(hideControlsRunnable)
                App.getHandler().postDelayed(hideControlsRunnable, 200)
                return true
            }
        }

    private val hideOverlayRunnable =
        Runnable { hideOverlayView() }

    /**
     * Position a seek gesture started from, or the last position sent while dragging with
     * isSeekBar; -1 while no seek gesture is active.
     */
    private var lastSeekPosition: Long = -1

    /**
     * Auto-hide of the controls, armed by restartProgressUpdates for the chosen timeout.
     */
    private val hideOverlayTask = Runnable { hideControlsIfPlaying() }

    /**
     * Start of the current ad window; shouldShowAd allows an ad only 40 s after it and then
     * restarts it.
     */
    private var startTime = System.currentTimeMillis()


    /**
     * Tells both subtitle views how much room the toolbar and bottom bar take. top is the
     * toolbar's bottom edge; bottom is the height below the bar's top edge, e.g. a 1080 px
     * container with the bar top at 900 gives 180. Before layout one of them is 0, so with retry
     * it posts one more try with retry false.
     */
    private fun adjustBottomBars(retry: Boolean) {
        val top = binding.toolbarPlayer.bottom
        val h = binding.frameContainer.height
        val bottom = h - binding.bottomControls.top
        if (top > 0 && bottom > 0) {
            binding.subView.setOffset(bottom, top)
            binding.subSecView.setOffset(bottom, top)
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
        // Writes the value in seconds, e.g. 1500 ms gives 1.5. In the sync window this text change
        // goes through its TextWatcher, which stores and applies the delay.
        view.setText(java.lang.Double.toString(millis / 1000.0))
    }

    private fun setToolbarTitle(title: String) {
        binding.toolbarPlayer.title = title
    }


    /**
     * Changes only this window's brightness override; -1 hands control back to the system.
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
        // The interstitial is shown only when one has loaded, AppUtils.randomChance(20) passes and
        // shouldShowAd() agrees. In that branch playback does not start here; adRunnable holds the
        // play call for after the ad.
        if (adController != null && AppUtils.randomChance(20) && shouldShowAd()) {
            // AdCallback reads adRunnable when the ad closes or fails to show, so the play call
            // waits for the ad.
            this.adController?.show(this)
            adRunnable = Runnable { playAfterAd(this) }
        } else mVlcPlayer.play()
    }


    @SuppressLint("MissingPermission")
    private fun showControlsOrAd(show: Boolean): Boolean {
        // Returns true whenever a banner view exists and AppUtils.randomChance(6) passes, even if
        // it only requested a load. On false the caller does its own fallback.
        if (adView != null && AppUtils.randomChance(6)) {
            // Showing the controls hides the banner and re-arms onIdleTimeout after 800 ms.
            if (show) {
                App.getHandler().removeCallbacks(hideControlsTask)
                binding.adViewWrapper.visibility = View.GONE
                binding.adClose.visibility = View.GONE
                App.getHandler().postDelayed(hideControlsTask, 800)
            } else {
                // On pause the banner is shown if one has loaded; otherwise a load is requested.
                if (adEnabled) {
                    binding.adViewWrapper.visibility = View.VISIBLE
                    binding.adClose.visibility = View.VISIBLE
                } else {
                    adView?.loadAd(AdRequest.Builder().build())
                }
            }
            return true
        }
        return false
    }

    /**
     * Shows or hides the toolbar, bottom bar and top buttons together, and the system bars with
     * them. The rotation button appears only in follow-media orientation (setting 100), and the
     * subtitle toggle only when it is enabled. Showing also restarts the auto-hide timer.
     */
    private fun applyControlsVisibility(show: Boolean) {
        if (show) {
            binding.toolbarPlayer.visibility = View.VISIBLE
            if (AppSettings.INSTANCE.getPlrScreenOrientation() == 100) mBtnScreenRotation.visibility =
                View.VISIBLE
            if (AppSettings.INSTANCE.isSubOnOffButton()) mBtnSubOnOffBtn.visibility =
                View.VISIBLE
            binding.bottomControls.visibility = View.VISIBLE
            // The bar heights may not be measured yet, so this call may retry after layout.
            adjustBottomBars(true)
            setFullscreen(false)
            restartProgressUpdates()
        } else {
            // Cancels any pending hideControlsIfPlaying before hiding, so it cannot fire while the
            // controls are gone.
            App.getHandler().removeCallbacks(hideOverlayTask)
            // A visible banner is hidden with the controls, and onIdleTimeout is re-armed to show
            // it again if playback stays paused.
            if (binding.adViewWrapper.visibility == View.VISIBLE) {
                App.getHandler().removeCallbacks(hideControlsTask)
                binding.adViewWrapper.visibility = View.GONE
                binding.adClose.visibility = View.GONE
                App.getHandler().postDelayed(hideControlsTask, 800)
            }
            binding.toolbarPlayer.visibility = View.GONE
            mBtnScreenRotation.visibility = View.GONE
            if (AppSettings.INSTANCE.isSubOnOffButton()) mBtnSubOnOffBtn.visibility =
                View.GONE
            binding.bottomControls.visibility = View.GONE
            // With the bars gone, cues may use the full height.
            binding.subView.setOffset(0, 0)
            binding.subSecView.setOffset(0, 0)
            setFullscreen(true)
        }
    }

    private fun hideSettingWindow(settingWindowView: LinearLayout, view: View) {
        settingWindowView.visibility = View.GONE
    }

    /**
     * Opens the playback speed window, in percent of normal speed (100 = 1.0x), accepted from 25
     * to 400. The field is the only path by which speed changes: reset, plus and minus set its
     * text, and the TextWatcher stores and applies the value.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun showSpeedWindow() {
        binding.layoutSubStyle.root.visibility = View.GONE

        val settingWindowView = binding.settingWindow
        val settingWindowText = binding.settingWindowText
        val valueMeasure = binding.valueMeasure
        valueMeasure.text = "%"
        binding.syncValue.visibility = View.GONE
        val speedValueEditText = binding.speedValue
        speedValueEditText.visibility = View.VISIBLE
        settingWindowText.text = getString(R.string.menu_plr_playback_speed)
        speedValueEditText.setText((currentMedia?.playSpeed ?: 0).toString())

        val params = settingWindowView.layoutParams as RelativeLayout.LayoutParams
        val playControlLayoutHeight = binding.bottomControls.height
        // Places the window 5 dp above the bottom bar.
        params.bottomMargin = playControlLayoutHeight + AppUtils.dpToPx(5f).toInt()
        settingWindowView.layoutParams = params
        settingWindowView.visibility = View.VISIBLE
        speedValueEditText.filters = arrayOf<InputFilter?>(DecimalDigitsInputFilter(3, 0))
        speedValueEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                val input = s.toString()
                // An empty field means normal speed.
                if (input.isEmpty()) {
                    mVlcPlayer.rate = 1.0f
                    mDataBaseLab.setPlaySpeed(100)
                    return
                }

                // Out-of-range values are clamped before storing, e.g. 500 becomes 400 and 10
                // becomes 25; the field keeps what was typed. The rate is then read from
                // currentMedia.playSpeed, e.g. 150 gives 1.5.
                val value = input.toInt()
                val speedValue = when {
                    value > 400 -> 400
                    value < 25 -> 25
                    else -> value
                }

                mDataBaseLab.setPlaySpeed(speedValue)
                mVlcPlayer.rate = (currentMedia?.playSpeed ?: 0) / 100f
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        val increaseButton = binding.settingWindowPlus
        val decreaseButton = binding.settingWindowMinus

        ActivityHelper.findButton(binding.root, R.id.settingWindowClose, this).setOnClickListener {
            hideSettingWindow(settingWindowView, it)
        }

        // Setting the text goes through the TextWatcher, which restores speed 100.
        ActivityHelper.findButton(binding.root, R.id.settingWindowReset, this).setOnClickListener {
            resetSpeedValue(speedValueEditText, it)
        }

        // Clicks inside the window are taken here, so they do not reach the views below.
        settingWindowView.setOnClickListener { v ->
            consumeClick(v)
        }

        val player = this

        // A long press starts a 30 ms repeat; the touch listener steps once on press and stops the
        // repeat on release.
        increaseButton.setOnLongClickListener { view: View ->
            startSpeedIncreaseRepeat(player, speedValueEditText, view)
        }

        increaseButton.setOnTouchListener { view: View, event: MotionEvent ->
            onSpeedUpTouch(player, speedValueEditText, view, event)
        }

        decreaseButton.isLongClickable = true
        decreaseButton.setOnLongClickListener { view: View ->
            startSpeedDecreaseRepeat(player, speedValueEditText, view)
        }

        decreaseButton.setOnTouchListener { view: View, event: MotionEvent ->
            onSpeedTouch(speedValueEditText, view, event)
        }
    }

    private fun resetSpeedValue(speedValueEditText: AppCompatEditText, view: View) {
        speedValueEditText.setText("100")
    }

    // Empty handler: the setting window itself takes the click.
    private fun consumeClick(view: View) {
    }

    /**
     * Each run adds 5 to the stored speed, writes it to the field and reposts itself every
     * LONG_CLICK_INTERVAL_MS. The field's TextWatcher stores each value, so successive runs build
     * on it, e.g. 100, 105, 110. onSpeedUpTouch removes the runnable on release.
     */
    private fun startSpeedIncreaseRepeat(player: ActivityPlayer, speedValueEditText: AppCompatEditText, view: View): Boolean {
        player.speedIncreaseRunnable = Runnable { repeatSpeedIncrease(player, speedValueEditText) }
        App.getHandler().post(player.speedIncreaseRunnable!!)
        return true
    }

    private fun repeatSpeedIncrease(player: ActivityPlayer, speedValueEditText: AppCompatEditText) {
        val speed = (player.currentMedia?.playSpeed ?: 0) + 5
        // Capped at 400, the same limit the field's watcher applies.
        speedValueEditText.setText((if (speed > 400) 400 else speed).toString())
        player.speedIncreaseRunnable?.let { App.getHandler().postDelayed(it, LONG_CLICK_INTERVAL_MS) }
    }

    /**
     * Returns false so the button still gets the event and can detect the long press that starts
     * the repeat.
     */
    private fun onSpeedUpTouch(player: ActivityPlayer, speedValueEditText: AppCompatEditText, view: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            player.speedIncreaseRunnable?.let { App.getHandler().removeCallbacks(it) }
        } else if (event.action == MotionEvent.ACTION_DOWN) {
            val speed = (player.currentMedia?.playSpeed ?: 0) + 5
            speedValueEditText.setText((if (speed > 400) 400 else speed).toString())
        }
        return false
    }

    /**
     * Mirror of startSpeedIncreaseRepeat, stepping down by 5 with a floor of 25.
     */
    private fun startSpeedDecreaseRepeat(player: ActivityPlayer, speedValueEditText: AppCompatEditText, view: View): Boolean {
        player.speedDecreaseRunnable = Runnable { repeatSpeedDecrease(player, speedValueEditText) }
        App.getHandler().post(player.speedDecreaseRunnable!!)
        return true
    }

    private fun repeatSpeedDecrease(player: ActivityPlayer, speedValueEditText: AppCompatEditText) {
        val speed = (player.currentMedia?.playSpeed ?: 0) - 5
        speedValueEditText.setText((if (speed < 25) 25 else speed).toString())
        player.speedDecreaseRunnable?.let { App.getHandler().postDelayed(it, LONG_CLICK_INTERVAL_MS) }
    }

    private fun clearDoubleTapPending(player: ActivityPlayer) {
        player.isDoubleTapPending = false
    }

    /**
     * Both views are hidden in three cases: show-previous-only mode is on; subtitles are shown
     * only while paused and the player is playing; or the current media's subtitles are turned
     * off.
     */
    private fun updateSubtitleVisibility() {
        val prev = binding.subView

        prev.setSubHidden(
            AppSettings.INSTANCE.isShowPrevSubsOnly ||
                (AppSettings.INSTANCE.isSubIfPaused && mVlcPlayer.isPlaying) ||
                currentMedia?.isTextHidden == true
        )

        val add = binding.subSecView
        add.setSubHidden(
            AppSettings.INSTANCE.isShowPrevSubsOnly ||
                (AppSettings.INSTANCE.isSubIfPaused && mVlcPlayer.isPlaying) ||
                currentMedia?.isTextHidden == true
        )
    }

    /**
     * Gated by AppUtils.randomChance(20) and the 40 s window. When the ad shows, playback starts
     * once it closes.
     */
    private fun maybeShowInterstitial() {
        if (adController != null) {
            if (AppUtils.randomChance(20) && shouldShowAd()) {
                adController?.show(this)
                adRunnable = Runnable {
                    mVlcPlayer.play()
                }
            }
        }
    }

    /**
     * Adds subtitle files from Uris or Files to playlist as PathSubtitleTrack entries, skipping
     * any whose absolute path is already there. With update, each new file is stored for the
     * media. When the result holds exactly one item, it is selected at once into the primary
     * renderer, or the secondary with srt set. With manual, duplicates are reported by toast.
     */
    private fun <T> addMediaFiles(result: List<T>, update: Boolean, manual: Boolean, srt: Boolean) {
        for (uri in result) {
            val file = if (uri is Uri) AppUtils.getFileFromRootUri(uri) else uri as File

            val isMediaRepeated = playlist.any {
                it is PathSubtitleTrack && it.filePath == file.absolutePath
            }

            if (!isMediaRepeated) {
                val track = PathSubtitleTrack(2, file.name, 0, 0, file)

                playlist.add(track)

                if (update) {
                    mDataBaseLab.addTextFile(file)
                    if (result.size == 1) {
                        selectTextTrack(playlist.indexOf(track), true, srt)
                    }
                }
            } else if (manual)
                AppUtils.showShortToast(getString(R.string.subtitles_duplicate) + " - " + file.name)
        }
    }

    /**
     * Shows the lock button; each call pushes its 2 s hide further out.
     */
    private fun showOverlay() {
        App.getHandler().removeCallbacks(hideOverlayRunnable)

        binding.lockModeBtn.visibility = View.VISIBLE

        App.getHandler().postDelayed(hideOverlayRunnable, 2000L)
    }

    /**
     * The bottom bar's visibility stands for the whole control overlay.
     */
    private fun isOverlayVisible(): Boolean {
        return binding.bottomControls.visibility == View.VISIBLE
    }

    private fun showMessageResource(stringId: Int) {
        val localizedContext = getString(stringId)
        showMessage(localizedContext)
    }

    /**
     * Shows one line of status text for 1.5 s. The previous hide is removed from App.getHandler()
     * first, so in a quick run of messages the latest stays for its full time.
     */
    private fun showMessage(text: String) {
        val messageText = text
        if (lockTask != null) App.getHandler().removeCallbacks(lockTask!!)

        binding.messageLayout.visibility = View.VISIBLE
        binding.messageText.visibility = View.VISIBLE
        binding.messageText.text = messageText
        val player = this
        lockTask = Runnable { hideMessage(player) }
        AppUtils.runDelayed(lockTask!!, 1500)
    }

    /**
     * The shared layout stays visible while the messageTextSubs line from showIndicators is
     * showing.
     */
    private fun hideMessage(player: ActivityPlayer) {
        if (player.binding.messageTextSubs.visibility != View.VISIBLE) {
            player.binding.messageLayout.visibility = View.INVISIBLE
        }
        player.binding.messageText.visibility = View.GONE
    }

    // Adjust brightness of screen
    private fun adjustBrightness(change: Float) {
        // Adds change to the window brightness, clamped to 0.01..1, and shows it as a percent,
        // e.g. 0.5 + 0.1 gives 0.6 and shows 60. The window must already hold a real value, which
        // is why callers run restoreScreenBrightness first; starting from -1, any small change
        // would clamp to 0.01.
        val layoutParams = window?.attributes ?: return
        val currentBrightness = layoutParams.screenBrightness
        val newBrightness = min(max(currentBrightness + change, 0.01f), 1.0f)
        setScreenBrightness(newBrightness)
        val brightness = round(newBrightness * 100).toInt()
        val text = getString(R.string.brightness_pct, brightness)
        showMessage(text)
    }

    /**
     * Loads the banner and an interstitial once AdManager is initialized. If it is not, a local
     * receiver waits for the AdManager.initializedKey broadcast, and AdManager.setupUserConsentSdk
     * is started.
     */
    private fun setupAds() {
        if (AdManager.isInitialized) {
            loadBannerAd()
            loadInterstitialAd()
        } else {
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(
                    context: Context?,
                    intent: Intent?
                ) {
                    if (intent?.action == AdManager.initializedKey) {
                        loadBannerAd()
                        loadInterstitialAd()
                    }
                }
            }

            AppUtils.registerLocalReceiver(this, receiver, AdManager.initializedKey)
            this.receiver = receiver
            AdManager.setupUserConsentSdk(this)
        }
    }

    /**
     * Shows the messageTextSubs line; hideOverlays removes it.
     */
    private fun showIndicators() {
        binding.messageLayout.visibility = View.VISIBLE
        binding.messageTextSubs.visibility = View.VISIBLE
    }

    /**
     * Passes the last folder path back as the result and takes the uri of a view intent once.
     */
    private fun handleIntent() {
        val intent = intent ?: return
        val lastFolderPath = intent.getStringExtra("lastFolderPath")
        if (lastFolderPath != null) {
            val resultIntent = Intent()
            resultIntent.putExtra("lastFolderPath", lastFolderPath)
            setResult(RESULT_OK, resultIntent)
        }

        val intentAction = intent.action
        val intentData = intent.data

        // Skipped when the intent has no action or data, comes from the recents list, or was
        // already taken.
        if (intentAction == null || intentData == null || (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0 || intentHandled)
            return

        intentHandled = true

        when (intentAction) {
            // Only ACTION_VIEW yields a uri; openCurrentMedia plays it.
            Intent.ACTION_VIEW -> intentUri = AppUtils.resolveContentUri(intentData)
        }
    }

    /**
     * info.index is taken as a position in ms. Within 1..duration it is sought with the time
     * message, and a label, when present, is put in front of that message. Zero or a value past
     * the end means there is no further cue.
     */
    private fun showSubtitleStatus(info: SubtitleController.SubtitleInfo) {
        val duration = currentMedia?.getDuration() ?: return
        val idx      = info.index

        if (idx in 1L..duration) {
            seekTo(idx, showTime = true, isSeekBar = false)
            info.label?.let {
                binding.messageText.text = String.format("%s %s, %s", getString(R.string.sub), it, binding.messageText.text)
            }
        } else {
            showMessage(getString(R.string.subs_no_more))
        }
    }

    /**
     * Opens the subtitle style panel with the controls and setting window out of the way; the
     * panel's callback hides the controls again.
     */
    private fun setupSubtitleView() {
        if (isOverlayVisible()) applyControlsVisibility(false)
        binding.settingWindow.visibility = View.GONE
        // The panel opens on the primary subtitle, so its tab follows if the secondary's was left.
        binding.layoutSubStyle.subtitlesTabLayout.getTabAt(0)?.select()
        SubtitleStylePanel(
            this,
            binding,
            binding.subView,
            binding.subSecView,
            false,
            supportFragmentManager
        ) { applyControlsVisibility(false) }
    }

    /**
     * Enables the buttons from the navigator and shows the 1-based place, e.g. index 2 of 5 shows
     * 3/5.
     */
    private fun updateNextPrev() {
        val hasNext = eventSource.hasNext()
        ActivityHelper.setButtonEnabled(this, mBtnNext, hasNext)
        ActivityHelper.setButtonEnabled(this, mBtnPrev, eventSource.hasPrevious())
        showMessage("${getString(R.string.video)} ${eventSource.getIndex() + 1}/${eventSource.size()}")
    }

    /**
     * Only local media have a folder to scan. With fewer than two files, both buttons are
     * disabled.
     */
    private fun updateNavButtons() {
        val hasMedia = currentMedia?.isLocal == true
        val total = if (hasMedia) eventSource.loadDirectory(currentMedia?.getFile()) else 0
        if (total > 1) {
            updateNextPrev()
        } else {
            ActivityHelper.setButtonEnabled(this, mBtnPrev, false)
            ActivityHelper.setButtonEnabled(this, mBtnNext, false)
        }
    }

    /**
     * Writes the active delay less SEEK_STEP into the field, e.g. 1500 ms becomes 1.4, and the
     * field's watcher then stores 1400. The delay is read from currentMedia on each call, so
     * repeated steps continue from the stored value.
     */
    private fun decreaseSyncValue(field: EditText) {
        val m = currentMedia ?: return
        // Steps the delay the window edits: subtitle sync or audio sync.
        val current = if (m.isSubtitleSync) m.textSync else m.audioSync
        setTextInSeconds(field, current - SEEK_STEP)
    }

    private fun increaseSyncValue(field: EditText) {
        val m = currentMedia ?: return
        val current = if (m.isSubtitleSync) m.textSync else m.audioSync
        setTextInSeconds(field, current + SEEK_STEP)
    }

    /**
     * Pauses playback while the dialog is up and resumes only if it was playing. It sets the
     * dismiss listener, so it must run before show, and it replaces any listener set earlier.
     */
    private fun pauseForDialog(dialog: Dialog) {
        val wasPlaying = mVlcPlayer.isPlaying
        if (wasPlaying) mVlcPlayer.pause()
        dialog.setOnDismissListener {
            if (wasPlaying) {
                mVlcPlayer.play()
                restartProgressUpdates()
            }
        }
    }

    /**
     * Offers to show hidden subtitles again. Yes clears the media's hidden flag and updates the
     * menu check, the toggle button icon and both views.
     */
    private fun showHideSubtitleDialog() {
        val dialog = AlertDialog.Builder(this, R.style.CustomDialog)
            .setTitle(R.string.sub_hidden)
            .setMessage(R.string.sub_hidden_msg)
            .setPositiveButton(R.string.yes) { _, _ ->
                mDataBaseLab.setTextHidden(false)
                menu?.findItem(R.id.menu_plr_sub_hide)?.isChecked = false
                if (mBtnSubOnOffBtn.visibility == View.VISIBLE) {
                    mBtnSubOnOffBtn.setImageResource(R.drawable.ic_subtitles_outline)
                }
                updateSubtitleVisibility()
            }
            .setNegativeButton(R.string.no, null)
            .create()
        dialog.show()
    }

    /**
     * Touch handler of the speed minus button; it returns false so the long press still fires.
     */
    private fun onSpeedTouch(speedField: AppCompatEditText, view: View, event: MotionEvent): Boolean {
        when (event.action) {
            // Releasing the touch stops the repeat that a long press started.
            MotionEvent.ACTION_UP   ->  speedDecreaseRunnable?.let { App.getHandler().removeCallbacks(it) }

            MotionEvent.ACTION_DOWN -> {
                val current = currentMedia?.getPlaySpeed() ?: 0
                speedField.setText((current - 5).let { if (it < 25) 25 else it }.toString())
            }
        }
        return false
    }

    private fun updateSettingsFlags() {
        // Example: volume and seek on with brightness off gives 1 + 4 = 5.
        gestureMode =
           (if (AppSettings.INSTANCE.isGestureVolume())     1 else 0) +
           (if (AppSettings.INSTANCE.isGestureBrightness()) 2 else 0) +
           (if (AppSettings.INSTANCE.isGestureSeek())       4 else 0)
    }

    /**
     * Full mode adds FLAG_FULLSCREEN and immersive flags. The navigation-hiding flags are kept
     * apart in flags and are added only when the hide-navigation setting is on. Non-full mode
     * keeps only the layout flags, so the content still lays out behind the system bars.
     */
    private fun setFullscreen(full: Boolean) {
        var flags = 0
        var systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

        if (full) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            flags                = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                                   View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LOW_PROFILE
            systemUiVisibility   = View.SYSTEM_UI_FLAG_IMMERSIVE          or
                                   View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                                   View.SYSTEM_UI_FLAG_LAYOUT_STABLE     or
                                   View.SYSTEM_UI_FLAG_FULLSCREEN
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && AppSettings.INSTANCE.isHideNavigationBar()) {
            systemUiVisibility = flags or systemUiVisibility
        }
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = systemUiVisibility
    }

    /**
     * The picker always gets EXTRA_ALLOW_MULTIPLE true; multiple only goes to allowMultiple.
     * Request code 25 is matched in onActivityResult.
     */
    private fun openSubtitlePicker(multiple: Boolean) {
        allowMultiple = multiple
        Intent(this, SubPickerActivity::class.java).apply {
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            putExtra("lplayer.intent.ALLOW_CREATE_DIR", false)
            putExtra("lplayer.intent.MODE", 0)
            putExtra("lplayer.intent.START_PATH", Environment.getExternalStorageDirectory().path)
            startActivityForResult(this, 25)
        }
    }

    private fun toggleMute() {
        setMuted(!muted)
    }


    /**
     * Used by the fixed orientation modes, where the rotation control has no role.
     */
    private fun hideScreenRotation() {
        menu?.findItem(R.id.menu_plr_screen_rotation)?.isVisible = false
        mBtnScreenRotation.visibility = View.GONE
    }

    /**
     * Shows play while paused and pause while playing. If the button being hidden held focus,
     * requestControlFocus is called.
     */
    private fun updatePlayPauseButtons() {
        val playing = mVlcPlayer.isPlaying
        val playHadFocus = playing && mBtnPlay.isFocused
        mBtnPlay.visibility = if (playing) View.GONE else View.VISIBLE
        val pauseHadFocus = !playing && mBtnPause.isFocused
        mBtnPause.visibility = if (playing) View.VISIBLE else View.GONE
        if (playHadFocus || pauseHadFocus) requestControlFocus()
    }

    /**
     * Vertical swipe on the brightness side. The change is the swipe as a share of the smaller
     * screen side, with upward moves positive: 108 px up on a 1080 px side gives +0.1. On first
     * use, a real brightness value is restored before the relative change.
     */
    private fun onVerticalSwipe(distanceY: Float) {
        if (gestureMode2 != 0 && gestureMode2 != 2) return
        if (brightnessChanged) restoreScreenBrightness()

        gestureMode2 = 2
        val change = -distanceY / minScreenDimension
        if (isOverlayVisible()) applyControlsVisibility(false)

        adjustBrightness(change)
    }

    /**
     * Seeks by a horizontal swipe. distanceX is in centimetres from the touch-down point.
     * touchCount is a divisor from onTouchEvent that grows as the finger drifts vertically, giving
     * finer steps. The first real move saves the start position and pauses playback; later moves
     * preview with isSeekBar seeks, and the final call does the real seek.
     */
    private fun onHorizontalSeek(touchCount: Int, distanceX: Float, endGesture: Boolean) {
        val m = currentMedia ?: return
        val count = if (touchCount == 0) 1 else touchCount

        if (gestureMode2 != 0 && gestureMode2 != 4) return
        if (!m.isSeekable()) return
        // Moves under 1 cm do not seek. If a seek is pending, its position is shown once with a
        // zero offset.
        if (abs(distanceX) < 1.0f) {
            if (lastSeekPosition != -1L && busy) {
                log("doSeekTouchdoSeekTouch seek $endGesture")
                if (isPlaybackRequested) {
                    isPlaybackRequested = false
                    showMessage("${binding.position.text} (00:00)")
                }
            }
            return
        }

        // Marks the gesture as a seek and holds off TimeChanged.
        isPlaybackRequested = true
        busy = true
        App.getHandler().removeCallbacks(progressTask)
        gestureMode2 = 4

        // Only the first move of a gesture records the start position and pauses, since
        // lastSeekPosition stays set until ACTION_UP.
        if (!endGesture && lastSeekPosition == -1L) {
            App.getHandler().removeCallbacks(progressTask)
            lastSeekPosition = m.positionTime
            isDragging = mVlcPlayer.isPlaying
            if (isDragging) {
                busy = true
                pausedForSeek = true
                mVlcPlayer.pause()
            }
        }

        // isSeekBar seeks skip setPositionTime, and busy holds off TimeChanged. So m.positionTime
        // stays at the start of the gesture, and every delta is measured from there.
        val duration = m.getDuration()
        val current  = m.positionTime
        // The seek step grows with the fourth power of the swipe distance
        val rawDelta = 600_000.0 * (distanceX / 8).toDouble().pow(4.0) + 3_000.0
        // Example: 4 cm gives 600000 * 0.5^4 + 3000 = 40500 ms and 1 cm gives about 3146 ms. With
        // touchCount 3, the 40.5 s step becomes 13.5 s. The sign follows the swipe.
        var delta = (sign(distanceX.toDouble()) * rawDelta / count).toInt()

        // The target is clamped to 0..duration, e.g. with 50 s left in the media a 60 s step is
        // capped at 50 s.
        if (delta > 0 && delta + current > duration) {
            delta = (duration - current).toInt()
        }
        if (delta < 0 && delta + current < 0L) {
            delta = -current.toInt()
        }
        // The final call seeks for real and resumes playback if the gesture paused it.
        if (endGesture && duration > 0L) {
            seekTo(current + delta, showTime = false, isSeekBar = false)
            if (isDragging && !mVlcPlayer.isPlaying) mVlcPlayer.play()
        }

        if (duration > 0L) {
            val target   = current + delta.toLong()
            val signWord = if (target >= current) " (+" else " (-"
            showMessage(
                "${AppUtils.formatTime(target)}" + StringBuilder(signWord).append(AppUtils.formatTime(abs(target - current))).append(')')
            )
            // Intermediate moves seek with isSeekBar set, so the picture follows the finger
            // before the gesture ends.
            if (!endGesture) seekTo(target, showTime = false, isSeekBar = true)
        } else {
            showMessage(getString(R.string.unseekable_stream))
        }
    }

    /**
     * Opens the delay window for audio or subtitles. The choice is stored in currentMedia through
     * setSubtitleSync, and the plus and minus handlers read it back through isSubtitleSync. Values
     * are seconds with millisecond precision, clamped to ±3600 s.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun showSyncSettings(audioSync: Boolean) {
        binding.layoutSubStyle.root.visibility = View.GONE
        val syncSettingsWindow = binding.settingWindow
        val syncValueMeasure = binding.valueMeasure
        syncValueMeasure.setText(R.string.sec_short)
        val syncId = binding.syncValue
        binding.speedValue.visibility = View.GONE
        syncId.visibility = View.VISIBLE
        var currentValue: Long = 0L
        if (audioSync) {
            val audioSyncText = getString(R.string.audioSync)
            binding.settingWindowText.text = audioSyncText
            currentMedia?.setSubtitleSync(false)
            currentValue = currentMedia?.audioSync ?: 0L
        } else {
            val textSync = getString(R.string.subSync)
            binding.settingWindowText.text = textSync
            currentMedia?.setSubtitleSync(true)
            currentValue = currentMedia?.textSync ?: 0L
        }
        setTextInSeconds(syncId, currentValue)
        val wLayoutParams = syncSettingsWindow.layoutParams as RelativeLayout.LayoutParams
        wLayoutParams.bottomMargin = binding.bottomControls.height + AppUtils.dpToPx(5f).toInt()
        syncSettingsWindow.layoutParams = wLayoutParams
        syncSettingsWindow.visibility = View.VISIBLE
        syncId.filters = arrayOf<InputFilter>(DecimalDigitsInputFilter(10, 3))
        syncId.addTextChangedListener(
            object : TextWatcher {
                override fun afterTextChanged(value: Editable) {
                    val stringValue = value.toString()
                    var millis: Long
                    when {
                        // An empty field sets the active delay to zero.
                        stringValue.isEmpty() -> {
                            if (currentMedia?.isSubtitleSync == true) {
                                mDataBaseLab.setTextSync(0)
                                if (mVlcPlayer.spuTrack != -1) {
                                    mVlcPlayer.setSpuDelay(0)
                                }
                                mTextRenderer.setDelay(0)
                                mTextRendererSec.setDelay(0)
                            } else {
                                mDataBaseLab.setAudioSync(0)
                                mVlcPlayer.setAudioDelay(0)
                            }
                        }

                        // A lone dot is cleared, and a lone minus sign waits for digits.
                        stringValue == "." -> syncId.setText("")
                        stringValue == "-" -> return
                        else -> {
                            var numericValue = stringValue.toDouble()
                            // Clamping rewrites the field, which runs this watcher again with the
                            // clamped value.
                            if (numericValue > 3600.0) {
                                numericValue = 3600.0
                                syncId.setText(numericValue.toString())
                            } else if (numericValue < -3600.0) {
                                numericValue = -3600.0
                                syncId.setText(numericValue.toString())
                            }
                            // Example: 1.25 s gives 1250 ms. LibVLC takes delays in microseconds,
                            // hence the extra * 1000. The engine delay is set only while an engine
                            // subtitle track is selected, while both file renderers take
                            // milliseconds.
                            millis = (numericValue * 1000).toLong()
                            if (currentMedia?.isSubtitleSync == true) {
                                if (mVlcPlayer.spuTrack != -1) {
                                    mVlcPlayer.setSpuDelay(millis * 1000)
                                }
                                mDataBaseLab.setTextSync(millis)
                                mTextRenderer.setDelay(millis)
                                mTextRendererSec.setDelay(millis)
                            } else {
                                mDataBaseLab.setAudioSync(millis)
                                // The audio delay is read back from currentMedia after storing and
                                // passed in microseconds.
                                mVlcPlayer.setAudioDelay(1000 * (currentMedia?.audioSync ?: 0L))
                            }
                        }
                    }
                }

                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                }
            }
        )
        val increaseButton: ImageButton = binding.settingWindowPlus
        val decreaseButton: ImageButton = binding.settingWindowMinus
        val settingButton : ImageButton = ActivityHelper.findButton(binding.root, R.id.settingWindowClose, this )
        val syncSettingsReset: ImageButton =
            ActivityHelper.findButton(binding.root, R.id.settingWindowReset, this)

        settingButton.setOnClickListener { view: View ->
            hideSettingWindow(syncSettingsWindow, view)
        }
        syncSettingsReset.setOnClickListener { view: View ->
            resetSyncValue(syncId, view)
        }
        syncSettingsWindow.setOnClickListener { view: View -> consumeClick(view) }
        // Plus and minus step whichever delay isSubtitleSync selects by SEEK_STEP: once on press
        // and every 30 ms while held.
        increaseButton.setOnLongClickListener { view: View ->
            onAudioSyncLongClick(syncId, view)
        }
        increaseButton.setOnTouchListener { view: View, event: MotionEvent ->
            onAudioSyncTouch(syncId, view, event)
        }
        decreaseButton.isLongClickable = true
        decreaseButton.setOnLongClickListener { view: View ->
            onSubSyncLongClick(syncId, view)
        }
        decreaseButton.setOnTouchListener { view: View, event: MotionEvent ->
            handleSyncTouch(syncId, view, event)
        }
    }

    /**
     * Routes a vertical swipe by the side it began on. Only the outer three sevenths of the width
     * on each side count, e.g. on 1400 px a start beyond 800 or before 600; the middle seventh is
     * ignored. On the right, volume wins unless the volume gesture is off. On the left, brightness
     * wins unless it is off. autoPlay swaps the two sides.
     */
    private fun handleSwipeVolume(deltaY: Float) {
        val isNearTop = gestureStartX.toInt() > displayMetrics.widthPixels * 4 / 7f
        val isNearBottom = gestureStartX.toInt() < displayMetrics.widthPixels * 3 / 7f
        if ((isNearBottom || isNearTop) && (gestureMode and 1 != 0 || gestureMode and 2 != 0)) {
            val shouldScrollVertically: Boolean = if (autoPlay xor isNearTop) {
                gestureMode and 1 == 0
            } else {
                gestureMode and 2 != 0
            }
            if (shouldScrollVertically) {
                onVerticalSwipe(deltaY)
            } else {
                adjustVolume(deltaY)
            }
        }
    }

    /**
     * Turns a vertical swipe into stream steps at 1.25 times maxVolume per smaller screen side,
     * with upward moves positive. Example: maxVolume 15 and 216 px up on a 1080 px side add 0.2 *
     * 15 * 1.25 = 3.75 steps to currentVolume. The result is clamped to 0..maxVolume, or to twice
     * that with audio boost.
     */
    private fun adjustVolume(deltaY: Float) {
        if (gestureMode2 == 0 || gestureMode2 == 1) {
            val relativeDelta =
                deltaY / displayMetrics.widthPixels.coerceAtMost(displayMetrics.heightPixels)
            val volumeChange = -(relativeDelta * maxVolume * 1.25f)
            currentVolume += volumeChange
            val volumePercent = currentVolume.toInt()
            val maxVolLimit = if (AppSettings.INSTANCE.audioBoost) maxVolume * MEDIA_VOLUME_MULTIPLIER else maxVolume
            val clampedVolume = volumePercent.coerceIn(0, maxVolLimit)
            if (volumeChange < 0f) {
                currentVolume2 = clampedVolume.toFloat()
            }
            if (volumeChange != 0f) {
                if (isOverlayVisible()) {
                    applyControlsVisibility(false)
                }
                // Without boost, a level above maxVolume is dropped. With boost, a swipe that
                // began below full volume stops at maxVolume with a warning. Because initVolume
                // sets currentVolume2 from the stream, a new swipe that starts at full volume can
                // go into the boost range.
                if (clampedVolume > maxVolume) {
                    if (!AppSettings.INSTANCE.audioBoost) {
                        return
                    }
                    if (currentVolume2 < maxVolume) {
                        AppUtils.showShortToastRes(R.string.audio_boost_warning)
                        applyVolume(maxVolume)
                    } else {
                        applyVolume(clampedVolume)
                    }
                } else {
                    applyVolume(clampedVolume)
                }
                // Claims the gesture for volume, so brightness and seek moves are ignored until
                // the finger lifts.
                gestureMode2 = 1
            }
        }
    }

    private fun resetSyncValue(syncValueEditText: AppCompatEditText, view: View) {
        syncValueEditText.setText("0.0")
    }

    /**
     * Chooses what follows the end of playback. Mode 0 moves to the next file in the folder or, at
     * the last one, reloads the current media without starting it. Mode 1 reloads the media and
     * plays it again. Mode 2 reloads it paused.
     */
    private fun advanceTrack() {
        when (AppSettings.INSTANCE.playbackMode) {
            0 -> {
                if (eventSource.size() > 1 && eventSource.hasNext()) {
                    mBtnNext.callOnClick()
                } else {
                    currentMedia?.let {
                        loadMedia(it.uri, false)
                    }
                }
            }

            1 -> currentMedia?.let {
                loadMedia(it.uri, true)
            }

            2 -> currentMedia?.let {
                loadMedia(it.uri, false)
            }
        }
    }

    /**
     * Steps forward by the seek step, capped at the duration, so the last step lands on the end
     * instead of being refused by seekTo.
     */
    private fun seekForward() {
        currentMedia?.let { media ->
            seekTo(
                min(media.duration, media.positionTime + AppSettings.INSTANCE.seekStep),
                true, false
            )
        }
    }

    /**
     * Starts the plus-button repeat of the sync window, for either delay.
     */
    private fun onAudioSyncLongClick(syncValue: AppCompatEditText, view: View): Boolean {
        audioSyncRunnable = Runnable {
            runAudioSyncRepeat(syncValue)
        }
        App.getHandler().post(audioSyncRunnable!!)
        return true
    }

    /**
     * Style for one subtitle view from the settings for primary or secondary text. The two
     * background colors are left transparent, and the typeface follows the bold setting.
     */
    private fun createTextStyle(secondary: Boolean): SubtitleStyle {
        val typeface = if (AppSettings.INSTANCE.isTextBold(secondary)) {
            Typeface.DEFAULT_BOLD
        } else {
            Typeface.DEFAULT
        }
        return SubtitleStyle(
            AppSettings.INSTANCE.getTextColor(secondary),
            Color.TRANSPARENT,
            Color.TRANSPARENT,
            AppSettings.INSTANCE.getEdgeType(secondary),
            AppSettings.INSTANCE.getOutlineColor(secondary),
            typeface
        )
    }

    private fun runAudioSyncRepeat(syncValue: AppCompatEditText) {
        increaseSyncValue(syncValue)
        audioSyncRunnable?.let {
            App.getHandler().postDelayed(it, LONG_CLICK_INTERVAL_MS)
        }
    }

    private val orientation: Int
        get() = resources.configuration.orientation

    private fun onAudioSyncTouch(
        syncValue: AppCompatEditText,
        view: View,
        event: MotionEvent
    ): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            audioSyncRunnable?.let {
                App.getHandler().removeCallbacks(it)
            }
        } else if (event.action == MotionEvent.ACTION_DOWN) {
            increaseSyncValue(syncValue)
        }
        return false
    }


    /**
     * Restarts the auto-hide countdown for the controls. It runs only while playing and with a
     * positive timeout, e.g. 3000 hides them 3 s after the last interaction; with 0 they stay
     * until toggled.
     */
    private fun restartProgressUpdates() {
        App.getHandler().removeCallbacks(hideOverlayTask)
        if (mVlcPlayer.isPlaying && AppSettings.INSTANCE.hideTimeout > 0) {
            App.getHandler().postDelayed(hideOverlayTask, AppSettings.INSTANCE.hideTimeout.toLong())
        }
    }

    /**
     * Starts the minus-button repeat of the sync window, kept in hideRunnable.
     */
    private fun onSubSyncLongClick(syncValue: AppCompatEditText, view: View): Boolean {
        hideRunnable = Runnable {
            runSubSyncRepeat(syncValue)
        }
        App.getHandler().post(hideRunnable!!)
        return true
    }

    /**
     * Removes the messageTextSubs line, and hides the shared layout only when no message is
     * showing.
     */
    private fun hideOverlays() {
        if (binding.messageTextSubs.isVisible) {
            if (binding.messageText.isVisible.not()) {
                binding.messageLayout.visibility = View.INVISIBLE
            }
            binding.messageTextSubs.visibility = View.GONE
        }
    }

    private fun runSubSyncRepeat(syncValue: AppCompatEditText) {
        decreaseSyncValue(syncValue)
        hideRunnable?.let {
            App.getHandler().postDelayed(it, LONG_CLICK_INTERVAL_MS)
        }
    }

    private fun initVolume() {
        // A mLibVLCUtil.volume above 100 means the boost range, which the stream volume cannot
        // hold.
        if (mLibVLCUtil.volume <= 100) {
            currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat()
            currentVolume2 = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat()
        } else {
            // Example: a player volume of 150 with maxVolume 15 starts the swipe at 22.5 steps.
            currentVolume = mLibVLCUtil.volume.toFloat() * maxVolume / 100
        }
    }

    private fun loadBannerAd() {
        adView?.let {
            AdManager.loadBannerAd(it, adEventListener)
        }
    }

    /**
     * Called when window insets change. A redraw is posted only when the orientation has changed
     * since the last one, so the bars are measured in their new layout.
     */
    private fun scheduleInvalidate() {
        if (initialUiState != orientation) {
            initialUiState = orientation
            App.getHandler().post { invalidateViews() }
        }
    }

    /**
     * The search dialog's result selects a track by index and clears delays; switchTo picks the
     * secondary renderer.
     */
    private fun openSubtitleSearch() {
        SubtitleDialogs.showDownloadDialog(this, currentMedia,
                mVlcPlayer,
                mDataBaseLab, playlist,
                false) { index, switchTo ->
            applyPlaybackState(this@ActivityPlayer, index, true, switchTo)
        }
    }

    private fun requestControlFocus() {
        (if (mVlcPlayer.isPlaying) mBtnPlay else mBtnPause).requestFocus()
    }

    /**
     * Loads media for playback.
     *
     * @param uri       Media uri.
     * @param autoStart Playback will started right away, if true.
     */
    private fun loadMedia(uri: Uri, autoStart: Boolean) {
        var autoStart = autoStart

        // Holds off TimeChanged until Playing posts progressTask.
        busy = true
        // Pending subtitle loads and the track loader belong to the outgoing media and are stopped
        // first.
        mTextRenderer.cancelLoad()
        mTextRendererSec.cancelLoad()
        mSLoad.stopPlayback()

        // A pending move to the next file after an error is cancelled, since a new load has
        // started.
        autoHideTask?.let { App.getHandler().removeCallbacks(it) }

        hideOverlays()
        binding.settingWindow.visibility = View.GONE

        loadingMedia = true
        binding.pbHeaderProgress.visibility = View.VISIBLE
        binding.timeBar.setEnabled(false)

        // On first run the tips overlay is showing, so playback waits for onHideTipsClick.
        if (AppSettings.INSTANCE.isFirstRun) {
            applyControlsVisibility(true)
            autoStart = false
        }
        binding.timeBar.setPosition(0L)
        binding.timeBar.setDuration(0L)

        val vd = currentMedia
        if (vd != null) {
            // If the uri hasn't changed
            if (vd.uri == uri) {
                // Reopening the same uri keeps the current record and its state and only restarts
                // the player.
                mLibVLCUtil.playMedia(uri, autoStart, true)
                mDataBaseLab.setLastOpened(System.currentTimeMillis())
                if (binding.nonPlayable.visibility == View.VISIBLE) {
                    binding.nonPlayable.visibility = View.GONE
                }
                return
            }

            // The outgoing media's position is stored before currentMedia is replaced.
            mDataBaseLab.setPositionTime(vd.positionTime)
        }

        currentMedia = mDataBaseLab.openVideo(uri, true, true)
        mDataBaseLab.setLastOpened(System.currentTimeMillis())

        // After the switch, orientation, the hidden-subtitle menu check and view visibility follow
        // the new record.
        updateOrientation()

        menu?.findItem(R.id.menu_plr_sub_hide)?.setChecked(
                if (currentMedia != null &&
                        currentMedia!!.isTextHidden) true else false)
        updateSubtitleVisibility()

        lastPosition = 0L

        // Tracks and delays are not applied here; MediaChanged and the first Playing event do
        // that.
        mLibVLCUtil.playMedia(uri, autoStart, false)

        // Loading the folder here keeps the next and previous buttons in step with the new file.
        updateNavButtons()

        if (binding.nonPlayable.visibility == View.VISIBLE) {
            binding.nonPlayable.visibility = View.GONE
        }
        if (AppSettings.INSTANCE.isSubOnOffButton) {
            mBtnSubOnOffBtn.setImageResource(if (currentMedia != null &&
                    (currentMedia!!.isTextHidden))
                R.drawable.ic_subtitles_outline_off
            else
                R.drawable.ic_subtitles_outline)
        }
    }

    /**
     * Use to seek the video forward or backward.
     *
     * @param offset Offset position in milliseconds.
     */
    private fun seekBy(offset: Int) {
        // Relative seek with no time message. A target below 0 becomes 0, while one past the end
        // is refused by seekTo, e.g. at 5 s of an 8 s media a +10 s step does nothing.
        val vd = currentMedia ?: return
        if ((vd.getDuration() <= 0) || !vd.isSeekable()) return

        val newPos = vd.positionTime + offset

        seekTo(if (newPos < 0) 0L else newPos, false, false)
    }

    /**
     * Dynamically load an InterstitialAd.
     */
    private fun loadInterstitialAd() {
        // An interstitial is requested only after a banner has loaded, only when BillingManager
        // exists and reports no full version, and only if none is already waiting.
        if (!adEnabled) return

        if (billingHelper?.isFullVersionPurchased()==false) {
            if (adController == null) {
                InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000",
                        AdRequest.Builder().build(), interstitialListener)
            }
        }
    }

    /**
     * Use to seek the video to a specific position
     *
     * @param newPos   New position for video in milliseconds.
     * @param showTime If set to **true** then show playing time on screen.
     */
    private fun seekTo(newPos: Long, showTime: Boolean, isSeekBar: Boolean, vararg oldPos: Long) {
        // Moves playback and every display of it to newPos in ms. Targets outside 0..duration, or
        // unseekable media, are ignored. The player takes a fraction, e.g. 30000 of 120000 gives
        // 0.25. With isSeekBar, a drag reaches the player only after moving more than 999 ms from
        // the last sent position. It then returns before re-arming progressTask or storing the
        // position, so busy stays set until the gesture ends.
        val duration = if (currentMedia != null) currentMedia!!
            .getDuration() else 0L
        val isSeekable = if (currentMedia != null) currentMedia!!
            .isSeekable() else false

        if (newPos < 0 || newPos > duration || !isSeekable) return

        App.getHandler().removeCallbacks(progressTask)
        busy = true

        if (!isSeekBar || (abs(lastSeekPosition - newPos) > 999L)) {
            mVlcPlayer.setPosition((newPos.toDouble() / duration.toDouble()).toFloat())
            if (isSeekBar) lastSeekPosition = newPos
        }

        // Update subtitles.
        mTextRenderer.setPosition(newPos)
        mTextRendererSec.setPosition(newPos)
        // Only renderers with a selected track move their cue search to the new time.
        if (lastState != -1) mTextRenderer.seek(newPos)
        if (selectedTrack != -1) mTextRendererSec.seek(newPos)

        // Update playback position.
        binding.timeBar.setPosition(newPos)
        val sNewPos = AppUtils.formatTime(newPos)
        binding.position.text = sNewPos

        if (isSeekBar) return

        // TimeChanged resumes 500 ms after the seek.
        App.getHandler().postDelayed(progressTask, 500)
        if (showTime) {
            // The previous position is the optional first vararg, or else the media's stored
            // position. This must be read before setPositionTime below overwrites it.
            val prevPos = if (oldPos.size != 0) oldPos[0] else if (currentMedia != null)
                currentMedia!!.positionTime else 0L
            val delta = abs(newPos - prevPos)
            val deltaSign = if (delta == 0L) " (" else if (newPos >= prevPos) " (+" else " (-"
            showMessage(sNewPos + deltaSign + AppUtils.formatTime(delta) + ")")
        }
        if (currentMedia != null) {
            currentMedia!!.setPositionTime(newPos)
        }
    }

    /**
     * Opens the intent uri, the saved video path or the current media.
     */
    private fun openCurrentMedia() {
        // Load open intent uri, or the default path.
        val uri = intentUri
        // A file uri is played only if its file exists.
        if (uri != null) {
            if (AppUtils.isFileUri(uri)) {
                val path = uri.path
                if (path != null) {
                    if (!File(path).exists()) {
                        AppUtils.showShortToastRes(R.string.could_not_open_intent_path)
                    } else loadMedia(uri, true)
                }
            } else {
                // Any other uri is also tried as a plain path; when that file exists, it is played
                // as a file uri.
                val file = File(intentUri.toString())
                if (file.exists()) {
                    intentUri = Uri.fromFile(file)
                }
                loadMedia(intentUri ?: uri, true)
            }
            intentUri = null
        } else {
            // Without an intent or current media, the last saved path is reopened. With media
            // already loaded, it is reopened paused unless its local file has gone.
            if (currentMedia == null) {
                val preload = Uri.parse(AppSettings.INSTANCE.pathVideoFile)
                if (AppUtils.isFileUri(preload)) {
                    val path = preload.path ?: return
                    if (!File(path).exists()) {
                        AppUtils.showShortToastRes(R.string.could_not_open_intent_path)
                        return
                    }
                }
                loadMedia(preload, true)
                // Media uri exists.
            } else {
                if (currentMedia!!.isLocal && !currentMedia!!.file.exists()) return
                loadMedia(currentMedia!!.uri, false)
            }
        }
    }

    // Selects the first audio track whose name contains one of the preferred words.
    private fun selectAudioTrack(audioTracks: Array<MediaPlayer.TrackDescription>) {
        if (audioTracks.size <= 2) {
            return
        }
        var prefAudio = AppSettings.getPreferredAudio()
        if (prefAudio.isEmpty()) {
            return
        }
        // Preferences become space-separated tokens, e.g. "En, fr" gives en and fr. Tokens are
        // tried in order, and the first track name containing the current token wins, so earlier
        // tokens take priority.
        prefAudio = prefAudio.lowercase(Locale.getDefault())
                .replace(", ".toRegex(), " ")
                .replace(",".toRegex(), " ")
                .replace(" +".toRegex(), " ")
        if (prefAudio.isEmpty()) {
            return
        }
        for (token in prefAudio.split(" ").toTypedArray()) {
            if (token.isEmpty()) {
                continue
            }
            for (track in audioTracks) {
                if (track.name.lowercase(Locale.getDefault()).contains(token)) {
                    mVlcPlayer.setAudioTrack(track.id)
                    return
                }
            }
        }
    }


    /**
     * Auto-hide target. It acts only while started and playing, and an IllegalStateException from
     * the player is ignored.
     */
    private fun hideControlsIfPlaying() {
        try {
            if (isRunning.get()) if (mVlcPlayer.isPlaying) applyControlsVisibility(false)
        } catch (e: IllegalStateException) {
        }
    }


    private fun isControlsHidden(): Boolean =
        binding.bottomControls.visibility != View.VISIBLE

    private fun seekBackward() {
        val position = currentMedia?.positionTime ?: 0L
        // Seeks seekStep back from the stored position, but never before 0.
        seekTo(max(position - AppSettings.INSTANCE.seekStep, 0L), true, false)
    }

    /**
     * Allows an ad at most once per 40 s window, and restarts the window only when it allows one.
     * Example from a start at 0: 30 s false, 41 s true, 60 s false, 82 s true.
     */
    private fun shouldShowAd(): Boolean {
        val time = System.currentTimeMillis()

        if (time - startTime > 40000) {
            startTime = time
            return true
        }
        return false
    }


    /**
     * Touch handler of the sync minus button; mirror of onAudioSyncTouch.
     */
    private fun handleSyncTouch(syncValueEditText: AppCompatEditText, v: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            val runnable = hideRunnable
            if (runnable != null) App.getHandler().removeCallbacks(runnable)
        } else if (event.action == MotionEvent.ACTION_DOWN) {
            decreaseSyncValue(syncValueEditText)
        }
        return false
    }

    /**
     * Gives the window a real brightness to step from. With no override, it starts at
     * DEF_BRIGHTNESS. If the system is in automatic mode and the app may write settings, the
     * system is switched to manual and its brightness saved in defaultBrightness (e.g. 153 / 255 =
     * 0.6) for applyScreenBrightness. Without that permission it returns before brightnessChanged
     * is cleared, so the next gesture tries again.
     */
    private fun restoreScreenBrightness() {
        val attrs = window?.attributes ?: return

        val currBrightness = attrs.screenBrightness
        var tempBrightness =
            if (currBrightness == BRIGHTNESS_OVERRIDE_NONE) DEF_BRIGHTNESS else currBrightness

        try {
            if (Settings.System.getInt(
                    contentResolver,
                    Settings.System.SCREEN_BRIGHTNESS_MODE
                ) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
            ) {
                if (!AppUtils.canWriteSettings(this)) return

                Settings.System.putInt(
                    contentResolver,
                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
                )
                defaultBrightness =
                    Settings.System.getInt(
                        contentResolver,
                        Settings.System.SCREEN_BRIGHTNESS
                    ) / 255f
            } else if (tempBrightness == DEF_BRIGHTNESS) {
                // In manual mode with no override, the current system value is used, so the first
                // step starts from what the screen shows.
                tempBrightness =
                    Settings.System.getInt(
                        contentResolver,
                        Settings.System.SCREEN_BRIGHTNESS
                    ) / 255f
            }
        } catch (se: SecurityException) {
        } catch (se: Settings.SettingNotFoundException) {
        }

        attrs.screenBrightness = tempBrightness
        window.attributes = attrs
        brightnessChanged = false
    }

    /**
     * Restores the original screen brightness and saves the current one if enabled.
     */
    private fun applyScreenBrightness() {
        // Apply screen brightness.
        if (defaultBrightness != BRIGHTNESS_OVERRIDE_NONE) {
            // Example: 0.6 gives 153 on the 0..255 system scale.
            val intBrightness = (defaultBrightness * 255).toInt()

            try {
                Settings.System.putInt(
                    contentResolver, Settings.System.SCREEN_BRIGHTNESS,
                    intBrightness
                )
                // Restore the automatic brightness mode.
                Settings.System.putInt(
                    contentResolver,
                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
                )
            } catch (se: SecurityException) {
            }
        }

        // Save brightness.
        val appSettings = AppSettings.INSTANCE
        // Only a window override is saved; onStart applies it again.
        if (appSettings.brightnessSave) {
            val lastAttr = window?.attributes
            val lastBrightness = lastAttr?.screenBrightness ?: return

            if (lastBrightness != BRIGHTNESS_OVERRIDE_NONE) {
                appSettings.brightnessValue = lastBrightness
            }
        }
    }

    private fun invalidateViews() {
        adjustBottomBars(false)
        binding.subView.invalidate()
        binding.subSecView.invalidate()
    }


    private fun setSeekButtonsEnabled(enabled: Boolean) {
        ActivityHelper.setButtonEnabled(this, mBtnRewind, enabled)
        ActivityHelper.setButtonEnabled(this, mBtnFastForward, enabled)
    }

    /**
     * Sets only lastState, using the preferred subtitle languages in the same token order as
     * selectAudioTrack; the Playing restore path then selects it. It needs at least two tracks.
     */
    private fun selectPreferredSubtitle() {
        if (playlist.size > 1) {
            val prefList = AppSettings.getPreferredSub()
            if (prefList.isNotEmpty()) {
                val preferredSound = prefList.lowercase(Locale.ENGLISH)
                    .replace(Regex(", "), " ")
                    .replace(Regex(","), " ")
                    .replace(Regex(" +"), " ")
                if (preferredSound.isNotEmpty()) {
                    val array = preferredSound.split(" ").toTypedArray()
                    for (aPreferredSound in array) {
                        if (aPreferredSound.isNotEmpty()) {
                            for (trackBase in playlist) {
                                val nameLc = trackBase.name.lowercase(Locale.ENGLISH)
                                if (nameLc.contains(aPreferredSound)) {
                                    lastState = playlist.indexOf(trackBase)
                                    return
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A long press shows the button's description as a toast instead of acting.
     */
    private fun setLongClickSeek(btn: ImageButton, textResId: Int) {
        btn.setOnLongClickListener {
            AppUtils.showShortToastRes(textResId)
            true
        }
    }

    private fun setMainButtonsEnabled(enabled: Boolean) {
        ActivityHelper.setButtonEnabled(this, mBtnAspect, enabled)
        ActivityHelper.setButtonEnabled(this, mBtnPlay, enabled)
        ActivityHelper.setButtonEnabled(this, mBtnPause, enabled)
    }

    private fun setSubtitleButtonsEnabled(enabled: Boolean) {
        ActivityHelper.setButtonEnabled(this, mBtnSubNext, enabled)
        ActivityHelper.setButtonEnabled(this, mBtnSubPrev, enabled)
        ActivityHelper.setButtonEnabled(this, mBtnSubRepeat, enabled)
    }

    /**
     * Marks the toggle as done, so a following double tap can undo it.
     */
    private fun toggleControlsOnTap() {
        applyControlsVisibility(isControlsHidden())
        isDoubleTapPending = true
    }

    /**
     * Applies a volume in stream steps, from 0 up to the boost limit. From Nougat on, crossing
     * zero mutes or unmutes instead and returns without setting a level. Up to maxVolume the
     * player stays at 100% and the stream is set. Above it the player takes a percentage, e.g. 20
     * of 15 steps gives 133%. The message shows that percentage, e.g. 9 of 15 gives 60%.
     */
    private fun applyVolume(vol: Int) {
        var vol = vol
        if (AndroidUtil.isNougatOrLater) {
            if ((vol <= 0) xor muted) {
                setMuted(!muted)
                return
            }
        }
        if (vol <= maxVolume) {
            mVlcPlayer.setVolume(100) // reset the internal volume
            mLibVLCUtil.setVolume(100)
            if (vol != audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) {
                try {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0)
                    // If the system did not take the level, it is set again with the system volume
                    // UI shown.
                    if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != vol)
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, AudioManager.FLAG_SHOW_UI)
                } catch (e: SecurityException) {
                    // the stream volume may not be changed here
                }
            }

            // Show percentage.
            vol = (100f * vol / maxVolume).roundToInt()
        } else {
            vol = (100f * vol / maxVolume).roundToInt()
            mVlcPlayer.setVolume(vol)
            mLibVLCUtil.setVolume(vol)
        }
        showMessage(getString(R.string.volume_pct, vol))
    }

    private fun hideOverlayView() {
        binding.lockModeBtn.visibility = View.GONE
    }

    private fun applyAutoRotation(landscape: Boolean) {
        // only when the orientation setting follows the media
        if (AppSettings.INSTANCE.getPlrScreenOrientation() != 100) return
        val orientation =
            if (landscape) {
                if (this.orientation == Configuration.ORIENTATION_LANDSCAPE) return
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            } else {
                if (this.orientation != Configuration.ORIENTATION_LANDSCAPE) return
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            }
        requestedOrientation = orientation
    }

    /**
     * Acts only while running and paused: shows the banner when controls are hidden, otherwise
     * requests a new banner load.
     */
    private fun onIdleTimeout() {
        if (!isRunning.get()) return
        if (!mVlcPlayer.isPlaying) {
            if (isControlsHidden()) {
                binding.adViewWrapper.visibility = View.VISIBLE
                binding.adClose.visibility = View.VISIBLE
            } else loadBannerAd()
        }
    }

    /**
     * Unmuting restores volumeBeforeMute, so it must hold the volume saved by the last mute.
     */
    private fun setMuted(muted: Boolean) {
        this.muted = muted
        // remember the volume to restore on unmute
        if (muted) volumeBeforeMute = mLibVLCUtil.volume
        mVlcPlayer.setVolume(if (this.muted) 0 else volumeBeforeMute)
        mLibVLCUtil.setVolume(if (!this.muted) volumeBeforeMute else 0)
    }

    /**
     * Loads the next or previous file from the navigator; a missing file leaves the current one
     * playing. updateNextPrev runs before the move, so its message shows the old place.
     */
    private fun loadMediaFile(next: Boolean) {
        updateNextPrev()
        var file: File?
        if (next) {
            file = eventSource.next()
            if (null == file || !file.exists()) return
        } else {
            val len = if (null == currentMedia) 0L else currentMedia!!.positionTime
            // When the current media has played past 3000 ms, Previous restarts it instead of
            // moving back.
            if (AppSettings.INSTANCE.isReplayByPrevButton() && len > 3000) {
                seekTo(0, true, false)
                return
            }
            file = eventSource.previous()
            if (null == file || !file.exists()) return
        }
        loadMedia(Uri.fromFile(file), true)
    }

    private fun updateOrientation() {
        val media = currentMedia ?: return
        val landscape: Boolean
        // rotated media counts as portrait
        if (media.width >= media.height && media.rotation != 90 && media.rotation != 270 && media.rotation != 6 && media.rotation != 5) {
            // Square media change nothing; only wider-than-tall media without one of the listed
            // rotations count as landscape.
            if (media.width <= media.height) return
            landscape = true
        } else {
            landscape = false
        }
        applyAutoRotation(landscape)
    }

    /**
     * Like playWithAd: the file change waits in adRunnable if an interstitial shows.
     */
    private fun loadWithAd(next: Boolean) {
        if (null != adController && AppUtils.randomChance(5) && shouldShowAd()) {
            adRunnable = Runnable { loadMediaFile(next) }
            adController?.show(this)
        } else {
            loadMediaFile(next)
        }
    }

    /**
     * Removes the first-run tips, clears the first-run flag and starts the playback that loadMedia
     * held back.
     */
    private fun onHideTipsClick(tipsLayout: View, view: View) {
        binding.frameContainer.removeView(tipsLayout)
        AppSettings.INSTANCE.setFirstRun(false)
        mVlcPlayer.play()
    }

    /**
     * Leaves lock mode from the lock button.
     */
    private fun unlockScreen(v: View) {
        gestureLocked = false
        binding.lockModeBtn.visibility = View.GONE
        binding.subView.setLockMode(gestureLocked)
        binding.subSecView.setLockMode(gestureLocked)
    }

    /**
     * Selects a track into the primary or secondary renderer. An index past the end falls back to
     * 0; with an empty playlist, that side is just set to -1. The renderer is always stopped,
     * cleared and released first. -1 turns the side off, and the subtitle buttons go off only when
     * both sides are off. Otherwise the buttons stay disabled until the renderer's onLoaded
     * succeeds. The chosen index is stored for the media.
     */
    private fun selectTextTrack(index: Int, clearDelay: Boolean, secondary: Boolean) {
        var index = index
        val renderer = if (!secondary) mTextRenderer else mTextRendererSec
        if (playlist.size - 1 < index) {
            if (playlist.size <= 0) {
                if (!secondary) lastState = -1 else selectedTrack = -1
                return
            }
            index = 0
        }
        renderer.stop()
        renderer.clearCues()
        renderer.release()
        val view = (if (!secondary) binding.subView else binding.subSecView)
        view.hideCues()
        if (index == -1) {
            if (!secondary) {
                mVlcPlayer.setSpuTrack(-1)
                lastState = -1
                mDataBaseLab.setTextIdx(lastState)
            } else {
                selectedTrack = -1
                mDataBaseLab.setTextSecIdx(selectedTrack)
            }
            if (lastState == -1 && selectedTrack == -1) setSubtitleButtonsEnabled(false)
            if (clearDelay) {
                // clearDelay zeroes the subtitle delay everywhere, since both sides share it.
                mVlcPlayer.setSpuDelay(0)
                mDataBaseLab.setTextSync(0)
                mTextRenderer.delay = 0
                mTextRendererSec.delay = 0
            }
            return
        }
        setSubtitleButtonsEnabled(false)
        if (clearDelay) {
            mVlcPlayer.setSpuDelay(0)
            mDataBaseLab.setTextSync(0)
            mTextRenderer.delay = 0
            mTextRendererSec.delay = 0
        }
        val selected: Track = playlist[index]
        // Engine tracks are shown by LibVLC, so the renderer loads nothing, and for the primary
        // side selected.select() below switches to it. File-based tracks go to the renderer
        // together with the media file, and a PathSubtitleTrack turns the engine's subtitles off.
        if (selected is VlcSubtitleTrack) {
            if (mSLoad.isTrackLoading(index)) showIndicators()
        } else if (selected is SubtitleFileTrack) {
            if (!secondary) mSLoad.selectTrack(index)
            currentMedia?.let { renderer.load(selected.file, it.file) }
        } else if (selected is PathSubtitleTrack) {
            mVlcPlayer.setSpuTrack(-1)
            currentMedia?.let { renderer.load(selected.file, it.file) }
        }
        if (!secondary) {
            lastState = index
            selected.select()
            mDataBaseLab.setTextIdx(index)
        } else {
            selectedTrack = index
            mDataBaseLab.setTextSecIdx(selectedTrack)
        }
    }

    /**
     * Single entry point for LibVLC events. MediaChanged prepares for a restore, and the first
     * Playing after it applies the stored state. TimeChanged drives the time bar and renderers
     * unless busy is set. EndReached and EncounteredError decide what plays next.
     */
    override fun onEvent(event: MediaPlayer.Event) {
        when (event.type) {
            MediaPlayer.Event.MediaChanged -> {
                // Buttons come back on for the new media. The saved path is updated unless the
                // media is a local file that no longer exists.
                setMainButtonsEnabled(true)
                mTextRenderer.stop()
                mTextRendererSec.stop()
                currentMedia?.let { m ->
                    setToolbarTitle(m.file.name)
                    if (!m.isLocal || m.file.exists()) {
                        AppSettings.INSTANCE.pathVideoFile = m.uri.toString()
                    }
                }
                restoreStateOnPlaying = true
                setSubtitleButtonsEnabled(false)
            }
            // On the first video track, orientation is chosen from its size once per media record,
            // and a changed size or rotation is stored.
            MediaPlayer.Event.ESSelected -> if (event.esChangedType == IMedia.Track.Type.Video) {
                val track = mVlcPlayer.currentVideoTrack ?: return
                val media = currentMedia ?: return

                if (!media.isOrientationSet) {
                    if (track.width >= track.height && track.orientation != 6 && media.rotation != 5)
                        applyAutoRotation(true)
                    else
                        applyAutoRotation(false)
                    media.isOrientationSet = true
                }
                if (media.width != track.width || media.height != track.height) {
                    mDataBaseLab.setVideoSize(track.width, track.height)
                }
                if (media.rotation != track.orientation) {
                    mDataBaseLab.setRotation(track.orientation)
                }
            }
            MediaPlayer.Event.Playing -> {
                if (loadingMedia)
                    loadingMedia = false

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
                if (restoreStateOnPlaying) {
                    // Cleared at once, so later Playing events, such as after a pause, do not
                    // restore again.
                    restoreStateOnPlaying = false
                    val media = currentMedia ?: return

                    // First time for this record: playlist is rebuilt from the loader's embedded
                    // tracks, then its external files for local media, then the media's stored
                    // extra files, in that order.
                    if (!media.isTracksApplied) {
                        mTextRenderer.release()
                        mTextRendererSec.release()

                        mTextRenderer.stop()
                        mTextRendererSec.stop()

                        mTextRenderer.clearCues()
                        mTextRendererSec.clearCues()

                        playlist.clear()

                        binding.subView.reset()
                        binding.subSecView.reset()

                        // A stored record brings its track indices. On its first play, preferred
                        // audio and subtitles are chosen and remembered. Otherwise the stored
                        // audio index is applied if the player has that many tracks.
                        if (media.isFromDb) {
                            lastState = media.textIdx
                            selectedTrack = media.textSecIdx

                            if (media.isLocal) mSLoad.setMediaFile(media.file)
                            playlist.addAll(mSLoad.embeddedTracks)
                            if (media.isLocal) playlist.addAll(mSLoad.externalTracks)

                            val extraFiles = media.textFiles
                            if (extraFiles != null) addMediaFiles(extraFiles, false, false, false)

                            seekTo(media.positionTime, false, false)

                            mVlcPlayer.audioTracks?.let { audioTracks ->
                                if (!media.isPlayed) {
                                    selectAudioTrack(audioTracks)
                                    selectPreferredSubtitle()

                                    mDataBaseLab.setPlayed(true)
                                    mDataBaseLab.selectAudioTrack(audioTracks, mVlcPlayer.audioTrack)
                                } else {
                                    // select last played audio track
                                    if (mVlcPlayer.audioTracksCount > media.audioIdx) {
                                        mVlcPlayer.setAudioTrack(audioTracks[media.audioIdx].id)
                                    } else {
                                        mDataBaseLab.selectAudioTrack(audioTracks, mVlcPlayer.audioTrack)
                                    }
                                }
                            }
                        } else {
                            // A new record starts with the first track as primary and no
                            // secondary, and is then marked as loaded from the database.
                            lastState = 0
                            selectedTrack = -1

                            if (media.isLocal) mSLoad.setMediaFile(media.file)
                            playlist.addAll(mSLoad.embeddedTracks)
                            if (media.isLocal) playlist.addAll(mSLoad.externalTracks)

                            // set tracks are loaded
                            media.isFromDb = true

                            seekTo(media.positionTime, false, false)

                            mVlcPlayer.audioTracks?.let { audioTracks ->
                                if (!media.isPlayed) {
                                    selectAudioTrack(audioTracks)
                                    selectPreferredSubtitle()
                                    mDataBaseLab.setPlayed(true)
                                }

                                mDataBaseLab.selectAudioTrack(audioTracks, mVlcPlayer.audioTrack)
                            }
                        }
                        // Primary first, then secondary; each call clamps or clears an index that
                        // no longer fits.
                        selectTextTrack(lastState, false, false)
                        selectTextTrack(selectedTrack, false, true)

                        if (media.isLocal) mSLoad.reload(media)

                        // Later restores of this record only seek and reapply the selections.
                        media.isTracksApplied = true
                    } else {
                        seekTo(media.positionTime, false, false)

                        mVlcPlayer.audioTracks?.let { audioTracks ->
                            // select last played audio track
                            if (mVlcPlayer.audioTracksCount > media.audioIdx) {
                                mVlcPlayer.setAudioTrack(audioTracks[media.audioIdx].id)
                            } else {
                                mDataBaseLab.selectAudioTrack(audioTracks, mVlcPlayer.audioTrack)
                            }
                        }

                        selectTextTrack(lastState, false, false)
                        selectTextTrack(selectedTrack, false, true)

                        if (media.isLocal) mSLoad.reload(media)
                    }

                    // Stored delays are in ms; LibVLC takes microseconds, while the renderers take
                    // ms.
                    if (media.audioSync != 0L)
                        mVlcPlayer.setAudioDelay(1000 * media.audioSync)

                    if (mVlcPlayer.spuTrack != -1) {
                        mVlcPlayer.setSpuDelay(1000 * media.textSync)
                    }

                    mTextRenderer.delay = media.textSync
                    mTextRendererSec.delay = media.textSync

                    // Speed is stored as a percent, e.g. 125 gives rate 1.25.
                    if (mVlcPlayer.rate != (media.playSpeed / 100.0f))
                        mVlcPlayer.rate = media.playSpeed / 100.0f
                }

                // Start rendering subtitles
                mTextRenderer.start()
                mTextRendererSec.start()

                // Keep hidden subtitles
                val media = currentMedia ?: return
                // In pause-only mode, visible subtitles are hidden while playing, unless
                // show-previous-only mode manages them.
                if ((!media.isAudioOnly)) {
                    if (AppSettings.INSTANCE.isSubIfPaused && !AppSettings.INSTANCE.isShowPrevSubsOnly) {
                        if (binding.subView.isSubVisible())
                            binding.subView.setSubHidden(true)
                        if (binding.subSecView.isSubVisible())
                            binding.subSecView.setSubHidden(true)
                    }
                }

                // Any banner is put away once playback runs.
                if (binding.adViewWrapper.visibility == View.VISIBLE) {
                    binding.adViewWrapper.visibility = View.GONE
                    binding.adClose.visibility = View.GONE
                }
                // Player times are taken again once the load (and any restoring seek) has settled.
                App.getHandler().postDelayed(progressTask, 500)
                restartProgressUpdates()
            }
            // The seek buttons and the time bar follow whether the stream can seek.
            MediaPlayer.Event.SeekableChanged -> {
                val media = currentMedia ?: return
                media.isSeekable = event.seekable

                // Enable or disable seekbar (buttons and timebar)
                setSeekButtonsEnabled(media.isSeekable)
                binding.timeBar.isEnabled = media.isSeekable
            }
            MediaPlayer.Event.Vout -> if (event.voutCount > 0) {
                mVlcPlayer.updateVideoSurfaces()
            }
            // The stored position goes back to 0 before deciding what follows. An interstitial,
            // when shown, delays that choice through adRunnable.
            MediaPlayer.Event.EndReached -> {
                mDataBaseLab.setPositionTime(0L)
                if (adController != null) {
                    if (AppUtils.randomChance(2) && shouldShowAd()) {
                        adRunnable = Runnable { refreshControls(this) }
                        adController?.show(this)
                    } else {
                        advanceTrack()
                    }
                } else {
                    advanceTrack()
                }
            }
            MediaPlayer.Event.Paused, MediaPlayer.Event.Stopped -> {
                // A pause made by a seek gesture or scrub leaves the buttons as they are.
                if (!pausedForSeek)
                    updatePlayPauseButtons()
                // Enable device sleeping when player was paused
                window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                mTextRenderer.stop()
                mTextRendererSec.stop()

                // Pause-only subtitles become visible again.
                if (currentMedia?.isAudioOnly != true && AppSettings.INSTANCE.isSubIfPaused) {
                    if (!binding.subView.isSubVisible())
                        binding.subView.setSubHidden(false)
                    if (!binding.subSecView.isSubVisible())
                        binding.subSecView.setSubHidden(false)
                }
            }
            // Shows the non-playable view with the controls and disables all buttons. When the
            // folder holds a next file, it moves there after CONTROL_SHOW_TIMER. The saved path is
            // cleared, so openCurrentMedia does not reopen this file on the next start.
            MediaPlayer.Event.EncounteredError -> {
                loadingMedia = false

                // hide progress bar
                if (binding.pbHeaderProgress.visibility == View.VISIBLE)
                    binding.pbHeaderProgress.visibility = View.GONE

                // Show the non-playable view
                if (binding.nonPlayable.visibility != View.VISIBLE) {
                    binding.nonPlayable.visibility = View.VISIBLE
                    App.getHandler().post { showControls(this) }
                }

                overlayShown = true

                setMainButtonsEnabled(false)
                setSeekButtonsEnabled(false)
                setSubtitleButtonsEnabled(false)

                if (eventSource.size() > 1) {
                    if (eventSource.hasNext()) {
                        autoHideTask = Runnable { clickNextButton(this) }
                        App.getHandler().postDelayed(autoHideTask!!, CONTROL_SHOW_TIMER)
                    }
                }

                AppSettings.INSTANCE.pathVideoFile = ""
            }
            MediaPlayer.Event.TimeChanged -> {
                // Dropped while a seek is settling, so the seek target is not overwritten by an
                // older time.
                if (busy) return

                val media = currentMedia ?: return
                media.positionTime = event.timeChanged

                mTextRenderer.setPosition(media.positionTime)
                mTextRendererSec.setPosition(media.positionTime)
                binding.timeBar.setPosition(media.positionTime)

                binding.position.text = AppUtils.formatTime(media.positionTime)
            }
            MediaPlayer.Event.LengthChanged -> {
                val length = event.lengthChanged
                // The duration is written only when the reported length differs from the stored
                // one. The labels then read media.duration, not the event value.
                val isLengthChanged = length == currentMedia?.duration
                if (!isLengthChanged) {
                    mDataBaseLab.setDuration(length)
                }
                val media = currentMedia ?: return
                binding.duration.text = AppUtils.formatTime(media.duration)
                binding.timeBar.setDuration(media.duration)
            }
            MediaPlayer.Event.Buffering -> {
                // Only a full buffer while playing hides the loading views.
                if (!mVlcPlayer.isPlaying) return

                val isBuffered = event.buffering == 100f
                if (isBuffered) {
                    if (loadingMedia)
                        loadingMedia = false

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

    override fun getSkus(): List<SkuItem?>? { return this.billingHelper?.getDonationSkus() }

    override fun dispatchGenericMotionEvent(event: MotionEvent?): Boolean {
        if (event == null) return false
        // While media is loading, generic motion events are reported as unhandled and are not
        // passed on to super.
        if (loadingMedia) return false
        if ((event.source and InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
            if (event.action == MotionEvent.ACTION_MOVE) {
                val device = event.device
                val hatY = event.getAxisValue(MotionEvent.AXIS_HAT_Y)
                val hatX = event.getAxisValue(MotionEvent.AXIS_HAT_X)
                // D-pad presses reported as hat axes are not handled here
                if (device != null && Math.abs(hatY) != 1.0f && Math.abs(hatX) != 1.0f) {
                    val filteredX = MotionAxisHelper.INSTANCE.getFilteredAxisValue(event, device, MotionEvent.AXIS_X)
                    val filteredY = MotionAxisHelper.INSTANCE.getFilteredAxisValue(event, device, MotionEvent.AXIS_Y)
                    val filteredZ = MotionAxisHelper.INSTANCE.getFilteredAxisValue(event, device, MotionEvent.AXIS_RZ)
                    val currentTime = System.currentTimeMillis()
                    // X axis seeks, Y axis changes brightness, RZ axis changes volume
                    if (currentTime - lastGestureTime > 300L) {
                        // Example: a filtered X of 0.5 seeks 10 s forward; a Y of -0.5 adds 0.05
                        // brightness; an RZ of 0.7 with maxVolume 15 lowers the volume by 1 step
                        // (-1.5 truncated).
                        if (Math.abs(filteredX) > 0.3) {
                            if (!this.gestureBlocked) {
                                seekBy(if (filteredX > 0) 10000 else -10000)
                            }
                        } else if (Math.abs(filteredY) > 0.3) {
                            if (!this.gestureBlocked) {
                                if (this.brightnessChanged) restoreScreenBrightness()
                                adjustBrightness(-filteredY / 10f)
                            }
                        } else if (Math.abs(filteredZ) > 0.3) {
                            currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat()
                            applyVolume((
                                    currentVolume.toInt() + (-(filteredZ / 7) * maxVolume).toInt()
                            ).coerceIn(0, maxVolume))
                        }
                        lastGestureTime = System.currentTimeMillis()
                    }
                    // Any non-hat move from a known device counts as handled, even when no axis
                    // passed 0.3 or the 300 ms gap had not yet passed.
                    return true
                }
            }
        }
        return false
    }


    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Request code 25 is the subtitle picker. Picked files are added and stored, duplicates
        // are reported, and a single file is selected.
        if (requestCode == 25) {
            if (resultCode == RESULT_OK && intent != null) {
                addMediaFiles(AppUtils.getUrisFromIntent(intent), true, true, this.allowMultiple)
            }
        }
    }

    /**
     * Handles every control button; any other view toggles the controls. The auto-hide timer
     * restarts after each click.
     */
    override fun onClick(view: View) {
        when (view) {
            mBtnAspect -> {
                // cycleAspectRatio returns the new index into R.array.aspect, whose entry is shown
                // by name.
                val index = mLibVLCUtil.cycleAspectRatio()
                showMessage(
                    getString(R.string.aspect) + ": " + resources.getStringArray(R.array.aspect)[index]
                )
            }
            mBtnNext -> loadWithAd(true)
            mBtnPrev -> loadWithAd(false)
            mBtnFastForward -> seekForward()
            mBtnRewind -> seekBackward()
            mBtnPlay -> playWithAd()
            mBtnPause -> {
                mVlcPlayer.pause()
                // Pausing may show the banner or, failing that, an interstitial that resumes
                // playback when it closes.
                if (adView != null && !showControlsOrAd(false)) {
                    maybeShowInterstitial()
                }
            }
            mBtnSubNext -> {
                // The primary renderer is used when it has a track, otherwise the secondary; the
                // result goes to showSubtitleStatus.
                if (view.tag as Int != 1) {
                    AppUtils.showShortToastRes(R.string.no_subtitles_loaded)
                } else if (lastState != -1) {
                    showSubtitleStatus(mTextRenderer.nextCue())
                } else if (selectedTrack != -1) {
                   showSubtitleStatus(mTextRendererSec.nextCue())
                }
            }
            mBtnSubPrev -> {
                if (view.tag as Int != 1) {
                    AppUtils.showShortToastRes(R.string.no_subtitles_loaded)
                } else if (lastState != -1) {
                     showSubtitleStatus(mTextRenderer.findAdjacentCue(false))
                } else if (selectedTrack != -1) {
                    showSubtitleStatus(mTextRendererSec.findAdjacentCue(false))
                }
            }
            mBtnSubRepeat -> {
                if (view.tag as Int != 1) {
                    AppUtils.showShortToastRes(R.string.no_subtitles_loaded)
                } else if (lastState != -1) {
                     showSubtitleStatus(mTextRenderer.findAdjacentCue(true))
                } else if (selectedTrack != -1) {
                     showSubtitleStatus(mTextRendererSec.findAdjacentCue(true))
                }
            }
            mBtnScreenRotation -> {
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    applyAutoRotation(false)
                } else {
                    applyAutoRotation(true)
                }
            }
            mBtnSubOnOffBtn -> {
                // Flips the media's hidden flag, then reads it back for the icon and the message.
                currentMedia?.let { media ->
                    mDataBaseLab.setTextHidden(!media.isTextHidden())
                    updateSubtitleVisibility()
                    val messageRes: Int
                    if (media.isTextHidden()) {
                        mBtnSubOnOffBtn.setImageResource(R.drawable.ic_subtitles_outline_off)
                        messageRes = R.string.sub_hidden
                    } else {
                        mBtnSubOnOffBtn.setImageResource(R.drawable.ic_subtitles_outline)
                        messageRes = R.string.sub_hidden_off
                    }
                    showMessageResource(messageRes)
                }
            }
            else -> applyControlsVisibility(isControlsHidden())
        }
        restartProgressUpdates()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Metrics and the smaller side are refreshed for gesture scaling. On an orientation change
        // the banner is rebuilt for the new orientation and reloaded, and an interstitial is
        // requested.
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        minScreenDimension = kotlin.math.min(displayMetrics.widthPixels, displayMetrics.heightPixels)

        if (lastConfiguration?.orientation != newConfig.orientation) {
            adView?.let {
                adView = AdManager.replaceBannerAd(
                        this,
                        it,
                        binding.adViewWrapper,
                        binding.root,
                        resources.configuration.orientation,
                        windowManager,
                        AdSize.BANNER
                )
                loadBannerAd()
            }
            loadInterstitialAd()
        }
        lastConfiguration = newConfig
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fixed orientation settings are applied before the layout. Follow-media mode (100) is
        // applied later from the video size.
        val plrScreenOrientation = AppSettings.INSTANCE.getPlrScreenOrientation()
        if (plrScreenOrientation == ActivityInfo.SCREEN_ORIENTATION_USER) {
            this.requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_USER
        } else if (plrScreenOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
            this.requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else if (plrScreenOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
            this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }

        displayManager = DisplayManager(this, null, false, false, false)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_player)

        // Restored before handleIntent, so a recreated activity does not take its launch intent
        // again.
        if(savedInstanceState != null){
            intentHandled = savedInstanceState.getBoolean(
                    "SAVED_INSTANCE_STATE_CONSUMED_INTENT")
        }

        // First run adds the tips overlay; its button removes it and starts playback.
        if (AppSettings.INSTANCE.isFirstRun()) {
            run {
                binding.frameContainer.addView(View.inflate(this, R.layout.player_tips, null));
                val optionsLayout = findViewById<View>(R.id.player_tips_layout)
                optionsLayout.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                optionsLayout.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT

                optionsLayout.findViewById<View>(R.id.button_hide_tips).setOnClickListener { view ->
                        onHideTipsClick(optionsLayout, view)
                    }
            }
        }

        updateSettingsFlags()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        minScreenDimension = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels)

        audioManager = applicationContext
            .getSystemService(Context.AUDIO_SERVICE) as AudioManager
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        volumeControlStream = AudioManager.STREAM_MUSIC

        setSupportActionBar(binding.toolbarPlayer)
        val ab = supportActionBar
        ab?.setDisplayHomeAsUpEnabled(true)
        mDataBaseLab = VideoRepository.INSTANCE // Init file list DB instance
        mDataBaseLab.scheduleCleanup()

        handleIntent()

        binding.lockModeBtn.setOnClickListener { view -> unlockScreen(view) }

        mBtnAspect = ActivityHelper.findButton(binding.root, R.id.aspect, this)
        mBtnScreenRotation = ActivityHelper.findButton(binding.root, R.id.screen_rotation, this)
        mBtnSubOnOffBtn = ActivityHelper.findButton(binding.root, R.id.sub_on_off_btn, this)

        mBtnPlay = ActivityHelper.findButton(binding.root, R.id.play, this)
        mBtnPause = ActivityHelper.findButton(binding.root, R.id.pause, this)
        mBtnRewind = ActivityHelper.findButton(binding.root, R.id.rewind, this)
        mBtnFastForward = ActivityHelper.findButton(binding.root, R.id.ffwd, this)

        // Hiding the seek buttons takes their 20 weight units out of the bar.
        if (!AppSettings.INSTANCE.isSeekSBtns()) {
            mBtnRewind.visibility = View.GONE
            mBtnFastForward.visibility = View.GONE
            binding.bottomButtonsWrapper.weightSum = binding.bottomButtonsWrapper.weightSum - 20
        }

        mBtnSubNext = ActivityHelper.findButton(binding.root, R.id.sub_next, this)
        mBtnSubPrev = ActivityHelper.findButton(binding.root, R.id.sub_prev, this)
        mBtnSubRepeat = ActivityHelper.findButton(binding.root, R.id.sub_repeat, this)

        mBtnPrev = ActivityHelper.findButton(binding.root, R.id.prev, this)
        mBtnNext = ActivityHelper.findButton(binding.root, R.id.next, this)

        // Res str for long tap
        setLongClickSeek(mBtnPrev, R.string.description_previous)
        setLongClickSeek(mBtnNext, R.string.description_next)
        setLongClickSeek(mBtnPlay, R.string.description_play)
        setLongClickSeek(mBtnPause, R.string.description_pause)
        setLongClickSeek(mBtnFastForward, R.string.description_fastforward)
        setLongClickSeek(mBtnRewind, R.string.description_rewind)
        setLongClickSeek(mBtnSubRepeat, R.string.description_sub_repeat)
        setLongClickSeek(mBtnSubPrev, R.string.description_sub_previous)
        setLongClickSeek(mBtnSubNext, R.string.description_sub_next)
        setLongClickSeek(mBtnAspect, R.string.description_aspect)
        setLongClickSeek(mBtnScreenRotation, R.string.description_rotate)

        // Next and previous are enabled later by updateNavButtons when the folder has more files.
        ActivityHelper.setButtonEnabled(this, mBtnPrev, false)
        ActivityHelper.setButtonEnabled(this, mBtnNext, false)

        // Buttons are disabled at start
        setMainButtonsEnabled(false)
        setSeekButtonsEnabled(false)
        setSubtitleButtonsEnabled(false)

        binding.messageText.visibility = View.GONE
        binding.messageTextSubs.visibility = View.GONE
        binding.messageLayout.visibility = View.INVISIBLE

        gestureDetector = GestureDetectorCompat(this, gestureListener)
        gestureDetector.setOnDoubleTapListener(gestureListener)

        // The player must exist before SLoad, which takes it.
        mLibVLCUtil = LibVlcUtil()
        mVlcPlayer = mLibVLCUtil.createPlayer()
        mVlcPlayer.setEventListener(this)

        // One callback shared by both subtitle views
        val selectionCallback = object : DictionaryMovementMethod.SelectionCallback {
            private var pausedForSelection = false

            // Resumes only a pause that this callback made; a dismissed selection shows the
            // controls instead of resuming.
            override fun onSelectionResult(dismissed: Boolean) {
                if (pausedForSelection) {
                    pausedForSelection = false
                    if (dismissed) {
                        setControlsVisibility(this@ActivityPlayer, true)
                    } else {
                        mVlcPlayer.play()
                    }
                }
            }

            override fun onSelectionStart() {
                if (mVlcPlayer.isPlaying) {
                    pausedForSelection = true
                    mVlcPlayer.pause()
                }
            }

            override fun onTouchBlocked() {
                showOverlay()
            }
        }

        binding.subView.linkTouchMovementMethod.setSelectionCallback(selectionCallback)
        binding.subSecView.linkTouchMovementMethod.setSelectionCallback(selectionCallback)

        binding.subView.setStyle(createTextStyle(false))
        binding.subSecView.setStyle(createTextStyle(true))

        binding.subView.setRootView(binding.subContainer)
        binding.subSecView.setRootView(binding.subSecContainer)
        binding.timeBar.setListener(PlaybackSeekListener())

        // The loader reports tracks through TextTrackListener. Each renderer reports to its own
        // SubtitleLoadListener on the main looper and shares isRunning.
        mSLoad = SLoad(this, mVlcPlayer)
        mSLoad.setListener(TextTrackListener())
        mTextRenderer = SubtitleController(
                SubtitleLoadListener(false, binding.subView),
                Looper.getMainLooper(), isRunning)
        mTextRendererSec = SubtitleController(
                SubtitleLoadListener(true, binding.subSecView), Looper.getMainLooper(), isRunning)

        // Starts with the controls hidden and the window in full-screen mode.
        applyControlsVisibility(false)

        ActivityHelper.applyDefaults(this)
        // Read after ActivityHelper.applyDefaults(this).
        initialUiState = orientation

        // Inset or system UI changes trigger scheduleInvalidate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            binding.root.setOnApplyWindowInsetsListener { v, insets -> handleWindowInsets(this, v, insets) }
        } else {
            window.decorView.setOnSystemUiVisibilityChangeListener { visibility -> onSystemUiVisibilityChange(this, visibility) }
        }
    }

    // region Base activity

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Mirrors the settings in the menu checks and creates BillingManager, whose purchase
        // callback shows or removes the ads.
        menuInflater.inflate(R.menu.menu_player, menu)
        this.menu = menu
        with(AppSettings.INSTANCE) {
            menu.findItem(R.id.menu_plr_start_last_pos).isChecked = isLastPosition // Remember position
            menu.findItem(R.id.menu_plr_replay_prev_button).isChecked = isReplayByPrevButton
            when (hwAcceleration) {
                -1 -> {
                    menu.findItem(R.id.menu_plr_hw_acceleration_automatic).isChecked = true
                }
                0 -> {
                    menu.findItem(R.id.menu_plr_hw_acceleration_disabled).isChecked = true
                }
                1 -> {
                    menu.findItem(R.id.menu_plr_hw_acceleration_decoding).isChecked = true
                }
                2 -> {
                    menu.findItem(R.id.menu_plr_hw_acceleration_full).isChecked = true
                }
            }
            // Finds the seek step item by resource name, e.g. a step of 5000 looks up
            // menu_plr_seek_step_5000; 0 means there is none.
            val seekStepResId = resources.getIdentifier("menu_plr_seek_step_$seekStep", R.id::class.java.simpleName, packageName)
            if (seekStepResId != 0) {
                menu.findItem(seekStepResId).isChecked = true
            }
        }

        // Check interval
        with(menu.findItem(R.id.menu_plr_seek_step)) {
            // Also checks the item whose resource name, with non-digits removed, equals the step,
            // e.g. menu_plr_seek_step_5000 gives 5000.
            val subCount = subMenu.size()

            if (subCount > 0) {
                val dec = Regex("\\D+")
                val step = AppSettings.INSTANCE.seekStep
                for (i in 0 until subCount) {
                    val item = subMenu.getItem(i)
                    val id = resources.getResourceEntryName(item.itemId)
                    val value = id.replace(dec, "").toInt()
                    if (value == step) {
                        item.isChecked = true
                        break
                    }
                }
            }
        }

        // Panel timeout
        with(menu.findItem(R.id.menu_plr_panel_timeout)) {
            // The same lookup for the controls timeout, e.g. menu_plr_panel_timeout_2500 gives
            // 2500 ms.
            val subCount = subMenu.size()

            if (subCount > 0) {
                val dec = Regex("\\D+")
                val panelTimeout = AppSettings.INSTANCE.hideTimeout
                for (i in 0 until subCount) {
                    val item = subMenu.getItem(i)
                    val id = resources.getResourceEntryName(item.itemId)
                    val value = id.replace(dec, "").toInt()
                    if (value == panelTimeout) {
                        item.isChecked = true
                        break
                    }
                }

            }
        }

        AppSettings.INSTANCE.apply {
            menu.findItem(R.id.menu_plr_gesture_brightness).isChecked = isGestureBrightness
            menu.findItem(R.id.menu_plr_gesture_volume).isChecked = isGestureVolume
            menu.findItem(R.id.menu_plr_gesture_seek).isChecked = isGestureSeek
            menu.findItem(R.id.menu_plr_show_seek_buttons).isChecked = isSeekSBtns
            menu.findItem(R.id.menu_plr_always_copy_text).isChecked = AppSettings.getAlwaysCopyText()

            var itemBoost = menu.findItem(R.id.menu_plr_audio_boost)
            // Where boost cannot be used, the item is hidden and the setting turned off.
            if (mLibVLCUtil.isAudioBoostUnavailable()) {
                itemBoost.isVisible = false
                if (audioBoost) {
                    audioBoost = false
                }
            }

            itemBoost.isChecked = audioBoost

            menu.findItem(R.id.menu_plr_gesture_sub).isChecked = isSubGesture
            menu.findItem(R.id.menu_plr_show_sub_if_paused).isChecked = isSubIfPaused
            menu.findItem(R.id.menu_plr_show_prev_sub_only).isChecked = isShowPrevSubsOnly
            menu.findItem(R.id.menu_plr_sub_on_off_button).isChecked = isSubOnOffButton
            menu.findItem(R.id.menu_plr_sub_hide).isChecked = currentMedia?.isTextHidden ?: false
            menu.findItem(R.id.menu_internal_player_hide_navigation).isChecked = isHideNavigationBar
            menu.findItem(R.id.menu_plr_sub_single_character).isChecked = AppSettings.getSubSingleCharacter()

            // Only the follow-media mode keeps the rotation control.
            when(plrScreenOrientation) {
                100 -> {
                    menu.findItem(R.id.menu_plr_orientation_video).isChecked = true
                }
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE -> {
                    menu.findItem(R.id.menu_plr_orientation_landscape).isChecked = true
                    hideScreenRotation()
                }
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT -> {
                    menu.findItem(R.id.menu_plr_orientation_portrait).isChecked = true
                    hideScreenRotation()
                }
                ActivityInfo.SCREEN_ORIENTATION_USER -> {
                    menu.findItem(R.id.menu_plr_orientation_user).isChecked = true
                    hideScreenRotation()
                }
                ActivityInfo.SCREEN_ORIENTATION_SENSOR -> {
                    menu.findItem(R.id.menu_plr_orientation_sensor).isChecked = true
                    hideScreenRotation()
                }

            }

            when(playbackMode) {
                0 -> {
                    menu.findItem(R.id.menu_player_playback_next).isChecked = true
                }
                1 -> {
                    menu.findItem(R.id.menu_player_playback_repeat).isChecked = true
                }
                2 -> {
                    menu.findItem(R.id.menu_player_playback_pause).isChecked = true
                }
            }
        }

        // Runs whenever purchases update. Without the full version, the menu offers it with its
        // price, a banner is created once and ad loading starts. With it, the banner is destroyed
        // and no interstitial is kept.
        billingHelper = BillingManager(this, lifecycleScope, onPurchasesUpdated = { set ->
            setOverlayShown(this, true)
            val item = menu.findItem(R.id.menu_full_version)
            if (!set.isFullVersionPurchased()) { // Not purchased
                item.isVisible = true
                item.title = getString(R.string.menu_full_version_short) + " " + (set.getFullVersionPrice() ?: "")
                if (adView == null) {
                    adView = AdManager.createBannerAd(this, binding.adViewWrapper, binding.root, resources.configuration.orientation, "ca-app-pub-0000000000000000/0000000000", windowManager, AdSize.BANNER)
                    binding.adClose.setOnClickListener {
                        binding.adViewWrapper.visibility = View.GONE
                        binding.adClose.visibility = View.GONE
                    }
                }
                setupAds()
            } else { // Done purchased
                item.isVisible = false
                adView?.let {
                    it.destroy()
                    binding.adViewWrapper.removeView(it)
                    adView = null
                }
                adController = null
            }
        })

        return true
    }

    /**
     * Releases the player wrapper, billing, the banner, the ad receiver and the display manager
     * before the base class.
     */
    override fun onDestroy() {
        mLibVLCUtil.release()
        billingHelper?.close()
        adView?.destroy()
        receiver?.also { AppUtils.unregisterLocalReceiver(this, it) }
        displayManager.release()
        super.onDestroy()
    }

    // endregion Base activity

    // region Remote control

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // In lock mode, every key except back is refused.
        if (gestureLocked && keyCode != KeyEvent.KEYCODE_BACK) {
            return false
        }

        return when (keyCode) {
            KeyEvent.KEYCODE_M,
            KeyEvent.KEYCODE_VOLUME_MUTE -> {
                toggleMute()
                true
            }
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                // In the boost range the level is worked out from the player percentage, e.g. 150%
                // with maxVolume 15 gives 22.5 - 1 = 21.5, rounded to 22. Otherwise it is one step
                // below the stream. The result is clamped and stored in currentVolume2.
                var volume = if (mLibVLCUtil.getVolume() > 100) (mLibVLCUtil.getVolume().toFloat() * maxVolume / 100 - 1).roundToInt() else audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) - 1
                volume = min(max(volume, 0), maxVolume * if (AppSettings.INSTANCE.audioBoost) MEDIA_VOLUME_MULTIPLIER else 1)
                currentVolume2 = volume.toFloat()
                applyVolume(volume)
                true
            }
            KeyEvent.KEYCODE_VOLUME_UP -> {
                // While muted, volume up only unmutes.
                if (muted) {
                    toggleMute()
                } else {
                    // Below full stream volume it adds a step. At full volume it continues from
                    // the player percentage, e.g. 100% of 15 gives 16, which without boost is
                    // clamped back to 15.
                    var volume = if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) < maxVolume) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + 1 else (mLibVLCUtil.getVolume().toFloat() * maxVolume / 100 + 1).roundToInt()
                    volume = min(max(volume, 0), maxVolume * if (AppSettings.INSTANCE.audioBoost) MEDIA_VOLUME_MULTIPLIER else 1)
                    applyVolume(volume)
                }
                true
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    /**
     * Takes the new intent; the uri waits in intentUri for the next openCurrentMedia.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        intentHandled = false
        handleIntent()
    }

    // endregion Remote control

    override fun onOptionsItemSelected(item: android.view.MenuItem): Boolean {
        // Items that do not return early fall through to return true. Unknown items restart the
        // auto-hide timer and go to the base class.
        when (val id = item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }

            R.id.menu_about -> {
                AppUtils.showAboutDialog(this, true, billingHelper)
                return true
            }

            R.id.rate -> {
                PrivacyHelper.rateApp(this)
                return true
            }

            R.id.share -> {
                PrivacyHelper.shareApp(this)
                return true
            }

            R.id.support -> {
                with(DonateDialogFragment.Companion) { newInstance(true).show(supportFragmentManager, getTag()) }
                return true
            }

            R.id.menu_full_version -> {
                billingHelper?.purchaseFullVersion(this)
                return true
            }

            R.id.menu_internal_player_hide_navigation -> {
                // Stored only; setFullscreen reads it on the next show or hide of the controls.
                item.isChecked=!AppSettings.INSTANCE.isHideNavigationBar()
                AppSettings.INSTANCE.setHideNavigationBar(!AppSettings.INSTANCE.isHideNavigationBar())
            }


            R.id.menu_player_playback_next -> {
                // Playback modes map to advanceTrack: 0 is next, 1 is repeat, 2 is pause.
                AppSettings.INSTANCE.setPlaybackMode(0)
                item.isChecked = true
            }


            R.id.menu_player_playback_pause -> {
                AppSettings.INSTANCE.setPlaybackMode(2)
                item.isChecked = true
            }


            R.id.menu_player_playback_repeat -> {
                AppSettings.INSTANCE.setPlaybackMode(1)
                item.isChecked = true
            }


            R.id.menu_plr_always_copy_text -> {
                // Applied to both views at once as well as stored.
                val next = !AppSettings.getAlwaysCopyText()
                item.isChecked = next
                AppSettings.setAlwaysCopyText(next)
                binding.subView.setAlwaysCopyText(next)
                binding.subSecView.setAlwaysCopyText(next)
            }

            R.id.menu_plr_audio_boost -> {
                val next = !AppSettings.INSTANCE.getAudioBoost()
                item.isChecked = next
                AppSettings.INSTANCE.setAudioBoost(next)
            }

            R.id.menu_plr_audio_picker -> {
                // Lists the player's audio tracks with the current one marked; choosing one resets
                // the audio delay and stores the index. A count of -1 shows a toast instead.
                if (currentMedia == null) {
                    return true
                }
                binding.settingWindow.visibility = View.GONE
                val current = mVlcPlayer.audioTrack
                if (mVlcPlayer.audioTracksCount == -1) {
                    AppUtils.showShortToastRes(R.string.file_is_not_set)
                    return true
                }

                val audioArray: Array<String?> = arrayOfNulls<String>(mVlcPlayer.audioTracksCount)
                val audios = mVlcPlayer.getAudioTracks()
                var selectedAudioIndex = 0
                for (i in 0..<mVlcPlayer.audioTracksCount) {
                    audioArray[i] = audios[i].name
                    if (audios[i].id == current) {
                        selectedAudioIndex = i
                    }
                }

                val currentAudioDialog = AlertDialog.Builder(
                    this@ActivityPlayer,
                    R.style.CustomDialog
                )
                    .setTitle(getString(R.string.current_audio))
                    .setIcon(R.drawable.ic_audio)
                    .setSingleChoiceItems(
                        TrackAdapter(this@ActivityPlayer, audioArray, selectedAudioIndex),
                        selectedAudioIndex,
                        { d: DialogInterface, position: Int ->
                            onAudioTrackSelected(this@ActivityPlayer, audios, d, position)
                        })
                    .create()
                SubtitleDialogs.applyDialogSizeOnShow(this, currentAudioDialog)
                pauseForDialog(currentAudioDialog)
                currentAudioDialog.show()
                return true
            }

            R.id.menu_plr_audio_sync -> {
                if (currentMedia != null) {
                    showSyncSettings(true)
                }
                return true
            }

            R.id.menu_plr_dict_picker -> {
                // Picks the default dictionary from the resource lists; the index is stored on
                // choice.
                val idx = AppSettings.getDictIdx()
                val currentDictDialog =
                    AlertDialog.Builder(
                        this,
                        R.style.CustomDialog
                    )
                        .setTitle(getString(R.string.default_dict))
                        .setIcon(R.drawable.ic_dict)
                        .setSingleChoiceItems(
                            DictAdapter(this, R.array.listDict, R.array.listDictIcons, idx),
                            idx,
                            { d: DialogInterface, position: Int ->
                                onDictionarySelected(d, position)
                            })
                        .create()
                SubtitleDialogs.applyDialogSizeOnShow(this, currentDictDialog)
                pauseForDialog(currentDictDialog)
                currentDictDialog.show()
                return true
            }

            R.id.menu_plr_file_browser -> {
                startActivity(Intent(this, ActivityPlaylist::class.java))
            }

            R.id.menu_plr_gesture_brightness -> {
                val checked = !item.isChecked
                item.isChecked = checked
                AppSettings.INSTANCE.setGestureBrightness(checked)
                updateSettingsFlags()
            }

            R.id.menu_plr_gesture_seek -> {
                val checked = !item.isChecked
                item.isChecked = checked
                AppSettings.INSTANCE.setGestureSeek(checked)
                updateSettingsFlags()
            }

            R.id.menu_plr_gesture_sub -> {
                val checked = !AppSettings.INSTANCE.isSubGesture()
                item.isChecked = checked
                AppSettings.INSTANCE.setSubGesture(checked)
            }

            R.id.menu_plr_gesture_volume -> {
                val checked = !item.isChecked
                item.isChecked = checked
                AppSettings.INSTANCE.setGestureVolume(checked)
                updateSettingsFlags()
            }

            R.id.menu_plr_hw_acceleration_automatic -> {
                // Each hardware acceleration choice reloads the current media, keeping whether it
                // was playing, and stores the mode.
                mLibVLCUtil.setHardwareAcceleration(-1)
                currentMedia?.apply {
                    mLibVLCUtil.reloadMedia(uri, mVlcPlayer.isPlaying, false)
                }
                item.isChecked = true

                AppSettings.INSTANCE.setHwAcceleration(-1)
            }

            R.id.menu_plr_hw_acceleration_decoding -> {
                mLibVLCUtil.setHardwareAcceleration(1)
                currentMedia?.apply {
                    mLibVLCUtil.reloadMedia(uri, mVlcPlayer.isPlaying, false)
                }
                item.isChecked = true
                AppSettings.INSTANCE.setHwAcceleration(1)
            }

            R.id.menu_plr_hw_acceleration_disabled -> {
                mLibVLCUtil.setHardwareAcceleration(0)
                currentMedia?.apply {
                    mLibVLCUtil.reloadMedia(uri, mVlcPlayer.isPlaying, false)
                }
                item.isChecked = true
                AppSettings.INSTANCE.setHwAcceleration(0)
            }

            R.id.menu_plr_hw_acceleration_full -> {
                mLibVLCUtil.setHardwareAcceleration(2)
                currentMedia?.apply {
                    mLibVLCUtil.reloadMedia(uri, mVlcPlayer.isPlaying, false)
                }
                item.isChecked = true
                AppSettings.INSTANCE.setHwAcceleration(2)
            }

            R.id.menu_plr_lock_mode -> {
                // Lock mode hides every panel and shows the lock button, which is the only way
                // out.
                gestureLocked = true
                this@ActivityPlayer.applyControlsVisibility(false)
                binding.subView.setLockMode(gestureLocked)
                binding.subSecView.setLockMode(gestureLocked)
                binding.settingWindow.visibility = View.GONE
                binding.layoutSubStyle.root.visibility = View.GONE
                this@ActivityPlayer.showOverlay()
            }

            R.id.menu_plr_open_subtitles -> {
                // Nothing opens while the player reports length -1.
                if (mVlcPlayer.getLength() == -1L) {
                    return true
                }
                this@ActivityPlayer.openSubtitlePicker(false)
                return true
            }

            R.id.menu_plr_orientation_landscape -> {
                // Fixed orientations store the choice, hide the rotation control and request the
                // orientation at once.
                item.isChecked = true
                AppSettings.INSTANCE.setPlrScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
                hideScreenRotation()
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }

            R.id.menu_plr_orientation_portrait -> {
                item.isChecked = true
                AppSettings.INSTANCE.setPlrScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
                hideScreenRotation()
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            }

            R.id.menu_plr_orientation_sensor -> {
                item.isChecked = true
                AppSettings.INSTANCE.setPlrScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR)
                hideScreenRotation()
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
            }

            R.id.menu_plr_orientation_user -> {
                item.isChecked = true
                AppSettings.INSTANCE.setPlrScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_USER)
                hideScreenRotation()
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
            }

            R.id.menu_plr_orientation_video -> {
                item.isChecked = true
                // Unlike the fixed orientations, this choice keeps the rotation button available,
                // in the menu and also on screen while the overlay is visible. The requested
                // orientation follows orientation: landscape gives sensor landscape, portrait gives
                // sensor portrait, and any other value leaves it unchanged.
                AppSettings.INSTANCE.setPlrScreenOrientation(100)
                val screenRotationBtn: MenuItem? = menu?.findItem(R.id.menu_plr_screen_rotation)
                if (screenRotationBtn != null) {
                    screenRotationBtn.setVisible(true)
                }
                if (isOverlayVisible()) {
                    mBtnScreenRotation.visibility = View.VISIBLE
                }
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                }
            }
            R.id.menu_plr_panel_timeout_0,
            R.id.menu_plr_panel_timeout_1000,
            R.id.menu_plr_panel_timeout_10000,
            R.id.menu_plr_panel_timeout_1500,
            R.id.menu_plr_panel_timeout_2000,
            R.id.menu_plr_panel_timeout_20000,
            R.id.menu_plr_panel_timeout_2500,
            R.id.menu_plr_panel_timeout_3000,
            R.id.menu_plr_panel_timeout_3500,
            R.id.menu_plr_panel_timeout_4000,
            R.id.menu_plr_panel_timeout_4500,
            R.id.menu_plr_panel_timeout_5000 -> {
                // The timeout is read from the item's resource name, e.g.
                // menu_plr_panel_timeout_2500 gives 2500 ms. A visible overlay restarts its
                // countdown with it.
                val timeout = resources.getResourceEntryName(id)
                    .replace("\\D+".toRegex(), "")
                    .toInt()
                AppSettings.INSTANCE.setHideTimeout(timeout)
                item.isChecked = true

                if (isOverlayVisible()) {
                    this@ActivityPlayer.restartProgressUpdates()
                }
            }
            R.id.menu_plr_playback_speed -> {
                showSpeedWindow()
            }


            R.id.menu_plr_preferred_languages_audio -> SubtitleDialogs.showPreferredLanguageDialog(this, true)
            R.id.menu_plr_preferred_languages_sub -> SubtitleDialogs.showPreferredLanguageDialog(this, false)

            R.id.menu_plr_replay_prev_button -> {
                val next = !AppSettings.INSTANCE.isReplayByPrevButton()
                item.setChecked(next)
                AppSettings.INSTANCE.setReplayByPrevButton(next)
            }

            R.id.menu_plr_screen_rotation -> mBtnScreenRotation.callOnClick()

            R.id.menu_plr_search_subtitles -> openSubtitleSearch()

            R.id.menu_plr_seek_step_10000, R.id.menu_plr_seek_step_2000, R.id.menu_plr_seek_step_20000, R.id.menu_plr_seek_step_3000, R.id.menu_plr_seek_step_30000, R.id.menu_plr_seek_step_4000, R.id.menu_plr_seek_step_40000, R.id.menu_plr_seek_step_5000, R.id.menu_plr_seek_step_50000, R.id.menu_plr_seek_step_60000 -> {
                // The same resource-name parsing, e.g. menu_plr_seek_step_30000 gives 30 s.
                val s: String = resources.getResourceEntryName(id)
                val step = s.replace("\\D+".toRegex(), "").toInt()
                AppSettings.INSTANCE.setSeekStep(step)
                item.isChecked = true
            }

            R.id.menu_plr_show_prev_sub_only -> {
                val next = !AppSettings.INSTANCE.isShowPrevSubsOnly()
                item.isChecked = next
                AppSettings.INSTANCE.setShowPrevSubsOnly(next)
                this@ActivityPlayer.updateSubtitleVisibility()
            }

            R.id.menu_plr_show_seek_buttons -> {
                // Showing or hiding the seek buttons adds or removes their 20 weight units,
                // matching onCreate.
                val next = !item.isChecked
                item.setChecked(next)
                val wrapper = binding.bottomButtonsWrapper
                if (next) {
                    mBtnRewind.visibility = View.VISIBLE
                    mBtnFastForward.visibility = View.VISIBLE
                    wrapper.weightSum = wrapper.weightSum + 20
                } else {
                    mBtnRewind.visibility = View.GONE
                    mBtnFastForward.visibility = View.GONE
                    wrapper.weightSum = wrapper.weightSum - 20
                }
                AppSettings.INSTANCE.setSeekSBtns(next)
            }

            R.id.menu_plr_show_sub_if_paused -> {
                val next = !AppSettings.INSTANCE.isSubIfPaused()
                item.isChecked = next
                AppSettings.INSTANCE.setSubIfPaused(next)
                this@ActivityPlayer.updateSubtitleVisibility()
            }

            R.id.menu_plr_start_last_pos -> {
                val next = !AppSettings.INSTANCE.isLastPosition()
                item.isChecked = next
                AppSettings.INSTANCE.setLastPosition(next)
            }

            R.id.menu_plr_sub_clear_ext -> {
                // Removes every user-added file track and its stored file; engine and loader
                // tracks stay.
                if (currentMedia != null) {
                    val itemsToRemove = ArrayList<SubtitleTrack>()
                    playlist.forEach { trackBase ->
                        if (trackBase is PathSubtitleTrack) {
                            mDataBaseLab.removeTextFile(trackBase.file)
                            itemsToRemove.add(trackBase)
                        }
                    }

                    itemsToRemove.forEach { track ->
                        playlist.remove(track)
                    }
                    // File tracks follow the engine's, so a slot past the end showed a removed one.
                    if (lastState >= playlist.size) selectTextTrack(-1, false, false)
                    if (selectedTrack >= playlist.size) selectTextTrack(-1, false, true)
                }
                return true
            }

            R.id.menu_plr_sub_hide -> {
                // The button and the "show again?" question change the same flag.
                val next = currentMedia?.isTextHidden != true
                item.isChecked = next
                if (currentMedia != null) {
                    // The menu check is set even without media, but the hidden flag is stored and
                    // visibility refreshed only when media is set.
                    mDataBaseLab.setTextHidden(next)

                    this@ActivityPlayer.updateSubtitleVisibility()
                }
            }

            R.id.menu_plr_sub_on_off_button -> {
                // The toggle button appears at once only while the controls are showing; otherwise
                // applyControlsVisibility shows it later.
                val next = !AppSettings.INSTANCE.isSubOnOffButton()
                item.isChecked = next
                AppSettings.INSTANCE.setSubOnOffButton(next)

                if (next) {
                    if (isOverlayVisible()) {
                        mBtnSubOnOffBtn.visibility = View.VISIBLE
                    }
                } else {
                    mBtnSubOnOffBtn.visibility = View.GONE
                }
            }

            R.id.menu_plr_sub_single_character -> {
                AppSettings.setSubSingleCharacter(!AppSettings.getSubSingleCharacter())
                item.isChecked = AppSettings.getSubSingleCharacter()

                // The renderers refresh their cues, so the change shows immediately.
                mTextRenderer.refreshCues()
                mTextRendererSec.refreshCues()
            }

            R.id.menu_plr_sub_size_style -> {
                if (currentMedia != null) {
                    this@ActivityPlayer.setupSubtitleView()
                }
                return true
            }

            R.id.menu_plr_sub_sync -> {
                if (currentMedia != null) {
                    showSyncSettings(false)
                }
                return true
            }

            R.id.menu_plr_subtitles_cues -> {
                // Lists the primary renderer's cues; picking one seeks there with the time
                // message.
                SubtitleDialogs.showCuesDialog(this, mTextRenderer) { position ->
                    this@ActivityPlayer.seekTo(
                        position,
                        true,
                        false,
                    )
                }
                return true
            }

            R.id.menu_plr_subtitles_picker -> {
                if (currentMedia == null) {
                    return true
                }
                binding.settingWindow.visibility = View.GONE
                if (mVlcPlayer.spuTracksCount == -1) {
                    AppUtils.showShortToastRes(R.string.file_is_not_set)
                    return true
                }

                // The dialog callback stores the chosen index first, then selects it while
                // clearing delays; isSelection marks the secondary side.
                val dialog = SubtitleDialogs.createSubtitleTrackDialog(
                    this,
                    lastState,
                    selectedTrack,
                    this.playlist,
                    { pos, isSelection ->
                        if (!isSelection)
                            setSeekPosition(this@ActivityPlayer, pos)
                        else
                            setSelectedIndex(this@ActivityPlayer, pos)
                        applyPlaybackState(this@ActivityPlayer,
                            pos,
                            true,
                            isSelection
                        )
                    },
                    { this@ActivityPlayer.openSubtitlePicker(false) },
                    { this@ActivityPlayer.openSubtitleSearch() }
                )
                pauseForDialog(dialog)
                dialog.show()

                // When the media's subtitles are hidden, the dialog offering to show them again is
                // opened right after the track dialog.
                if (currentMedia?.isTextHidden == true) {
                    this@ActivityPlayer.showHideSubtitleDialog()
                }
            }

            else -> {
                this@ActivityPlayer.restartProgressUpdates()
                return super.onOptionsItemSelected(item)
            }
        }

        return true
    }

    override fun onPause() {
        // Pauses playback, stores the position and the path to reopen, and lets the screen sleep;
        // the repository cleanup scheduled in onCreate is cancelled.
        mDataBaseLab.cancelCleanup()
        App.getHandler().removeCallbacks(progressTask)
        if (mVlcPlayer.isPlaying) {
            mVlcPlayer.pause()
        }

        currentMedia?.let { media ->
            mDataBaseLab.setPositionTime(media.positionTime)
            if (!media.isLocal || media.file.exists()) {
                val uri = media.uri.toString()
                if (uri != AppSettings.INSTANCE.pathVideoFile) {
                    AppSettings.INSTANCE.pathVideoFile = uri
                }
            }
        }

        window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        adView?.pause()

        super.onPause()

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // 231 is the request from onStart; without the grant, the player closes.
        if (requestCode == 231) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCurrentMedia()
            } else {
                AppUtils.showShortToastRes(R.string.no_storage_permission)
                finish()
            }
        }
    }

    override fun onResume() {
        // Resumes the banner and requests an interstitial if none is waiting.
        super.onResume()
        adView?.resume()
        loadInterstitialAd()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("SAVED_INSTANCE_STATE_CONSUMED_INTENT", intentHandled)
    }

    override fun onStart() {
        // isRunning is set before the player attaches and the media opens, so callbacks during the
        // load are handled. The media opens now or, if permission is asked for, in
        // onRequestPermissionsResult, and a saved brightness is reapplied.
        super.onStart()
        isRunning.set(true)
        val vout = binding.videoLayout
        mLibVLCUtil.attachToLayout(vout, displayManager)

        if (AppUtils.ensureWritePermission(this, 231)) {
            openCurrentMedia()
        }

        if (AppSettings.INSTANCE.brightnessSave) {
            val savedBrightness = AppSettings.INSTANCE.brightnessValue
            if (savedBrightness != -1f) {
                setScreenBrightness(savedBrightness)
            }
        }
    }

    override fun onStop() {
        // Leaves lock mode, stops subtitle loading and rendering, detaches the player and hands
        // brightness back to the system.
        gestureLocked = false
        binding.subView.setLockMode(false)
        binding.subSecView.setLockMode(false)
        isRunning.set(false)
        mTextRenderer.cancelLoad()
        mTextRendererSec.cancelLoad()
        mSLoad.stopPlayback()
        mTextRenderer.stop()
        mTextRendererSec.stop()
        binding.subView.hideCues()
        binding.subSecView.hideCues()
        mLibVLCUtil.detach()
        applyScreenBrightness()
        super.onStop()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Turns raw touches into volume, brightness or seek gestures after the tap detector has
        // had them. A move is vertical when |dy/dx| exceeds 2. Vertical moves re-anchor lastX and
        // lastY, so each step uses the distance since the last handled move, while seek moves keep
        // the anchor and use the distance since touch-down. Returns true while a gesture kind is
        // claimed.
        if (gestureLocked) {
            showOverlay()
            return true
        }
        if (gestureDetector.onTouchEvent(event)) {
            return true
        }
        if (gestureMode == 0) {
            return false
        }
        val gestureX = if (lastX != -1f && lastY != -1f) event.x - lastX else 0f
        val dragY = if (lastX != -1f && lastY != -1f) event.y - lastY else 0f
        // With gestureX 0, ref is infinite and counts as vertical, or NaN when both deltas are 0.
        val ref = Math.abs(dragY / gestureX)
        // Horizontal distance in centimetres, pixels / dpi * 2.54, e.g. 320 px at 320 dpi is 2.54
        // cm.
        val horizontalDistance = gestureX / displayMetrics.xdpi * 2.54f
        // Vertical drift from the touch-down in inches, plus 0.5, doubled and at least 1; it
        // divides the seek step. Example: 1 inch of drift gives 3, so a step is a third as large.
        val percentage = ((Math.abs(initTouchY - event.y) / displayMetrics.xdpi + 0.5f) * 2f).coerceAtLeast(1f)
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                initTouchY = event.rawY
                lastY = initTouchY
                initVolume()
                gestureMode2 = 0
                lastX = event.rawX
                gestureStartX = lastX
            }

            MotionEvent.ACTION_UP -> {
                // gestureMode2 4 marks a horizontal seek gesture
                if (gestureMode2 == 4) {
                    if (!percentage.isNaN()) {
                        onHorizontalSeek(percentage.roundToInt(), if (seekReversed) -horizontalDistance else horizontalDistance, true)
                    }
                    // After a seek gesture, the controls hide again after 500 ms and busy ends
                    // after 500 ms.
                    App.getHandler().postDelayed(hideOverlayTask, 500L)
                    lastSeekPosition = -1L
                    App.getHandler().postDelayed(progressTask, 500L)
                    // Playback resumes only if the seek gesture set isDragging.
                    if (isDragging) {
                        if (!mVlcPlayer.isPlaying) {
                            mVlcPlayer.play()
                        }
                    }
                    pausedForSeek = false
                    isDragging = false
                }
                lastX = -1f
                lastY = -1f
            }

            MotionEvent.ACTION_MOVE -> {
                if (gestureMode2 != 4 && ref > 2f) {
                    // Vertical moves under 5% of the smaller side are not handled yet, e.g. under
                    // 54 px on a 1080 px side.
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
        return gestureMode2 != 0
    }

    override fun onTrackballEvent(event: MotionEvent): Boolean {
        if (!loadingMedia && !gestureLocked) {
            applyControlsVisibility(isControlsHidden())
            return true
        }
        return false
    }

    override fun onSkuSelected(skuDetails: SkuDetails) {
        billingHelper?.launchPurchaseFlow(this, skuDetails)
    }

    /**
     * Seeks while the time bar is dragged. lastPosition holds the start, so the message shows the
     * total offset, and displayedPosition limits real seeks to moves of more than 999 ms. Playback
     * paused at the start resumes at the end.
     */
    private inner class PlaybackSeekListener : PlaybackController.PlaybackListener {
        private var lastPosition: Long = 0
        private var displayedPosition: Long = 0
        private var wasPlaying: Boolean = false

        override fun onScrubMove(timeBar: PlaybackController, position: Long) {
            if (Math.abs(displayedPosition - position) > 999L) {
                binding.position.setText(AppUtils.formatTime(position))
                seekTo(position, true, false, lastPosition)
                displayedPosition = position
            }
        }

        override fun onScrubStart(timeBar: PlaybackController, position: Long) {
            lastPosition = position
            displayedPosition = position
            wasPlaying = mVlcPlayer.isPlaying
            if (wasPlaying) {
                pausedForSeek = true
                mVlcPlayer.pause()
            }
            App.getHandler().removeCallbacks(progressTask)
        }

        override fun onScrubStop(timeBar: PlaybackController, position: Long, canceled: Boolean) {
            seekTo(position, true, false, lastPosition)
            if (wasPlaying) {
                pausedForSeek = false
                mVlcPlayer.play()
                restartProgressUpdates()
            }
        }
    }

    private inner class TextTrackListener : SLoad.LoadListener {
        override fun onProgress(index: Int, total: Int) {
            // Shows the loading line when either selected index lies above the index the loader
            // reports.
            if (lastState != -1 && lastState < index || selectedTrack != -1 && selectedTrack < index) {
                showIndicators()
            }
        }

        override fun onReady() {
            // The loading line goes away only when neither renderer is still loading.
            if (mTextRenderer.isLoading) return
            if (mTextRendererSec.isLoading) return
            hideOverlays()
        }

        override fun onTrackStatus(trackIndex: Int, ready: Boolean) {
            // Stores the ready state only for the current media and only when it has changed.
            if (currentMedia != null && currentMedia!!.id == trackIndex) {
                if (currentMedia == null || ready != currentMedia!!.isSubReady) {
                    mDataBaseLab.setSubReady(ready)
                }
            }
        }

        override fun onTrackAdded(track: SubtitleTrack) {
            // A track with the same group replaces the existing entry unless that entry's id is
            // 2; otherwise the track is appended.
            val idx = if (playlist.size > track.group) {
                if (playlist.get(track.group).id != 2) {
                    playlist.removeAt(track.group)
                    track.group
                } else playlist.size
            } else playlist.size
            playlist.add(idx, track)
            // If the slot just filled is selected on either side, it is selected again so the new
            // track takes effect.
            if (lastState == track.group && isRunning.get()) {
                applyPlaybackState(this@ActivityPlayer, lastState, false, false)
                hideOverlays()
            }
            if (selectedTrack == track.group && isRunning.get()) {
                applyPlaybackState(this@ActivityPlayer, selectedTrack, false, true)
                hideOverlays()
            }
        }
    }

    private inner class SubtitleLoadListener(
        private val isSecondary: Boolean,
        private val subtitleView: SubtitleView
    ) : SubtitleController.Listener {
        override fun onLoaded(success: Boolean, file: File) {
            // Results for a file other than the current media's are dropped. On success, the
            // primary side turns the engine's subtitles off, the buttons come on and the cues are
            // refreshed, starting at once if playing.
            if (isRunning.get()) {
                val currentFile = if (currentMedia != null) currentMedia!!.file else null
                if (currentFile != null && currentFile.absolutePath == file.absolutePath) {
                    val controller = if (!isSecondary) mTextRenderer else mTextRendererSec
                    if (success) {
                        if (!isSecondary) {
                            mVlcPlayer.setSpuTrack(-1)
                        }
                        updateControlsState(this@ActivityPlayer, true)
                        controller.clearCues()
                        subtitleView.hideCues()
                        controller.refreshCues()
                        if (mVlcPlayer.isPlaying) {
                            controller.start()
                        }
                    } else {
                        controller.clearCues()
                        AppUtils.showShortToastRes(R.string.could_not_load_subtitles)
                    }
                }
            }
            hideOverlays()
        }

        override fun onCues(cues: List<SubtitleCue>) {
            // On the primary side with show-previous-only on, both views are hidden unless the
            // time has gone back before the previous cue update. For example, an update at 10 s
            // then at 12 s hides them, while a seek back to 5 s shows them. The time is then
            // recorded.
            subtitleView.setCues(cues)
            if (!isSecondary) {
                if (AppSettings.INSTANCE.isShowPrevSubsOnly) {
                    val hidden = lastPosition <= mVlcPlayer.getTime()
                    binding.subView.setSubHidden(hidden)
                    binding.subSecView.setSubHidden(hidden)
                }
                setLastUpdateTime(this@ActivityPlayer, mVlcPlayer.getTime())
            }
        }

        override fun onCuesReset() {
            // A reset shows the loading line until onReady or onLoaded hides it.
            showIndicators()
        }
    }

    companion object {
        /**
         * Sync step in ms for the plus and minus buttons: 100 ms, shown as 0.1 in the field.
         */
        private const val SEEK_STEP = 100L

        /**
         * Repeat period for a held sync or speed button.
         */
        private const val LONG_CLICK_INTERVAL_MS: Long = 30
        /**
         * Boost limit as a multiple of the stream maximum, i.e. up to 200% player volume.
         */
        private const val MEDIA_VOLUME_MULTIPLIER: Int = 2

        /**
         * Starting window brightness when no override is set.
         */
        private const val DEF_BRIGHTNESS = 0.6f

        /**
         * Delay before moving on to the next file after an error.
         */
        private const val CONTROL_SHOW_TIMER: Long = 2000L

        /**
         * Static helpers that forward to the activity's private members, used from listeners and
         * lambdas.
         */
        private fun handleWindowInsets(
            activity: ActivityPlayer,
            v: View?,
            insets: WindowInsets
        ): WindowInsets {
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

        /**
         * Forwards its arguments as selectTextTrack's index, clearDelay and secondary.
         */
        private fun applyPlaybackState(
            activity: ActivityPlayer, id: Int, tracked: Boolean,
            fromUser: Boolean
        ) {
            activity.selectTextTrack(id, tracked, fromUser)
        }

        /**
         * Runs once after an error and clears autoHideTask.
         */
        private fun clickNextButton(activity: ActivityPlayer) {
            activity.mBtnNext.callOnClick()
            activity.autoHideTask = null
        }

        private fun play(activity: ActivityPlayer) {
            activity.playWithAd()
        }

        /**
         * Runs after the end-of-media interstitial to choose what plays next.
         */
        private fun refreshControls(activity: ActivityPlayer) {
            activity.advanceTrack()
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
            activity.mVlcPlayer.setAudioDelay(0)
            activity.mVlcPlayer.setAudioTrack(audios[i].id)
            dialogInterface.dismiss()
            activity.mDataBaseLab.setAudioIdx(i)
            activity.mDataBaseLab.setAudioSync(0)
        }

        private fun onDictionarySelected(dialogInterface: DialogInterface, i: Int) {
            AppSettings.setDictIdx(i)
            dialogInterface.dismiss()
        }

        private fun setControlsVisibility(activity: ActivityPlayer, show: Boolean) {
            activity.applyControlsVisibility(show)
        }

        private fun maybeShowInterstitial(activity: ActivityPlayer) {
            activity.maybeShowInterstitial()
        }
    }

    /**
     * Runs the action that waited for the interstitial (adRunnable) once the ad is dismissed or
     * fails to show, and drops the used ad.
     */
    private class AdCallback(private val activity: ActivityPlayer) : FullScreenContentCallback() {
        override fun onAdDismissedFullScreenContent() {
            activity.adController = null
            activity.adRunnable?.run()
            activity.adRunnable = null
        }

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            activity.adController = null
            activity.adRunnable?.run()
            activity.adRunnable = null
        }
    }
}
