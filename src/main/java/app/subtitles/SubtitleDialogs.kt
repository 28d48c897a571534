/*
 * Builds the subtitle dialogs shown over the player: a track chooser with tabs for the first and
 * second subtitle, a download dialog whose search button runs a PlayerSettings search and then
 * lists its results, a cue browser that seeks on click, and a preferred-language editor. Callers
 * pass player state in, chiefly the textTracks list and a setSubtitle callback that takes a track
 * index and a secondary flag. The dialogs read and change that list and report picks through the
 * callback. Language choices and preferred languages are read from and written to AppSettings as
 * they change. Several dialogs finish their wiring in a show listener, because the positive button
 * and the measured window exist only then.
 */
package app.subtitles

import android.content.Context
import android.content.DialogInterface
import android.graphics.Point
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.View.inflate
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.SimpleAdapter
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.adapters.TrackAdapter
import app.ads.PlayerSettings
import app.databinding.SubtitlesDialogBinding
import app.files2.AppSettings
import app.files2.AppUtils
import app.media.MediaInfo
import app.media.VideoRepository
import com.google.android.material.tabs.TabLayout
import com.quadelix.lplayer.App
import com.quadelix.lplayer.R
import org.apache.commons.io.FilenameUtils
import org.videolan.libvlc.MediaPlayer
import subtitle.PathSubtitleTrack
import subtitle.SubtitleController
import subtitle.SubtitleCue2
import subtitle.SubtitleTrack
import java.io.File
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Dialogs for choosing, searching and downloading subtitles.
 */
object SubtitleDialogs {

    // ── Language picker ───────────────────────────────────────────────────────

    private fun showLanguagePicker(context: Context, button: Button) {
        // Saved language values are matched against language_values, while language_entries
        // supplies the labels shown. The two arrays are read by the same index, so
        // selectedLanguages[i] refers to the entry at position i in both.
        val set = AppSettings.getSubLangs()
        val builder = AlertDialog.Builder(context, R.style.CustomDialog)
        val languages = context.resources.getStringArray(R.array.language_entries)
        val languageValues = context.resources.getStringArray(R.array.language_values)
        val selectedLanguages = BooleanArray(languages.size)

        // Initialize previously selected languages
        set.forEach { lang ->
            for (i in languageValues.indices) {
                // A saved value missing from language_values checks nothing. A value listed more
                // than once in the array checks each matching row.
                if (lang == languageValues[i]) {
                    selectedLanguages[i] = true
                }
            }
        }

        // The listener only records toggles in the array. The settings and the button label change
        // together in the OK handler.
        builder.setMultiChoiceItems(languages, selectedLanguages) { _, which, isChecked ->
            selectedLanguages[which] = isChecked
        }
        // With cancelling turned off and no negative button, back presses and outside touches do
        // not close the picker, so OK is its only exit.
        builder.setCancelable(false)
        builder.setTitle(R.string.subtitles_langs)
        builder.setIcon(R.drawable.ic_translate)
        builder.setPositiveButton(android.R.string.ok) { _, _ ->
            val list = ArrayList<String>()
            // Chosen values are collected in array order, not click order: checking the fourth row
            // and then the second puts the second row's value first.
            for (i in selectedLanguages.indices) {
                if (selectedLanguages[i]) {
                    list.add(languageValues[i])
                }
            }
            // The whole set is replaced, so an empty selection stores an empty set rather than
            // keeping the old choices.
            AppSettings.setSubLangs(HashSet(list))
            // The label follows the same rule as showDownloadDialog at startup: not_set for an
            // empty set, otherwise the values joined by ", ". attachSearchClick compares against
            // this not_set text to decide whether any languages are chosen.
            if (list.size == 0) {
                button.setText(R.string.not_set)
            } else {
                button.text = TextUtils.join(", ", list)
            }
        }
        val dialog = builder.create()
        dialog.show()
    }

    // ── Dialog size helper ────────────────────────────────────────────────────

