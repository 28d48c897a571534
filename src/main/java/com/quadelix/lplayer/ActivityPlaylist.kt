/*
 * Lists the video files and folders on the device's storages in a RecyclerView, lets the user
 * browse, sort and delete them, and starts the player for a chosen file or stream. The first load
 * runs from onCreateOptionsMenu through refreshFromSettings into refreshFiles. refreshFiles starts
 * newLoadThread, which builds FileItem rows off the main thread and hands them to the UI thread,
 * where they replace fileItems. It may then start startFolderScan, which searches every storage
 * root recursively for video folders, stores them in savedFolders and VideoRepository, and reloads
 * the list when they change. Banner and interstitial ads and BillingManager run beside this, and
 * an interstitial, when one is loaded, is shown before playback starts.
 */
package com.quadelix.lplayer

import android.app.RecoverableSecurityException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentSender
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ArrayAdapter
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.billingclient.api.SkuDetails
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

import app.files2.AppSettings
import app.files2.AppUtils
import app.files2.BillingManager
import app.files2.FileItem
import app.files2.SkuItem
import app.files2.VideoFileFilter
import app.media.VideoRepository
import app.databinding.PlaylistBinding
import billing.DonateDialogFragment
import billing.HistoryDialog
import billing.OpenNetworkStreamDialog
import app.helpers.ActivityHelper
import app.ads.AdManager
import app.ads.MetaRetrieverThread
import app.ads.PrivacyHelper

import org.apache.commons.io.FilenameUtils
import org.apache.commons.io.comparator.CompositeFileComparator
import org.apache.commons.io.comparator.LastModifiedFileComparator
import org.apache.commons.io.comparator.NameFileComparator

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The DonateDialogFragment.InteractionListener methods getSkus and onSkuSelected only forward to
 * billingManager, so they do nothing until onCreateOptionsMenu has created it.
 */
class ActivityPlaylist : AppCompatActivity(), DonateDialogFragment.InteractionListener {

    private lateinit var binding: PlaylistBinding
    /**
     * The folder being listed or last opened. It is first set in loadStorageRoots, and
     * refreshFiles, newLoadThread and launchPlayer dereference it with !!, so it must be set
     * before any of them runs.
     */
    private var currentFolder: File? = null
    /**
     * True while the list shows the storage picker instead of a folder. Refresh calls pass it back
     * to refreshFiles to reload the same view.
     */
    private var isAtStorageRoot = false

    /**
     * Set from the permission check. refreshFiles returns at once while it is false, and onStart
     * resets it when the permission has been revoked.
     */
    private var permissionGranted = false
    /**
     * Each thread reference is checked with AppUtils.isThreadTerminated before a new thread
     * starts, so at most one list load and one folder scan run at a time.
     */
    private var listThread: Thread? = null
    private var folderScanThread: Thread? = null
    private lateinit var adapter: FileAdapter
    private lateinit var metaRetriever: MetaRetrieverThread
    private var billingManager: BillingManager? = null

    /**
     * Computed in setupThumbSizing after layout. While thumbWidth is 0, FileHolder keeps the sizes
     * from the row layout.
     */
    private var thumbWidth = 0
    private var thumbHeight = 0
    private var isTabletLayout = false

    /**
     * Both filters are shared with the background threads. folderFilter has subdirectory scanning
     * switched off and on again by newLoadThread and checkSecondaryEmpty. recursiveFilter collects
     * the folders it finds into foundFiles for startFolderScan.
     */
    private val folderFilter = VideoFileFilter(true, false)
    private val recursiveFilter = VideoFileFilter(true, true)
    private val storageRoots = ArrayList<File>()
    /**
     * Backing list of the adapter. The background threads never touch it; they build their own
     * list and replace its contents on the UI thread.
     */
    private val fileItems = ArrayList<FileItem>()
    /**
     * Keyed by absolute root path. Insertion order follows storageRoots, so an index in
     * showDialogStorageSelect maps straight back into storageRoots.
     */
    private val storageNames = LinkedHashMap<String, String>()
    // The folder scan refills it while the list thread reads it, so readers iterate a snapshot.
    private val savedFolders = CopyOnWriteArrayList<File>()
    private var adView: AdView? = null
    private var interstitialAd: InterstitialAd? = null
    /**
     * Compared in onConfigurationChanged so that the banner and thumbnail work runs only on a real
     * orientation change.
     */
    private var lastOrientation = 0
    private var adsInitReceiver: BroadcastReceiver? = null
    private var firstStart = true
    private var adsEnabled = false
    /**
     * pendingFile and pendingIndex hold the file waiting to be deleted while the document tree
     * picker is open. The result is handled under request code 23.
     */
    private var pendingFile: File? = null
    private var pendingRunnable: Runnable? = null
    private var pendingIndex = 0
    /**
     * Set when playback starts without an interstitial, and cleared when one is shown. reloadAd
     * loads a new interstitial only while it is true, and it survives recreation through the
     * instance state.
     */
    private var interstitialSkipped = false
    /**
     * deleteIndex and pendingDeleteUri hold the row and MediaStore uri of a deletion waiting for
     * the user's consent. They are read under request code 214.
     */
    private var deleteIndex = 0
    private var pendingDeleteUri: Uri? = null
    /**
     * Recomputed by checkSecondaryEmpty, and only when there are exactly two storage roots. While
     * it is false, the picker is skipped and back leaves the activity at a root.
     */
    private var secondaryHasMedia = false

    companion object {
        private val KEY_INTERSTITIAL_SKIPPED = ActivityPlaylist::class.java.simpleName + ".ARG_SHOW_FULLSCREEN"
        private val KEY_CURRENT_FOLDER = ActivityPlaylist::class.java.simpleName + ".MAIN_PATH_INSTANCE"
    }

    /**
     * Keeps the loaded interstitial. Whether the ad is dismissed or fails to show, it clears the
     * ad and runs pendingRunnable once, so the playback set up in openUri still happens.
     */
    private val interstitialListener: InterstitialAdLoadCallback = object : InterstitialAdLoadCallback() {
        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
            super.onAdFailedToLoad(loadAdError)
        }

