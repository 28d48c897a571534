package com.quadelix.lplayer

import adcontrol.AdController
import app.ads.AdManager
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatEditText
import base.BaseActivity
import billing.DonateDialogFragment
import app.databinding.PlayerBinding
import helper.ActivityHelper
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min
import mathutil.MathUtils
import app.media.MediaInfo
import app.media.VideoRepository
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.DisplayManager
import subtitle.PathSubtitleTrack
import subtitle.SubtitleTrack
import util.AppSettings
import util.NumberRangeFilter
import util.Util

class ActivityPlayer : BaseActivity(),
    View.OnClickListener,
    org.videolan.libvlc.MediaPlayer.EventListener,
    DonateDialogFragment.InteractionListener {

    private var uri: Uri? = null

    private var adController: AdController? = null
    private var adRunnable: Runnable? = null
    private var receiver: BroadcastReceiver? = null

    private var speedIncreaseRunnable: Runnable? = null

    private var displayManager: DisplayManager? = null
    private var lockTask: Runnable? = null
    private var speedDecreaseRunnable: Runnable? = null
    private val playlist = ArrayList<SubtitleTrack>()
    private var btnPlay: ImageButton? = null
    private var btnPause: ImageButton? = null
    private var btnFastForward: ImageButton? = null
    private var btnPrev: ImageButton? = null
    private var currentMedia: MediaInfo? = null
    private var intentHandled = false
    private var busy: Boolean = false
    private val isRunning: AtomicBoolean = AtomicBoolean(false)
    private var removeFile: Boolean = false

    private val hideOverlayRunnable = Runnable {
        binding.lockModeBtn.visibility = View.GONE
    }

    private lateinit var mDataBaseLab: VideoRepository

    private var isDoubleTapPending = false
    private lateinit var binding: PlayerBinding
    private var startTime = System.currentTimeMillis()

    private lateinit var mVlcPlayer: MediaPlayer
    private var selectedTrack = -1
    private fun hideSettingWindow(settingWindowView: LinearLayout, view: View) {
        settingWindowView.visibility = View.GONE
    }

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
        // Without current media the field shows 0.
        speedValueEditText.setText((currentMedia?.playSpeed ?: 0).toString())

        val params = settingWindowView.layoutParams as RelativeLayout.LayoutParams
        val playControlLayoutHeight = binding.bottomControls.height
        // This places the window 5dp above the bottom controls. The height is read when the window
        // opens and is 0 if the controls have not been laid out yet.
        params.bottomMargin = playControlLayoutHeight + Util.dpToPx(5f).toInt()
        settingWindowView.layoutParams = params
        settingWindowView.visibility = View.VISIBLE
        speedValueEditText.filters = arrayOf<InputFilter?>(NumberRangeFilter(3, 0))
        speedValueEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                val input = s.toString()
                // Clearing the field falls back to normal speed: rate 1.0 and a stored value of
                // 100 percent.
                if (input.isEmpty()) {
                    mVlcPlayer.rate = 1.0f
                    mDataBaseLab.playSpeed = 100
                    return
                }

                // The speed is a percentage clamped to 25..400. Typing 500 stores 400 and typing
                // 10 stores 25.
                val value = input.toInt()
                val speedValue = when {
                    value > 400 -> 400
                    value < 25 -> 25
                    else -> value
                }

                mDataBaseLab.playSpeed = speedValue
                // The player rate is currentMedia's playSpeed divided by 100, so 150 gives 1.5f.
                mVlcPlayer.rate = (currentMedia?.playSpeed ?: 0) / 100f
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        val increaseButton = binding.settingWindowPlus
        val decreaseButton = binding.settingWindowMinus

        ActivityHelper.setupButton(binding.root, R.id.settingWindowClose, this).setOnClickListener {
            hideSettingWindow(settingWindowView, it)
        }

        ActivityHelper.setupButton(binding.root, R.id.settingWindowReset, this).setOnClickListener {
            resetSpeedValue(speedValueEditText, it)
        }

        settingWindowView.setOnClickListener { v ->
            consumeClick(v)
        }

        val player = this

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
            onSpeedTouch(player, speedValueEditText, view, event)
        }
    }

    private fun resetSpeedValue(speedValueEditText: AppCompatEditText, view: View) {
        speedValueEditText.setText("100")
    }

    // Empty handler: the setting window itself takes the click.
    private fun consumeClick(view: View) {
    }

    private fun startSpeedIncreaseRepeat(player: ActivityPlayer, speedValueEditText: AppCompatEditText, view: View): Boolean {
        // A long press starts a runnable that reposts itself every 30 ms. Only ACTION_UP in
        // onSpeedUpTouch removes it.
        player.speedIncreaseRunnable = Runnable { repeatSpeedIncrease(player, speedValueEditText) }
        App.handler.post(player.speedIncreaseRunnable!!)
        return true
    }

    private fun repeatSpeedIncrease(player: ActivityPlayer, speedValueEditText: AppCompatEditText) {
        // Each repeat adds 5 percent and caps the text at 400. Setting the text goes through the
        // watcher, which stores the value and updates the rate.
        val speed = (player.currentMedia?.playSpeed ?: 0) + 5
        speedValueEditText.setText((if (speed > 400) 400 else speed).toString())
        player.speedIncreaseRunnable?.let { App.handler.postDelayed(it, 30L) }
    }

    private fun onSpeedUpTouch(player: ActivityPlayer, speedValueEditText: AppCompatEditText, view: View, event: MotionEvent): Boolean {
        // Returning false leaves the event to the button, so its own long-click detection still
        // fires and starts the repeat.
        if (event.action == MotionEvent.ACTION_UP) {
            player.speedIncreaseRunnable?.let { App.handler.removeCallbacks(it) }
        } else if (event.action == MotionEvent.ACTION_DOWN) {
            // A press adds one 5 percent step right away, before any long press begins.
            val speed = (player.currentMedia?.playSpeed ?: 0) + 5
            speedValueEditText.setText((if (speed > 400) 400 else speed).toString())
        }
        return false
    }

    private fun startSpeedDecreaseRepeat(player: ActivityPlayer, speedValueEditText: AppCompatEditText, view: View): Boolean {
        player.speedDecreaseRunnable = Runnable { repeatSpeedDecrease(player, speedValueEditText) }
        App.handler.post(player.speedDecreaseRunnable!!)
        return true
    }

    private fun repeatSpeedDecrease(player: ActivityPlayer, speedValueEditText: AppCompatEditText) {
        // Each repeat subtracts 5 percent with a floor of 25, and reposts itself every 30 ms.
        val speed = (player.currentMedia?.playSpeed ?: 0) - 5
        speedValueEditText.setText((if (speed < 25) 25 else speed).toString())
        player.speedDecreaseRunnable?.let { App.handler.postDelayed(it, 30L) }
    }

    private fun clearDoubleTapPending(player: ActivityPlayer) {
        player.isDoubleTapPending = false
    }

    private fun updateSubtitleVisibility() {
        val prev = binding.subView

        // Both subtitle views are hidden if any one of the three conditions holds.
        prev.setSubHidden(
            AppSettings.isShowPrevSubsOnly ||
                (AppSettings.isSubIfPaused && mVlcPlayer.isPlaying) ||
                currentMedia?.hasSubtitle() == true
        )

        val add = binding.subSecView
        add.setSubHidden(
            AppSettings.isShowPrevSubsOnly ||
                (AppSettings.isSubIfPaused && mVlcPlayer.isPlaying) ||
                currentMedia?.hasSubtitle() == true
        )
    }

    private fun saveProgress() {
        if (adController != null) {
            // Ads are only considered when a controller exists and both the random check and
            // shouldShowAd pass. adRunnable holds the step that resumes playback.
            if (Util.isRandomHit(20) && shouldShowAd()) {
                adController?.show(this)
                adRunnable = Runnable {
                    mVlcPlayer.play()
                }
            }
        }
    }

    private fun <T> addMediaFiles(result: List<T>, update: Boolean, manual: Boolean, srt: Boolean) {
        for (uri in result) {
            // Elements must be a Uri or a File. Any other type fails the cast with
            // ClassCastException.
            val file = if (uri is Uri) Util.getFileFromRootUri(uri) else uri as File

            // Duplicates are matched by absolute path. They are skipped, and a toast appears only
            // for manual adds.
            val isMediaRepeated = playlist.any {
                it is PathSubtitleTrack && it.filePath == file.absolutePath
            }

            if (!isMediaRepeated) {
                val track = PathSubtitleTrack(2, file.name, 0, 0, file)

                playlist.add(track)

                if (update) {
                    mDataBaseLab.addTextFile(file)
                    // A track is auto-selected only when exactly one file was passed in and update
                    // is set.
                    if (result.size == 1) {
                        selectTextTrack(playlist.indexOf(track), true, srt)
                    }
                }
            } else if (manual)
                Util.showShortToast(getString(R.string.subtitles_duplicate) + " - " + file.name)
        }
    }

    private fun showOverlay() {
        // The pending hide is cancelled first so each call restarts the full 2000 ms timer.
        App.handler.removeCallbacks(hideOverlayRunnable)

        binding.lockModeBtn.visibility = View.VISIBLE

        App.handler.postDelayed(hideOverlayRunnable, 2000L)
    }

    private fun isOverlayVisible(): Boolean {
        return binding.bottomControls.visibility == View.VISIBLE
    }

    private fun showMessageResource(stringId: Int) {
        val localizedContext = getString(stringId)
        showMessage(localizedContext)
    }

    private fun showMessage(text: String) {
        val messageText = text
        // The previous hide is cancelled so a new message stays visible for the full 1500 ms.
        if (lockTask != null) App.handler.removeCallbacks(lockTask!!)

        binding.messageLayout.visibility = View.VISIBLE
        binding.messageText.visibility = View.VISIBLE
        binding.messageText.text = messageText
        val player = this
        lockTask = Runnable { hideMessage(player) }
        Util.postDelayed(lockTask!!, 1500)
    }

    private fun hideMessage(player: ActivityPlayer) {
        // The shared layout stays visible while the subtitle message is shown, and only the text
        // line is removed.
        if (player.binding.messageTextSubs.visibility != View.VISIBLE) {
            player.binding.messageLayout.visibility = View.INVISIBLE
        }
        player.binding.messageText.visibility = View.GONE
    }

    // Adjust brightness of screen
    private fun adjustBrightness(change: Float) {
        val layoutParams = window?.attributes ?: return
        val currentBrightness = layoutParams.screenBrightness
        // Brightness is clamped to 0.01..1.0. With the window default of -1, a change of 0.1 gives
        // 0.01, and 0.95 plus 0.1 gives 1.0.
        val newBrightness = min(max(currentBrightness + change, 0.01f), 1.0f)
        setScreenBrightness(newBrightness)
        // The message shows a percentage, so 0.5 is displayed as 50.
        val brightness = MathUtils.round(newBrightness * 100).toInt()
        val text = getString(R.string.brightness_pct, brightness)
        showMessage(text)
    }

    private fun setupPlayback() {
        // If the ad SDK is ready, the ad loads now. Otherwise loading waits for the initialized
        // broadcast.
        if (AdManager.isInitialized) {
            detachAd()
            loadInterstitialAd()
        } else {
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(
                    context: Context?,
                    intent: Intent?
                ) {
                    if (intent?.action == AdManager.initializedKey) {
                        detachAd()
                        loadInterstitialAd()
                    }
                }
            }

            Util.registerLocalReceiver(this, receiver, AdManager.initializedKey)
            // The receiver is kept in a field so it can be unregistered later.
            this.receiver = receiver
            AdManager.setupUserConsentSdk(this)
        }
    }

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
        // The folder path is returned as the result whether or not the intent carries data.
        if (lastFolderPath != null) {
            val resultIntent = Intent()
            resultIntent.putExtra("lastFolderPath", lastFolderPath)
            setResult(RESULT_OK, resultIntent)
        }

        val intentAction = intent.action
        val intentData = intent.data

        // A relaunch from recents carries the old intent, so it is ignored, and intentHandled
        // makes the uri be taken only once.
        if (intentAction == null || intentData == null || (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0 || intentHandled)
            return

        intentHandled = true

        when (intentAction) {
            // Only ACTION_VIEW sets the uri. Other actions are ignored.
            Intent.ACTION_VIEW -> uri = Util.resolveContentUri(intentData)
        }
    }

    companion object
}
