// Stand-in for LibVLC's VLCVideoLayout: a plain FrameLayout (nothing is drawn into it here).
package org.videolan.libvlc.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class VLCVideoLayout extends FrameLayout {
    public VLCVideoLayout(Context context) { super(context); }

    public VLCVideoLayout(Context context, AttributeSet attrs) { super(context, attrs); }
}
