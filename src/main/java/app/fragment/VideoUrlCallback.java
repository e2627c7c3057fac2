/*
 * Handles the server reply to the /video/url request from NetworkVideoFragment. The submit button
 * and progress bar are restored first, and then the url in the reply decides the route. An empty
 * url opens WebviewActivity on the URL the user entered. A url containing bilivideo is resolved
 * again by NetworkManager on its executor before playback, and any other url is played at once
 * through playNetworkVideo. Errors re-enable submit, hide the progress bar and show a toast.
 */
package app.fragment;

import android.content.Intent;
import android.view.View;

import com.rentafen.xzimu.R;
import com.rentafen.xzimu.activity.WebviewActivity;
import com.hjq.toast.Toaster;

import org.json.JSONException;
import org.json.JSONObject;

import app.audio.ApiClient;
import app.audio.NetworkManager;

public final class VideoUrlCallback implements ApiClient.ApiCallback {
    public final NetworkVideoFragment fragment;
    /**
     * This is the URL taken from the user's text, not the one in the reply. It is used for the web
     * view fallback and for the second lookup.
     */
    public final String url;

    public VideoUrlCallback(NetworkVideoFragment fragment, String url) {
        this.fragment = fragment;
        this.url = url;
    }

    @Override
    public void onSuccess(JSONObject result, String displayName) throws JSONException {
        fragment.submitButton.setEnabled(true);
        fragment.progressBar.setVisibility(View.GONE);
        // getString throws JSONException if the reply has no url key, and by then the UI has
        // already been restored.
        String videoUrl = result.getString("url");
        if (!videoUrl.isEmpty()) {
            if (videoUrl.contains("bilivideo")) {
                // The progress bar is shown again during the second lookup, while submit stays
                // enabled.
                fragment.progressBar.setVisibility(View.VISIBLE);
                NetworkManager networkManager = new NetworkManager();
                NetworkManager.DownloadCallback callback = new NetworkManager.DownloadCallback(this) {
                    @Override
                    public void onComplete(String resolvedUrl) {
                        fragment.progressBar.setVisibility(View.GONE);
                        NetworkVideoFragment.playNetworkVideo(fragment, resolvedUrl);
                    }

                    @Override
                    public void onError(String errorMessage) {
                        fragment.submitButton.setEnabled(true);
                        fragment.progressBar.setVisibility(View.GONE);
                        // An empty message is replaced by the failed_to_get_video_url string, so
                        // the toast is never blank.
                        if (errorMessage.isEmpty()) {
                            errorMessage = fragment.getString(R.string.failed_to_get_video_url);
                        }
                        Toaster.showShort(errorMessage);
                    }
                };
                networkManager.executor.execute(() -> networkManager.getBiliVideoUrl(url, callback));
            } else {
                NetworkVideoFragment.playNetworkVideo(fragment, videoUrl);
            }
        } else {
            Intent intent = new Intent(fragment.getActivity(), WebviewActivity.class);
            intent.putExtra("url", url);
            fragment.startActivity(intent);
        }
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        fragment.submitButton.setEnabled(true);
        fragment.progressBar.setVisibility(View.GONE);
        Toaster.showShort(errorMessage);
    }

}