    fun applyDialogSizeOnShow(mContext: Context, alertDialog: AlertDialog) {
        // Sizing waits for the show listener because the decor view has no measured height before
        // the dialog is shown. Setting this listener takes the place of any show listener set
        // earlier on the same dialog.
        alertDialog.setOnShowListener { _: DialogInterface? ->
            val windowManager = mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager?
            val screenSize = Point()
            if (windowManager != null) {
                // Only the height of the size reported for the default display is used.
                val display = windowManager.defaultDisplay
                display.getSize(screenSize)
                val screenHeight = screenSize.y

                val dialogWindow = alertDialog.window
                if (dialogWindow != null) {
                    val layoutParams = WindowManager.LayoutParams()
                    // Copying the current attributes first keeps the width and other settings, so
                    // only gravity and, when needed, height change.
                    layoutParams.copyFrom(dialogWindow.attributes)

                    val dialogHeight = dialogWindow.decorView.height
                    layoutParams.gravity = Gravity.CENTER

                    // Caps the dialog at 80% of the screen height. On a 2000-pixel screen the cap
                    // is 1600, so a dialog measured at 1800 is set to 1600, while one at 1200
                    // keeps its own height.
                    val maxHeight = (screenHeight * 0.80).toInt()
                    if (dialogHeight > maxHeight) {
                        layoutParams.height = maxHeight
                    }

                    // Assigning the attributes back is what applies the change to the window.
                    dialogWindow.attributes = layoutParams
                }
            }
        }
    }

    // ── Subtitle list population ──────────────────────────────────────────────

    private fun populateSubtitleList(
        alertDialog: AlertDialog,
        view: ListView,
        ss: Array<String?>,
        i: Int,
        secondary: Boolean,
        setSubtitle: (Int, Boolean) -> Unit
    ) {
        // Each tab switch calls this again on the same ListView, so the listener, choice mode and
        // adapter are all replaced to match that tab's index and secondary flag.
        view.onItemClickListener = null
        view.choiceMode = ListView.CHOICE_MODE_SINGLE
        // Row 0 of ss is the disable entry, so track i sits at row i + 1. The adapter gets that
        // row: i = 0 gives row 1, and i = -1 gives the disable row.
        view.adapter = TrackAdapter(view.context, ss, i + 1)
        view.setOnItemClickListener { _: AdapterView<*>?, _: View?, position: Int, _: Long ->
            alertDialog.dismiss()
            // Converts rows back to track indexes: row 0 (disable) becomes -1, and row 3 becomes
            // track 2. The dialog is dismissed before the callback runs.
            setSubtitle.invoke(position - 1, secondary)
        }
    }

    // ── Subtitle search dialog ────────────────────────────────────────────────

