// Stand-in for LibVLC's DisplayManager (renderer/clone display selection): there is one display here.
package org.videolan.libvlc.util;

import android.app.Activity;

import androidx.lifecycle.LiveData;

public class DisplayManager {
    public DisplayManager(Activity activity, LiveData<?> selectedRender, boolean textureView,
            boolean cloneMode, boolean benchmark) {
    }

    public void release() { }
}
