/*
 * Request callback that discards both outcomes; StartupTask uses it for the access-token login
 * post, whose reply is not used.
 */
package app.ui.callbacks;

import app.audio.ApiClient;

import org.json.JSONObject;

public final class EmptyRequestCallback implements ApiClient.ApiCallback {
    @Override
    public final void onSuccess(JSONObject responseBody, String msg) {

    }

    @Override
    public final void onError(int errorCode, String errorMessage) {

    }
}