    fun showSubtitleResults(
        context: Context,
        subDownload: PlayerSettings,
        openSubs: List<PlayerSettings.SubResult>,
        parentDialog: AlertDialog
    ) {
        // The keys of each row map match the from array of the adapter below. title holds the file
        // name, and subTitle holds the description followed by the rating label and value.
        val data2 = ArrayList<Map<String, String>>()

        for (item in openSubs) {
            val subtitle = item
            val map = HashMap<String, String>(2)
            map["title"] = subtitle.fileName
            map["subTitle"] = subtitle.description + ", " + context.getString(R.string.rating) + " " + subtitle.rating
            data2.add(map)
        }

        val simpleAdapterList = SimpleAdapter(
            context,
            data2,
            R.layout.simple_list_item_2,
            arrayOf("title", "subTitle"),
            intArrayOf(android.R.id.text1, android.R.id.text2)
        )
        val listView1 = inflate(context, R.layout.list_view, null)
        val alertDialog2 = AlertDialog.Builder(context, R.style.CustomDialog)
            .setTitle(R.string.choose_subtitles)
            .setNegativeButton(R.string.cancel, null)
            .setIcon(R.drawable.ic_subtitles)
            .setView(listView1)
            .create()

        val listView2 = listView1.findViewById<ListView>(R.id.listView1)
        listView2.isScrollbarFadingEnabled = false
        listView2.adapter = simpleAdapterList
        // Row i maps straight to openSubs[i] because data2 was built from openSubs in the same
        // order.
        listView2.setOnItemClickListener { _: AdapterView<*>?, _: View?, i: Int, _: Long ->
            val sub = openSubs[i]
            // A file that is not present yet is downloaded at once, and both this results dialog
            // and the parent download dialog close.
            if (!subDownload.fileExists(sub.fileName)) {
                AppUtils.showLongToast(context.getString(R.string.downloading_subtitles) + ": " + sub.fileName)
                subDownload.downloadSubtitle(sub.link, sub.fileName)
                alertDialog2.dismiss()
                parentDialog.dismiss()
            } else {
                // A file of the same name is only replaced after confirmation. OK deletes it,
                // downloads again and closes both dialogs. Cancel leaves the results list open for
                // another pick.
                val create = AlertDialog.Builder(context, R.style.CustomDialog)
                    .setTitle(R.string.file_already_exists)
                    .setMessage(context.getString(R.string.file_already_exists_delete, sub.fileName))
                    .setPositiveButton(R.string.ok) { _: DialogInterface?, _: Int ->
                        AppUtils.showLongToast(context.getString(R.string.downloading_subtitles) + ": " + sub.fileName)
                        subDownload.deleteFile(sub.fileName)
                        subDownload.downloadSubtitle(sub.link, sub.fileName)
                        alertDialog2.dismiss()
                        parentDialog.dismiss()
                    }
                    .setNegativeButton(R.string.cancel, null)
                    .create()
                create.show()
            }
        }
        alertDialog2.show()
    }

