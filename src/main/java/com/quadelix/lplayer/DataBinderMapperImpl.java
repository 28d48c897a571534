/*
 * Turns data-binding layout ids into the matching binding classes for six layouts. getDataBinder
 * maps the layout id through layoutIds to a local index 1 to 6, checks that the root view's tag is
 * the expected "layout/<name>_0" string, and builds the binding for that index. Layouts not in the
 * table give null. collectDependencies chains the library's base-adapter mapper so its layouts
 * resolve as well, and getLayoutId goes the other way, from tag to id, through resource entry
 * names.
 */
package com.quadelix.lplayer;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.databinding.DonateDialogBindingImpl;
import app.databinding.DonateItemDialogBindingImpl;
import app.databinding.PlayerBindingImpl;
import app.databinding.PlaylistBindingImpl;
import app.databinding.SubtitleStyleBindingImpl;
import bindings.SubtitlesDialogBindingImpl;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * Maps each R.layout id to a local index. SparseIntArray.get returns 0 for a missing key, so
     * any value above 0 means the layout belongs to this table.
     */
    private static final SparseIntArray layoutIds;

    @Override
    public List<DataBinderMapper> collectDependencies() {
        ArrayList<DataBinderMapper> listMapper = new ArrayList<>(1);
        listMapper.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return listMapper;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        // For example, R.layout.activity_playlist maps to 2, and case 2 checks its tag and builds
        // PlaylistBindingImpl.
        int localizedLayoutId = layoutIds.get(layoutId);
        if (localizedLayoutId > 0) {
            Object tag = view.getTag();
            if (tag == null) {
                // Every table layout must carry a root tag, because the tag is what confirms which
                // layout variant was inflated.
                throw new RuntimeException("view must have a tag");
            } else {
                switch (localizedLayoutId) {
                    case 1:
                        // The constant comes first in each equals call, so a tag that is not a
                        // String fails the check with a message instead of throwing a cast error.
                        if (!"layout/activity_player_0".equals(tag)) {
                            throw new IllegalArgumentException("The tag for activity_player is invalid. Received: " + tag);
                        }

                        return new PlayerBindingImpl(bindingComponent, view);
                    case 2:
                        if (!"layout/activity_playlist_0".equals(tag)) {
                            throw new IllegalArgumentException("The tag for activity_playlist is invalid. Received: " + tag);
                        }

                        return new PlaylistBindingImpl(bindingComponent, view);
                    case 3:
                        if (!"layout/layout_donate_dlg_0".equals(tag)) {
                            throw new IllegalArgumentException("The tag for layout_donate_dlg is invalid. Received: " + tag);
                        }

                        return new DonateDialogBindingImpl(bindingComponent, view);
                    case 4:
                        if (!"layout/layout_donate_item_dlg_0".equals(tag)) {
                            throw new IllegalArgumentException("The tag for layout_donate_item_dlg is invalid. Received: " + tag);
                        }

                        return new DonateItemDialogBindingImpl(bindingComponent, view);
                    case 5:
                        if (!"layout/layout_sub_style_0".equals(tag)) {
                            throw new IllegalArgumentException("The tag for layout_sub_style is invalid. Received: " + tag);
                        }

                        return new SubtitleStyleBindingImpl(bindingComponent, view);
                    case 6:
                        if (!"layout/layout_subtitles_dlg_0".equals(tag)) {
                            throw new IllegalArgumentException("The tag for layout_subtitles_dlg is invalid. Received: " + tag);
                        }

                        return new SubtitlesDialogBindingImpl(bindingComponent, view);
                }
            }
        }

        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        // Only the first view's tag is checked. No binding is built from a view array, so the call
        // returns null unless the tag check throws.
        if (views != null && views.length != 0 && layoutIds.get(layoutId) > 0 && views[0].getTag() == null) {
            throw new RuntimeException("view must have a tag");
        } else {
            return null;
        }
    }

    /** The layout id for a root tag "layout/<name>_0", 0 when it is none of these. */
    @Override
    public int getLayoutId(String tag) {
        // A null tag skips the loop and returns 0. This lookup needs App to be initialized,
        // because it reads resource names through App.getContext.
        for (int i = 0; tag != null && i < layoutIds.size(); i++) {
            int id = layoutIds.keyAt(i);
            // For example, the id of activity_player has the entry name "activity_player", so the
            // tag that matches it is "layout/activity_player_0".
            if (tag.equals("layout/" + App.getContext().getResources().getResourceEntryName(id) + "_0")) {
                return id;
            }
        }
        return 0;
    }

    /** Binding variable ids: 0 all, 1 dirty, 2 viewModel, 3 donateItem. */
    @Override
    public String convertBrIdToString(int localId) {
        // The array index is the binding variable id; any id outside 0 to 3 gives null.
        String[] names = {"_all", "dirty", "viewModel", "donateItem"};
        return localId >= 0 && localId < names.length ? names[localId] : null;
    }

    static {
        // The capacity of 6 matches the six layouts put below.
        layoutIds = new SparseIntArray(6);
        layoutIds.put(R.layout.activity_player, 1);
        layoutIds.put(R.layout.activity_playlist, 2);
        layoutIds.put(R.layout.layout_donate_dlg, 3);
        layoutIds.put(R.layout.layout_donate_item_dlg, 4);
        layoutIds.put(R.layout.layout_sub_style, 5);
        layoutIds.put(R.layout.layout_subtitles_dlg, 6);
    }

}
