package com.quadelix.lplayer

import android.content.Context
import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.util.DisplayMetrics
import android.view.GestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GestureDetectorCompat
import androidx.databinding.DataBindingUtil
import billing.DonateDialogFragment
import com.quadelix.lplayer.ui.DictionaryMovementMethod
import core.AppSettings
import app.files2.FileNavigator
import app.media.VideoRepository
import app.databinding.PlayerBinding
import helpers.ActivityHelper
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.DisplayManager
import subtitle.SubtitleController
import subtitle.SubtitleTrack
import vlc.LibVlcUtil
import java.util.concurrent.atomic.AtomicBoolean

class ActivityPlayer : AppCompatActivity(), View.OnClickListener,
    MediaPlayer.EventListener, DonateDialogFragment.InteractionListener {
    private lateinit var binding: PlayerBinding
    private lateinit var displayManager: DisplayManager
    private lateinit var audioManager: AudioManager
    private var stateFlag = false
    private var maxVolume = 0
    private lateinit var mDataBaseLab: VideoRepository
    private var mediaUri: Uri? = null
    private var intentHandled = false
    private var lastState = 0
    private var locked = false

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
    private lateinit var btnSubOnOff: ImageButton
    private lateinit var mVlcPlayer: MediaPlayer

    private lateinit var textRenderer: SubtitleController
    private lateinit var secondaryTextRenderer: SubtitleController
    private lateinit var subLoader: SLoad
    private lateinit var libVlcUtil: LibVlcUtil
    private lateinit var gestureDetector: GestureDetectorCompat
    private var minScrDim = 0

    private val isRunning = AtomicBoolean(false)

    private val eventSource: FileNavigator = FileNavigator()
    private val playlist = ArrayList<SubtitleTrack>()
    private var selectedTrack = -1

    private val lMetrics = DisplayMetrics()
    private lateinit var gestureListener: GestureDetector.SimpleOnGestureListener
    private var initialUiState = 0

    companion object

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val plrScreenOrientation = AppSettings.getPlrScreenOrientation()
        // Any stored value other than these three leaves requestedOrientation at the manifest
        // default.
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

        // Restored before handleIntent() runs further down, so a recreated activity keeps the flag
        // it had before recreation.
        if(savedInstanceState != null){
            intentHandled = savedInstanceState.getBoolean(
                    "SAVED_INSTANCE_STATE_CONSUMED_INTENT")
        }

        // The tips overlay is added on top of the whole layout and forced to fill it; its hide
        // button is the only listener wired here.
        if (AppSettings.isFirstRun()) {
            run {
                binding.root.addView(View.inflate(this, R.layout.player_tips, null));
                val optionsLayout = findViewById<View>(R.id.player_tips_layout)
                optionsLayout.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                optionsLayout.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT

                optionsLayout.findViewById<View>(R.id.button_hide_tips).setOnClickListener { view ->
                        onAdClosed(this, optionsLayout, view)
                    }
            }
        }

        updateSettingsFlags()
        windowManager.defaultDisplay.getMetrics(lMetrics)
        // Smaller side regardless of orientation, e.g. 1080x2340 gives 1080 in both portrait and
        // landscape.
        minScrDim = Math.min(lMetrics.widthPixels, lMetrics.heightPixels)

        audioManager = applicationContext
            .getSystemService(Context.AUDIO_SERVICE) as AudioManager
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Hardware volume keys then adjust the music stream, the same stream whose maximum is read
        // above.
        volumeControlStream = AudioManager.STREAM_MUSIC

        setSupportActionBar(binding.toolbarPlayer)
        val ab = supportActionBar
        ab?.setDisplayHomeAsUpEnabled(true)
        mDataBaseLab = VideoRepository // Init file list DB instance
        mDataBaseLab.scheduleCleanup()

        handleIntent()

        binding.lockModeBtn.setOnClickListener { view -> unlockScreen(this, view) }

        mBtnAspect = ActivityHelper.findButton(binding.root, R.id.aspect, this)
        mBtnScreenRotation = ActivityHelper.findButton(binding.root, R.id.screen_rotation, this)
        btnSubOnOff = ActivityHelper.findButton(binding.root, R.id.sub_on_off_btn, this)

        mBtnPlay = ActivityHelper.findButton(binding.root, R.id.play, this)
        mBtnPause = ActivityHelper.findButton(binding.root, R.id.pause, this)
        mBtnRewind = ActivityHelper.findButton(binding.root, R.id.rewind, this)
        mBtnFastForward = ActivityHelper.findButton(binding.root, R.id.ffwd, this)

        if (!AppSettings.isSeekSBtns()) {
            mBtnRewind.visibility = View.GONE
            mBtnFastForward.visibility = View.GONE
            // GONE views take no weight, so weightSum is lowered by 20 to let the visible buttons
            // fill the row.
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

        // Previous and next start disabled.
        ActivityHelper.configureButton(this, mBtnPrev, false)
        ActivityHelper.configureButton(this, mBtnNext, false)

        // Buttons are disabled at start
        setMainButtonsEnabled(false)
        setSeekButtonsEnabled(false)
        setSubtitleButtonsEnabled(false)

        binding.messageText.visibility = View.GONE
        binding.messageTextSubs.visibility = View.GONE
        binding.messageLayout.visibility = View.INVISIBLE

        gestureDetector = GestureDetectorCompat(this, gestureListener)
        gestureDetector.setOnDoubleTapListener(gestureListener)

        libVlcUtil = LibVlcUtil()
        mVlcPlayer = libVlcUtil.createPlayer()
        // The activity itself receives the player's events, so the player must exist before any
        // subtitle loader or controller below uses it.
        mVlcPlayer.setEventListener(this)

        // One callback shared by both subtitle views
        val selectionCallback = object : DictionaryMovementMethod.SelectionCallback {
            // One flag serves both subtitle views, since they share this callback.
            private var pausedForSelection = false

            override fun onSelectionResult(dismissed: Boolean) {
                // Only a pause this callback caused is undone; if playback was already paused when
                // selection began, nothing resumes it.
                if (pausedForSelection) {
                    pausedForSelection = false
                    // A dismissed selection shows the controls and leaves playback paused;
                    // otherwise playback resumes.
                    if (dismissed) {
                        setControlsVisibility(this@ActivityPlayer, true)
                    } else {
                        mVlcPlayer.play()
                    }
                }
            }

            override fun onSelectionStart() {
                // The flag is set only when the player was actually playing, so onSelectionResult
                // never starts a video the user had paused.
                if (mVlcPlayer.isPlaying) {
                    pausedForSelection = true
                    mVlcPlayer.pause()
                }
            }

            override fun onTouchBlocked() {
                showOverlayFor(this@ActivityPlayer)
            }
        }

        binding.subView.linkTouchMovementMethod.setSelectionCallback(selectionCallback)
        binding.subSecView.linkTouchMovementMethod.setSelectionCallback(selectionCallback)

        binding.subView.setStyle(createTextStyle(false))
        binding.subSecView.setStyle(createTextStyle(true))

        binding.subView.setRootView(binding.subContainer)
        binding.subSecView.setRootView(binding.subSecContainer)
        binding.timeBar.setListener(PlaybackSeekListener())

        // Created after mVlcPlayer, which it is given directly.
        subLoader = SLoad(this, mVlcPlayer)
        subLoader.setListener(TextTrackListener())
        // Both controllers post to the main looper and share isRunning, so one flag governs
        // primary and secondary subtitle rendering.
        textRenderer = SubtitleController(
                SubtitleLoadListener(false, binding.subView),
                Looper.getMainLooper(), isRunning)
        secondaryTextRenderer = SubtitleController(
                SubtitleLoadListener(true, binding.subSecView), Looper.getMainLooper(), isRunning)

        // Controls start hidden.
        applyControlsVisibility(false)

        ActivityHelper.initialize(this)
        // Read after ActivityHelper.initialize(this).
        initialUiState = getOrientation()

        // setOnApplyWindowInsetsListener exists from KITKAT_WATCH (API 20); older devices fall
        // back to the system UI visibility listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            binding.root.setOnApplyWindowInsetsListener { v, insets -> handleWindowInsets(this, v, insets) }
        } else {
            window.decorView.setOnSystemUiVisibilityChangeListener { visibility -> onSystemUiVisibilityChange(this, visibility) }
        }
    }

}
