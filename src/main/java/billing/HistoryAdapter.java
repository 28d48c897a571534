/*
 * Fills two-line rows from maps of strings, as SimpleAdapter does with the platform two-line
 * layout. Each row is recoloured as it is produced: the first line in black and the second in a
 * grey taken from the app's colour resources.
 */
package billing;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.quadelix.lplayer.App;
import com.quadelix.lplayer.R;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class HistoryAdapter extends SimpleAdapter {

    HistoryAdapter(Context context, ArrayList<Map<String, String>> data, String[] from, int[] to) {
        super(context, data, android.R.layout.simple_list_item_2, from, to);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Colours are set again on every call, since super may hand back a recycled row.
        View row = super.getView(position, convertView, parent);
        TextView item1View = row.findViewById(android.R.id.text1);
        TextView item2View = row.findViewById(android.R.id.text2);
        // MEASURED_STATE_MASK is 0xff000000, which as a colour int is opaque black.
        item1View.setTextColor(ViewCompat.MEASURED_STATE_MASK);
        item2View.setTextColor(ContextCompat.getColor(App.getContext(),
                R.color.grey_700));
        Intrinsics.checkNotNullExpressionValue(row, "view");
        return row;
    }
}
