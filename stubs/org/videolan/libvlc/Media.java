// Stand-in for LibVLC's Media: a Uri with its options and subtitle/audio slaves.
package org.videolan.libvlc;

import android.net.Uri;

import org.videolan.libvlc.interfaces.IMedia;

import java.util.ArrayList;
import java.util.List;

public class Media implements IMedia {
    private final Uri uri;
    private final List<String> options = new ArrayList<>();
    private final List<Slave> slaves = new ArrayList<>();
    private boolean hwDecoderEnabled = true;

    public Media(LibVLC libVLC, Uri uri) { this.uri = uri; }

    public Media(LibVLC libVLC, String path) { this(libVLC, Uri.fromFile(new java.io.File(path))); }

    @Override
    public Uri getUri() { return uri; }

    public void addOption(String option) { options.add(option); }

    public List<String> getOptions() { return options; }

    public void setHWDecoderEnabled(boolean enabled, boolean force) { hwDecoderEnabled = enabled; }

    public boolean isHWDecoderEnabled() { return hwDecoderEnabled; }

    @Override
    public synchronized Slave[] getSlaves() { return slaves.toArray(new Slave[0]); }

    @Override
    public synchronized void addSlave(Slave slave) { slaves.add(slave); }

    @Override
    public void release() { }
}