    /**
     * Makes the positive button of [alertDialog] start a subtitle search.
     */
    @JvmStatic fun attachSearchClick(
        alertDialog: AlertDialog,
        searchBusy: AtomicBoolean,
        directoryPatternText: EditText,
        selectLanguageBtn: Button,
        context: Context,
        subSearchProgress: ProgressBar,
        langs: TextView,
        subDownload: PlayerSettings,
        mediaInfo: MediaInfo?,
        textTracks: ArrayList<SubtitleTrack>,
        dataBaseLab: VideoRepository,
        setSubtitle: (Int, Boolean) -> Unit,
        secondary: Boolean,
        dialogInterface: DialogInterface?
    ) {
        // This runs from the show listener because the
        // button exists only once the dialog is shown. Replacing its click listener keeps the
        // dialog open while a search runs.
        val button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
        button.setOnClickListener {
            // searchBusy is set before a search starts and cleared when it ends. A tap while it is
            // set only shows a toast, so two searches never overlap from this button.
            if (searchBusy.get()) {
                AppUtils.showShortToastRes(R.string.subtitles_search_busy)
                return@setOnClickListener
            }
            // The query needs at least three characters: "ab" is refused with type_more_letters,
            // while "abc" goes on to the language check.
            if (directoryPatternText.text.length >= 3) {
                // Languages count as chosen when the button label is neither empty nor the not_set
                // text, the label written for an empty set.
                if (selectLanguageBtn.text != context.getString(R.string.not_set) &&
                    selectLanguageBtn.text.isNotEmpty()
                ) {
                    // Progress is shown and the language controls are hidden until onError or
                    // onSearchComplete puts them back.
                    searchBusy.set(true)
                    subSearchProgress.visibility = View.VISIBLE
                    selectLanguageBtn.visibility = View.GONE
                    langs.visibility = View.GONE

                    // Passes the media's hash and the typed name to the search, along with the
                    // callback below.
                    subDownload.search(context, mediaInfo!!.hash, directoryPatternText.text.toString(),
                        object : PlayerSettings.SubDownloadCallback {
                            // A fetched file that is already loaded as a PathSubtitleTrack with
                            // the same absolute path is selected again rather than added a second
                            // time.
                            override fun onSubtitleFetched(file: File) {
                                var shouldCreate = true
                                for (track in textTracks) {
                                    if (track is PathSubtitleTrack &&
                                        track.filePath == file.absolutePath
                                    ) {
                                        shouldCreate = false
                                        val ii = textTracks.indexOf(track)
                                        // Selection goes through App.getHandler(), so setSubtitle
                                        // runs later from that handler's queue rather than inside
                                        // this callback.
                                        App.getHandler().post {
                                            setSubtitle.invoke(ii, secondary)
                                        }
                                        break
                                    }
                                }
                                if (shouldCreate) {
                                    // Otherwise the file becomes a new track appended to
                                    // textTracks. Its index is looked up inside the posted block,
                                    // at the time that block runs.
                                    val l =
                                        PathSubtitleTrack(2, file.name, 0, 0, file)
                                    textTracks.add(l)
                                    App.getHandler().post {
                                        setSubtitle.invoke(
                                            textTracks.indexOf(l),
                                            secondary
                                        )
                                    }
                                    // The file is recorded through dataBaseLab.addTextFile only
                                    // when it became a new track.
                                    dataBaseLab.addTextFile(file)
                                }
                            }

                            // Both error and completion restore the controls, clear searchBusy and
                            // call onSearchFinished, so a later tap can search again.
                            override fun onError() {
                                searchBusy.set(false)
                                subSearchProgress.visibility = View.GONE
                                selectLanguageBtn.visibility = View.VISIBLE
                                langs.visibility = View.VISIBLE
                                subDownload.onSearchFinished()
                            }

                            override fun onSearchComplete(success: Boolean, subs: List<PlayerSettings.SubResult>) {
                                searchBusy.set(false)
                                subSearchProgress.visibility = View.GONE
                                selectLanguageBtn.visibility = View.VISIBLE
                                langs.visibility = View.VISIBLE
                                subDownload.onSearchFinished()
                                // Results are listed only on success, after any showing toast is
                                // cancelled. showSubtitleResults gets this download dialog as its
                                // parent, so downloading a pick closes both.
                                if (success) {
                                    AppUtils.cancelToast()
                                    showSubtitleResults(context, subDownload, subs, alertDialog)
                                }
                            }
                        })
                } else {
                    AppUtils.showShortToastRes(R.string.select_languages)
                }
            } else {
                AppUtils.showShortToastRes(R.string.type_more_letters)
            }
        }
    }

    // ── Subtitle track dialog ─────────────────────────────────────────────────
    fun createSubtitleTrackDialog(
        context: Context,
        firstIndex: Int,
        secondIndex: Int,
        textTracks: List<SubtitleTrack>,
        setSubtitle: (Int, Boolean) -> Unit,
        addExternalSubs: () -> Unit,
        searchSubs: () -> Unit
    ): AlertDialog {
        // Row 0 is the disable entry and row k holds textTracks[k - 1], so three tracks give a
        // four-row array.
        val listItems = arrayOfNulls<String>(textTracks.size + 1)
        listItems[0] = context.getString(R.string.disable)
        for (i in 1..textTracks.size) {
            listItems[i] = textTracks[i - 1].name
        }
        val binding = SubtitlesDialogBinding.inflate(LayoutInflater.from(context), null, false)
        val alertDialog = AlertDialog.Builder(context, R.style.CustomDialog)
            .setTitle(context.getString(R.string.current_subtitle))
            .setIcon(R.drawable.ic_subtitles)
            .setView(binding.getRoot())
            .create()
        // Clearing the dismiss listener keeps any handler the caller set from running when the
        // dialog closes to open another flow. applyButton then runs addExternalSubs, and
        // cancelButton runs searchSubs.
        binding.applyButton.setOnClickListener {
            alertDialog.setOnDismissListener(null)
            alertDialog.dismiss()
            addExternalSubs.invoke()
        }
        binding.cancelButton.setOnClickListener {
            alertDialog.setOnDismissListener(null)
            alertDialog.dismiss()
            searchSubs.invoke()
        }
        val allTabs = binding.subtitlesTabLayout
        // SubtitleTabListener reads tab positions, so this order matters: 0 is the first subtitle,
        // 1 the second, and 2 the add tab.
        allTabs.addTab(allTabs.newTab().setText(context.getString(R.string.subtitles_number_text, 1)))
        allTabs.addTab(allTabs.newTab().setText(context.getString(R.string.subtitles_number_text, 2)))
        allTabs.addTab(allTabs.newTab().setText(context.getString(R.string.add)))
        allTabs.addOnTabSelectedListener(SubtitleTabListener(binding, alertDialog, listItems, firstIndex, secondIndex, setSubtitle))

        // populate subtitle list
        // The first list is shown before any tab event fires.
        populateSubtitleList(alertDialog, binding.subtitleList, listItems, firstIndex, false, setSubtitle)

        // Sizing only takes effect through the show listener, and the dialog is returned unshown,
        // so the caller must show it.
        applyDialogSizeOnShow(context, alertDialog)
        return alertDialog
    }

