package com.quadelix.lplayer

import android.content.BroadcastReceiver
import android.content.Intent
import android.content.res.Configuration
import android.os.Environment
import android.view.Menu
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageButton
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import ads.AdController
import banner.AdView
import base.BaseActivity
import base.BaseDialog
import billing.DonateDialogFragment
import com.quadelix.filepicker.SubPickerActivity
import common.AppSettings
import app.files2.AppUtils
import app.files2.FileNavigator
import compat.ImmersiveSupport
import app.databinding.PlayerBinding
import helpers.ActivityHelper
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sign
import logging.AppLog
import app.media.MediaInfo
import app.media.VideoRepository
import org.videolan.libvlc.MediaPlayer
import app.subtitles.SubtitleStylePanel
import subtitle.SubtitleController
import subtitle.SubtitleTrack

class ActivityPlayer : BaseActivity(), View.OnClickListener, MediaPlayer.EventListener,
    DonateDialogFragment.InteractionListener {

    private lateinit var mVlcPlayer: MediaPlayer
    private val eventSource = FileNavigator()
    private val playlist = ArrayList<SubtitleTrack>()
    private var currentMedia: MediaInfo? = null
    private lateinit var mDataBaseLab: VideoRepository
    private lateinit var binding: PlayerBinding

    private var isDoubleTapPending = false
    private var gestureBlocked     = false

    private lateinit var mBtnNext : ImageButton
    private lateinit var mBtnPrev : ImageButton

    private lateinit var mBtnScreenRotation: ImageButton

    private var gestureMode = 0
    private var isPlaybackRequested = false

    private val isRunning      = AtomicBoolean(false)
    private var receiver: BroadcastReceiver? = null
    private var isDragging       = false
    private var initialUiState   = 0

    private var controlsVisible = false

    private lateinit var btnSubPrev  : ImageButton
    private lateinit var btnSubNext  : ImageButton
    private lateinit var mBtnSubOnOffBtn : ImageButton

    private var lastConfiguration : Configuration? = null
    private var lastState = 0

    private var adEnabled  = false
    private var adView     : AdView? = null
    private var adController : AdController? = null

    private lateinit var mBtnPlay  : ImageButton
    private lateinit var mBtnPause : ImageButton

    private var autoPlay   = false
    private var allowMultiple = false
    private var muted = false
    private var busy = false
    private var minScreenDimension = 0
    private var menu: Menu? = null
    private var lastSeekPosition = 0.toLong()
    private var hideRunnable : Runnable? = null

    private var gestureMode2 = 0
    private var brightnessChanged = false
    private var lastPosition      = 0L

    /**
     * One shared instance, so that removeCallbacks can find and cancel the posted task.
     */
    private val progressTask: Runnable = Runnable { startProgressUpdate() }
    private val pendingTask: Runnable

    private fun showSubtitleStatus(info: SubtitleController.SubtitleInfo) {
        val duration = currentMedia?.getDuration() ?: return
        val idx      = info.index

        // An index of 0 or past the duration means there is no further subtitle to jump to.
        if (idx in 1L..duration) {
            seekTo(idx, resume = true, seekToStart = false)
            info.label?.let {
                // The label goes in front of the message text already shown. With no label, that
                // text stays as it is.
                binding.messageText.text = String.format("%s %s, %s", getString(R.string.sub), it, binding.messageText.text)
            }
        } else {
            showMessage(getString(R.string.subs_no_more))
        }
    }

    private fun setupSubtitleView() {
        if (isControlsShown()) showControls(false)
        binding.settingWindow.visibility = View.GONE
        SubtitleStylePanel(
            this,
            binding,
            binding.subView,
            binding.subSecView,
            false,
            supportFragmentManager
        ) { showControls(false) }
    }

    private fun updateNextPrev() {
        val hasNext = eventSource.hasNext()
        ActivityHelper.setButtonEnabled(this, mBtnNext, hasNext)
        ActivityHelper.setButtonEnabled(this, mBtnPrev, eventSource.hasPrevious())
        // The index is zero-based, so the first of ten shows as 1/10.
        showMessage("${getString(R.string.video)} ${eventSource.getIndex() + 1}/${eventSource.size()}")
    }

    private fun updateNavButtons() {
        val hasMedia = currentMedia?.isPlayable() == true
        // Load the folder only for playable media. With one file or none, both navigation buttons
        // stay disabled.
        val total = if (hasMedia) eventSource.loadDirectory(currentMedia?.getFile()) else 0
        if (total > 1) {
            updateNextPrev()
        } else {
            ActivityHelper.setButtonEnabled(this, mBtnPrev, false)
            ActivityHelper.setButtonEnabled(this, mBtnNext, false)
        }
    }

    private fun seekBack(field: EditText) {
        val m = currentMedia ?: return
        // Without a saved position, stepping starts from the start time.
        val current = if (m.hasPosition()) m.getPosition() else m.getStartTime()
        setTextInSeconds(field, current - SEEK_STEP)
    }

    private fun seekForward(field: EditText) {
        val m = currentMedia ?: return
        val current = if (m.hasPosition()) m.getPosition() else m.getStartTime()
        setTextInSeconds(field, current + SEEK_STEP)
    }

    private fun pauseForDialog(dialog: BaseDialog) {
        // The playing state is captured now, so dismissing the dialog resumes only a player this
        // call paused.
        val wasPlaying = mVlcPlayer.isPlaying
        if (wasPlaying) mVlcPlayer.pause()
        dialog.setOnDismissListener {
            if (wasPlaying) {
                mVlcPlayer.play()
                onPlaybackResumed()
            }
        }
    }

    private fun showHideSubtitleDialog() {
        val dialog = AlertDialog.Builder(this, R.style.CustomDialog)
            .setTitle(R.string.sub_hidden)
            .setMessage(R.string.sub_hidden_msg)
            .setPositiveButton(R.string.yes) { _, _ ->
                mDataBaseLab.setSubtitlesHidden(false)
                // The icon is updated only while the button is shown.
                if (mBtnSubOnOffBtn.visibility == View.VISIBLE) {
                    mBtnSubOnOffBtn.setImageResource(R.drawable.ic_subtitles_outline)
                }
                reloadSubtitles()
            }
            .setNegativeButton(R.string.no, null)
            .create()
        dialog.show()
    }

    private fun onSpeedTouch(speedField: AppCompatEditText, view: View, event: MotionEvent): Boolean {
        when (event.action) {
            // Releasing the touch cancels any pending auto-hide.
            MotionEvent.ACTION_UP   ->  hideRunnable?.let { App.handler.removeCallbacks(it) }

            MotionEvent.ACTION_DOWN -> {
                val current = currentMedia?.getPlaySpeed() ?: 0
                // Start one step of 5 below the current speed, never below 25. A speed of 28 gives
                // 25, and no media gives 25.
                speedField.setText((current - 5).let { if (it < 25) 25 else it }.toString())
            }
        }
        // Returning false lets the view go on handling the touch.
        return false
    }

    private fun updateSettingsFlags() {
        // Bit mask: volume 1, brightness 2, seek 4. For example, all three enabled gives 7.
        gestureMode =
           (if (AppSettings.isGestureVolume())     1 else 0) +
           (if (AppSettings.isGestureBrightness()) 2 else 0) +
           (if (AppSettings.isGestureSeek())       4 else 0)
    }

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

        // Navigation hiding flags are merged only when immersive mode is available. When not
        // fullscreen, flags is 0, so only the layout flags apply.
        if (ImmersiveSupport.isAvailable()) {
            systemUiVisibility = flags or systemUiVisibility
        }
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = systemUiVisibility
    }

    private fun openSubtitlePicker(multiple: Boolean) {
        // Kept for handling the result of request 25.
        allowMultiple = multiple
        Intent(this, SubPickerActivity::class.java).apply {
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            putExtra("lplayer.intent.ALLOW_CREATE_DIR", false)
            putExtra("lplayer.intent.MODE", 0)
            putExtra("lplayer.intent.START_PATH", Environment.getExternalStorageDirectory().path)
            startActivityForResult(this, 25)
        }
    }

    private fun toggleControls() {
        setMuted(!muted)
    }


    private fun hideScreenRotation() {
        menu?.findItem(R.id.menu_plr_screen_rotation)?.isVisible = false
        mBtnScreenRotation.visibility = View.GONE
    }

    private fun updatePlayPauseButtons() {
        val playing = mVlcPlayer.isPlaying
        // Focus is read before visibility changes, because hiding the focused button would lose
        // it. Focus is then moved to the visible control.
        val playHadFocus = playing && mBtnPlay.isFocused
        mBtnPlay.visibility = if (playing) View.GONE else View.VISIBLE
        val pauseHadFocus = !playing && mBtnPause.isFocused
        mBtnPause.visibility = if (playing) View.VISIBLE else View.GONE
        if (playHadFocus || pauseHadFocus) requestControlFocus()
    }

    private fun onVerticalSwipe(distanceY: Float) {
        // Only an idle swipe or a brightness swipe (2) continues.
        if (gestureMode2 != 0 && gestureMode2 != 2) return
        if (brightnessChanged) restoreScreenBrightness()

        gestureMode2 = 2
        // The change is scaled by the shorter screen side. A swipe across that whole side gives a
        // change of 1, and the sign is the opposite of distanceY.
        val change = -distanceY / minScreenDimension
        if (isControlsShown()) showControls(false)

        adjustBrightness(change)
    }

    private fun onHorizontalSeek(touchCount: Int, distanceX: Float, endGesture: Boolean) {
        val m = currentMedia ?: return
        val count = if (touchCount == 0) 1 else touchCount

        // gestureMode2 is 0 until a swipe picks a mode. After that, only the seek mode (4) passes
        // here, so one swipe never both seeks and changes brightness.
        if (gestureMode2 != 0 && gestureMode2 != 4) return
        if (!m.isSeekable()) return
        // Moves under one pixel do not seek. If a drag is active, they only reset the pending
        // message.
        if (abs(distanceX) < 1.0f) {
            if (lastSeekPosition != -1L && busy) {
                AppLog.debug("doSeekTouchdoSeekTouch seek $endGesture")
                if (isPlaybackRequested) {
                    isPlaybackRequested = false
                    showMessage("${binding.position.text} (00:00)")
                }
            }
            return
        }

        isPlaybackRequested = true
        busy = true
        // Stop progress updates so they do not run during the drag.
        App.handler.removeCallbacks(progressTask)
        gestureMode2 = 4

        // lastSeekPosition of -1 means no drag is in progress. The first non-final move records
        // the start time and pauses playback if it was playing.
        if (!endGesture && lastSeekPosition == -1L) {
            App.handler.removeCallbacks(progressTask)
            lastSeekPosition = m.getTime()
            isDragging = mVlcPlayer.isPlaying
            if (isDragging) {
                busy = true
                controlsVisible = true
                mVlcPlayer.pause()
            }
        }

        val duration = m.getDuration()
        val current  = m.getTime()
        // The seek step grows with the fourth power of the swipe distance
        val rawDelta = 600_000.0 * (distanceX / 8).toDouble().pow(4.0) + 3_000.0
        // The sign follows the swipe direction, and the step is split across fingers (touchCount 0
        // counts as 1). For example, distanceX 4 with one finger gives 600000 * 0.5^4 + 3000 =
        // 40500; with two fingers it gives 20250. distanceX 8 with one finger gives 603000.
        var delta = (sign(distanceX.toDouble()) * rawDelta / count).toInt()

        // Clamp so that current + delta stays within 0..duration. A seek past either end lands
        // exactly on that end.
        if (delta > 0 && delta + current > duration) {
            delta = (duration - current).toInt()
        }
        if (delta < 0 && delta + current < 0L) {
            delta = -current.toInt()
        }
        // Only the final event commits the seek, and playback resumes only if the drag itself
        // paused it.
        if (endGesture && duration > 0L) {
            seekTo(current + delta, resume = false, seekToStart = false)
            if (isDragging && !mVlcPlayer.isPlaying) mVlcPlayer.play()
        }

        if (duration > 0L) {
            val target   = current + delta.toLong()
            val signWord = if (target >= current) " (+" else " (-"
            showMessage(
                "${AppUtils.formatTime(target)}" + StringBuilder(signWord).append(AppUtils.formatTime(abs(target - current))).append(')')
            )
            // Intermediate moves seek with seekToStart set, so the picture follows the finger
            // before the gesture ends.
            if (!endGesture) seekTo(target, resume = false, seekToStart = true)
        } else {
            showMessage(getString(R.string.unseekable_stream))
        }
    }

    companion object {
        private const val SEEK_STEP = 100L
    }
}
