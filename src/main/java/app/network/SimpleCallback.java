package app.network;

import android.util.Log;

import d.b_2;
import d.x;

import app.log.Logger;
import app.model.ApiResponse;

/**
 * A callback for calls whose reply needs no handling of its own: the reply and the failure are
 * only logged.
 */
public class SimpleCallback extends ApiCallback<ApiResponse<Object>> {
    public static final String TAG = "MF_API";

    @Override
    public void onSuccess(x<ApiResponse<Object>> response) {
        if (response.b != null) {
            Logger.log(Log.INFO, TAG, response.b.getMessageCode() + " " + response.b.getMessage());
        }
    }

    @Override
    public void onFailed(b_2<ApiResponse<Object>> call, Throwable t) {
        Logger.log(Log.WARN, TAG, "failed: " + t.getMessage());
    }
}
