/*
 * Turns touches on a TextView into word selections and sends the selected text to a dictionary,
 * translator, browser, clipboard or share target chosen in the app settings. onTouchEvent tracks
 * one gesture: a press picks the NoUnderlineSpan runs under the finger, moves extend them, and the
 * release trims punctuation and passes the text to lookUpWord. lookUpWord maps the stored
 * dictionary index to an intent recipe and hands it to startLookupIntent, which shows an install
 * prompt when no activity answers. The spans, selectionStart and dragOutside fields carry gesture
 * state between events, and updatePopupSize must run before lookups for popup-style apps to get a
 * nonzero size.
 */
package com.quadelix.lplayer.ui;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quadelix.lplayer.R;

import app.files2.AppSettings;
import app.files2.AppUtils;

import java.util.Arrays;
import java.util.List;

import span.NoUnderlineSpan;

public class DictionaryMovementMethod extends LinkMovementMethod {

	private Context context;
	/**
	 * Set once a move leaves the padded layout box. It stays set until the release or the next
	 * press, so that gesture ends without a lookup.
	 */
	private boolean dragOutside;
	/**
	 * Word spans under the current gesture. Null means no gesture is pending; an empty array means
	 * the press or last move hit no word, which the release reports as a failure.
	 */
	private NoUnderlineSpan [] spans;
	/**
	 * Text offset where the gesture began. Moves only ever lower it, so the selected range starts
	 * at the leftmost offset reached.
	 */
	private int selectionStart;
	/**
	 * Fetched in the constructor only when the always-copy setting is on. Otherwise it is fetched
	 * lazily by the copy-to-buffer branch or by ensureClipboard, and copyToClipboard does nothing
	 * while it is null.
	 */
	private ClipboardManager clipboard;
	/**
	 * Lets the owner react to a gesture: onSelectionStart after a press lands on a word,
	 * onSelectionResult on release, and onTouchBlocked for each event swallowed while touches are
	 * blocked.
	 */
	public interface SelectionCallback {

		void onSelectionStart();
		void onSelectionResult(boolean success);
		void onTouchBlocked();
	}

	private SelectionCallback callback;

	/**
	 * While true, onTouchEvent consumes every event without selecting anything.
	 */
	private boolean touchBlocked;

	/**
	 * Popup size in pixels for apps that accept size extras; it stays zero until updatePopupSize
	 * is called.
	 */
	private int popupWidth;

	private int popupHeight;

	/**
	 * Key and value pair for an extra intent parameter. startLookupIntent copies only Integer and
	 * String values into the intent and skips any other type.
	 */
	public class ExtraParam<T> {

		private String key;
		private T value;

		ExtraParam(String key, T value) {
		    this.key = key;
		    this.value = value;
		}

		public String getKey() {
		    return key;
		}

		public T getValue() {
		    return value;
		}
	}

	/**
	 * Resolves the clipboard up front only if the always-copy setting is on at construction time.
	 * Later changes to that setting are covered by ensureClipboard and by the lazy fetch in
	 * lookUpWord.
	 */
	DictionaryMovementMethod(Context context) {
		this.context = context;
		if (AppSettings.getAlwaysCopyText()) {
			clipboard = (ClipboardManager)this.context.getSystemService(Context.CLIPBOARD_SERVICE);
		}
	}

