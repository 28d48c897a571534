/*
 * Builds and immediately shows a dialog of local videos, each shown as its URI string above a
 * "last opened" line with a short, locale-dependent date. The entries are kept as a list of maps
 * with the keys "title" and "subTitle", which HistoryAdapter binds to its two text lines. Tapping
 * a row parses the stored title back into a Uri and passes it to the callback. With no videos, the
 * dialog shows an empty-history message instead of a list.
 */
package billing;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import app.media.MediaInfo;
import app.media.VideoRepository;

import com.quadelix.lplayer.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class HistoryDialog {

    public interface HistoryCallback {
        void onHistoryUriSelected(Uri uri);
    }

    /**
     * Recovers the Uri by parsing the string stored under "title", so position must index the same
     * data list the adapter was given.
     */
    private static final void onHistoryItemClick(HistoryCallback callback, ArrayList data,
                                                 AdapterView parent, View view, int position,
                                                 long id) {
        Intrinsics.checkNotNullParameter(callback, "$callback");
        Intrinsics.checkNotNullParameter(data, "$data");
        Uri uri = Uri.parse((String) ((Map) data.get(position)).get("title"));
        Intrinsics.checkNotNullExpressionValue(uri, "parse(data[position][\"title\"])");
        callback.onHistoryUriSelected(uri);
    }



    public HistoryDialog(Context context, HistoryCallback callback) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(callback, "callback");
        // Each entry maps "title" and "subTitle"; the from and to arrays below must use these
        // exact keys.
        ArrayList data = new ArrayList();
        // A locale-dependent short date.
        DateFormat dateFormat = SimpleDateFormat.getDateInstance(DateFormat.SHORT);
        List files = VideoRepository.INSTANCE.getLocalVideos(false);
        Iterator iterator = files.iterator();
        while (iterator.hasNext()) {
            Object obj = iterator.next();
            MediaInfo item = (MediaInfo) obj;
            // A capacity of 2 matches the two keys stored per entry.
            Map<String, String> contentMap = new HashMap<>(2);
            String uriString = item.getUri().toString();
            Intrinsics.checkNotNullExpressionValue(uriString, "item.uri.toString()");
            contentMap.put("title", uriString);
            // Date treats lastOpened as epoch milliseconds; the formatted date is inserted into
            // the last_link_open string as its argument.
            String subTitle = context.getString(
                    R.string.last_link_open,
                    dateFormat.format(new Date(item.getLastOpened()))
            );
            Intrinsics.checkNotNullExpressionValue(subTitle, "context.getString(R.stri\u2026t(Date(item.lastOpened)))");
            contentMap.put("subTitle", subTitle);
            data.add(contentMap);
        }
        AlertDialog.Builder dialogUiBuilder = new AlertDialog.Builder(context)
                .setIcon(R.drawable.ic_cast_connected)
                .setTitle(R.string.menu_pls_online_history)
                .setNegativeButton(R.string.cancel, null);
        // The list view and its click handler exist only when there is at least one entry;
        // otherwise only the message is set.
        if (data.size() > 0) {
            View view = View.inflate(context, R.layout.list_view, null);
            dialogUiBuilder.setView(view);
            String[] from = new String[]{"title", "subTitle"};
            int[] to = new int[]{android.R.id.text1, android.R.id.text2};
            HistoryAdapter adapter = new HistoryAdapter(context, data, from, to);
            ListView listView = view.findViewById(R.id.listView1);
            listView.setScrollbarFadingEnabled(false);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener((parent, view2, position, id) -> onHistoryItemClick(
                    callback,
                    data,
                    parent,
                    view2,
                    position,
                    id
            ));
        }
        else {
            dialogUiBuilder.setMessage(R.string.network_history_empty);
        }
        AlertDialog alertDialog = dialogUiBuilder.create();
        // The constructor shows the dialog itself, and callers get no reference to it.
        alertDialog.show();
    }
}