    // ── Subtitle cues search dialog ───────────────────────────────────────────
    fun showCuesDialog(
        context: Context,
        textRenderer: SubtitleController,
        seekTo: (Long) -> Unit
    ) {
        // A null cue list means no subtitles are loaded, and no dialog is built.
        val list: MutableList<SubtitleCue2>? = textRenderer.getCueList()
        if (list == null) {
            AppUtils.showShortToastRes(R.string.no_subtitles_loaded)
            return
        }
        // filteredSubs starts empty and is filled by SubtitleSearchWatcher. It is read only while
        // the search field has text.
        val filteredSubs = ArrayList<SubtitleCue2>()
        val data2 = ArrayList<Map<String, String>>()
        // Row labels use 1-based cue positions: the cue at index 4 is labeled #5, followed by its
        // time label.
        for (i in 0..list.size - 1) {
            val map = HashMap<String, String>(2)
            map["title"] = list.get(i).text
            map["subTitle"] = ("#" + (i + 1)) + " - " + list.get(i).timeLabel
            data2.add(map)
        }
        val simpleAdapterList = SimpleAdapter(
            context,
            data2,
            R.layout.simple_list_item_2,
            arrayOf("title", "subTitle"),
            intArrayOf(android.R.id.text1, android.R.id.text2)
        )
        val listView = inflate(context, R.layout.cues_dialog, null)
        val alertDialog = AlertDialog.Builder(context, R.style.CustomDialog)
            .setTitle(R.string.subtitles_cues)
            .setNegativeButton(R.string.cancel, null)
            .setIcon(R.drawable.ic_subtitles)
            .setView(listView)
            .create()
        val listView2 = listView.findViewById<ListView>(R.id.listView1)
        listView2.isScrollbarFadingEnabled = false
        listView2.adapter = simpleAdapterList
        val searchCue = listView.findViewById<EditText>(R.id.search_cue)
        // Focus starts in the search field so typing filters the list right away.
        searchCue.requestFocus()
        searchCue.setSelected(true)
        searchCue.addTextChangedListener(
            SubtitleSearchWatcher(searchCue, filteredSubs, list, data2, listView2, context)
        )
        listView2.setOnItemClickListener { _: AdapterView<*>?, _: View?, i: Int, _: Long ->
            alertDialog.dismiss()
            // While the field is empty, the adapter shows all cues, so row i is list[i]. Once text
            // is typed, the rows follow filteredSubs in order, so filteredSubs[i] is used.
            val subCue = if (searchCue.text.length == 0) list[i] else filteredSubs[i]
            // The target is the cue start plus the negated delay divided by 1000 with whole-number
            // division. A start of 5000 with a delay of 3000 gives 4997, and a delay of 999 adds
            // nothing.
            seekTo.invoke(subCue.startTime + ((-1 * textRenderer.getDelay()) / 1000))
        }
        alertDialog.show()
    }