	/**
	 * Offers to open the store page for a missing app. A null package name shows nothing, since
	 * there is no page to open.
	 */
	private void showNotInstalledDialog(int appNameResId, String packageName, int appIconResId) {
		if (packageName == null)
			return;

		String appName = context.getString(appNameResId);
		new AlertDialog.Builder(context, R.style.CustomDialog)
				.setTitle(context.getString(R.string.app_not_installed, appName))
					.setMessage(R.string.download_play)
					.setIcon(appIconResId)
					.setPositiveButton(R.string.download, (a, s) -> openMarketPage(packageName, a, s))
					.setNegativeButton(R.string.no, (a, s) -> dismissDialog(a, s))
					.create()
						.show();
	}
	/**
	 * Picks the target by comparing the saved dictionary index with the position of each name in
	 * the listDict array resource, so the order of that array must match the saved indexes. A name
	 * missing from the array gives indexOf -1, and an index that matches no branch does nothing.
	 */
	private void lookUpWord(String word) {
		List<String> dictList = Arrays.asList(context.getResources().getStringArray(R.array.listDict));
		int idx = AppSettings.getDictIdx();
		if (idx == (dictList.indexOf(AppUtils.getResString(R.string.colordict)))) {
			startLookupIntent(
					"colordict.intent.action.SEARCH",
					"com.socialnmobile.colordict",
					true,
					null,
					"EXTRA_QUERY",
					R.string.colordict,
					R.drawable.dict_colordict,
					word,
					null,
					null);
		} else if (idx == (dictList.indexOf(AppUtils.getResString(R.string.golden_dict)))) {
			startLookupIntent(
					"goldendict.intent.action.SEARCH",
					"mobi.goldendict.android.free",
					false,
					null,
					"EXTRA_QUERY",
					R.string.golden_dict,
					R.drawable.dict_golden_dict,
					word,
					null,
					null);
		} else if (idx == (dictList.indexOf(AppUtils.getResString(R.string.google_translate)))) {
			String action;
			String extraName;
			// From API level 23 the text-processing action is used with its own extra key; older
			// releases fall back to a plain-text share.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				action = "android.intent.action.PROCESS_TEXT";
				extraName = "android.intent.extra.PROCESS_TEXT";
			} else {
				action = "android.intent.action.SEND";
				extraName = "android.intent.extra.TEXT";
			}
			startLookupIntent(
					action,
					"com.google.android.apps.translate",
					true,
					null,
					extraName,
					R.string.google_translate,
					R.drawable.dict_google_translate,
					word,
					null,
					"text/plain");
		} else if (idx == (dictList.indexOf(AppUtils.getResString(R.string.abbyy_lingvo_dictionaries)))) {
			// This app takes its popup size and gravity as extra parameters, so the current
			// popupWidth and popupHeight are passed along here.
			startLookupIntent(
					"com.abbyy.mobile.lingvo.intent.action.TRANSLATE",
					"com.abbyy.mobile.lingvo.market",
					true,
					null,
					"com.abbyy.mobile.lingvo.intent.extra.TEXT",
					R.string.abbyy_lingvo_dictionaries,
					R.drawable.dict_lingvo,
					word,
					null,
					null,
					new ExtraParam<>("com.abbyy.mobile.lingvo.intent.extra.WIDTH", popupWidth),
					new ExtraParam<>("com.abbyy.mobile.lingvo.intent.extra.HEIGHT", popupHeight),
					new ExtraParam<>("com.abbyy.mobile.lingvo.intent.extra.EXTRA_GRAVITY", Gravity.CENTER));
		} else if (idx == (dictList.indexOf(AppUtils.getResString(R.string.offline_dictionaries)))) {
			startLookupIntent(
					"colordict.intent.action.SEARCH",
					"fr.nghs.android.dictionnaires",
					true,
					null,
					"EXTRA_QUERY",
					R.string.offline_dictionaries,
					R.drawable.dict_offline_dictionaries,
					word,
					null,
					null);
		} else if (idx == (dictList.indexOf(AppUtils.getResString(R.string.fora_dictionary)))) {
			// The word travels only in the EXTRA_TEXT extra. The query key and query are null, so
			// startLookupIntent adds no other text extra.
			startLookupIntent(
					"android.intent.action.SEND",
					"com.ngc.fora",
					true,
					null,
					null,
					R.string.fora_dictionary,
					R.drawable.dict_fora,
					null,
					null,
					"text/plain",
					new ExtraParam<>("android.intent.extra.TEXT", word));
		} else if (idx == (dictList.indexOf(AppUtils.getResString(R.string.english_dictionary_offline)))) {
			startLookupIntent(
					"colordict.intent.action.SEARCH",
					"livio.pack.lang.en_US",
					true,
					null,
					"EXTRA_QUERY",
					R.string.english_dictionary_offline,
					R.drawable.dict_english_dictionary_offline,
					word,
					null,
					null);
		} else if (idx == (dictList.indexOf(AppUtils.getResString(R.string.anki_droid)))) {
			startLookupIntent(
					"android.intent.action.SEND",
					"com.ichi2.anki",
					true,
					null,
					null,
					R.string.anki_droid,
					R.drawable.dict_anki_droid,
					word,
					null,
					"text/plain",
					new ExtraParam<>("android.intent.extra.TEXT", word));
		} else if (idx == (dictList.indexOf(AppUtils.getResString(R.string.wiktionary)))) {
			// For URL-based targets the word is appended to the prefix to form the intent's data
			// URI; for example, a prefix ending in wiki/ plus cat gives a URI ending in wiki/cat.
			startLookupIntent(
					"android.intent.action.VIEW",
					"org.wiktionary",
					true,
					null,
					null,
					R.string.wiktionary,
					R.drawable.dict_wiktionary,
					word,
					"https://en.wiktionary.org/wiki/",
					null);
		} else if (idx == (dictList.indexOf(AppUtils.getResString(R.string.thefreedictionary_com)))) {
			startLookupIntent(
					"android.intent.action.VIEW",
					"com.tfd.mobile.TfdSearch",
					false,
					null,
					null,
					R.string.thefreedictionary_com,
					R.drawable.dict_thefreedictionary,
					word,
					"thefreedictionary://search/",
					null);
		} else if (idx == (dictList.indexOf(AppUtils.getResString(R.string.korean_dictionary_translate)))) {
			// The word is put into a search address. That address is Base64 encoded, then passed
			// both as the query extra and appended to the launch URI prefix.
			byte[] data = ("http://m.endic.naver.com/search.nhn?query=" + word).getBytes();
			String base64 = Base64.encodeToString(data, Base64.DEFAULT);
			startLookupIntent("android.intent.action.VIEW", "com.nhn.android.naverdic", false, null, "query",
					R.string.korean_dictionary_translate, R.drawable.dict_korean_dictionary_translate, base64, "naverdic://com.nhn.android.naverdic?launchingPage=commonDict&dictUrl=", null);
		} else if (idx == (dictList.indexOf(AppUtils.getResString(R.string.wikipedia)))) {
			startLookupIntent(
					"android.intent.action.VIEW",
					"org.wikipedia",
					true,
					null,
					null,
					R.string.wikipedia,
					R.drawable.dict_wiki,
					word,
					"https://en.wikipedia.org/wiki/",
					null);
		} else if (idx == (dictList.indexOf(AppUtils.getResString(R.string.dictan)))) {
			startLookupIntent(
					"android.intent.action.VIEW",
					"info.softex.dictan",
					true,
					null,
					"article.word",
					R.string.dictan,
					R.drawable.dict_dictan,
					word,
					null,
					null);
		} else if (idx == (dictList.indexOf(AppUtils.getResString(R.string.hedge_dict)))) {
			startLookupIntent(
					"android.intent.action.SEND",
					"lubart.apps.dictionary",
					true,
					"lubart.apps.dictionary.DictionaryActivity",
					"android.intent.extra.TEXT",
					R.string.hedge_dict,
					R.drawable.dict_hedge,
					word,
					null,
					"text/plain");
		} else if (idx == (dictList.indexOf(AppUtils.getResString(R.string.aard)))) {
			startLookupIntent(
					"aard2.lookup",
					"itkach.aard2",
					true,
					null,
					"query",
					R.string.aard,
					R.drawable.dict_aard_2,
					word,
					null,
					null);
		} else if (idx == (dictList.indexOf(AppUtils.getResString(R.string.dict_box)))) {
			// Tries two package names in turn. If neither has a launch intent, the install prompt
			// names the second one; otherwise the found launch intent's action and component are
			// reused with the word extra.
			Intent launchLookup = AppUtils.createLaunchIntent("com.grandsons.dictboxpro");
			if (launchLookup == null) {
				launchLookup = AppUtils.createLaunchIntent("com.grandsons.dictsharp");
			}
			if (launchLookup == null) {
				showNotInstalledDialog(
						R.string.dict_box,
						"com.grandsons.dictsharp",
						R.drawable.dict_box);
			} else {
				startLookupIntent(
						launchLookup.getAction(),
						launchLookup.getComponent().getPackageName(),
						true,
						launchLookup.getComponent().getClassName(),
						"word",
						R.string.dict_box,
						R.drawable.dict_box,
						word,
						null,
						null);
			}
		} else if (idx == (dictList.indexOf(AppUtils.getResString(R.string.dict_pleco_chinese)))) {
			startLookupIntent(
					"android.intent.action.MAIN",
					"com.pleco.chinesesystem",
					true,
					"com.pleco.chinesesystem.PlecoDroidMainActivity",
					"replacesearchtext",
					R.string.dict_pleco_chinese,
					R.drawable.dict_pleco_chinese,
					word,
					null,
					null,
					new ExtraParam<>("launch_section", "dictSearch"));
		} else if (idx == (dictList.indexOf(AppUtils.getResString(R.string.dict_hanping_chinese)))) {
			// Uses the package of the first variant when it can be launched. Otherwise it targets
			// the other package, whose absence then ends in the install prompt.
			Intent launchLookup = AppUtils.createLaunchIntent("com.embermitre.hanping.app.pro");
			startLookupIntent(
					"android.intent.action.VIEW",
					launchLookup != null ? launchLookup.getComponent().getPackageName() : "com.embermitre.hanping.app.lite",
					true,
					null,
					null,
					R.string.dict_hanping_chinese,
					R.drawable.dict_hanping_chinese,
					word,
					"hanping:/cmn/word/",
					null);
		} else if (idx == (dictList.indexOf(AppUtils.getResString(R.string.open_in_web_browser)))) {
			// A missing handler for web search leads to the browser prompt rather than the per-app
			// install prompt.
			try {
				Intent intent = new Intent("android.intent.action.WEB_SEARCH");
				intent.putExtra("query", word);
				context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				showBrowserMissingDialog();
			}
		} else if (idx == (dictList.indexOf(AppUtils.getResString(R.string.copy_to_buffer)))) {
			// When always-copy is on, onTouchEvent has already copied the text before calling
			// here, so only the toast is shown.
			AppUtils.showShortToastRes(R.string.selection_was_copied);
			if (AppSettings.getAlwaysCopyText())
				return;

			if (clipboard == null) {
				clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
			}

			copyToClipboard(word);
		} else if (idx == (dictList.indexOf(AppUtils.getResString(R.string.google_translate)))) {
			String action;
			String extraName;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				action = "android.intent.action.PROCESS_TEXT";
				extraName = "android.intent.extra.PROCESS_TEXT";
			} else {
				action = "android.intent.action.SEND";
				extraName = "android.intent.extra.TEXT";
			}
			startLookupIntent(
					action,
					"com.google.android.apps.translate",
					true,
					null,
					extraName,
					R.string.google_translate,
					R.drawable.dict_google_translate,
					word,
					null,
					"text/plain");
		} else if (idx == (dictList.indexOf(AppUtils.getResString(R.string.open_in_another_app)))) {
			// Lets the user pick any plain-text share target. If none exists, the exception is
			// swallowed and nothing happens.
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_TEXT, word);
			intent.setType("text/plain");
			Intent chooser = Intent.createChooser(intent, AppUtils.getResString(R.string.open_in_another_app));
			try {
				context.startActivity(chooser);
			} catch (ActivityNotFoundException ex) {
			}
		}
	}
	/**
	 * Does nothing when no clipboard has been fetched.
	 */
	private void copyToClipboard(String s) {
		if (clipboard != null) {
			ClipData clipData = ClipData.newPlainText("Selected text", s);
			clipboard.setPrimaryClip(clipData);
		}
	}

	/**
	 * Tries the store app's market scheme first and falls back to the store's web page when no app
	 * handles it. A failure of the fallback is not caught.
	 */
	private void openMarketPage(String packageName, DialogInterface dialog, int which) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + packageName)));
		} catch (android.content.ActivityNotFoundException exc) {
			context.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
		}
	}

	private static void dismissDialog(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

	/**
	 * Same two-step store fallback as openMarketPage, fixed to the browser package.
	 */
	private void openChromeMarketPage(DialogInterface dialog, int which) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.android.chrome")));
		} catch (android.content.ActivityNotFoundException exc) {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.android.chrome")));
		}
	}

	private static void dismissChromeDialog(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

	/**
	 * Builds and fires one lookup intent from the recipe arguments. selectPackage decides whether
	 * the intent is pinned to packageName: to a full component when a class name is given, or to
	 * the package alone otherwise. Any ActivityNotFoundException ends in the install prompt for
	 * packageName.
	 */
	private void startLookupIntent(
			String action,
			String packageName,
			boolean selectPackage,
			String fullClassName,
			String exportQueryKey,
			int appNameResId,
			int appIconResId,
			String lookupQuery,
			String lookupUrlPrefix,
			String lookupQueryMimeType,
			ExtraParam... lookupQueryExtras) {

		try {

			Intent lookupIntent = new Intent(action);
			if (selectPackage) {
				if (packageName != null && fullClassName != null)
					lookupIntent.setComponent(new ComponentName(packageName, fullClassName));
				else if (packageName != null)
					lookupIntent.setPackage(packageName);
			}

			// The query extra is added only when a key is given; lookupQuery itself may be null.
			if (exportQueryKey != null)
				lookupIntent.putExtra(exportQueryKey, lookupQuery);
			// These two packages get fixed popup extras: not fullscreen, the current popup size,
			// and centred.
			if (packageName.equals("com.socialnmobile.colordict") ||
					packageName.equals("mobi.goldendict.android.free")) {
				lookupIntent.putExtra("EXTRA_FULLSCREEN", false);
				lookupIntent.putExtra("EXTRA_WIDTH", popupWidth);
				lookupIntent.putExtra("EXTRA_HEIGHT", popupHeight);
				lookupIntent.putExtra("EXTRA_GRAVITY", Gravity.CENTER);
			}
			// Intent.setType clears a data URI set before it, and setData clears the type. None of
			// the calls in lookUpWord pass both a URL prefix and a MIME type.
			if (lookupUrlPrefix != null)
				lookupIntent.setData(Uri.parse(lookupUrlPrefix + lookupQuery));
			if (lookupQueryMimeType != null)
				lookupIntent.setType(lookupQueryMimeType);
			for (ExtraParam lookupQueryExtra : lookupQueryExtras) {
				if (lookupQueryExtra.getValue() instanceof Integer)
					lookupIntent.putExtra(lookupQueryExtra.getKey(), ((Integer) lookupQueryExtra.getValue()).intValue());
				else if (lookupQueryExtra.getValue() instanceof String)
					lookupIntent.putExtra(lookupQueryExtra.getKey(), (String) lookupQueryExtra.getValue());
			}
			context.startActivity(lookupIntent);

		} catch (ActivityNotFoundException exc) {

			showNotInstalledDialog(
					appNameResId,
					packageName,
					appIconResId);

		}
	}

	private void showBrowserMissingDialog() {
		new AlertDialog.Builder(context, R.style.CustomDialog)
				.setTitle(R.string.web_browser_not_found)
					.setMessage(R.string.download_chrome)
					.setIcon(R.drawable.chrome)
					.setPositiveButton(R.string.download, (a, s) -> openChromeMarketPage(a, s))
					.setNegativeButton(R.string.no, (a, s) -> dismissChromeDialog(a, s))
					.create()
						.show();
	}

	/**
	 * Returns true only when no gesture is pending. After a press that hit no word, spans is an
	 * empty array, so this reports false until the release.
	 */
	public boolean isSelectionEmpty() {
		return spans == null;
	}

	/**
	 * Fetches the clipboard on demand when ensure is true. Nothing here ever clears it once set.
	 */
	void ensureClipboard(boolean ensure) {
		if (ensure && clipboard == null)
			clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
	}
	
	public void setSelectionCallback(SelectionCallback callback) {
		this.callback = callback;
	}
	
	@Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		// Blocked touches are consumed, including presses, so no selection starts, and the
		// callback hears about each one.
		if (touchBlocked) {
			if (callback != null) {
				callback.onTouchBlocked();
			}
			return true;
		}

		int action = event.getAction();
		
		// Cancel and other actions go to the link handling of the superclass.
		if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_DOWN
				&& action != MotionEvent.ACTION_MOVE) {
			return super.onTouchEvent(widget, buffer, event);
		}
		
		// Converts the touch point to layout coordinates by removing padding and adding scroll, so
		// offsets line up with the text.
		int x = (int) event.getX();
		int y = (int) event.getY();
		x -= widget.getTotalPaddingLeft();
		y -= widget.getTotalPaddingTop();

		x += widget.getScrollX();
		y += widget.getScrollY();
		
		Layout layout = widget.getLayout();
		// The allowed drag area is the layout padded by 4% of its width on every side. For a
		// layout 1000 px wide the padding is 40 px, so x may range from -40 to 1040.
		int lineExtra = (int) (layout.getWidth() * 0.04);
		int startX = lineExtra * -1;
		int startY = lineExtra * -1;
		int endX = layout.getWidth() + lineExtra;
		int endY = layout.getHeight() + lineExtra;
		
		// The line is computed once and reused by every branch; a y outside the layout clamps to
		// the first or last line.
		int line = layout.getLineForVertical(y);
		
		// An ACTION_UP with spans still null skips this block and reaches the press handling at
		// the end of the method.
		if (action == MotionEvent.ACTION_UP) {
			if (spans != null) {
				if (spans.length > 0 && !dragOutside) {
					// With the single-character option on, a one-span selection is probed by
					// stepping x right one pixel at a time. This stops once the range from
					// selectionStart covers more or fewer than one span, or x passes the widget
					// width. If it still covers one span, the selection is dropped silently, with
					// no callback.
					if (AppSettings.getSubSingleCharacter() && spans.length == 1) {
						x++;
						while (spans.length == 1) {
							if (x > widget.getWidth()) {
								break;
							}
							int position = layout.getOffsetForHorizontal(line, x);
							
							spans = buffer.getSpans(selectionStart, position,
									NoUnderlineSpan.class); 
							x++;
						}
						if (spans.length == 1) {
							Selection.removeSelection(buffer);
							spans = null;
							dragOutside = false;
							return true;
						}
					}
					// -1 marks a missing span. getSpanStart and getSpanEnd also return -1 for a
					// span no longer in the buffer, and the probe loop can leave an empty array.
					int selStart = -1;
					int selEnd = -1;
					if (spans.length > 0) {
						selStart = buffer.getSpanStart(spans[0]);
						selEnd = buffer.getSpanEnd(spans[spans.length - 1]);
					}
					if (selStart == -1 || selEnd == -1) {
						if (callback != null) {
							callback.onSelectionResult(false);
						}						
					} else {
						CharSequence s = buffer.subSequence(selStart, selEnd);

						// Strips the listed punctuation and turns the typographic apostrophe into
						// a plain one; for example, don’t! becomes don't.
						CharSequence moreS = (s.toString().replaceAll("[,.?!*()&%$#@\"^…:><+]", "")).replaceAll("[’]", "'");

						// When the single-character option is on, a selection of one space or one
						// newline is dropped silently.
						if (AppSettings.getSubSingleCharacter() && s.length() == 1 &&
								(s.charAt(0) == 32 || s.charAt(0) == 10)) {
							Selection.removeSelection(buffer);
							spans = null;
							dragOutside = false;
							return true;
						}
						if (callback != null) {
							callback.onSelectionResult(true);
						}
						// Copying happens before the lookup, which is why the copy-to-buffer
						// branch of lookUpWord skips its own copy in this mode.
						if (AppSettings.getAlwaysCopyText()) {
							copyToClipboard(moreS.toString());
						}
						lookUpWord(moreS.toString());
					}
					
				} else {
					if (callback != null) {
						callback.onSelectionResult(false);
					}
				}
				
				// Every release of a pending gesture clears the highlight and gesture state, so
				// the next press starts fresh.
				Selection.removeSelection(buffer);
				spans = null;
				dragOutside = false;
				return true;
			}
		}
 
		if (action == MotionEvent.ACTION_MOVE) {
			int startSelection;
			int endSelection;
			
			// Leaving the padded box ends the gesture for good: dragOutside stays set, later moves
			// are ignored, and the release reports failure.
			if (x < startX || x > endX || y < startY || y > endY) {
				
				dragOutside = true;
				
				return true;
			}
			
			if (dragOutside) {
				
				return true;
			}
			
			// Offset of the character under the finger on the line found above.
			int position = layout.getOffsetForHorizontal(line, x);
		
			if (position < selectionStart) {
				
				// If new position is to the left of actual selection start, move it
				selectionStart = position;
			}
			
			// Spans between the start and the current offset. When none are found, the empty array
			// replaces the gesture state, though the highlight stays as last drawn.
			spans = buffer.getSpans(selectionStart, position, NoUnderlineSpan.class);
			
			if (spans.length == 0) {
				
				return true;
			}

			startSelection = buffer.getSpanStart(spans[0]);
			endSelection = buffer.getSpanEnd(spans[spans.length - 1]);

			Selection.setSelection(buffer, startSelection, endSelection);
				
			return true;
		}

		// Reached by ACTION_DOWN, and by ACTION_UP when no gesture was pending. It resets state
		// and anchors a new selection at the touched offset.
		dragOutside = false;
		Selection.removeSelection(buffer);
		
		int position = layout.getOffsetForHorizontal(line, x);
		
		selectionStart = position;
			
		spans = buffer.getSpans(position, position, NoUnderlineSpan.class);
		
		// A press off any word leaves spans as an empty array. Later moves can still find words,
		// but onSelectionStart is not called for this gesture.
		if (spans.length == 0) {
			return true;
		}

		if (callback != null) {
			callback.onSelectionStart();
		}
		
		// The highlight runs from the first span's start to the last span's end, covering any gap
		// between them.
		int startSelection = buffer.getSpanStart(spans[0]);
		int endSelection = buffer.getSpanEnd(spans[spans.length - 1]);

		Selection.setSelection(buffer, startSelection, endSelection);
			
        return true;
	}
	
	void setTouchBlocked(boolean set) {
		touchBlocked = set;
	}	

	/**
	 * Wide screens get a popup 65% wide and 90% tall; tall screens get one 90% wide and 60% tall.
	 * For 2000 by 1000, popupWidth is 1300 and popupHeight is 900. Equal sides count as tall.
	 */
	void updatePopupSize(int width, int height) {
		double widthPercent, heightPercent;
		if (width > height) {
			widthPercent = 0.65d;
		} else {
			widthPercent = 0.90d;
		}
		popupWidth = (int)(width * widthPercent);
		if (width > height) {
			heightPercent = 0.9d;
		} else {
			heightPercent = 0.6d;
		}
		popupHeight = (int)(height * heightPercent);
	}
}
