/*
 * Keeps the activity_playlist layout's views in final fields for ActivityPlaylist. The constructor
 * renames the layout-side names it receives (fab, noPermission, videosRv and so on) to the
 * screen's names (playButton, permissionButton, fileList). inflate delegates to
 * ViewDataBinding.inflateInternal with the default binding component.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.quadelix.lplayer.R;

/**
 * Holds the video list screen's views, under the names ActivityPlaylist uses.
 */
public abstract class PlaylistBinding extends ViewDataBinding {

    public final FrameLayout adViewWrapper;

    public final FloatingActionButton playButton;

    public final TextView permissionButton;

    public final TextView emptyView;

    public final ProgressBar progressView;

    public final ConstraintLayout playlistLayout;

    public final Toolbar toolbar;

    public final RecyclerView fileList;

    /**
     * The argument order is fixed by whatever constructs the subclass; swapping two of the same
     * type, such as the TextViews noPermission and noVideos, would still compile but wire the
     * wrong views.
     */
    protected PlaylistBinding(Object _bindingComponent, View _root, int _localFieldCount,
        FrameLayout adViewWrapper, FloatingActionButton fab, TextView noPermission, TextView noVideos,
        ProgressBar pbHeaderProgress, ConstraintLayout playlistLayout, Toolbar toolbarPlaylist,
        RecyclerView videosRv) {
      super(_bindingComponent, _root, _localFieldCount);
      this.adViewWrapper = adViewWrapper;
      this.playButton = fab;
      this.permissionButton = noPermission;
      this.emptyView = noVideos;
      this.progressView = pbHeaderProgress;
      this.playlistLayout = playlistLayout;
      this.toolbar = toolbarPlaylist;
      this.fileList = videosRv;
    }

    /**
     * attachToRoot works as in LayoutInflater; the cast means the binding made for
     * activity_playlist must be a PlaylistBinding, else a ClassCastException is thrown here.
     */
    public static PlaylistBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
      return (PlaylistBinding) ViewDataBinding.inflateInternal(inflater, R.layout.activity_playlist, root,
          attachToRoot, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }
}
