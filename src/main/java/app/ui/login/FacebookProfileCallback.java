/*
 * Turns a Facebook profile reply into an SDK login. It sends the profile id, email and name
 * through SdkConfig.facebookLogin, stores the returned token, and starts MF.autoLogin. Every
 * failure path reports code 307, as FacebookLoginCallback does.
 */
package app.ui.login;

import android.util.Log;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.morefun.mfsdk.base.MF;

import d.x;

import org.json.JSONObject;

import app.config.SdkConfig;
import app.network.ApiCallback;
import app.model.ApiResponse;
import app.model.LoginData;
import app.storage.PreferenceStore;
import app.log.Logger;

public class FacebookProfileCallback implements GraphRequest.GraphJSONObjectCallback {
    /**
     * Kept so the reply handler can reach LoginFragment's activity through
     * facebookCallback.loginFragment.
     */
    public final FacebookLoginCallback facebookCallback;

    public FacebookProfileCallback(FacebookLoginCallback facebookLoginCallback) {
        this.facebookCallback = facebookLoginCallback;
    }

    @Override public void onCompleted(JSONObject object, GraphResponse response) {
        // "id" and "name" are required, because getString throws when either is absent. A null
        // object also lands in the catch, which reports the failure with code 307. Email is
        // optional and defaults to "".
        try {
            String id = object.getString("id");
            String email = object.optString("email","");
            String userName = object.getString("name");

            SdkConfig.facebookLogin(id, email, userName, new ApiCallback<ApiResponse<LoginData>>() {
                @Override
                public void onSuccess(x<ApiResponse<LoginData>> response) {
                    // Both the body and its data must be present. The token is written under the
                    // "mfToken" preference before MF.autoLogin is called.
                    if(response.b != null && response.b.getData() != null) {
                        String newToken = response.b.getData().token;
                        PreferenceStore.get(facebookCallback.loginFragment.getActivity()).put("mfToken", newToken);
                        MF.autoLogin(facebookCallback.loginFragment.getActivity());
                    } else {
                        MF.loginFailed(307, "Results is null");
                    }
                }

                @Override
                public void onFailed(d.b_2<ApiResponse<LoginData>> call, Throwable t) {
                    // A transport failure is reported only when MF.eventListener is set; otherwise
                    // nothing is reported. The null-result branch above reports without this
                    // check.
                    if (MF.eventListener != null) {
                        MF.loginFailed(307, t.getMessage());
                    }
                }
            });
        } catch(Exception e) {
            // Catches what the parsing or the facebookLogin call throws synchronously. Failures
            // that come back later through the callback are not caught here.
            Logger.log(Log.WARN, LoginFragment.TAG, "--------"+e.getMessage());
            MF.loginFailed(307, e.getMessage());
        }
    }
}
