/*
 * Opens PlayActivity for a network video when a UrlAdapter row is clicked, but only if the adapter
 * has a listener. That listener must be a WebviewActivity.UrlActionListener, and its activity
 * starts the intent.
 */
package app.video.list;

import android.content.Intent;
import android.view.View;

import com.rentafen.xzimu.activity.PlayActivity;
import com.rentafen.xzimu.activity.WebviewActivity;

public final class PlayVideoClickListener implements View.OnClickListener {
    public final UrlAdapter host;
    public final String videoUri;

    public PlayVideoClickListener(UrlAdapter host, String videoUri) {
        this.host = host;
        this.videoUri = videoUri;
    }

    @Override
    public final void onClick(View view) {
        UrlAdapter.UrlListener listener = this.host.listener;
        if (listener != null) {
            String uri = this.videoUri;
            WebviewActivity.UrlActionListener actionListener = (WebviewActivity.UrlActionListener) listener;
            Intent intent = new Intent(actionListener.activity, PlayActivity.class);
            // The extras give PlayActivity the URI to play, an empty display name and a flag
            // marking the source as a network video.
            intent.putExtra("video_uri", uri);
            intent.putExtra("video_name", "");
            intent.putExtra("network_video", true);
            actionListener.activity.startActivity(intent);
        }
    }
}
