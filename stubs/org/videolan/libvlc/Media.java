// Stand-in for LibVLC's Media: a Uri and whether hardware decoding is on. Other decoder options
// have nothing to act on here, and the app attaches no slave files, nor does this stand-in look for
// any beside the media.
package org.videolan.libvlc;

import android.net.Uri;

import org.videolan.libvlc.interfaces.IMedia;

public class Media implements IMedia {
    private final Uri uri;
    private boolean hwDecoderEnabled = true;

    public Media(LibVLC libVLC, Uri uri) { this.uri = uri; }

    @Override
    public Uri getUri() { return uri; }

    public void addOption(String option) { }

    public void setHWDecoderEnabled(boolean enabled, boolean force) { hwDecoderEnabled = enabled; }

    public boolean isHWDecoderEnabled() { return hwDecoderEnabled; }

    @Override
    public Slave[] getSlaves() { return new Slave[0]; }

    @Override
    public void release() { }
}