        override fun onAdLoaded(ad: InterstitialAd) {
            super.onAdLoaded(ad)
            interstitialAd = ad
            interstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    interstitialAd = null
                    pendingRunnable?.run()
                    pendingRunnable = null
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    interstitialAd = null
                    pendingRunnable?.run()
                    pendingRunnable = null
                }
            }
        }
    }

    /**
     * If a smart-size banner fails, a replacement is built for the current orientation and loaded
     * again. Any other failure hides the wrapper. A successful load sets adsEnabled, and only
     * after that does reloadAd request interstitials.
     */
    private val adEventListener: AdListener = object : AdListener() {
        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
            super.onAdFailedToLoad(loadAdError)
            val view = adView ?: return
            if (view.adSize?.toString() == AdSize.SMART_BANNER.toString()) {
                adView = AdManager.replaceBannerAd(
                    this@ActivityPlaylist, view, binding.adViewWrapper, binding.root, resources.configuration.orientation, windowManager
                )
                refreshBanner()
            } else {
                binding.adViewWrapper.visibility = View.GONE
            }
        }

        override fun onAdLoaded() {
            adsEnabled = true
            binding.adViewWrapper.visibility = View.VISIBLE
        }
    }

    /**
     * With the previous-folder setting on, back walks up the folder tree through handleBackPress
     * instead of closing the activity.
     */
    override fun onBackPressed() {
        if (AppSettings.INSTANCE.backBtnPreviousFolder) handleBackPress() else super.onBackPressed()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val orientation = newConfig.orientation
        // The new banner is sized for the new orientation. Without a banner, only the thumbnails
        // are resized.
        if (lastOrientation != orientation) {
            lastOrientation = orientation
            val view = adView
            if (view != null) {
                adView = AdManager.replaceBannerAd(
                    this@ActivityPlaylist, view, binding.adViewWrapper, binding.root, resources.configuration.orientation, windowManager
                )
                refreshBanner()
            } else {
                runOnUiThread {
                    setupThumbSizing()
                }
            }
            reloadAd()
        }
    }

    /**
     * lockOrientation runs before the layout is set. The list is not loaded here: loadStorageRoots
     * invalidates the menu, and onCreateOptionsMenu then calls refreshFromSettings.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lockOrientation()
        binding = DataBindingUtil.setContentView(this, R.layout.activity_playlist)
        isTabletLayout = resources.getBoolean(R.bool.isTablet)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            binding.toolbar.elevation = resources.getDimensionPixelSize(R.dimen.toolbar_elevation).toFloat()
        binding.toolbar.visibility = View.VISIBLE
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setTitle(R.string.app_short_name)
        binding.toolbar.setNavigationOnClickListener {
            handleBackPress()
        }
        lastOrientation = resources.configuration.orientation
        metaRetriever = MetaRetrieverThread(this)
        metaRetriever.start()
        metaRetriever.looper
        // Stays hidden until onResume finds a remembered video that can still be played.
        binding.playButton.hide()
        // A file uri is played only if its file still exists; otherwise the button hides. Any
        // other saved value is first tried as a plain path, for example "/sdcard/a.mp4", and it is
        // opened as the parsed uri only if no such file exists.
        binding.playButton.setOnClickListener {
            val last = AppSettings.INSTANCE.pathVideoFile
            if (last.isNotEmpty()) {
                val uri = Uri.parse(last)
                if (uri == null) {
                    binding.playButton.hide()
                    return@setOnClickListener
                }
                if (AppUtils.isFileUri(uri)) {
                    val path = uri.path ?: return@setOnClickListener
                    val file = File(path)
                    if (file.exists()) {
                        openUri(uri)
                    } else {
                        binding.playButton.hide()
                    }
                } else {
                    val file = File(last)
                    if (file.exists()) openUri(Uri.fromFile(file)) else openUri(uri)
                }
            } else binding.playButton.hide()
        }
        binding.playButton.setImageResource(R.drawable.ic_controls_play)
        binding.fileList.layoutManager = LinearLayoutManager(this)
        adapter = FileAdapter()
        binding.fileList.adapter = adapter
        ActivityHelper.applyDefaults(this)
        setupThumbSizing()
        // Request code 231 is the one matched in onRequestPermissionsResult.
        binding.permissionButton.setOnClickListener {
            AppUtils.ensureWritePermission(this@ActivityPlaylist, 231)
        }
        // Without permission, the empty view is swapped for the permission button, and no storage
        // is loaded.
        permissionGranted = AppUtils.ensureWritePermission(this@ActivityPlaylist, 231)
        if (permissionGranted) {
            loadStorageRoots()
        } else {
            binding.emptyView.visibility = View.GONE
            binding.permissionButton.visibility = View.VISIBLE
        }
    }

    /**
     * The listener removes itself after the first layout pass, so each call sizes the thumbnails
     * once. Both branches scale the longer side of the root view, or the height when the sides are
     * equal. For a 1080×2000 phone screen, thumbHeight = 2000 × 0.088 = 176 and thumbWidth = (176
     * × 1.7777778).toInt() = 312.
     */
    private fun setupThumbSizing() {
        val observer = binding.fileList.viewTreeObserver
        if (!observer.isAlive) return
        observer.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                ActivityHelper.applyDefaults(this@ActivityPlaylist)
                binding.fileList.viewTreeObserver.removeOnGlobalLayoutListener(this)
                val container = findViewById<ViewGroup>(R.id.rootViewGroup)
                container.post {
                    val parentWidth = container.width.toFloat()
                    val parentHeight = container.height.toFloat()
                    thumbHeight = if (parentWidth > parentHeight) {
                        val ratio = if (isTabletLayout) 0.090f else 0.088f
                        (parentWidth * ratio).toInt()
                    } else {
                        val ratio = if (isTabletLayout) 0.090f else 0.088f
                        (parentHeight * ratio).toInt()
                    }
                    val ratio = 1.7777778f
                    thumbWidth = (thumbHeight * ratio).toInt()
                    // FileHolder applies the sizes only in its init block. Dropping and
                    // reattaching the layout manager and adapter makes the list create fresh
                    // holders that use the new values.
                    binding.fileList.layoutManager = null
                    binding.fileList.adapter = null
                    binding.fileList.layoutManager = LinearLayoutManager(this@ActivityPlaylist)
                    binding.fileList.adapter = adapter
                    adapter.notifyDataSetChanged()
                }
            }
        })
    }

    /**
     * Runs again after every invalidateOptionsMenu, so each call closes the previous
     * BillingManager and creates a new one. The storage item is shown only when there is more than
     * one root.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val fullVersionButton: MenuItem
        menuInflater.inflate(R.menu.menu_playlist, menu)
        val storageItem = menu.findItem(R.id.menu_storage)
        if (storageRoots.size > 1) storageItem.isVisible = true
        val sortMenus = arrayOf(
            menu.findItem(R.id.menu_sort_name),
            menu.findItem(R.id.menu_sort_name_desc),
            menu.findItem(R.id.menu_sort_date),
            menu.findItem(R.id.menu_sort_date_desc)
        )
        val defaultSort = AppSettings.INSTANCE.sortOrder
        // sortOrder 0..3 matches the order of sortMenus, so for example sortOrder 2 checks the
        // date-ascending item.
        for (i in 0..3) {
            if (defaultSort == i) sortMenus[i].isChecked = true
        }
        menu.findItem(
            if (AppSettings.INSTANCE.backBtnPreviousFolder) R.id.menu_pls_back_action_previous_folder else R.id.menu_pls_back_action_default
        ).isChecked = true
        val nomediaItem = menu.findItem(R.id.menu_pls_nomedia)
        nomediaItem.isChecked = AppSettings.INSTANCE.isNomediaScan
        val startWithLastFolderMenuItem = menu.findItem(R.id.menu_pls_start_with_last_folder)
        startWithLastFolderMenuItem.isChecked = AppSettings.INSTANCE.isStartLastFolder
        // This is where the first listing starts. Later calls are dropped by refreshFiles while a
        // list thread is still running.
        refreshFromSettings()
        fullVersionButton = menu.findItem(R.id.menu_full_version)
        billingManager?.close()
        // The callback receives the manager once billing has answered. With the full version, the
        // banner is destroyed and removed and the interstitial is dropped; otherwise the price is
        // shown on the purchase item and a banner is created if none exists.
        billingManager = BillingManager(this, lifecycleScope) { manager: BillingManager ->
            initAds()
            if (manager.isFullVersionPurchased()) {
                fullVersionButton.isVisible = false
                adView?.let {
                    it.destroy()
                    binding.adViewWrapper.removeView(it)
                    adView = null
                }
                interstitialAd = null
            } else {
                fullVersionButton.isVisible = true
                fullVersionButton.title = "${getString(R.string.menu_full_version_short)} ${manager.getFullVersionPrice() ?: ""}"
                if (adView == null) {
                    adView = AdManager.createBannerAd(
                        this@ActivityPlaylist, binding.adViewWrapper, binding.root, resources.configuration.orientation, "YOUR_BANNER_AD_UNIT_ID", windowManager
                    )
                }
                initAds()
            }
        }
        // Only the user and sensor orientation values have a menu item; any other stored value
        // leaves both unchecked.
        when (AppSettings.INSTANCE.plsScreenOrientation) {
            ActivityInfo.SCREEN_ORIENTATION_USER -> menu.findItem(R.id.menu_pls_orientation_user).isChecked = true
            ActivityInfo.SCREEN_ORIENTATION_SENSOR -> menu.findItem(R.id.menu_pls_orientation_sensor).isChecked = true
        }
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        metaRetriever.cancelPending()
        billingManager?.close()
        adsInitReceiver?.let { AppUtils.unregisterLocalReceiver(this, it) }
        adView?.destroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.menu_storage -> {
            showDialogStorageSelect()
            true
        }

        R.id.menu_pls_back_action_default -> {
            AppSettings.INSTANCE.backBtnPreviousFolder = false
            item.isChecked = true
            true
        }

        R.id.menu_pls_back_action_previous_folder -> {
            AppSettings.INSTANCE.backBtnPreviousFolder = true
            item.isChecked = true
            true
        }

        // Allowed only when no list load and no folder scan is running, because both filters are
        // shared with those threads. The choice is saved, applied to both filters, and the current
        // view is reloaded.
        R.id.menu_pls_nomedia -> {
            if (AppUtils.isThreadTerminated(listThread) && AppUtils.isThreadTerminated(folderScanThread)) {
                val checked = !AppSettings.INSTANCE.isNomediaScan
                item.isChecked = checked
                AppSettings.INSTANCE.isNomediaScan = checked
                folderFilter.setCheckNoMedia(checked)
                recursiveFilter.setCheckNoMedia(checked)
                refreshFiles(isAtStorageRoot, true)
            } else {
                AppUtils.showShortToastRes(R.string.please_wait)
            }
            true
        }

        R.id.menu_pls_online_history -> {
            HistoryDialog(this, object : HistoryDialog.HistoryCallback {
                override fun onHistoryUriSelected(historyUri: Uri) {
                    openUri(historyUri)
                }
            })
            true
        }

        R.id.menu_pls_online_history_clear -> {
            VideoRepository.INSTANCE.removeAllVideos()
            true
        }

        R.id.menu_pls_online_open_link -> {
            OpenNetworkStreamDialog(this, object : OpenNetworkStreamDialog.NetworkStreamCallback {
                override fun onUrlEntered(streamUri: Uri) {
                    openUri(streamUri)
                }
            })
            true
        }

        R.id.menu_pls_orientation_sensor -> {
            AppSettings.INSTANCE.plsScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
            item.isChecked = true
            if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR) requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
            true
        }

        R.id.menu_pls_orientation_user -> {
            AppSettings.INSTANCE.plsScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
            item.isChecked = true
            if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_USER) requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
            true
        }

        R.id.menu_pls_start_with_last_folder -> {
            val checked = !AppSettings.INSTANCE.isStartLastFolder
            item.isChecked = checked
            AppSettings.INSTANCE.isStartLastFolder = checked
            true
        }

        // The sortOrder value written by each sort item is the index that newLoadThread maps to a
        // comparator.
        R.id.menu_sort_name -> {
            item.isChecked = true
            AppSettings.INSTANCE.sortOrder = 0
            refreshFiles(isAtStorageRoot, true)
            true
        }

        R.id.menu_sort_name_desc -> {
            item.isChecked = true
            AppSettings.INSTANCE.sortOrder = 1
            refreshFiles(isAtStorageRoot, true)
            true
        }

        R.id.menu_sort_date -> {
            item.isChecked = true
            AppSettings.INSTANCE.sortOrder = 2
            refreshFiles(isAtStorageRoot, true)
            true
        }

        R.id.menu_sort_date_desc -> {
            item.isChecked = true
            AppSettings.INSTANCE.sortOrder = 3
            refreshFiles(isAtStorageRoot, true)
            true
        }

        R.id.menu_refresh -> {
            refreshFiles(isAtStorageRoot, true)
            true
        }

        // Calls super.onBackPressed directly, so the folder navigation in handleBackPress is
        // bypassed.
        R.id.menu_exit -> {
            super.onBackPressed()
            true
        }

        R.id.rate -> {
            PrivacyHelper.rateApp(this)
            true
        }

        R.id.share -> {
            PrivacyHelper.shareApp(this)
            true
        }

        R.id.menu_privacy -> {
            PrivacyHelper.showPrivacy(this)
            true
        }

        R.id.menu_about -> {
            AppUtils.showAboutDialog(this, false, billingManager)
            true
        }

        R.id.support -> {
            with(DonateDialogFragment.Companion) { newInstance(false).show(supportFragmentManager, getTag()) }
            true
        }

        R.id.menu_full_version -> {
            billingManager?.purchaseFullVersion(this)
            true
        }

        else -> super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        adView?.pause()
    }

    /**
     * Only request 231 is handled. After a grant, the roots are loaded and the list starts in the
     * last folder only if that setting is on and the last view was not the storage picker;
     * otherwise the picker is shown.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            231 -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionGranted = true
                binding.permissionButton.visibility = View.GONE
                loadStorageRoots()
                refreshFiles(!(AppSettings.INSTANCE.isStartLastFolder && !AppSettings.INSTANCE.isLastRoot), false)
            } else AppUtils.showShortToastRes(R.string.should_give_storage_permission)
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // The restored folder takes effect on the next refresh.
        interstitialSkipped = savedInstanceState.getBoolean(KEY_INTERSTITIAL_SKIPPED)
        val folderPath = savedInstanceState.getString(KEY_CURRENT_FOLDER)
        if (folderPath != null) currentFolder = File(folderPath)
    }

    /**
     * Uses the same checks as the play button's click handler. A file uri whose path is null
     * leaves the button as it was.
     */
    override fun onResume() {
        super.onResume()
        val last = AppSettings.INSTANCE.pathVideoFile
        if (last.isNotEmpty()) {
            val uri = Uri.parse(last)
            if (uri == null) {
                binding.playButton.hide()
            } else {
                if (AppUtils.isFileUri(uri)) {
                    val path = uri.path
                    if (path != null) {
                        val file = File(path)
                        if (!file.exists()) binding.playButton.hide() else binding.playButton.show()
                    }
                } else {
                    binding.playButton.show()
                }
            }
        } else binding.playButton.hide()
        adView?.resume()
        reloadAd()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_INTERSTITIAL_SKIPPED, interstitialSkipped)
        currentFolder?.let { outState.putString(KEY_CURRENT_FOLDER, it.absolutePath) }
    }

    override fun getSkus(): List<SkuItem>? = billingManager?.getDonationSkus()

    override fun onSkuSelected(details: SkuDetails) {
        billingManager?.launchPurchaseFlow(this, details)
    }

    override fun onStart() {
        super.onStart()
        // If the permission was revoked while the activity was stopped, the list is emptied and
        // the permission button comes back. The button is swapped in only when rows were showing.
        if (permissionGranted && !AppUtils.hasStoragePermission(this)) {
            permissionGranted = false
            if (fileItems.size > 0) {
                fileItems.clear()
                adapter.notifyDataSetChanged()
                binding.emptyView.visibility = View.GONE
                binding.permissionButton.visibility = View.VISIBLE
            }
        }
        // On the first start this does nothing, because the first load comes from
        // onCreateOptionsMenu. firstStart is cleared right after.
        refreshOnResume()
        firstStart = false
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Rows keep the layout's sizes unless setupThumbSizing has run. Title and subtitle text are
     * 23% and 17% of thumbHeight, so a 176 px thumbnail gives 40 px and 29 px text after
     * truncation.
     */
    private inner class FileHolder constructor(mItemView: View) : RecyclerView.ViewHolder(mItemView) {
        private val rowView: View = mItemView
        private val titleView: TextView = itemView.findViewById(R.id.title)
        private val subtitleView: TextView = itemView.findViewById(R.id.subTitle)
        private val thumbView: AppCompatImageView = itemView.findViewById(R.id.ImageView)

        init {
            if (thumbWidth != 0) {
                thumbView.layoutParams.width = thumbWidth
                thumbView.layoutParams.height = thumbHeight
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (thumbHeight * 0.23).toFloat())
                subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (thumbHeight * 0.17).toFloat())
            }
        }

        fun bind(fileItem: FileItem) {
            thumbView.setBackgroundColor(ContextCompat.getColor(this@ActivityPlaylist, R.color.grey_100))
            titleView.text = fileItem.title
            // Directory rows, including the ".." row that points to the parent, get the folder
            // icon and a click that navigates. File rows get metadata and a thumbnail.
            if (fileItem.file.isDirectory) {
                Glide.with(this@ActivityPlaylist)
                    .load(R.drawable.ic_folder)
                    .listener(object : RequestListener<Drawable> {
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Drawable>,
                            isFirstResource: Boolean
                        ): Boolean = false

                        override fun onResourceReady(
                            resource: Drawable,
                            model: Any,
                            target: Target<Drawable>,
                            dataSource: DataSource,
                            isFirstResource: Boolean
                        ): Boolean {
                            thumbView.setBackgroundColor(ContextCompat.getColor(this@ActivityPlaylist, R.color.grey_100))
                            return false
                        }
                    })
                    .into(thumbView)
                subtitleView.text = null
                // Opening a folder that is the parent of a storage root, such as the ".." row
                // shown at a root, switches to the storage picker when there is more than one
                // root. Otherwise the folder is listed.
                rowView.setOnClickListener {
                    currentFolder = fileItem.file
                    var isContainer = false
                    if (storageRoots.size > 1) {
                        for (root in storageRoots) {
                            val parent = root.parentFile
                            if (parent == null || currentFolder == null || parent == currentFolder) {
                                isContainer = true
                                break
                            }
                        }
                    }
                    refreshFiles(isContainer, true)
                }
                // A recycled holder may carry a file row's long-click, so it is cleared for
                // folders.
                rowView.setOnLongClickListener(null)
            } else {
                // The retriever resets this view and its tag is set to the file path before a new
                // lookup, because holders are recycled between files.
                metaRetriever.resetView(subtitleView)
                subtitleView.tag = fileItem.file.absolutePath
                // The subtitle is computed once per FileItem. Stored metadata is used when
                // duration, width and height are all positive; otherwise the extension is shown
                // until metaRetriever fills the view.
                if (fileItem.subtitle == null) {
                    subtitleView.text = fileItem.extension
                    val video = VideoRepository.INSTANCE.openVideo(Uri.fromFile(fileItem.file), false, false)
                    if (video.isFromDb && video.duration > 0 && video.width > 0 && video.height > 0) {
                        val subtitle = metaRetriever.formatTitle(
                            video.file.path, null, video.duration, video.width, video.height, fileItem.extension
                        )
                        fileItem.subtitle = subtitle
                        subtitleView.text = subtitle
                    } else metaRetriever.retrieve(subtitleView, fileItem)
                } else subtitleView.text = fileItem.subtitle
                Glide.with(this@ActivityPlaylist)
                    .load(fileItem.file)
                    .placeholder(R.drawable.ic_video)
                    .listener(object : RequestListener<Drawable> {
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Drawable>,
                            isFirstResource: Boolean
                        ): Boolean = false

                        override fun onResourceReady(
                            resource: Drawable,
                            model: Any,
                            target: Target<Drawable>,
                            dataSource: DataSource,
                            isFirstResource: Boolean
                        ): Boolean {
                            // A black background goes behind real thumbnails, while folders and
                            // placeholders keep grey.
                            thumbView.setBackgroundColor(ContextCompat.getColor(this@ActivityPlaylist, R.color.black_1000))
                            return false
                        }
                    })
                    .into(thumbView)
                // A file that no longer exists is removed from the list instead of played. If only
                // the ".." row is left, its parent folder is dropped from savedFolders, and the
                // view is reloaded.
                rowView.setOnClickListener {
                    if (fileItem.file.exists()) {
                        openUri(Uri.fromFile(fileItem.file))
                    } else {
                        val index = fileItems.indexOf(fileItem)
                        if (index != -1) {
                            val item = fileItems.removeAt(index)
                            adapter.notifyItemRemoved(index)
                            if (fileItems.size == 1 && fileItems[0].title == getString(R.string.dots)) {
                                val parent = item.file.parentFile
                                if (parent != null) savedFolders.remove(parent)
                            }
                        }
                        refreshFiles(isAtStorageRoot, true)
                    }
                }
                rowView.setOnLongClickListener {
                    if (fileItem.file.exists()) {
                        showFileMenu(fileItem.file, fileItems.indexOf(fileItem))
                    } else {
                        val index = fileItems.indexOf(fileItem)
                        if (index != -1) {
                            val item = fileItems.removeAt(index)
                            adapter.notifyItemRemoved(index)
                            if (fileItems.size == 1 && fileItems[0].title == getString(R.string.dots)) {
                                val parent = item.file.parentFile
                                if (parent != null) savedFolders.remove(parent)
                            }
                        }
                        refreshFiles(isAtStorageRoot, true)
                    }
                    true
                }
            }
        }
    }

    private inner class FileAdapter : RecyclerView.Adapter<FileHolder>() {

        override fun onBindViewHolder(holder: FileHolder, position: Int) {
            // Guards against a bind arriving for a position past the end of fileItems.
            if (fileItems.isNotEmpty() && position < fileItems.size) {
                holder.bind(fileItems[position])
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileHolder =
            FileHolder(
                LayoutInflater.from(this@ActivityPlaylist).inflate(R.layout.list_item, parent, false)
            )

        override fun getItemCount(): Int = fileItems.size
    }

    // The second storage counts as having media if it lists something directly
    // or if a known video folder lies on it.
    private fun checkSecondaryEmpty() {
        if (storageRoots.size == 2) {
            secondaryHasMedia = false
            // Scanning is switched off for a direct listing and back on afterwards. The same
            // folderFilter is used by newLoadThread, and this method also runs from the folder
            // scan thread.
            folderFilter.setScanSubdirs(false)
            val files = storageRoots[1].listFiles(folderFilter)
            if (files != null && files.isNotEmpty()) {
                secondaryHasMedia = true
            } else {
                val root = storageRoots[1].absolutePath
                secondaryHasMedia = savedFolders.any { folder ->
                    folder.absolutePath.startsWith(root) && folder.exists()
                }
            }
            folderFilter.setScanSubdirs(true)
        }
    }

    /**
     * Example: in /storage/emulated/0/Movies, back lists /storage/emulated/0. At a root, back
     * leaves the activity when there is a single root or the second has no media, and otherwise
     * shows the picker. At the picker, or with a missing folder, back leaves.
     */
    private fun handleBackPress() {
        if (!isAtStorageRoot && currentFolder != null && currentFolder!!.exists()) {
            val parent = currentFolder?.parentFile ?: storageRoots.first()
            if (currentFolder in storageRoots) {
                if (storageRoots.size == 1 || !secondaryHasMedia) super.onBackPressed() else refreshFiles(true, true)
            } else {
                currentFolder = parent
                refreshFiles(false, true)
            }
        } else super.onBackPressed()
    }

    /**
     * If ads are not ready yet, a local receiver waits for the initialized broadcast before
     * loading. Any earlier receiver is unregistered first so only one stays registered, and
     * onDestroy unregisters the last.
     */
    private fun initAds() {
        if (AdManager.isInitialized) {
            refreshBanner()
            reloadAd()
        } else {
            val receiver: BroadcastReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    if (intent?.action == AdManager.initializedKey) {
                        refreshBanner()
                        reloadAd()
                    }
                }
            }
            adsInitReceiver?.let { AppUtils.unregisterLocalReceiver(this, it) }
            AppUtils.registerLocalReceiver(this, receiver, AdManager.initializedKey)
            adsInitReceiver = receiver
            AdManager.setupUserConsentSdk(this)
        }
    }

    /**
     * Starts on the first root. With start-in-last-folder on, the saved path is used if it lies
     * under some root and still exists; for example "/storage/emulated/0/Movies" under root
     * "/storage/emulated/0". The names are "phone" for the first root, "card" for the second, and
     * the folder name for any later one.
     */
    private fun loadStorageRoots() {
        storageRoots.clear()
        storageRoots.addAll(AppUtils.getStorageRoots(this))
        if (storageRoots.isEmpty()) return
        currentFolder = storageRoots[0]
        val restoreLast = AppSettings.INSTANCE.isStartLastFolder
        val savedPath = if (restoreLast) AppSettings.INSTANCE.lastBrowserPath else null
        val matchingRoot = savedPath?.takeIf { path ->
            storageRoots.any { path.startsWith(it.absolutePath) }
        }
        if (matchingRoot != null) {
            val candidate = File(matchingRoot)
            if (candidate.exists()) currentFolder = candidate
        }
        storageNames.clear()
        for (i in storageRoots.indices) {
            storageNames[storageRoots[i].absolutePath] = when (i) {
                0 -> getString(R.string.phone_storage)
                1 -> getString(R.string.card_storage)
                else -> storageRoots[i].name
            }
        }
        // Rebuilds the menu, which shows the storage item and, through refreshFromSettings, starts
        // a load.
        invalidateOptionsMenu()
    }

    /**
     * Only the user and sensor values change the requested orientation; any other setting leaves
     * it alone.
     */
    private fun lockOrientation() {
        val plsOrientation = AppSettings.INSTANCE.plsScreenOrientation
        if (plsOrientation == ActivityInfo.SCREEN_ORIENTATION_USER) {
            if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_USER) requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
        } else if (plsOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR && requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR) requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
    }

    /**
     * There are three modes: the storage picker lists the roots; a folder below a root is listed
     * with subdirectory scanning; a root lists its direct children plus every saved video folder
     * under it. addFolder marks the modes that may start a folder scan afterwards.
     */
    private fun newLoadThread(showStorageRoots: Boolean, forceReload: Boolean) = Thread {
        val pendingItems = ArrayList<FileItem>()
        val folderFiles: MutableList<File>
        var dirCount = 0
        val addFolder: Boolean
        // On the first load, folders remembered by VideoRepository stand in until startFolderScan
        // has run.
        if (savedFolders.isEmpty()) {
            savedFolders.addAll(VideoRepository.INSTANCE.getDirs())
            checkSecondaryEmpty()
        }
        if (showStorageRoots) {
            // With two roots and nothing on the second, an unforced picker request opens the first
            // root instead. The reload is handed to refreshAfterJoin because refreshFiles refuses
            // to start while this thread is alive.
            if (!forceReload && storageRoots.size == 2 && !secondaryHasMedia) {
                currentFolder = storageRoots[0]
                refreshAfterJoin()
                return@Thread
            }
            folderFiles = storageRoots
            addFolder = true
        } else if (currentFolder !in storageRoots) {
            folderFilter.setScanSubdirs(true)
            // A folder that cannot be listed yields an empty array, so the view shows only the
            // ".." row.
            val files = currentFolder!!.listFiles(folderFilter) ?: arrayOf()
            folderFiles = ArrayList(listOf(*files))
            addFolder = false
        } else {
            folderFilter.setScanSubdirs(false)
            val files = currentFolder!!.listFiles(folderFilter) ?: arrayOf()
            folderFiles = ArrayList(listOf(*files))
            val rootPath = currentFolder!!.absolutePath
            // This lets deep video folders appear directly under the root. A folder already among
            // the direct children is not added twice.
            for (directory in savedFolders) {
                val matches = directory.absolutePath.startsWith(rootPath) && directory.exists()
                if (matches && !folderFiles.contains(directory)) folderFiles.add(directory)
            }
            addFolder = true
        }
        if (showStorageRoots) {
            for (currentFile in folderFiles) {
                val fileEntry = FileItem(currentFile)
                fileEntry.title = storageNames[currentFile.absolutePath]
                pendingItems.add(fileEntry)
            }
        } else if (folderFiles.isNotEmpty()) {
            val sortMode = AppSettings.INSTANCE.sortOrder
            // Sort modes 0 to 3 are name, name reversed, date, and date reversed; other values
            // fall back to name.
            val sortedFiles = CompositeFileComparator(
                when (sortMode) {
                    0 -> NameFileComparator.NAME_COMPARATOR
                    1 -> NameFileComparator.NAME_REVERSE
                    2 -> LastModifiedFileComparator.LASTMODIFIED_COMPARATOR
                    3 -> LastModifiedFileComparator.LASTMODIFIED_REVERSE
                    else -> NameFileComparator.NAME_COMPARATOR
                }
            ).sort(folderFiles)
            for (currentFile in sortedFiles) {
                val fileEntry = FileItem(currentFile)
                // Directories are inserted at dirCount, so they come first while keeping their
                // sorted order. For example, sorted [a.mp4, Movies/, z.mkv] becomes [Movies/,
                // a.mp4, z.mkv].
                if (currentFile.isDirectory) {
                    fileEntry.title = currentFile.name
                    pendingItems.add(dirCount, fileEntry)
                    dirCount++
                } else {
                    fileEntry.title = FilenameUtils.removeExtension(currentFile.name)
                    fileEntry.extension = FilenameUtils.getExtension(currentFile.name)
                    pendingItems.add(fileEntry)
                }
            }
        }
        runOnUiThread {
            val hasItems = pendingItems.size > 0
            fileItems.clear()
            fileItems.addAll(pendingItems)
            // A ".." row is added in every folder view except the first root when it is the only
            // storage. With several roots, ".." at a root points to its parent, and clicking it
            // opens the picker.
            val atTop = storageRoots.size <= 1 && currentFolder?.absolutePath == storageRoots.first().absolutePath
            if (!atTop && !showStorageRoots) {
                val parentFolder = currentFolder?.parentFile ?: storageRoots.first()
                val item = FileItem(parentFolder)
                item.title = getString(R.string.dots)
                fileItems.add(0, item)
            }
            // The spinner stays on when nothing was found yet and a folder scan may still add
            // folders. startFolderScan clears it when it ends.
            if (hasItems || !addFolder && AppUtils.isThreadTerminated(folderScanThread)) {
                setLoading(false)
            }
            if (addFolder) {
                if (!hasItems) setLoading(true)
                // If a scan is already running, this call returns without starting another.
                startFolderScan()
            }
            adapter.notifyDataSetChanged()
            binding.fileList.visibility = View.VISIBLE
        }
    }

    /**
     * The reload waits on the UI thread until the finishing list thread has ended, so refreshFiles
     * is not turned away by its running check.
     */
    private fun refreshAfterJoin() {
        runOnUiThread {
            if (!AppUtils.isThreadTerminated(listThread)) {
                try {
                    listThread?.join()
                } catch (e: InterruptedException) {
                }
            }
            refreshFiles(false, true)
        }
    }

    private fun refreshBanner() {
        adView?.let { AdManager.loadBannerAd(it, adEventListener) }
    }

    private fun refreshFiles(showStorageRoots: Boolean, forceReload: Boolean) {
        // Reassigned so that a folder view forces the load thread into folder mode.
        var showStorageRoots = showStorageRoots
        // Calls made while a load runs are dropped, not queued.
        if (!permissionGranted || !AppUtils.isThreadTerminated(listThread)) return
        // The picker is shown only with more than one root. A single-root request falls to the
        // folder branches instead.
        if (showStorageRoots && storageRoots.size > 1) {
            isAtStorageRoot = true
            binding.toolbar.setTitle(R.string.storage)
            binding.toolbar.subtitle = null
            AppSettings.INSTANCE.isLastRoot = true
        } else if (currentFolder!!.exists() && currentFolder!!.length() > 0L) {
            AppSettings.INSTANCE.lastBrowserPath = currentFolder!!.absolutePath
            isAtStorageRoot = false
            val title = storageNames[currentFolder!!.absolutePath] ?: currentFolder!!.name
            binding.toolbar.title = title
            binding.toolbar.subtitle = currentFolder!!.absolutePath
            AppSettings.INSTANCE.isLastRoot = false
            showStorageRoots = false
        } else if (!currentFolder!!.exists()) {
            currentFolder = storageRoots[0].absoluteFile
            refreshFiles(storageRoots.size > 1, true)
            return
        }
        // Pending metadata lookups are cancelled before the rows they belong to are replaced.
        metaRetriever.cancelPending()
        binding.fileList.visibility = View.INVISIBLE
        setLoading(true)
        listThread = newLoadThread(showStorageRoots, forceReload)
        listThread?.priority = Thread.MAX_PRIORITY
        listThread?.start()
    }

    /**
     * From Android Q on, the file is resolved to its MediaStore uri and deleted through the
     * content resolver. Without write access, the RecoverableSecurityException's system prompt is
     * launched with request 214, and the row is removed in onActivityResult. Older versions use
     * the document tree and first ask for tree access when needed.
     */
    private fun deleteFile(file: File, pos: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            deleteIndex = pos
            MediaScannerConnection.scanFile(this, arrayOf(file.absolutePath), null) { _: String?, uri: Uri? ->
                if (uri != null) {
                    try {
                        contentResolver.delete(uri, null, null)
                        // Row removal is posted to the UI thread because it changes fileItems and
                        // the adapter.
                        runOnUiThread { removeFileItem(pos) }
                    } catch (e: Exception) {
                        if (e is RecoverableSecurityException) {
                            val intentSender = e.userAction.actionIntent.intentSender
                            if (intentSender != null) {
                                try {
                                    startIntentSenderForResult(intentSender, 214, null, 0, 0, 0, null)
                                    pendingDeleteUri = uri
                                } catch (e1: IntentSender.SendIntentException) {
                                    e1.printStackTrace()
                                }
                            }
                        } else AppUtils.showLongToastRes(R.string.delete_file_error)
                    }
                }
            }
        } else {
            val uri = Uri.fromFile(file)
            if (AppUtils.needsDocumentTreeAccess(uri)) showSdCardPermissionDialog(file, pos)
            else if (AppUtils.deleteWithDocumentTree(uri)) removeFileItem(pos)
        }
    }

    /**
     * When only the ".." row remains, the folder no longer holds videos. It is removed from
     * savedFolders and the folder is reloaded.
     */
    private fun removeFileItem(pos: Int) {
        val removedItem = fileItems.removeAt(pos)
        adapter.notifyItemRemoved(pos)
        if (fileItems.size == 1 && fileItems[0].title == getString(R.string.dots)) {
            val parent = removedItem.file.parentFile
            if (parent != null) savedFolders.remove(parent)
            refreshFiles(false, true)
        }
    }

    /**
     * Showing the spinner hides the empty view. Hiding it shows the empty view only when the list
     * holds nothing but the ".." row.
     */
    private fun setLoading(isLoading: Boolean) {
        if (isLoading) {
            if (binding.progressView.visibility != View.VISIBLE) binding.progressView.visibility = View.VISIBLE
            if (binding.emptyView.visibility == View.VISIBLE) binding.emptyView.visibility = View.GONE
        } else {
            if (binding.progressView.visibility == View.VISIBLE) binding.progressView.visibility = View.GONE
            if (fileItems.size == 1 && fileItems[0].title == getString(R.string.dots)) {
                if (binding.emptyView.visibility != View.VISIBLE) binding.emptyView.visibility = View.VISIBLE
            } else if (binding.emptyView.visibility == View.VISIBLE) binding.emptyView.visibility = View.GONE
        }
    }

    private fun showFileMenu(file: File, pos: Int) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(file.name)
        val actions = ArrayAdapter<String>(this, android.R.layout.simple_list_item_1)
        actions.add(getString(R.string.delete_file))
        // The dialog has a single action, so index 0 is delete.
        builder.setAdapter(actions) { _: DialogInterface?, item: Int ->
            if (item == 0) showDeleteConfirm(file, pos)
        }
        builder.show()
    }

    private fun reloadAd() {
        if (!adsEnabled) return
        // A new interstitial is loaded only after ads have loaded, billing reports no full
        // version, none is held, a playback ran without one, and AppUtils.randomChance(5) passes.
        if (billingManager?.isFullVersionPurchased() == false && interstitialAd == null && interstitialSkipped && AppUtils.randomChance(5)) {
            InterstitialAd.load(this, "YOUR_INTERSTITIAL_AD_UNIT_ID", AdRequest.Builder().build(), interstitialListener)
        }
    }

    /**
     * With an interstitial ready, playback waits in pendingRunnable and starts when
     * interstitialListener sees the ad close or fail. Otherwise it starts at once and marks the
     * interstitial as skipped.
     */
    private fun openUri(uri: Uri) {
        if (interstitialAd != null) {
            pendingRunnable = Runnable { launchPlayer(uri) }
            interstitialSkipped = false
            interstitialAd?.show(this)
        } else {
            interstitialSkipped = true
            launchPlayer(uri)
        }
    }

    private fun refreshFromSettings() {
        // Example: with start-in-last-folder on and the last view a folder, this passes false and
        // lists currentFolder. In every other case it asks for the picker.
        refreshFiles(!AppSettings.INSTANCE.isStartLastFolder || AppSettings.INSTANCE.isLastRoot, false)
    }

    private fun refreshOnResume() {
        // After the first start, returning to the activity reloads the current view so changes
        // made while it was stopped show up.
        if (!firstStart && permissionGranted) {
            refreshFiles(isAtStorageRoot, true)
        }
    }

    private fun showDeleteConfirm(file: File, pos: Int) {
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.confirm_deletion)
            .setPositiveButton(R.string.ok, null)
            .setNegativeButton(R.string.cancel, null)
            .create()
        dialog.setMessage(getString(R.string.delete_file_msg, file.absolutePath))
        // The positive button's listener is set after showing, so the dialog closes only through
        // the explicit dismiss. A file that is gone does nothing, a non-writable file goes through
        // deleteFile, and any other file is deleted directly.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                if (file.exists()) {
                    if (!file.canWrite()) deleteFile(file, pos)
                    else if (!file.delete()) AppUtils.showLongToastRes(R.string.delete_file_error)
                    else removeFileItem(pos)
                }
                dialog.dismiss()
            }
        }
        dialog.show()
    }

    private fun showDialogStorageSelect() {
        val items = storageNames.values.toTypedArray()
        val alt_bld = AlertDialog.Builder(this)
        val alert =
            alt_bld.setTitle(getString(R.string.menu_pls_storage)).setItems(items) { _: DialogInterface?, item: Int ->
                currentFolder = storageRoots[item]
                refreshFiles(false, true)
            }.create()
        alert.show()
    }

    /**
     * The file and row are kept in pendingFile and pendingIndex while the tree picker runs under
     * request 23. The picker opens only on Lollipop and later, but the dialog closes either way.
     */
    private fun showSdCardPermissionDialog(file: File, pos: Int) {
        val default = AlertDialog.Builder(this)
        val dialog = default.setTitle(R.string.sdcard_permission_dialog_title).setPositiveButton(R.string.grant, null).setNegativeButton(R.string.cancel, null).create()
        dialog.setMessage(getString(R.string.sdcard_permission_dialog_message))
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    pendingFile = file
                    pendingIndex = pos
                    val intent =
                        Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                    intent.putExtra("android.content.extra.SHOW_ADVANCED", true)
                    intent.putExtra("android.content.extra.FANCY", true)
                    intent.putExtra("android.content.extra.SHOW_FILESIZE", true)
                    startActivityForResult(intent, 23)
                }
                dialog.dismiss()
            }
        }
        dialog.show()
    }

    /**
     * Each root is scanned with the recursive filter, whose found list is cleared first, and all
     * the results are sorted by name. If they equal savedFolders in content and order, nothing
     * changes. Otherwise savedFolders is replaced, a root that is showing is reloaded, the
     * second-storage check is redone, and the folders are saved to VideoRepository.
     */
    private fun startFolderScan() {
        if (!AppUtils.isThreadTerminated(folderScanThread)) return
        val thread = Thread {
            val allFiles = ArrayList<File>()
            for (rootDir in storageRoots) {
                recursiveFilter.clearFoundFiles()
                rootDir.listFiles(recursiveFilter)
                val foundFiles = recursiveFilter.foundFiles ?: emptyList()
                allFiles.addAll(foundFiles)
            }
            val newFolders: List<File> = allFiles
            val sortedFolders = if (newFolders.isNotEmpty()) CompositeFileComparator(NameFileComparator.NAME_COMPARATOR).sort(allFiles) else newFolders
            var changed = true
            if (savedFolders.isNotEmpty()) {
                // List equality compares element by element in order, so the same folders in
                // another order count as a change.
                if (savedFolders.size == sortedFolders.size && savedFolders == sortedFolders) changed = false
                else {
                    savedFolders.clear()
                    savedFolders.addAll(sortedFolders)
                }
            } else if (sortedFolders.isEmpty()) changed = false else {
                savedFolders.addAll(sortedFolders)
            }
            if (changed) {
                runOnUiThread {
                    if (!isAtStorageRoot && currentFolder in storageRoots) {
                        refreshFiles(false, true)
                    }
                }
                checkSecondaryEmpty()
                VideoRepository.INSTANCE.saveDirs(sortedFolders)
            }
            // Runs whether or not anything changed, so a spinner left on by newLoadThread always
            // ends.
            runOnUiThread { setLoading(false) }
        }
        thread.priority = Thread.MAX_PRIORITY
        folderScanThread = thread
        thread.start()
    }

    /**
     * Request 214 finishes a consented MediaStore delete. Request 35 is the player returning with
     * its last folder, which is listed if it still exists and differs from the current one.
     * Request 23 is a picked SD card tree, which is saved and used to finish the pending deletion.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 214) {
            if (resultCode == RESULT_OK) try {
                val uri = pendingDeleteUri
                if (uri != null) {
                    contentResolver.delete(uri, null, null)
                    removeFileItem(deleteIndex)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else if (requestCode == 35 && resultCode == RESULT_OK) {
            if (data == null) return
            val lastFolderPath = data.getStringExtra("lastFolderPath")
            if (!permissionGranted || lastFolderPath == null) return
            if (lastFolderPath == currentFolder?.absolutePath) return
            val folder = File(lastFolderPath)
            if (!folder.exists()) return
            currentFolder = folder
            refreshFiles(false, false)
        } else if (requestCode == 23 && resultCode == RESULT_OK && storageRoots.size > 1) {
            val treeUri = data?.data ?: return
            // The tree uri is stored under a preference key built from the second root's path.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("tree_uri_" + storageRoots[1].absolutePath, treeUri.toString()).apply()
            val resolver = contentResolver
            val sdCard = DocumentFile.fromTreeUri(this, treeUri)
            // A persisted grant whose tree has the same name as the new one is released and
            // replaced by the new grant. The pending file is then deleted and the method returns.
            if (sdCard != null) for (uriPermission in resolver.persistedUriPermissions) {
                val compare = DocumentFile.fromTreeUri(this, uriPermission.uri)
                if (sdCard.name != null && compare != null && sdCard.name == compare.name) {
                    resolver.releasePersistableUriPermission(uriPermission.uri, 3)
                    resolver.takePersistableUriPermission(treeUri, 3)
                    val file = pendingFile
                    if (file != null && AppUtils.deleteWithDocumentTree(Uri.fromFile(file))) {
                        removeFileItem(pendingIndex)
                        pendingIndex = 0
                    }
                    pendingFile = null
                    return
                }
            }
            resolver.takePersistableUriPermission(treeUri, 3)
            val file = pendingFile
            if (file != null && AppUtils.deleteWithDocumentTree(Uri.fromFile(file))) {
                removeFileItem(pendingIndex)
                pendingIndex = 0
            }
            pendingFile = null
        }
    }

    private fun launchPlayer(uri: Uri) {
        // The current folder is sent along and comes back under request 35, so the list can follow
        // the folder the player ended in.
        val intent = Intent(Intent.ACTION_VIEW, uri, this, ActivityPlayer::class.java)
        intent.putExtra("lastFolderPath", currentFolder!!.absolutePath)
        startActivityForResult(intent, 35)
    }
}
