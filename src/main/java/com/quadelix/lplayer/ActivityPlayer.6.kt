package com.quadelix.lplayer

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.media.AudioManager
import android.net.Uri
import android.view.View
import android.widget.ImageButton
import ads.AdView
import base.BaseActivity
import app.databinding.PlayerBinding
import gesture.GestureController
import helper.ActivityHelper
import interstitial.AdController
import app.media.MediaInfo
import app.media.VideoRepository
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.AndroidUtil
import org.videolan.libvlc.util.DisplayManager
import subtitle.PathSubtitleTrack
import subtitle.SubtitleController
import subtitle.SubtitleFileTrack
import subtitle.SubtitleTrack
import subtitle.Track
import subtitle.VlcSubtitleTrack
import util.AppSettings
import app.files2.AppUtils
import app.files2.FileNavigator
import vlc.LibVlcUtil
import java.io.File
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToInt

class ActivityPlayer : BaseActivity(), View.OnClickListener, MediaPlayer.EventListener, GestureController.InteractionListener {
	private lateinit var binding: PlayerBinding
	private var displayManager: DisplayManager? = null
	private lateinit var audioManager: AudioManager
	private var maxVolume = 0
	private var muted = false
	private lateinit var mDataBaseLab: VideoRepository
	private var lastSeekStep = 0
	private var currentMedia: MediaInfo? = null
	private var gestureLocked = false
	private var lastState = 0
	private var controlsVisible = false
	private lateinit var mBtnPlay: ImageButton
	private lateinit var mBtnPause: ImageButton
	private lateinit var mBtnFastForward: ImageButton
	private lateinit var mBtnRewind: ImageButton
	private lateinit var mBtnSubRepeat: ImageButton
	private lateinit var mBtnSubPrev: ImageButton
	private lateinit var mBtnSubNext: ImageButton
	private var isDoubleTapPending = false
	private lateinit var mBtnAspect: ImageButton
	private var adView: AdView? = null
	private var controlsHidden = false
	private var adController: AdController? = null
	private var adRunnable: Runnable? = null
	private var audioSyncRunnable: Runnable? = null
	private lateinit var mVlcPlayer: MediaPlayer
	private lateinit var mTextRenderer: SubtitleController
	private lateinit var mTextRendererSec: SubtitleController
	private lateinit var mSLoad: SLoad
	private lateinit var mLibVLCUtil: LibVlcUtil
	private val isRunning = AtomicBoolean(false)
	private val eventSource = FileNavigator()
	private val mTextTracks = ArrayList<SubtitleTrack>()
	private var selectedTrack = -1

	private fun setSeekButtonsEnabled(enabled: Boolean) {
		ActivityHelper.setButtonEnabled(this, mBtnRewind, enabled)
		ActivityHelper.setButtonEnabled(this, mBtnFastForward, enabled)
	}

	/**
	 * Only stores the matching index in lastState; selecting the track is left to the caller.
	 */
	private fun selectPreferredSubtitle() {
		if (mTextTracks.size > 1) {
			val prefList = AppSettings.getPreferredSub()
			if (prefList.isNotEmpty()) {
				// Commas and repeated spaces become single spaces, so "eng, fre,ger" gives "eng
				// fre ger".
				val preferredSound = prefList.lowercase(Locale.ENGLISH)
					.replace(Regex(", "), " ")
					.replace(Regex(","), " ")
					.replace(Regex(" +"), " ")
				if (preferredSound.isNotEmpty()) {
					val array = preferredSound.split(" ").toTypedArray()
					// Preference order decides: the first preference that is contained in any
					// track name wins, even over an earlier track.
					for (aPreferredSound in array) {
						if (aPreferredSound.isNotEmpty()) {
							for (trackBase in mTextTracks) {
								val nameLc = trackBase.name.lowercase(Locale.ENGLISH)
								if (nameLc.contains(aPreferredSound)) {
									lastState = mTextTracks.indexOf(trackBase)
									return
								}
							}
						}
					}
				}
			}
		}
	}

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

	private fun onPlayerReady() {
		applyControlsVisibility(isControlsHidden())
		isDoubleTapPending = true
	}

