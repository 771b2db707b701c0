package com.morefun.mfsdk.base;

import android.app.Activity;

import app.storage.PreferenceStore;

/**
 * The SDK's entry for the game: the game sets {@link #eventListener} to hear how a login ended.
 */
public class MF {
    public interface EventListener {
        void onLoginSuccess(String token);

        void onLoginFailed(int code, String message);
    }

    public static EventListener eventListener;

    /**
     * Logs in with the token saved under "mfToken": reports it and closes the login screen.
     */
    public static void autoLogin(Activity activity) {
        String token = PreferenceStore.get(activity).getString("mfToken");
        if (eventListener != null) {
            eventListener.onLoginSuccess(token);
        }
        activity.finish();
    }

    public static void loginFailed(int code, String message) {
        if (eventListener != null) {
            eventListener.onLoginFailed(code, message);
        }
    }
}
