package adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.adapters.TrackAdapter;

/**
 * The dictionary chooser's rows: the names of one string array with the icons of another at the
 * same positions, the selected dictionary highlighted.
 */
public class DictAdapter extends TrackAdapter {
    private final int[] icons;

    public DictAdapter(Context context, int namesId, int iconsId, int selectedIndex) {
        super(context, context.getResources().getStringArray(namesId), selectedIndex);
        TypedArray array = context.getResources().obtainTypedArray(iconsId);
        icons = new int[array.length()];
        for (int i = 0; i < icons.length; i++) {
            icons[i] = array.getResourceId(i, 0);
        }
        array.recycle();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(icons[position], 0, 0, 0);
        view.setCompoundDrawablePadding(view.getPaddingStart());
        return view;
    }
}
