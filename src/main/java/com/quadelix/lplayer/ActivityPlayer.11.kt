package com.quadelix.lplayer

import android.content.BroadcastReceiver
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.util.DisplayMetrics
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import androidx.appcompat.app.AlertDialog
import androidx.core.view.e_2
import adapter.DictAdapter
import adapter.TrackAdapter
import app.ads.PrivacyHelper
import banner.AdView
import base.BaseActivity
import billing.DonateDialogFragment
import core.AppSettings
import app.files2.AppUtils
import app.files2.BillingManager
import app.media.MediaInfo
import app.media.VideoRepository
import app.databinding.PlayerBinding
import app.subtitles.SubtitleDialogs
import org.videolan.libvlc.MediaPlayer
import subtitle.PathSubtitleTrack
import subtitle.SubtitleController
import subtitle.SubtitleTrack
import vlc.LibVlcUtil
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Player screen that drives a libVLC MediaPlayer with two subtitle controllers, one primary and
 * one secondary. It reacts to player events, control clicks, the options menu and donate-dialog
 * callbacks.
 */
class ActivityPlayer : BaseActivity(), View.OnClickListener, MediaPlayer.EventListener,
    DonateDialogFragment.InteractionListener {
    private var inMultiWindowMode = false
    private var gestureMode: Int = 0
    private var receiver: BroadcastReceiver? = null
    private var videoWidth: Int = 0
    private var videoHeight: Int = 0

    private lateinit var binding: PlayerBinding
    private lateinit var mDataBaseLab: VideoRepository
    private var currentMedia: MediaInfo? = null
    private var mediaUri: Uri? = null

    /**
     * Starts at construction time, so the first idle interval is measured from when the activity
     * was created.
     */
    private var lastInteractionTime: Long = System.currentTimeMillis()

    private var gestureLocked = false

    private var locked = false

    private var btnPlay: ImageButton? = null
    private var btnStop: ImageButton? = null
    private var btnPrevious: ImageButton? = null
    private var btnNext: ImageButton? = null
    private lateinit var mBtnFastForward: ImageButton
    private lateinit var mBtnRewind: ImageButton
    private lateinit var mBtnScreenRotation: ImageButton
    private lateinit var mBtnSubOnOffBtn: ImageButton

    private var menu: Menu? = null
    private var adView: AdView? = null

    private var isAdShowing: Boolean = false
    private var isSeeking: Boolean = false
    private lateinit var mVlcPlayer: MediaPlayer
    private lateinit var mTextRenderer: SubtitleController
    private lateinit var mTextRendererSec: SubtitleController
    private lateinit var mLibVLCUtil: LibVlcUtil
    private var billingHelper: BillingManager? = null
    private var gestureDetector: e_2? = null

    private val playlist = ArrayList<SubtitleTrack>()
    /**
     * Starts at -1, before any track has been chosen, and is passed to the subtitle track dialog
     * as the current selection.
     */
    private var selectedTrack: Int = -1

    private val displayMetrics = DisplayMetrics()

    private var hideRunnable: Runnable? = null
    private var showRunnable: Runnable? = null
    private var delayedRunnable: Runnable? = null
    private val updateRunnable: Runnable

    private var brightness: Float = 0f
    private val isRunning: AtomicBoolean = AtomicBoolean(false)

    private var currentVolume2: Float = 0f

    private var lastState: Int = 0

    private var isScaling = false
    private var gestureStartX = 0f
    private var gestureStartY = 0f
    private var lastY = 0f
    private var brightnessChanged = false

    companion object

    /**
     * Handles the player's options menu. Most toggles update the menu check, the stored
     * AppSettings value and any live view in the same branch, and every handled item returns true.
     */
    override fun onOptionsItemSelected(item: android.view.MenuItem): Boolean {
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
                val d = DonateDialogFragment.newInstance(true)
                d.show(supportFragmentManager, DonateDialogFragment.TAG)
                return true
            }

            R.id.menu_full_version -> {
                billingHelper?.launchPurchase(this)
                return true
            }

            R.id.menu_internal_player_hide_navigation -> {
                item.isChecked=AppSettings.isHideNavigationBar()
                AppSettings.setHideNavigationBar(!AppSettings.isHideNavigationBar())
            }


            R.id.menu_player_playback_next -> {
                AppSettings.setPlaybackMode(0)
                item.isChecked = true
            }


            R.id.menu_player_playback_pause -> {
                AppSettings.setPlaybackMode(2)
                item.isChecked = true
            }


            R.id.menu_player_playback_repeat -> {
                AppSettings.setPlaybackMode(1)
                item.isChecked = true
            }


            R.id.menu_plr_always_copy_text -> {
                val next = !AppSettings.getAlwaysCopyText()
                item.isChecked = next
                AppSettings.setAlwaysCopyText(next)
                binding.subView.setAlwaysCopyText(next)
                binding.subSecView.setAlwaysCopyText(next)
            }

            R.id.menu_plr_audio_boost -> {
                val next = !AppSettings.getAudioBoost()
                item.isChecked = next
                AppSettings.setAudioBoost(next)
            }

            R.id.menu_plr_audio_picker -> {
                if (currentMedia?.isValid() == true) {
                    return true
                }
                binding.settingWindow.visibility = View.GONE
                val current = mVlcPlayer.audioTrack
                // A count of -1 must stop here, since arrayOfNulls(-1) below would throw
                // NegativeArraySizeException.
                if (mVlcPlayer.audioTracksCount == -1) {
                    AppUtils.showShortToastRes(R.string.file_is_not_set)
                    return true
                }

                val audioArray: Array<String?> = arrayOfNulls<String>(mVlcPlayer.audioTracksCount)
                val audios = mVlcPlayer.getAudioTracks()
                var selectedAudioIndex = 0
                // audioArray and audios share indexes, so the dialog position can be used straight
                // on audios. If no track id equals the current one, the first entry stays
                // preselected.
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
                            mVlcPlayer.audioTrack = audios[position].id
                            d.dismiss()
                        })
                    .create()
                // Sizing is hooked in and playback paused before show(), so both are in place when
                // the dialog appears. The dictionary dialog follows the same order.
                SubtitleDialogs.applyDialogSizeOnShow(this, currentAudioDialog)
                pauseForDialog(currentAudioDialog)
                currentAudioDialog.show()
                return true
            }

            R.id.menu_plr_audio_sync -> {
                if (currentMedia != null) {
                    // true selects audio sync. The subtitle sync item passes false, and both do
                    // nothing without current media.
                    showSyncSettings(true)
                }
                return true
            }

            R.id.menu_plr_dict_picker -> {
                // The stored index both highlights the row in the adapter and sets the checked
                // item, so the two always agree.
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
                                AppSettings.setDictIdx(position)
                                d.dismiss()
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
                // This toggle flips the menu item's own checked state rather than the stored
                // setting, then updateSettingsFlags() re-reads the gesture settings. The seek and
                // volume gestures work the same way.
                val checked = !item.isChecked
                item.isChecked = checked
                AppSettings.setGestureBrightness(checked)
                updateSettingsFlags()
            }

            R.id.menu_plr_gesture_seek -> {
                val checked = !item.isChecked
                item.isChecked = checked
                AppSettings.setGestureSeek(checked)
                updateSettingsFlags()
            }

            R.id.menu_plr_gesture_sub -> {
                val checked = !AppSettings.isSubGesture()
                item.isChecked = checked
                AppSettings.setSubGesture(checked)
            }

            R.id.menu_plr_gesture_volume -> {
                val checked = !item.isChecked
                item.isChecked = checked
                AppSettings.setGestureVolume(checked)
                updateSettingsFlags()
            }

            // The new acceleration mode is followed by a reload of the current media, passing
            // whether it is playing now. Nothing is reloaded when no media is set. The other three
            // acceleration items do the same with 1, 0 and 2.
            R.id.menu_plr_hw_acceleration_automatic -> {
                mLibVLCUtil.setHardwareAcceleration(-1)
                currentMedia?.apply {
                    mLibVLCUtil.reloadMedia(uri, mVlcPlayer.isPlaying, false)
                }
                item.isChecked = true

                AppSettings.setHwAcceleration(-1)
            }

            R.id.menu_plr_hw_acceleration_decoding -> {
                mLibVLCUtil.setHardwareAcceleration(1)
                currentMedia?.apply {
                    mLibVLCUtil.reloadMedia(uri, mVlcPlayer.isPlaying, false)
                }
                item.isChecked = true
                AppSettings.setHwAcceleration(1)
            }

            R.id.menu_plr_hw_acceleration_disabled -> {
                mLibVLCUtil.setHardwareAcceleration(0)
                currentMedia?.apply {
                    mLibVLCUtil.reloadMedia(uri, mVlcPlayer.isPlaying, false)
                }
                item.isChecked = true
                AppSettings.setHwAcceleration(0)
            }

            R.id.menu_plr_hw_acceleration_full -> {
                mLibVLCUtil.setHardwareAcceleration(2)
                currentMedia?.apply {
                    mLibVLCUtil.reloadMedia(uri, mVlcPlayer.isPlaying, false)
                }
                item.isChecked = true
                AppSettings.setHwAcceleration(2)
            }

            R.id.menu_plr_lock_mode -> {
                // Lock mode hides the controls and tells both subtitle views. It closes the
                // settings and style panels before showOverlay(), so nothing else stays open under
                // the lock.
                gestureLocked = true
                this@ActivityPlayer.applyControlsVisibility(false)
                binding.subView.setLockMode(gestureLocked)
                binding.subSecView.setLockMode(gestureLocked)
                binding.settingWindow.visibility = View.GONE
                binding.layoutSubStyle.root.visibility = View.GONE
                this@ActivityPlayer.showOverlay()
            }

            R.id.menu_plr_open_subtitles -> {
                if (mVlcPlayer.getLength() == -1L) {
                    return true
                }
                this@ActivityPlayer.selectSubtitle(false)
                return true
            }

            R.id.menu_plr_orientation_landscape -> {
                item.isChecked = true
                AppSettings.setPlrScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
                hideScreenRotation()
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }

            R.id.menu_plr_orientation_portrait -> {
                item.isChecked = true
                AppSettings.setPlrScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
                hideScreenRotation()
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            }

            R.id.menu_plr_orientation_sensor -> {
                item.isChecked = true
                AppSettings.setPlrScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR)
                hideScreenRotation()
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
            }

            R.id.menu_plr_orientation_user -> {
                item.isChecked = true
                AppSettings.setPlrScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_USER)
                hideScreenRotation()
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
            }

            R.id.menu_plr_orientation_video -> {
                item.isChecked = true
                // Unlike the fixed orientations, this choice keeps the rotation button available,
                // in the menu and also on screen while the overlay is visible. The requested
                // orientation follows getOrientation(): 2 gives sensor landscape, 1 gives sensor
                // portrait, and any other value leaves it unchanged.
                AppSettings.setPlrScreenOrientation(100)
                val screenRotationBtn: MenuItem? = menu?.findItem(R.id.menu_plr_screen_rotation)
                if (screenRotationBtn != null) {
                    screenRotationBtn.setVisible(true)
                }
                if (isOverlayVisible()) {
                    mBtnScreenRotation.visibility = View.VISIBLE
                }
                if (getOrientation() == 2) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                } else if (getOrientation() == 1) {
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
                // The timeout comes from the resource entry name with every non-digit stripped, so
                // "menu_plr_panel_timeout_2500" gives 2500 and "menu_plr_panel_timeout_0" gives 0.
                // Any id added to this group must carry its value as the only digits in its name,
                // or toInt() gets a wrong number or throws on an empty string.
                val timeout = resources.getResourceEntryName(id)
                    .replace("\\D+".toRegex(), "")
                    .toInt()
                AppSettings.setHideTimeout(timeout)
                item.isChecked = true

                // Progress updates are restarted only while the overlay is visible, so the new
                // hide timeout takes effect at once.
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
                val next = !AppSettings.isReplayByPrevButton()
                item.setChecked(next)
                AppSettings.setReplayByPrevButton(next)
            }

            R.id.menu_plr_screen_rotation -> mBtnScreenRotation.callOnClick()

            R.id.menu_plr_search_subtitles -> setupControls()

            R.id.menu_plr_seek_step_10000, R.id.menu_plr_seek_step_2000, R.id.menu_plr_seek_step_20000, R.id.menu_plr_seek_step_3000, R.id.menu_plr_seek_step_30000, R.id.menu_plr_seek_step_4000, R.id.menu_plr_seek_step_40000, R.id.menu_plr_seek_step_5000, R.id.menu_plr_seek_step_50000, R.id.menu_plr_seek_step_60000 -> {
                // Same digit-stripping rule as the panel timeouts: "menu_plr_seek_step_30000"
                // gives a step of 30000.
                val s: String = resources.getResourceEntryName(id)
                val step = s.replace("\\D+".toRegex(), "").toInt()
                AppSettings.setSeekStep(step)
                item.isChecked = true
            }

            R.id.menu_plr_show_prev_sub_only -> {
                val next = !AppSettings.isShowPrevSubsOnly()
                item.isChecked = next
                AppSettings.setShowPrevSubsOnly(next)
                this@ActivityPlayer.updateSubtitleVisibility()
            }

            R.id.menu_plr_show_seek_buttons -> {
                val next = !item.isChecked
                item.setChecked(next)
                val wrapper = binding.bottomButtonsWrapper
                if (next) {
                    mBtnRewind.visibility = View.VISIBLE
                    mBtnFastForward.visibility = View.VISIBLE
                    // The wrapper's weightSum is adjusted by 20 each way, so it stays balanced
                    // only while the item's checked state matches whether the seek buttons are
                    // actually shown.
                    wrapper.weightSum = wrapper.weightSum + 20
                } else {
                    mBtnRewind.visibility = View.GONE
                    mBtnFastForward.visibility = View.GONE
                    wrapper.weightSum = wrapper.weightSum - 20
                }
                AppSettings.setSeekSBtns(next)
            }

            R.id.menu_plr_show_sub_if_paused -> {
                val next = !AppSettings.isSubIfPaused()
                item.isChecked = next
                AppSettings.setSubIfPaused(next)
                this@ActivityPlayer.updateSubtitleVisibility()
            }

            R.id.menu_plr_start_last_pos -> {
                val next = !AppSettings.isLastPosition()
                item.isChecked = next
                AppSettings.setLastPosition(next)
            }

            R.id.menu_plr_sub_clear_ext -> {
                if (currentMedia != null) {
                    val itemsToRemove = ArrayList<SubtitleTrack>()
                    // Matching tracks are collected first and removed afterwards, because removing
                    // from playlist inside forEach would throw ConcurrentModificationException.
                    playlist.forEach { trackBase ->
                        if (trackBase is PathSubtitleTrack) {
                            mDataBaseLab.removeTextFile(trackBase.trackPath)
                            itemsToRemove.add(trackBase)
                        }
                    }

                    itemsToRemove.forEach { track ->
                        playlist.remove(track)
                    }
                }
                return true
            }

            R.id.menu_plr_sub_hide -> {
                val next = !item.isChecked
                item.isChecked = next
                if (currentMedia != null) {
                    // The menu check toggles even without media, but the hidden flag is stored and
                    // visibility refreshed only when media is set.
                    mDataBaseLab.setTextHidden(next)

                    this@ActivityPlayer.updateSubtitleVisibility()
                }
            }

            R.id.menu_plr_sub_on_off_button -> {
                val next = !AppSettings.isSubOnOffButton()
                item.isChecked = next
                AppSettings.setSubOnOffButton(next)

                // When turned on, the button appears only if the overlay is visible at that
                // moment. When turned off, it is hidden at once.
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

                // Both renderers rebuild their cues, so the changed single-character setting shows
                // on the primary and secondary subtitles right away.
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
                SubtitleDialogs.showCuesDialog(this, mTextRenderer) { position ->
                    this@ActivityPlayer.spu_player_textRenderer(
                        position,
                        true,
                        false,
                    )
                }
                return true
            }

            R.id.menu_plr_subtitles_picker -> {
                if (currentMedia?.isValid() == true) {
                    return true
                }
                binding.settingWindow.visibility = View.GONE
                if (mVlcPlayer.spuTracksCount == -1) {
                    AppUtils.showShortToastRes(R.string.file_is_not_set)
                    return true
                }

                val dialog = SubtitleDialogs.createSubtitleTrackDialog(
                    this,
                    lastState,
                    selectedTrack,
                    this.playlist,
                    { pos, isSelection ->
                        if (!isSelection)
                            this@ActivityPlayer.setSeekPosition(pos)
                        else
                            this@ActivityPlayer.setSelectedIndex(pos)
                        this@ActivityPlayer.applyPlaybackState(
                            pos,
                            true,
                            isSelection
                        )
                    },
                    { this@ActivityPlayer.openSubtitleFile(false) },
                    { this@ActivityPlayer.openSubtitleSearch() }
                )
                pauseForDialog(dialog)
                dialog.show()

                // When the media has subtitles, the hide dialog is opened right after the track
                // dialog.
                if (currentMedia?.hasSubtitles() == true) {
                    this@ActivityPlayer.showHideSubtitleDialog()
                }
            }

            else -> {
                // Unhandled items restart progress updates before being passed to the superclass,
                // whose result is returned.
                this@ActivityPlayer.restartProgressUpdates()
                return super.onOptionsItemSelected(item)
            }
        }

        // Handled branches without their own return end here and report the item as consumed.
        return true
    }


}
