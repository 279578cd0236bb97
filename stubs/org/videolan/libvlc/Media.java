/*
 * Stand-in for libVLC for Android 3.1's Media, whose native libraries cannot load on this
 * machine. It keeps what VLCPlayer sets.
 */
package org.videolan.libvlc;

import android.net.Uri;

public class Media {

    private final Uri mUri;
    public boolean hwDecoderEnabled;

    public Media(LibVLC libVLC, Uri uri) {
        mUri = uri;
    }

    public Uri getUri() {
        return mUri;
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
        hwDecoderEnabled = enabled;
    }

    /** Drops the caller's reference; a player given the media keeps its own. */
    public void release() {
    }
}