    // ── Download / search dialog ──────────────────────────────────────────────
    fun showDownloadDialog(
        context: Context,
        mediaInfo: MediaInfo?,
        vlcPlayer: MediaPlayer,
        dataBaseLab: VideoRepository,
        textTracks: ArrayList<SubtitleTrack>,
        secondary: Boolean,
        setSubtitle: (Int, Boolean) -> Unit
    ) {
        // Without media info, nothing is built or shown.
        if (mediaInfo == null) {
            return
        }
        val inflate = inflate(context, R.layout.dialog_sub_downloader, null)
        // A new PlayerSettings is made for each dialog. The close button and cancelling both mark
        // it cancelled.
        val subDownload = PlayerSettings()
        val alertDialog = AlertDialog.Builder(context, R.style.CustomDialog)
            .setTitle(R.string.subtitles_download_title)
            .setPositiveButton(R.string.search, null)
            .setNegativeButton(R.string.close) { _: DialogInterface?, _: Int ->
                subDownload.setCancelled(true)
            }
            .setOnCancelListener { _: DialogInterface? ->
                subDownload.setCancelled(true)
            }
            .setIcon(R.drawable.ic_subtitles)
            .setView(inflate)
            .create()

        // The name field starts with the media file's name without its path or extension, so
        // movie.mkv becomes movie.
        val findViewById = inflate.findViewById<EditText>(R.id.fileNameEdit)
        findViewById.setText(FilenameUtils.getBaseName(mediaInfo.file.name))
        val subSearchProgress = inflate.findViewById<ProgressBar>(R.id.subSearchProgress)
        val selectLanguageBtn = inflate.findViewById<Button>(R.id.selectLanguageBtn)
        val langs = inflate.findViewById<TextView>(R.id.langs)
        // A null set and an empty set both show not_set, which attachSearchClick treats as no
        // languages chosen.
        val langs2 = AppSettings.getSubLangs()
        if (langs2 == null || langs2.size == 0) {
            selectLanguageBtn.setText(R.string.not_set)
        } else {
            selectLanguageBtn.text = TextUtils.join(", ", langs2)
        }
        selectLanguageBtn.setOnClickListener {
            showLanguagePicker(context, selectLanguageBtn)
        }
        // One flag per dialog, shared by attachSearchClick and its search callbacks.
        val searchBusy = AtomicBoolean(false)
        // The positive button was given a null listener. Wiring it in the show listener replaces
        // the default click, which would close the dialog.
        alertDialog.setOnShowListener { dialogInterface ->
            attachSearchClick(
                alertDialog, searchBusy, findViewById, selectLanguageBtn,
                context, subSearchProgress, langs, subDownload, mediaInfo,
                textTracks, dataBaseLab, setSubtitle, secondary, dialogInterface
            )
        }
        // Pauses playback only when it is playing, before the dialog appears.
        if (vlcPlayer.isPlaying) {
            vlcPlayer.pause()
        }
        alertDialog.show()
    }

    // ── Preferred language dialog ─────────────────────────────────────────────
    fun showPreferredLanguageDialog(activity: AppCompatActivity, isAudio: Boolean) {
        val contentView = inflate(activity, R.layout.dialog_preferred_lang, null)
        val alertDialog = AlertDialog.Builder(activity, R.style.CustomDialog)
        alertDialog.setTitle(
            if (isAudio) R.string.preferred_languages_audio else R.string.preferred_languages_sub
        )
        alertDialog.setIcon(R.drawable.ic_audio)
        // OK has no listener of its own, because PreferredLangWatcher saves edits as they are
        // typed.
        alertDialog.setPositiveButton(android.R.string.ok, null)
        alertDialog.setView(contentView)
        val mDialog = alertDialog.create()
        val editText = contentView.findViewById<EditText>(R.id.editText)
        // The field starts with the stored value for the chosen kind, audio or subtitle.
        editText.setText(if (isAudio) AppSettings.getPreferredAudio() else AppSettings.getPreferredSub())
        editText.addTextChangedListener(PreferredLangWatcher(isAudio))
        mDialog.show()
    }

