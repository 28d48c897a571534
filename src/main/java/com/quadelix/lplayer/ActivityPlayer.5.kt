package com.quadelix.lplayer

import android.net.Uri
import android.provider.Settings
import android.view.Menu
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
import android.widget.ImageButton
import androidx.appcompat.widget.AppCompatEditText
import app.ads.AdManager
import app.databinding.PlayerBinding
import app.files2.AppSettings
import app.files2.AppUtils
import app.files2.BillingManager
import app.media.MediaInfo
import app.media.VideoRepository
import app.subtitles.SubtitleDialogs
import billing.DonateDialogFragment
import com.google.android.gms.ads.AdRequest
import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.max
import m9.LibVlcUtil
import org.videolan.libvlc.MediaPlayer
import subtitle.SubtitleController
import subtitle.SubtitleTrack

class ActivityPlayer : e.b_2(),
    View.OnClickListener,
    MediaPlayer.EventListener,
    DonateDialogFragment.InteractionListener {
    private lateinit var binding: PlayerBinding
    private var currentMedia: MediaInfo? = null
    private lateinit var dataBase: VideoRepository
    private lateinit var btnPlay: ImageButton
    private lateinit var btnPause: ImageButton
    private lateinit var btnSubOnOff: ImageButton
    private lateinit var vlcPlayer: MediaPlayer

    private var menu: Menu? = null
    private var interstitialAd: l5.a_2? = null
    private var adView: d5.h_2? = null
    private lateinit var textRenderer: SubtitleController
    private lateinit var secondarySubtitleRenderer: SubtitleController
    private lateinit var subLoader: SLoad

    private var billingHelper: BillingManager? = null

    private var intentUri: Uri? = null

    private val playlist = ArrayList<SubtitleTrack>()

    private var startTime = System.currentTimeMillis()

    // Screen brightness
    private var defaultBrightness = 0.0f

    private var initialUiState = 0

    private lateinit var progressTask: Runnable

    private lateinit var adListener: l5.b_2
    private lateinit var eventListener: d5.b_2
    private var lastSeekPosition = 0L

    private fun detachAd() {
        adView?.let {
            AdManager.loadBannerAd(it, eventListener)
        }
    }

    private fun scheduleInvalidate() {
        // Views are redrawn only when the orientation actually changes. The work is posted, so it
        // runs after the current call returns.
        if (initialUiState != orientation) {
            initialUiState = orientation
            App.handler.post { invalidateViews() }
        }
    }

    private fun setupControls() {
        SubtitleDialogs.showDownloadDialog(this, currentMedia,
                vlcPlayer,
                dataBase, playlist,
                false) { index, switchTo ->
            applyPlaybackState(this@ActivityPlayer, index, true, switchTo)
        }
    }

    private fun requestControlFocus() {
        (if (vlcPlayer.isPlaying) btnPlay else btnPause).requestFocus()
    }

    /**
     * Loads media for playback.
     *
     * @param uri       Media uri.
     * @param autoStart Playback will started right away, if true.
     */
    private fun loadMedia(uri: Uri, autoStart: Boolean) {
        var autoStart = autoStart

        busy = true
        // Pending subtitle loads for the previous media are cancelled before the new media opens.
        textRenderer.cancelLoad()
        secondarySubtitleRenderer.cancelLoad()
        subLoader.stopPlayback()

        autoHideTask?.let { App.handler.removeCallbacks(it) }

        hideOverlays()
        binding.settingWindow.visibility = View.GONE

        locked = true
        binding.pbHeaderProgress.visibility = View.VISIBLE
        binding.timeBar.setEnabled(false)

        // On first run the controls are shown and autostart is forced off, whatever the caller
        // asked.
        if (AppSettings.isFirstRun) {
            applyControlsVisibility(true)
            autoStart = false
        }
        binding.timeBar.setPosition(0L)
        binding.timeBar.setDuration(0L)

        val vd = currentMedia
        if (vd != null) {
            // If the uri hasn't changed
            if (vd.uri == uri) {
                libVlc.playMedia(uri, autoStart, true)
                dataBase.setLastOpened(System.currentTimeMillis())
                if (binding.nonPlayable.visibility == View.VISIBLE) {
                    binding.nonPlayable.visibility = View.GONE
                }
                return
            }

            // The outgoing media's position is saved before currentMedia is replaced.
            dataBase.setPositionTime(vd.getPosition())
        }

        currentMedia = dataBase.openVideo(uri, true, true)
        dataBase.setLastOpened(System.currentTimeMillis())

        updateOrientation()

        menu?.findItem(R.id.menu_plr_sub_hide)?.setChecked(
                if (currentMedia != null &&
                        currentMedia!!.isTextHidden) true else false)
        updateSubtitleVisibility()

        lastPosition = 0L

        libVlc.playMedia(uri, autoStart, false)

        updateNavButtons()

        if (binding.nonPlayable.visibility == View.VISIBLE) {
            binding.nonPlayable.visibility = View.GONE
        }
        if (AppSettings.isSubOnOffButton) {
            btnSubOnOff.setImageResource(if (currentMedia != null &&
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
        val vd = currentMedia ?: return
        if ((vd.getDuration() <= 0) || !vd.isSeekable()) return

        val newPos = vd.getPosition() + offset

        // Negative targets are clamped to 0; for example, position 3000 with offset -5000 seeks to
        // 0. Targets past the duration are not clamped, and seekTo drops them.
        seekTo(if (newPos < 0) 0L else newPos, false, false)
    }

    /**
     * Dynamically load an InterstitialAd.
     */
    private fun loadInterstitialAd() {
        if (!adEnabled) return

        // A null billingHelper compares unequal to false, so no ad loads until billing state is
        // known.
        if (billingHelper?.isPurchased==false) {
            if (interstitialAd == null) {
                l5.a_2.a(this, "ca-app-pub-0000000000000000/0000000000",
                        AdRequest.Builder().build(), adListener)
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
        val duration = if (currentMedia != null) currentMedia!!
            .getDuration() else 0L
        val isSeekable = if (currentMedia != null) currentMedia!!
            .isSeekable() else false

        // Rejects positions outside 0..duration. With no current media the duration is 0 and
        // seeking counts as unsupported, so every seek is ignored.
        if (newPos < 0 || newPos > duration || !isSeekable) return

        App.handler.removeCallbacks(progressTask)
        busy = true

        // Seek-bar drags only reach the player once they move more than 999 ms from the last
        // position sent. Other seeks always go through.
        if (!isSeekBar || (abs(lastSeekPosition - newPos) > 999L)) {
            // The player takes a fraction of the length. For example, 30000 ms of 120000 ms gives
            // 0.25.
            vlcPlayer.setPosition((newPos.toDouble() / duration.toDouble()).toFloat())
            lastSeekPosition = newPos
        }

        // Update subtitles.
        textRenderer.setPosition(newPos)
        secondarySubtitleRenderer.setPosition(newPos)
        if (selectedTrack != -1) textRenderer.seek(newPos)
        if (secondarySelectedTrack != -1) secondarySubtitleRenderer.seek(newPos)

        // Update playback position.
        binding.timeBar.setPosition(newPos)
        val sNewPos = AppUtils.formatTime(newPos)
        binding.position.text = sNewPos

        // Seek-bar calls return before progressTask is reposted, so progress updates stay stopped
        // for the whole drag. They were removed above.
        if (isSeekBar) return

        App.handler.postDelayed(progressTask, 500)
        if (showTime) {
            // The previous position is the optional first vararg, or else the media's stored
            // position. This must be read before setPosition below overwrites it.
            val prevPos = if (oldPos.size != 0) oldPos[0] else if (currentMedia != null)
                currentMedia!!.getPosition() else 0L
            val delta = abs(newPos - prevPos)
            // For example, prevPos 10000 and newPos 4000 show the new time followed by " (-" and
            // the formatted 6000 ms.
            val deltaSign = if (delta == 0L) " (" else if (newPos >= prevPos) " (+" else " (-"
            showMessage(sNewPos + deltaSign + AppUtils.formatTime(delta) + ")")
        }
        if (currentMedia != null) {
            currentMedia!!.setPosition(newPos)
        }
    }

    /**
     * Opens the intent uri, the saved video path or the current media.
     */
    private fun openCurrentMedia() {
        // Load open intent uri, or the default path.
        val uri = intentUri
        if (uri != null) {
            if (AppUtils.isFileUri(uri)) {
                val path = uri.path
                if (path != null) {
                    if (!File(path).exists()) {
                        AppUtils.showShortToastRes(R.string.could_not_open_intent_path)
                    } else loadMedia(uri, true)
                }
            } else {
                // A non-file uri may still be a plain filesystem path. If that path exists, it is
                // converted to a file uri before loading.
                val file = File(intentUri.toString())
                if (file.exists()) {
                    intentUri = Uri.fromFile(file)
                }
                loadMedia(intentUri ?: uri, true)
            }
            // Cleared so the intent uri is opened only once. Later calls fall back to the saved
            // path or the current media.
            intentUri = null
        } else {
            if (currentMedia == null) {
                val preload = Uri.parse(AppSettings.pathVideoFile)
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
                // A local file that has disappeared is skipped silently, with no toast.
                if (currentMedia!!.isLocalFile && !currentMedia!!.file.exists()) return
                loadMedia(currentMedia!!.uri, false)
            }
        }
    }

    // Selects the first audio track whose name contains one of the preferred words.
    private fun selectAudioTrack(audioTracks: Array<MediaPlayer.TrackDescription>) {
        // With two or fewer tracks, no preferred track is chosen.
        if (audioTracks.size <= 2) {
            return
        }
        var prefAudio = AppSettings.preferredAudio
        if (prefAudio.isEmpty()) {
            return
        }
        // Commas and repeated spaces become single spaces. For example, "Eng, Rus,jpn" becomes
        // "eng rus jpn".
        prefAudio = prefAudio.lowercase(Locale.getDefault())
                .replace(", ".toRegex(), " ")
                .replace(",".toRegex(), " ")
                .replace(" +".toRegex(), " ")
        if (prefAudio.isEmpty()) {
            return
        }
        // Words are tried in the order given, so the first word that matches any track wins, not
        // the first matching track.
        for (token in prefAudio.split(" ").toTypedArray()) {
            if (token.isEmpty()) {
                continue
            }
            for (track in audioTracks) {
                if (track.name.lowercase(Locale.getDefault()).contains(token)) {
                    vlcPlayer.setAudioTrack(track.id)
                    return
                }
            }
        }
    }

    private val isRunning = AtomicBoolean(false)

    private fun pauseIfPlaying() {
        try {
            // IllegalStateException from the player is ignored here.
            if (isRunning.get()) if (vlcPlayer.isPlaying) applyControlsVisibility(false)
        } catch (e: IllegalStateException) {
        }
    }

    private var busy = false
    private var locked = false
    private var adEnabled = false
    private var lastPosition = 0L
    private var selectedTrack = 0
    private var secondarySelectedTrack = -1
    private var brightnessChanged = false
    private var autoHideTask: Runnable? = null

    private val isControlsHidden: Boolean
        get() = binding.bottomControls.visibility != View.VISIBLE

    private fun seekToResume() {
        val position = currentMedia?.getPosition() ?: 0L
        // Resumes seekStep before the stored position, but never before 0.
        seekTo(max(position - AppSettings.seekStep, 0L), true, false)
    }

    private fun shouldShowAd(): Boolean {
        val time = System.currentTimeMillis()

        // Returns true at most once per 40 seconds, and restarts the interval each time it does.
        if (time - startTime > 40000) {
            startTime = time
            return true
        }
        return false
    }

    private lateinit var libVlc: LibVlcUtil

    private fun handleSyncTouch(syncValueEditText: AppCompatEditText, v: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            val runnable = hideRunnable
            // Lifting the finger cancels any pending hide.
            if (runnable != null) App.handler.removeCallbacks(runnable)
        } else if (event.action == MotionEvent.ACTION_DOWN) {
            seekBack(syncValueEditText)
        }
        // Returns false so the touch is not consumed and the view still handles it.
        return false
    }

    private fun restoreScreenBrightness() {
        val attrs = window?.attributes ?: return

        val currBrightness = attrs.screenBrightness
        // With no window override, the starting value is DEF_BRIGHTNESS.
        var tempBrightness =
            if (currBrightness == BRIGHTNESS_OVERRIDE_NONE) DEF_BRIGHTNESS else currBrightness

        try {
            if (Settings.System.getInt(
                    contentResolver,
                    Settings.System.SCREEN_BRIGHTNESS_MODE
                ) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
            ) {
                // Without write permission the method returns before the window brightness is set.
                if (!AppUtils.canWriteSettings(this)) return

                // Automatic mode is switched to manual, and the system level (0..255) is kept in
                // defaultBrightness for later restore. For example, 153 becomes 0.6.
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
                // In manual mode with no override, the window starts from the current system level
                // instead of the default.
                tempBrightness =
                    Settings.System.getInt(
                        contentResolver,
                        Settings.System.SCREEN_BRIGHTNESS
                    ) / 255f
            }
        } catch (se: SecurityException) {
        } catch (se: Settings.SettingNotFoundException) {
        }

        // Reached even when reading settings failed, in which case the value set above is used.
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
            // Scaled back to the system range; for example, 0.6 gives 153. Automatic mode is then
            // switched back on.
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
        val appSettings = AppSettings
        if (appSettings.brightnessSave) {
            val lastAttr = window?.attributes
            val lastBrightness = lastAttr?.screenBrightness ?: return

            // A window with no override leaves the previously saved value unchanged.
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

    private var hideRunnable: Runnable? = null

    companion object {
        private const val DEF_BRIGHTNESS = 0.6f
    }
}
