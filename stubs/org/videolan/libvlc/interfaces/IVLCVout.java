// Stand-in for libVLC's org.videolan.libvlc.interfaces.IVLCVout (libVLC's native player can't run on
// the JVM): the video output the player draws into.
package org.videolan.libvlc.interfaces;

import android.view.SurfaceView;

public interface IVLCVout {
    void setVideoView(SurfaceView videoSurfaceView);

    void attachViews();

    void detachViews();

    boolean areViewsAttached();

    void setWindowSize(int width, int height);
}