	/**
	 * On Nougat and later, reaching 0 or leaving 0 only toggles mute and returns, so the stream
	 * volume is never set to 0 here.
	 */
	private fun applyVolume(vol: Int) {
		var vol = vol
		if (AndroidUtil.isNougatOrLater) {
			// True when vol <= 0 while unmuted (mute) or vol > 0 while muted (unmute).
			if ((vol <= 0) xor muted) {
				setMuted(!muted)
				return
			}
		}
		// Up to maxVolume the system stream carries the level; above it the player's internal
		// volume is boosted instead.
		if (vol <= maxVolume) {
			mVlcPlayer.setVolume(100) // reset the internal volume
			mLibVLCUtil.setVolume(100)
			if (vol != audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) {
				try {
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0)
					// Retries with FLAG_SHOW_UI when the silent attempt did not take effect.
					if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != vol)
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, AudioManager.FLAG_SHOW_UI)
				} catch (e: SecurityException) {
					// the stream volume may not be changed here
				}
			}

			// Show percentage.
			vol = (100f * vol / maxVolume).roundToInt()
		} else {
			// With maxVolume 15 and vol 20 this gives 133, passed to the player as its volume
			// percentage.
			vol = (100f * vol / maxVolume).roundToInt()
			vol = vol.toFloat().roundToInt()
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
		if (AppSettings.getPlrScreenOrientation() != 100) return
		val orientation =
			if (landscape) {
				// No request when already in the wanted orientation, so the screen is not reset
				// needlessly.
				if (getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) return
				ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
			} else {
				if (getScreenOrientation() != Configuration.ORIENTATION_LANDSCAPE) return
				ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
			}
		requestedOrientation = orientation
	}

	/**
	 * Acts only while running and paused: shows the ad when controls are hidden, otherwise removes
	 * it.
	 */
	private fun onIdleTimeout() {
		if (!isRunning.get()) return
		if (!mVlcPlayer.isPlaying) {
			if (controlsHidden) {
				binding.adViewWrapper.visibility = View.VISIBLE
				binding.adClose.visibility = View.VISIBLE
			} else detachAd()
		}
	}

	/**
	 * Unmuting restores lastSeekStep, so it must hold the volume saved by the last mute.
	 */
	private fun setMuted(muted: Boolean) {
		this.muted = muted
		// remember the volume to restore on unmute
		if (muted) lastSeekStep = mLibVLCUtil.volume
		mVlcPlayer.setVolume(if (this.muted) 0 else lastSeekStep)
		mLibVLCUtil.setVolume(if (!this.muted) lastSeekStep else 0)
	}

	private fun loadMediaFile(next: Boolean) {
		updateNextPrev()
		var file: File?
		if (next) {
			file = eventSource.next()
			// A missing or deleted file loads nothing.
			if (null == file || !file.exists()) return
		} else {
			val len = if (null == currentMedia) 0L else currentMedia!!.duration
			// When the current media's duration exceeds 3000, Previous restarts it instead of
			// moving back.
			if (AppSettings.isReplayByPrevButton() && len > 3000) {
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
			// Square media leaves the orientation unchanged.
			if (media.width <= media.height) return
			landscape = true
		} else {
			landscape = false
		}
		applyAutoRotation(landscape)
	}

	private fun loadWithAd(next: Boolean) {
		if (null != adController && AppUtils.isRandomHit(5) && shouldShowAd()) {
			// Loading waits in adRunnable and happens only when that runnable is run.
			adRunnable = Runnable { loadMediaFile(next) }
			adController?.show(this)
		} else {
			loadMediaFile(next)
		}
	}

	private fun onAdClosed(holder: View, ad: View) {
		binding.frameContainer.removeView(holder)
		AppSettings.setFirstRun(false)
		mVlcPlayer.play()
	}

	private fun unlockScreen(v: View) {
		gestureLocked = false
		binding.lockModeBtn.visibility = View.GONE
		binding.subView.setLockMode(gestureLocked)
		binding.subSecView.setLockMode(gestureLocked)
	}

	private fun selectTextTrack(index: Int, clearDelay: Boolean, secondary: Boolean) {
		var index = index
		val renderer = if (!secondary) mTextRenderer else mTextRendererSec
		// An index past the end falls back to 0; with no tracks the slot is just cleared.
		if (mTextTracks.size - 1 < index) {
			if (mTextTracks.size <= 0) {
				if (!secondary) lastState = -1 else selectedTrack = -1
				return
			}
			index = 0
		}
		// The old renderer is stopped, cleared and released before a new file is loaded.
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
			// lastState is the primary slot and selectedTrack the secondary; buttons are disabled
			// only when both are off.
			if (lastState == -1 && selectedTrack == -1) setSubtitleButtonsEnabled(false)
			if (clearDelay) {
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
		val selected: Track = mTextTracks[index]
		if (selected is VlcSubtitleTrack) {
			if (mSLoad.isTrackReady(index)) showIndicators()
		} else if (selected is SubtitleFileTrack) {
			// Only the primary slot updates mSLoad.
			if (!secondary) mSLoad.selectTrack(index)
			currentMedia?.let { renderer.load(selected.file, it.file) }
		} else if (selected is PathSubtitleTrack) {
			// Turns off VLC's embedded subtitle so it is not drawn alongside the file track.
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

	companion object
}
