/*
 * Paints ArrayAdapter's one-line rows, giving the row at selectedIndex the select_color background
 * and every other row a transparent one; DictAdapter adds icons on top.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.core.content.ContextCompat;

import com.quadelix.lplayer.R;

/**
 * The rows of a track chooser (subtitle and audio tracks): one line each, the selected row
 * highlighted.
 */
public class TrackAdapter extends ArrayAdapter<String> {
    /**
     * An index outside the list, such as -1, highlights no row.
     */
    private final int selectedIndex;

    public TrackAdapter(Context context, String[] items, int selectedIndex) {
        super(context, android.R.layout.simple_list_item_1, items);
        this.selectedIndex = selectedIndex;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // Every row's background is set, not only the selected one's, because a recycled
        // convertView would otherwise keep a highlight from an earlier position.
        view.setBackgroundColor(position == selectedIndex
                ? ContextCompat.getColor(getContext(), R.color.select_color) : Color.TRANSPARENT);
        return view;
    }
}
