/*
 * Stand-in for libVLC for Android 3.1's LibVLC, whose native libraries cannot load on this
 * machine. It has only what VLCPlayer calls, and is left out of the library's jar: an app brings
 * the real libVLC.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

public class LibVLC {

    public final List<String> options;

    public LibVLC(Context context, List<String> options) {
        this.options = options;
    }

    public void release() {
    }
}
