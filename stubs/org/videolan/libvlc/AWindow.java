// Stand-in for libVLC's org.videolan.libvlc.AWindow (libVLC's native player can't run on the JVM):
// keeps the video view and whether it is attached, with the same state rules as libVLC.
package org.videolan.libvlc;

import android.view.SurfaceView;

import org.videolan.libvlc.interfaces.IVLCVout;

public class AWindow implements IVLCVout {
    private SurfaceView videoView;
    private boolean attached;
    private int windowWidth = -1;
    private int windowHeight = -1;

    @Override
    public void setVideoView(SurfaceView videoSurfaceView) {
        if (attached) {
            throw new IllegalStateException("Can't set view when already attached.");
        }
        if (videoSurfaceView == null) {
            throw new NullPointerException("view is null");
        }
        videoView = videoSurfaceView;
    }

    @Override
    public void attachViews() {
        if (attached || videoView == null) {
            throw new IllegalStateException("already attached or video view not configured");
        }
        attached = true;
    }

    /**
     * Also forgets the video view, so it must be set again before the next attach.
     */
    @Override
    public void detachViews() {
        if (!attached) {
            return;
        }
        attached = false;
        videoView = null;
    }

    @Override
    public boolean areViewsAttached() {
        return attached;
    }

    @Override
    public void setWindowSize(int width, int height) {
        windowWidth = width;
        windowHeight = height;
    }
}
