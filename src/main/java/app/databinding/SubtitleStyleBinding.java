/*
 * Exposes the controls of the subtitle style panel as final fields. These are sliders for font
 * size, outline thickness, alpha and bottom margin, text and outline color views, an edge type
 * spinner, a bold check box, a tab layout and a close button. The subclass passes every located
 * view to the constructor by position. The player binding holds an instance as its nested style
 * binding.
 */
package app.databinding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.tabs.TabLayout;

public abstract class SubtitleStyleBinding extends ViewDataBinding {

    public final SeekBar alphaSeekBar;

    public final Spinner edgeTypeSpinner;

    public final SeekBar fontSizeSeekBar;

    public final SeekBar outlineThickSeekBar;

    public final ImageButton subStyleClose;

    public final TabLayout subtitlesTabLayout;

    public final AppCompatCheckBox textBoldCheckBox;

    public final TextView textBottomMargin;

    public final SeekBar textBottomMarginSeekBar;

    public final ImageView textColorView;

    public final ImageView textOutlineColorView;

    /**
     * The parameters mix each slider with its label and percentage text. The subclass casts each
     * slot to the type at the same position, so reordering these parameters breaks binding.
     */
    protected SubtitleStyleBinding(Object _bindingComponent, View _root, int _localFieldCount,
        SeekBar alphaSeekBar, TextView alphaText, TextView alphaTextPct, Spinner edgeTypeSpinner,
        SeekBar fontSizeSeekBar, TextView fontSizeText, TextView fontSizeTextPct,
        SeekBar outlineThickSeekBar, TextView outlineThickText, TextView outlineThickTextPct,
        ImageButton subStyleClose, TabLayout subtitlesTabLayout, AppCompatCheckBox textBoldCheckBox,
        TextView textBottomMargin, TextView textBottomMarginPct, SeekBar textBottomMarginSeekBar,
        ImageView textColorView, ImageView textOutlineColorView) {
      super(_bindingComponent, _root, _localFieldCount);
      this.alphaSeekBar = alphaSeekBar;
      this.edgeTypeSpinner = edgeTypeSpinner;
      this.fontSizeSeekBar = fontSizeSeekBar;
      this.outlineThickSeekBar = outlineThickSeekBar;
      this.subStyleClose = subStyleClose;
      this.subtitlesTabLayout = subtitlesTabLayout;
      this.textBoldCheckBox = textBoldCheckBox;
      this.textBottomMargin = textBottomMargin;
      this.textBottomMarginSeekBar = textBottomMarginSeekBar;
      this.textColorView = textColorView;
      this.textOutlineColorView = textOutlineColorView;
    }
}
