package com.quadelix.lplayer

import android.content.Intent
import android.content.res.Configuration
import android.media.AudioManager
import android.util.DisplayMetrics
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import app.ads.AdManager
import app.databinding.PlayerBinding
import app.files2.AppUtils
import app.files2.BillingManager
import app.files2.MotionAxisHelper
import app.files2.SkuItem
import app.media.MediaInfo
import billing.DonateDialogFragment
import ads.AdSize
import ads.AdView
import base.BaseActivity
import vlc.LibVlcUtil
import org.videolan.libvlc.MediaPlayer
import subtitle.SubtitleController

class ActivityPlayer : BaseActivity(),
        View.OnClickListener,
        MediaPlayer.EventListener,
        DonateDialogFragment.DonationListener {
    private lateinit var binding: PlayerBinding
    private val displayMetrics = DisplayMetrics()

    private lateinit var mLibVLCUtil: LibVlcUtil
    private lateinit var audioManager: AudioManager
    private var lastConfiguration: Configuration? = null
    private var minScreenDimension = 0
    private var gestureBlocked = false
    private lateinit var mVlcPlayer: MediaPlayer
    private var lastGestureTime: Long = 0
    private var currentMedia: MediaInfo? = null
    private var autoPlay = false
    private var selectedTrack = -1
    private lateinit var mTextRenderer: SubtitleController
    private lateinit var mTextRendererSec: SubtitleController

    private lateinit var mBtnPrev: ImageButton
    private lateinit var mBtnNext: ImageButton
    private lateinit var mBtnFastForward: ImageButton
    private lateinit var mBtnRewind: ImageButton
    private lateinit var mBtnPlay: ImageButton
    private lateinit var mBtnPause: ImageButton
    private lateinit var mBtnSubOnOffBtn: ImageButton
    private lateinit var mBtnSubNext: ImageButton
    private lateinit var mBtnSubPrev: ImageButton
    private lateinit var mBtnSubRepeat: ImageButton
    private lateinit var mBtnAspect: ImageButton
    private lateinit var mBtnScreenRotation: ImageButton
    private var adView: AdView? = null
    private var allowMultiple = false
    private var currentVolume = 0f
    private var maxVolume = 0

    private var billingHelper: BillingManager? = null
    private var brightnessChanged = false
    private var lastState = 0
    private var locked = false

    override fun getSkus(): List<SkuItem?>? { return this.billingHelper?.skus }

    override fun dispatchGenericMotionEvent(event: MotionEvent?): Boolean {
        if (event == null) return false
        // While locked, generic motion events are reported as unhandled and are not passed on to
        // super.
        if (locked) return false
        // Tests every joystick source bit, because the source value can combine several input
        // classes at once.
        if ((event.source and InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
            if (event.action == MotionEvent.ACTION_MOVE) {
                val device = event.device
                val hatY = event.getAxisValue(MotionEvent.AXIS_HAT_Y)
                val hatX = event.getAxisValue(MotionEvent.AXIS_HAT_X)
                // D-pad presses reported as hat axes are not handled here
                if (device != null && Math.abs(hatY) != 1.0f && Math.abs(hatX) != 1.0f) {
                    val filteredX = MotionAxisHelper.getFilteredAxisValue(event, device, MotionEvent.AXIS_X)
                    val filteredY = MotionAxisHelper.getFilteredAxisValue(event, device, MotionEvent.AXIS_Y)
                    val filteredZ = MotionAxisHelper.getFilteredAxisValue(event, device, MotionEvent.AXIS_RZ)
                    // Gestures are throttled: at most one action per 300 ms while the stick is
                    // held.
                    val currentTime = System.currentTimeMillis()
                    // X axis seeks, Y axis changes brightness, RZ axis changes volume
                    if (currentTime - lastGestureTime > 300L) {
                        // Only one axis acts per event, in the order X, Y, RZ, and only past a 0.3
                        // dead zone.
                        if (Math.abs(filteredX) > 0.3) {
                            if (!this.gestureBlocked) {
                                seekBy(if (filteredX > 0) 10000 else -10000)
                            }
                        } else if (Math.abs(filteredY) > 0.3) {
                            if (!this.gestureBlocked) {
                                if (this.brightnessChanged) restoreScreenBrightness()
                                // The Y axis is negative when pushed up, so up brightens. For
                                // example, Y = -0.5 gives +0.05.
                                adjustBrightness(-filteredY / 10f)
                            }
                        } else if (Math.abs(filteredZ) > 0.3) {
                            // Re-reads the stream volume on each step so that changes made
                            // elsewhere, such as with hardware keys, are kept.
                            currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat()
                            // toInt truncates toward zero. With maxVolume 15, Z = 0.7 gives -1.5,
                            // so one step down, while Z = 0.35 gives -0.75 and no change. The
                            // result is clamped to 0..maxVolume.
                            applyVolume((
                                    currentVolume.toInt() + (-(filteredZ / 7) * maxVolume).toInt()
                            ).coerceIn(0, maxVolume))
                        }
                        lastGestureTime = System.currentTimeMillis()
                    }
                    // Throttled events are still consumed, so they do not fall through to other
                    // handlers.
                    return true
                }
            }
        }
        return false
    }


    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Only request code 25 is handled; every other result is left to super.
        if (requestCode == 25) {
            if (resultCode == RESULT_OK && intent != null) {
                addMediaFiles(AppUtils.getSelectedFilesFromResult(intent), true, true, this.allowMultiple)
            }
        }
    }

    override fun onClick(view: View) {
        when (view) {
            mBtnAspect -> {
                // The returned index must stay within R.array.aspect, or the lookup throws.
                val index = mLibVLCUtil.cycleAspectRatio()
                showMessage(
                    getString(R.string.aspect) + ": " + resources.getStringArray(R.array.aspect)[index]
                )
            }
            mBtnNext -> loadWithAd(true)
            mBtnPrev -> loadWithAd(false)
            mBtnFastForward -> seekForward()
            mBtnRewind -> seekToResume()
            mBtnPlay -> playWithAd()
            mBtnPause -> {
                mVlcPlayer.pause()
                if (adView != null && !showControlsOrAd(false)) {
                    saveProgress()
                }
            }
            mBtnSubNext -> {
                // The tag must hold an Int; a null or non-Int tag makes this cast throw. Tag 1
                // means subtitles are loaded. The primary renderer wins unless lastState is -1,
                // and the secondary is used only when a track is selected.
                if (view.tag as Int != 1) {
                    AppUtils.showShortToastRes(R.string.no_subtitles_loaded)
                } else if (lastState != -1) {
                    showSubtitleStatus(mTextRenderer.next)
                } else if (selectedTrack != -1) {
                   showSubtitleStatus(mTextRendererSec.next)
                }
            }
            mBtnSubPrev -> {
                if (view.tag as Int != 1) {
                    AppUtils.showShortToastRes(R.string.no_subtitles_loaded)
                } else if (lastState != -1) {
                     showSubtitleStatus(mTextRenderer.getPrev(false))
                } else if (selectedTrack != -1) {
                    showSubtitleStatus(mTextRendererSec.getPrev(false))
                }
            }
            mBtnSubRepeat -> {
                if (view.tag as Int != 1) {
                    AppUtils.showShortToastRes(R.string.no_subtitles_loaded)
                } else if (lastState != -1) {
                     showSubtitleStatus(mTextRenderer.getPrev(true))
                } else if (selectedTrack != -1) {
                     showSubtitleStatus(mTextRendererSec.getPrev(true))
                }
            }
            mBtnScreenRotation -> {
                if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                    applyAutoRotation(false)
                } else {
                    applyAutoRotation(true)
                }
            }
            mBtnSubOnOffBtn -> {
                // With no current media the click does nothing, although progress updates still
                // restart.
                currentMedia?.let { media ->
                    media.setSubtitlesHidden(!media.isSubtitlesHidden())
                    updateSubtitleVisibility()
                    val messageRes: Int
                    if (media.isSubtitlesHidden()) {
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
        // Runs after every click, including those that show only a toast.
        restartProgressUpdates()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        // Uses the smaller side, so the value is the same in both orientations.
        minScreenDimension = kotlin.math.min(displayMetrics.widthPixels, displayMetrics.heightPixels)

        // On the first call lastConfiguration is null, so this branch always runs.
        if (lastConfiguration?.orientation != newConfig.orientation) {
            adView?.let {
                AdManager.updateAdLayout(
                        this,
                        it,
                        binding.adViewWrapper,
                        binding.root,
                        resources.configuration.orientation,
                        windowManager,
                        AdSize.BANNER
                )
                // The ad is detached only after its layout has been updated for the new
                // orientation.
                detachAd()
            }
            loadInterstitialAd()
        }
        lastConfiguration = newConfig
    }
}
