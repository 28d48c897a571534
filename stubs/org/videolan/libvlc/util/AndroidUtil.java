// Stand-in for LibVLC's AndroidUtil.
package org.videolan.libvlc.util;

import android.net.Uri;
import android.os.Build;

import java.io.File;

public class AndroidUtil {
    public static final boolean isLolliPopOrLater = Build.VERSION.SDK_INT >= 21;
    public static final boolean isNougatOrLater = Build.VERSION.SDK_INT >= 24;

    public static Uri PathToUri(String path) { return Uri.fromFile(new File(path)); }

    public static Uri LocationToUri(String location) {
        Uri uri = Uri.parse(location);
        if (uri.getScheme() == null) throw new IllegalArgumentException("location has no scheme");
        return uri;
    }
}
