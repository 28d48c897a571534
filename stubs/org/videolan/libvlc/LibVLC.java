// Stand-in for LibVLC Android (its native libraries can't run here): keeps the options it is
// created with; nothing is decoded or drawn.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LibVLC {
    private final Context appContext;
    private final List<String> options;

    public LibVLC(Context context, List<String> options) {
        this.appContext = context.getApplicationContext();
        this.options = options != null ? new ArrayList<>(options) : new ArrayList<>();
    }

    /** The real one loads the native libraries; here there are none to load. */
    public static void loadLibraries() { }

    public Context getAppContext() { return appContext; }

    public List<String> getOptions() { return options; }

    public void release() { }
}
