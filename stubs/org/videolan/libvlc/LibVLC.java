// Stand-in for libVLC's org.videolan.libvlc.LibVLC (libVLC's native player can't run on the JVM): the
// instance that media and players are created from.
package org.videolan.libvlc;

import android.content.Context;

public class LibVLC {
    final Context appContext;
    private boolean released;

    public LibVLC(Context context) {
        appContext = context.getApplicationContext();
    }

    public void release() {
        released = true;
    }

    public boolean isReleased() {
        return released;
    }
}
