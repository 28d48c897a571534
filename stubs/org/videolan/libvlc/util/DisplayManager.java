// Stand-in for LibVLC's DisplayManager (renderer/clone display selection): keeps its settings.
package org.videolan.libvlc.util;

import android.app.Activity;

import androidx.lifecycle.LiveData;

public class DisplayManager {
    private final boolean textureView;

    public DisplayManager(Activity activity, LiveData<?> selectedRender, boolean textureView,
            boolean cloneMode, boolean benchmark) {
        this.textureView = textureView;
    }

    public boolean isPrimary() { return true; }

    public boolean useTextureView() { return textureView; }

    public void release() { }
}
