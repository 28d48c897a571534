package com.quadelix.lplayer

import admob.AdSize
import admob.AdView
import app.ads.AdManager
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.view.KeyEvent
import android.view.Menu
import android.view.View
import androidx.lifecycle.lifecycleScope
import base.BaseActivity
import billing.DonateDialogFragment
import common.AppSettings
import app.files2.AppUtils
import app.files2.BillingManager
import app.files2.SettingsUtil
import app.databinding.PlayerBinding
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import app.media.MediaInfo
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.DisplayManager
import vlc.LibVLCUtil

class ActivityPlayer : BaseActivity(), View.OnClickListener, MediaPlayer.EventListener, DonateDialogFragment.InteractionListener {

    // region Base activity

    private lateinit var binding: PlayerBinding
    private lateinit var displayManager: DisplayManager
    private var receiver: BroadcastReceiver? = null
    private lateinit var audioManager: AudioManager
    private var maxVolume = 0
    private var muted = false
    private var currentMedia: MediaInfo? = null
    private var currentVolume2 = 0f
    private var isIntentHandled = false
    private var mLock = false
    private var menu: Menu? = null
    private var adView: AdView? = null
    private lateinit var mLibVLCUtil: LibVLCUtil
    private var billingHelper: BillingManager? = null

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_player, menu)
        this.menu = menu
        with(AppSettings) {
            menu.findItem(R.id.menu_plr_start_last_pos).isChecked = isLastPosition // Remember position
            menu.findItem(R.id.menu_plr_replay_prev_button).isChecked = isReplayByPrevButton
            // Only -1..2 map to an item. Any other value leaves no acceleration item checked.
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
            val seekStepResId = resources.getIdentifier("menu_plr_seek_step_$seekStep", SettingsUtil::class.java.simpleName, packageName)
            // getIdentifier returns 0 when no resource matches, and findItem would then find
            // nothing.
            if (seekStepResId != 0) {
                menu.findItem(seekStepResId).isChecked = true
            }
        }

        // Check interval
        with(menu.findItem(R.id.menu_plr_seek_step)) {
            val subCount = subMenu.size()

            if (subCount > 0) {
                val dec = Regex("\\D+")
                val step = AppSettings.seekStep
                for (i in 0 until subCount) {
                    val item = subMenu.getItem(i)
                    val id = resources.getResourceEntryName(item.itemId)
                    // Digits are stripped out of the item's resource entry name, so
                    // "menu_plr_seek_step_10" yields 10. An entry name with no digits makes
                    // toInt() throw.
                    val value = id.replace(dec, "").toInt()
                    // Only the first item whose number equals the setting is checked.
                    if (value == step) {
                        item.isChecked = true
                        break
                    }
                }
            }
        }

        // Panel timeout
        with(menu.findItem(R.id.menu_plr_panel_timeout)) {
            val subCount = subMenu.size()

            if (subCount > 0) {
                val dec = Regex("\\D+")
                val panelTimeout = AppSettings.hideTimeout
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

        AppSettings.apply {
            menu.findItem(R.id.menu_plr_gesture_brightness).isChecked = isGestureBrightness
            menu.findItem(R.id.menu_plr_gesture_volume).isChecked = isGestureVolume
            menu.findItem(R.id.menu_plr_gesture_seek).isChecked = isGestureSeek
            menu.findItem(R.id.menu_plr_show_seek_buttons).isChecked = isSeekSBtns
            menu.findItem(R.id.menu_plr_always_copy_text).isChecked = alwaysCopyText

            var itemBoost = menu.findItem(R.id.menu_plr_audio_boost)
            // When the flag is set, audio boost is hidden and the stored setting is forced off, so
            // the item is never shown checked while unavailable.
            if (mLibVLCUtil.isFlagSet()) {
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
            // With no current media the hide item is unchecked.
            menu.findItem(R.id.menu_plr_sub_hide).isChecked = currentMedia?.textHidden ?: false
            menu.findItem(R.id.menu_internal_player_hide_navigation).isChecked = isHideNavigationBar
            menu.findItem(R.id.menu_plr_sub_single_character).isChecked = AppSettings.subSingleCharacter

            when(plrScreenOrientation) {
                // 100 is not an ActivityInfo constant. It checks the video orientation item and,
                // unlike the other modes, leaves screen rotation shown.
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

        // The callback runs with the purchase state. It either shows the full-version item with
        // its price (blank when the price is null) or removes the banner.
        billingHelper = BillingManager(this, lifecycleScope, mOnSettingsReadyCb = { set ->
            setOverlayShown(true)
            val item = menu.findItem(R.id.menu_full_version)
            if (!set.isPurchased) { // Not purchased
                item.isVisible = true
                item.title = getString(R.string.menu_full_version_short) + " " + (set.price ?: "")
                // The banner is created only once, even if the callback fires again.
                if (adView == null) {
                    adView = AdManager.createBannerAd(this, binding.adViewWrapper, binding.root, resources.configuration.orientation, "ca-app-pub-0000000000000000/0000000000", windowManager, AdSize.BANNER)
                    binding.adClose.setOnClickListener {
                        binding.adViewWrapper.visibility = View.GONE
                        binding.adClose.visibility = View.GONE
                    }
                }
                refreshState()
            } else { // Done purchased
                item.isVisible = false
                // A purchased state destroys the banner, detaches it from its wrapper and drops
                // the reference, so onDestroy does not destroy it a second time.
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

    override fun onDestroy() {
        mLibVLCUtil.release()
        billingHelper?.close()
        adView?.destroy()
        // The receiver is unregistered only if one was registered.
        receiver?.also { AppUtils.unregisterLocalReceiver(this, it) }
        displayManager.release()
        super.onDestroy()
    }

    // endregion Base activity

    // region Remote control

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // While locked, only Back is processed. Every other key is reported as unhandled.
        if (mLock && keyCode != KeyEvent.KEYCODE_BACK) {
            return false
        }

        return when (keyCode) {
            KeyEvent.KEYCODE_M,
            KeyEvent.KEYCODE_VOLUME_MUTE -> {
                toggleControls()
                true
            }
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                // At VLC volumes above 100 the level is converted from VLC percent to stream
                // steps. With maxVolume 15 and VLC volume 140: 140 * 15 / 100 - 1 = 20. Otherwise
                // the system stream volume drops by one.
                var volume = if (mLibVLCUtil.getVolume() > 100) (mLibVLCUtil.getVolume().toFloat() * maxVolume / 100 - 1).roundToInt() else audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) - 1
                // The level is clamped to 0..maxVolume, or to 0..2 * maxVolume with audio boost on
                // (0..30 when maxVolume is 15).
                volume = min(max(volume, 0), maxVolume * if (AppSettings.audioBoost) 2 else 1)
                currentVolume2 = volume.toFloat()
                applyVolume(volume)
                true
            }
            KeyEvent.KEYCODE_VOLUME_UP -> {
                // While muted, Volume Up calls the same toggle as the mute keys instead of
                // changing the level.
                if (muted) {
                    toggleControls()
                } else {
                    // Below the stream maximum the system volume goes up one step. At the maximum
                    // the level continues from VLC percent instead. With maxVolume 15 and VLC
                    // volume 100: 100 * 15 / 100 + 1 = 16.
                    var volume = if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) < maxVolume) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + 1 else (mLibVLCUtil.getVolume().toFloat() * maxVolume / 100 + 1).roundToInt()
                    volume = min(max(volume, 0), maxVolume * if (AppSettings.audioBoost) 2 else 1)
                    applyVolume(volume)
                }
                true
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The new intent must replace the old one before the flag is reset, so handleIntent
        // processes it instead of skipping it as already handled.
        setIntent(intent)
        isIntentHandled = false
        handleIntent()
    }

    // endregion Remote control

    companion object {
    }
}
