/*
 * Gives the player screen typed access to the views of the player layout. These include the video
 * layout, two subtitle views with their containers, the time bar with position and duration texts,
 * and the bottom control rows. There are also a settings window with sync and speed value fields,
 * message texts, a header progress bar, an ad wrapper with a close button and the lock mode
 * button. The subclass locates every view and passes them all to the constructor, which copies the
 * kept ones into final fields. layoutSubStyle is a nested binding for the included subtitle style
 * panel, not a view.
 */
package app.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;

import com.quadelix.lplayer.ui.DefaultTimeBar;
import com.quadelix.lplayer.ui.SubtitleView;

import org.videolan.libvlc.util.VLCVideoLayout;

public abstract class PlayerBinding extends ViewDataBinding {

    public final ImageButton adClose;

    public final FrameLayout adViewWrapper;

    public final LinearLayout bottomButtonsWrapper;

    public final LinearLayout bottomControls;

    public final TextView duration;

    public final FrameLayout frameContainer;

    public final FrameLayout lockModeBtn;

    public final RelativeLayout messageLayout;

    public final TextView messageText;

    public final TextView messageTextSubs;

    public final TextView nonPlayable;

    public final RelativeLayout overlayLayout;

    public final ProgressBar pbHeaderProgress;

    public final TextView position;

    public final LinearLayout settingWindow;

    public final ImageButton settingWindowMinus;

    public final ImageButton settingWindowPlus;

    public final TextView settingWindowText;

    public final AppCompatEditText speedValue;

    public final RelativeLayout subContainer;

    public final RelativeLayout subSecContainer;

    public final SubtitleView subSecView;

    /**
     * A child binding, not a view: its own fields reach the subtitle style controls. The subclass
     * registers it so that its pending bindings run together with this one.
     */
    public final SubtitleStyleBinding layoutSubStyle;

    public final SubtitleView subView;

    public final AppCompatEditText syncValue;

    public final DefaultTimeBar timeBar;

    public final Toolbar toolbarPlayer;

    public final TextView valueMeasure;

    public final VLCVideoLayout videoLayout;

    /**
     * Each argument is a view the subclass took from its mapped array and cast by position.
     * Changing this parameter order without changing the subclass hands the wrong view to a field
     * or throws ClassCastException.
     */
    protected PlayerBinding(Object _bindingComponent, View _root, int _localFieldCount,
        ImageButton adClose, FrameLayout adViewWrapper, ImageButton aspect,
        LinearLayout bottomButtonsWrapper, LinearLayout bottomControls, TextView duration,
        ImageButton ffwd, FrameLayout lockModeBtn, RelativeLayout messageLayout,
        TextView messageText, TextView messageTextSubs, ImageButton next, TextView nonPlayable,
        ImageButton pause, ProgressBar pbHeaderProgress, ImageButton play,
        RelativeLayout overlayLayout, TextView position, ImageButton prev, ImageButton rewind,
        FrameLayout frameContainer, ImageButton screenRotation, LinearLayout settingWindow,
        ImageButton settingWindowClose, ImageButton settingWindowMinus,
        ImageButton settingWindowPlus, ImageButton settingWindowReset, TextView settingWindowText,
        AppCompatEditText speedValue, RelativeLayout subContainer, ImageButton subNext,
        ImageButton subOnOffBtn, ImageButton subPrev, ImageButton subRepeat,
        RelativeLayout subSecContainer, SubtitleView subSecView, SubtitleStyleBinding layoutSubStyle,
        SubtitleView subView, AppCompatEditText syncValue, DefaultTimeBar timeBar,
        Toolbar toolbarPlayer, TextView valueMeasure, VLCVideoLayout videoLayout) {
      // _localFieldCount tells the parent how many observable locals to track; the player subclass
      // passes 1 for the nested style binding.
      super(_bindingComponent, _root, _localFieldCount);
      this.adClose = adClose;
      this.adViewWrapper = adViewWrapper;
      this.bottomButtonsWrapper = bottomButtonsWrapper;
      this.bottomControls = bottomControls;
      this.duration = duration;
      this.lockModeBtn = lockModeBtn;
      this.messageLayout = messageLayout;
      this.messageText = messageText;
      this.messageTextSubs = messageTextSubs;
      this.nonPlayable = nonPlayable;
      this.pbHeaderProgress = pbHeaderProgress;
      this.overlayLayout = overlayLayout;
      this.position = position;
      this.frameContainer = frameContainer;
      this.settingWindow = settingWindow;
      this.settingWindowMinus = settingWindowMinus;
      this.settingWindowPlus = settingWindowPlus;
      this.settingWindowText = settingWindowText;
      this.speedValue = speedValue;
      this.subContainer = subContainer;
      this.subSecContainer = subSecContainer;
      this.subSecView = subSecView;
      this.layoutSubStyle = layoutSubStyle;
      this.subView = subView;
      this.syncValue = syncValue;
      this.timeBar = timeBar;
      this.toolbarPlayer = toolbarPlayer;
      this.valueMeasure = valueMeasure;
      this.videoLayout = videoLayout;
    }
  }
