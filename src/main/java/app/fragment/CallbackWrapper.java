/*
 * Lets a NetworkManager.DownloadCallback be passed where an AudioDownloader.DownloadListener is
 * expected, keeping the wrapped callback in a public final field.
 */
package app.fragment;

import app.audio.AudioDownloader;
import app.audio.NetworkManager;

/**
 * Implements AudioDownloader.DownloadListener around a given NetworkManager.DownloadCallback.
 */
public final class CallbackWrapper implements AudioDownloader.DownloadListener {
    public final NetworkManager.DownloadCallback callback;

    /**
     * The callback is stored as given, so a null argument leaves the field null.
     */
    public CallbackWrapper(NetworkManager.DownloadCallback callback) {
        this.callback = callback;
    }
}