    // ── TabLayout listener ────────────────────────────────────────────────────
    class SubtitleTabListener(
        private val binding: SubtitlesDialogBinding,
        private val dialog: AlertDialog,
        private val items: Array<String?>,
        private val firstIndex: Int,
        private val secondIndex: Int,
        private val setSubtitle: (Int, Boolean) -> Unit
    ) : TabLayout.OnTabSelectedListener {
        /**
         * Reselecting a tab does nothing, so the list keeps its current state.
         */
        override fun onTabReselected(tab: TabLayout.Tab) {
        }

        override fun onTabSelected(tab: TabLayout.Tab) {
            // When the position is 2, only setDirty(true) happens. When it is 0, the list is
            // refilled with firstIndex and secondary false; any other value uses secondIndex with
            // secondary true.
            if (tab.position == 2) {
                binding.setDirty(true)
            } else {
                binding.setDirty(false)
                // Both subtitle tabs share one items array. Only the index to mark and the
                // secondary flag differ.
                val secondary = tab.position != 0
                populateSubtitleList(
                    dialog, binding.subtitleList, items,
                    if (!secondary) firstIndex else secondIndex, secondary, setSubtitle
                )
            }
        }

        override fun onTabUnselected(tab: TabLayout.Tab) {
        }
    }

    // ── Search watcher ────────────────────────────────────────────────────────
    class SubtitleSearchWatcher(
        private val searchField: EditText,
        private val filteredCues: MutableList<SubtitleCue2>,
        private val allCues: List<SubtitleCue2>,
        private val defaultData: MutableList<Map<String, String>>,
        private val listView: ListView,
        private val context: Context
    ) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        /**
         * Each change rebuilds filteredCues and the adapter from scratch. This keeps the rows and
         * filteredCues in the same order, which the cue dialog's click handler relies on.
         */
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            searchField.requestFocus()
            searchField.setSelected(true)
            filteredCues.clear()
            val data2: MutableList<Map<String, String>>
            if (s.length > 0) {
                data2 = ArrayList()
                // Matching is a case-insensitive substring test in the default locale. With cues
                // "Hello", "bye" and "Oh hello", typing "HEL" shows #1 and #3, and filteredCues
                // holds the first and third cues.
                val filterText = s.toString().lowercase(Locale.getDefault())
                for (i in 0..allCues.size - 1) {
                    val text = allCues.get(i).text.lowercase(Locale.getDefault())
                    if (text.contains(filterText)) {
                        val map = HashMap<String, String>(2)
                        map["title"] = allCues.get(i).text
                        map["subTitle"] = ("#" + (i + 1)) + " " + allCues.get(i).timeLabel
                        data2.add(map)
                        filteredCues.add(allCues.get(i))
                    }
                }
            } else {
                // An empty field restores the full row list built by showCuesDialog, and
                // filteredCues stays cleared.
                data2 = defaultData
            }
            listView.adapter = SimpleAdapter(
                context,
                data2,
                R.layout.simple_list_item_2,
                arrayOf("title", "subTitle"),
                intArrayOf(android.R.id.text1, android.R.id.text2)
            )
        }

        override fun afterTextChanged(s: Editable) {
            searchField.requestFocus()
            searchField.setSelected(true)
        }
    }

    // ── Preferred language watcher ────────────────────────────────────────────
    class PreferredLangWatcher(private val isAudio: Boolean) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        /**
         * Writes on every edit, but only when the text differs from the stored value for the
         * chosen kind, audio or subtitle.
         */
        override fun afterTextChanged(s: Editable) {
            val text = s.toString()
            val preferred = if (isAudio) AppSettings.getPreferredAudio() else AppSettings.getPreferredSub()
            if (text != preferred) {
                if (isAudio) AppSettings.setPreferredAudio(text)
                else AppSettings.setPreferredSub(text)
            }
        }
    }
}
