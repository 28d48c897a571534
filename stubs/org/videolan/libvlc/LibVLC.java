// Stand-in for LibVLC Android (its native libraries can't run here): nothing is decoded or drawn,
// so its options have nothing to act on.
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

public class LibVLC {
    public LibVLC(Context context, List<String> options) {
    }

    /** The real one loads the native libraries; here there are none to load. */
    public static void loadLibraries() { }

    public void release() { }
}
