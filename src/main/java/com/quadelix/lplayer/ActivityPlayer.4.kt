package com.quadelix.lplayer

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.graphics.Color
import android.graphics.Typeface
import android.media.AudioManager
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.view.isVisible
import app.base.BaseActivity
import app.databinding.PlayerBinding
import app.files2.AppSettings
import app.files2.AppUtils
import app.files2.DecimalDigitsInputFilter
import app.files2.FileNavigator
import app.helpers.ActivityHelper
import app.media.MediaInfo
import app.media.VideoRepository
import app.vlc.LibVlcUtil
import billing.DonateDialogFragment
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.DisplayManager
import subtitle.SubtitleController
import subtitle.SubtitleStyle

class ActivityPlayer : BaseActivity(),
    View.OnClickListener,
    MediaPlayer.EventListener,
    DonateDialogFragment.InteractionListener {

    companion object {
        /**
         * Repeat period for a held sync button.
         */
        private const val LONG_CLICK_INTERVAL_MS: Long = 30
        private const val MEDIA_VOLUME_MULTIPLIER: Int = 2
    }

    private lateinit var binding: PlayerBinding
    private var displayManager: DisplayManager? = null
    private var gestureMode = 0
    private var receiver: BroadcastReceiver? = null
    private lateinit var audioManager: AudioManager
    private var maxVolume = 0
    private lateinit var dataBase: VideoRepository
    private var currentMedia: MediaInfo? = null
    private var currentVolume = 0f
    private var currentVolume2 = 0f
    private var allowMultiple = false
    private lateinit var btnNext: ImageButton
    private var btnSubRepeat: ImageButton? = null
    private var isDoubleTapPending = false
    private var autoPlay = false
    private var adRunnable: Runnable? = null
    private var audioSyncRunnable: Runnable? = null
    private var hideRunnable: Runnable? = null
    private lateinit var vlcPlayer: MediaPlayer
    private lateinit var textRenderer: SubtitleController
    private lateinit var secondaryTextRenderer: SubtitleController
    private lateinit var libVlcUtil: LibVlcUtil
    private var gestureMode2 = 0
    private val isRunning = AtomicBoolean(false)
    private val eventSource = FileNavigator()
    private var timestamp = System.currentTimeMillis()
    private var selectedTrack = -1
    private var gestureStartY = 0f
    private val displayMetrics = DisplayMetrics()
    private var lastSeekPosition = 0L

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
        // Places the window 5 dp above the bottom controls.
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
                        stringValue.isEmpty() -> {
                            // The same field drives either delay. The mode set by setSubtitleSync
                            // when the window opened decides which one.
                            if (currentMedia?.isSubtitleSync == true) {
                                dataBase.setTextSync(0)
                                // A spuTrack of -1 means VLC has no subtitle track selected, so
                                // only the two SubtitleControllers get the delay.
                                if (vlcPlayer.spuTrack != -1) {
                                    vlcPlayer.setSpuDelay(0)
                                }
                                textRenderer.setDelay(0)
                                secondaryTextRenderer.setDelay(0)
                            } else {
                                dataBase.setAudioSync(0)
                                vlcPlayer.setAudioDelay(0)
                            }
                        }

                        // A lone "." is cleared, and the listener then runs again on the empty
                        // text, which resets the delay to 0.
                        stringValue == "." -> syncId.setText("")
                        stringValue == "-" -> return
                        else -> {
                            var numericValue = stringValue.toDouble()
                            // Out-of-range input is clamped to ±3600 s and written back. The
                            // setText call runs this listener again with the clamped text, which
                            // is in range, so it does not loop.
                            if (numericValue > 3600.0) {
                                numericValue = 3600.0
                                syncId.setText(numericValue.toString())
                            } else if (numericValue < -3600.0) {
                                numericValue = -3600.0
                                syncId.setText(numericValue.toString())
                            }
                            // Seconds to milliseconds: "1.5" gives 1500 ms.
                            millis = (numericValue * 1000).toLong()
                            if (currentMedia?.isSubtitleSync == true) {
                                if (vlcPlayer.spuTrack != -1) {
                                    // VLC delays take microseconds, so 1500 ms is passed as
                                    // 1,500,000.
                                    vlcPlayer.setSpuDelay(millis * 1000)
                                }
                                dataBase.setTextSync(millis)
                                textRenderer.setDelay(millis)
                                secondaryTextRenderer.setDelay(millis)
                            } else {
                                dataBase.setAudioSync(millis)
                                // Also scaled by 1000 to microseconds. It reads
                                // currentMedia.audioSync, not millis.
                                vlcPlayer.setAudioDelay(1000 * (currentMedia?.audioSync ?: 0L))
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
            hideSettingsWindow(syncSettingsWindow, view)
        }
        syncSettingsReset.setOnClickListener { view: View ->
            resetSyncValue(syncId, view)
        }
        syncSettingsWindow.setOnClickListener { view: View -> ignoreClick(view) }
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

    private fun handleSwipeVolume(deltaY: Float) {
        // Both bands are measured against widthPixels. With a width of 1400, starts above 800 or
        // below 600 count, and the middle seventh does nothing.
        val isNearTop = gestureStartY.toInt() > displayMetrics.widthPixels * 4 / 7f
        val isNearBottom = gestureStartY.toInt() < displayMetrics.widthPixels * 3 / 7f
        // Bit 1 and bit 2 of gestureMode enable the two swipe actions. If neither is set, the
        // swipe is ignored.
        if ((isNearBottom || isNearTop) && (gestureMode and 1 != 0 || gestureMode and 2 != 0)) {
            // autoPlay swaps which band maps to which bit.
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

    private fun hideSettingsWindow(settingWindowView: LinearLayout, view: View) {
        settingWindowView.visibility = View.GONE
    }

    private fun adjustVolume(deltaY: Float) {
        if (gestureMode2 == 0 || gestureMode2 == 1) {
            // The delta is scaled by the shorter screen side, so a swipe across that whole side
            // changes the volume by 1.25 × maxVolume. With maxVolume 15 and a short side of 1080,
            // deltaY -108 adds 1.875.
            val relativeDelta =
                deltaY / displayMetrics.widthPixels.coerceAtMost(displayMetrics.heightPixels)
            // Negated because an upward swipe has a negative deltaY and raises the volume.
            val volumeChange = -(relativeDelta * maxVolume * 1.25f)
            currentVolume += volumeChange
            val volumePercent = currentVolume.toInt()
            // With audio boost on, the limit is twice the stream maximum.
            val maxVolLimit = if (AppSettings.audioBoost) maxVolume * MEDIA_VOLUME_MULTIPLIER else maxVolume
            val clampedVolume = volumePercent.coerceIn(0, maxVolLimit)
            // currentVolume2 is updated only on downward steps. It holds the clamped level from
            // the last decrease.
            if (volumeChange < 0f) {
                currentVolume2 = clampedVolume.toFloat()
            }
            if (volumeChange != 0f) {
                if (isOverlayVisible()) {
                    applyControlsVisibility(false)
                }
                if (clampedVolume > maxVolume) {
                    if (!AppSettings.audioBoost) {
                        return
                    }
                    // Entering the boost range from below shows the warning and holds the volume
                    // at maxVolume. Levels above it are applied only while currentVolume2 is at or
                    // above maxVolume.
                    if (currentVolume2 < maxVolume) {
                        AppUtils.showShortToastRes(R.string.audio_boost_warning)
                        applyVolume(maxVolume)
                    } else {
                        applyVolume(clampedVolume)
                    }
                } else {
                    applyVolume(clampedVolume)
                }
                // Marks the gesture as a volume swipe. The guard above admits only states 0 and 1.
                gestureMode2 = 1
            }
        }
    }

    private fun resetSyncValue(syncValueEditText: AppCompatEditText, view: View) {
        syncValueEditText.setText("0.0")
    }

    private fun advanceTrack() {
        when (AppSettings.playbackMode) {
            0 -> {
                // Mode 0 goes to the next entry when the list has more than one and a next exists.
                // Otherwise it reloads the current media.
                if (eventSource.size() > 1 && eventSource.hasNext()) {
                    btnNext.callOnClick()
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

    private fun ignoreClick(view: View) {
    }

    private fun seekForward() {
        currentMedia?.let { media ->
            seekTo(
                min(media.duration, media.position + AppSettings.seekStep),
                true, false
            )
        }
    }

    private fun onAudioSyncLongClick(syncValue: AppCompatEditText, view: View): Boolean {
        // The runnable is kept in a field so ACTION_UP can remove this same instance.
        audioSyncRunnable = Runnable {
            runAudioSyncRepeat(syncValue)
        }
        App.handler.post(audioSyncRunnable!!)
        return true
    }

    private fun createTextStyle(secondary: Boolean): SubtitleStyle {
        val typeface = if (AppSettings.isTextBold(secondary)) {
            Typeface.DEFAULT_BOLD
        } else {
            Typeface.DEFAULT
        }
        return SubtitleStyle(
            AppSettings.getTextColor(secondary),
            Color.TRANSPARENT,
            Color.TRANSPARENT,
            AppSettings.getEdgeType(secondary),
            AppSettings.getOutlineColor(secondary),
            typeface
        )
    }

    /**
     * Reposts itself every LONG_CLICK_INTERVAL_MS until removeCallbacks stops it.
     */
    private fun runAudioSyncRepeat(syncValue: AppCompatEditText) {
        increaseSyncValue(syncValue)
        audioSyncRunnable?.let {
            App.handler.postDelayed(it, LONG_CLICK_INTERVAL_MS)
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
                App.handler.removeCallbacks(it)
            }
        } else if (event.action == MotionEvent.ACTION_DOWN) {
            // ACTION_DOWN applies one step at once, and the long click then repeats it.
            increaseSyncValue(syncValue)
        }
        // Returns false so the button still detects the long click.
        return false
    }

    /**
     * The overlay is hidden only during playback. When paused, the controls stay visible.
     */
    private val hideOverlayTask = Runnable {
        if (vlcPlayer.isPlaying) {
            applyControlsVisibility(false)
        }
    }

    private fun restartProgressUpdates() {
        // Any pending hide is removed first, so the timeout counts from the latest call.
        App.handler.removeCallbacks(hideOverlayTask)
        // A hideTimeout of 0 or less never auto-hides the controls.
        if (vlcPlayer.isPlaying && AppSettings.hideTimeout > 0) {
            App.handler.postDelayed(hideOverlayTask, AppSettings.hideTimeout.toLong())
        }
    }

    private fun onSubSyncLongClick(syncValue: AppCompatEditText, view: View): Boolean {
        hideRunnable = Runnable {
            runSubSyncRepeat(syncValue)
        }
        App.handler.post(hideRunnable!!)
        return true
    }

    private fun hideOverlays() {
        if (binding.messageTextSubs.isVisible) {
            // messageLayout is hidden only when messageText is not also showing in it.
            if (binding.messageText.isVisible.not()) {
                binding.messageLayout.visibility = View.INVISIBLE
            }
            binding.messageTextSubs.visibility = View.GONE
        }
    }

    private fun runSubSyncRepeat(syncValue: AppCompatEditText) {
        seekBack(syncValue)
        hideRunnable?.let {
            App.handler.postDelayed(it, LONG_CLICK_INTERVAL_MS)
        }
    }

    private fun initVolume() {
        // A libVlcUtil.volume above 100 means the boost range, which the stream volume cannot
        // hold.
        if (libVlcUtil.volume <= 100) {
            currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat()
            currentVolume2 = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat()
        } else {
            // Percent to stream steps: 150 with maxVolume 15 gives 22.5. currentVolume2 keeps its
            // previous value here.
            currentVolume = libVlcUtil.volume.toFloat() * maxVolume / 100
        }
    }
}
