// Stand-in for LibVLC's IMedia interface and its Slave and track types.
package org.videolan.libvlc.interfaces;

import android.net.Uri;

public interface IMedia {
    Uri getUri();

    Slave[] getSlaves();

    void release();

    class Slave {
        public static class Type {
            public static final int Subtitle = 0;
        }

        public int type;
    }

    class Track {
        public static class Type {
            public static final int Audio = 0;
            public static final int Video = 1;
            public static final int Text = 2;
        }

        public final int type;

        public Track(int type) { this.type = type; }
    }

    class VideoTrack extends Track {
        public final int width;
        public final int height;
        public final int orientation;

        public VideoTrack(int width, int height, int orientation) {
            super(Type.Video);
            this.width = width;
            this.height = height;
            this.orientation = orientation;
        }
    }
}
