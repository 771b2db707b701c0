/*
 * Receives the result of a Facebook login. On success it asks the Graph API for the user's profile
 * and hands the reply to FacebookProfileCallback, which finishes the SDK login. Errors are logged
 * and reported as login failures with code 307.
 */
package app.ui.login;

import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginResult;
import com.morefun.mfsdk.base.MF;

import app.log.Logger;

public class FacebookLoginCallback implements FacebookCallback<LoginResult> {
    public final LoginFragment loginFragment;

    public FacebookLoginCallback(LoginFragment loginFragment) {
        this.loginFragment = loginFragment;
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        // The new login's access token authorizes the "me" request. The fields parameter limits
        // the reply to these profile fields, and executeAsync keeps the request off the calling
        // thread.
        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                new FacebookProfileCallback(FacebookLoginCallback.this));
        Bundle parameter = new Bundle();
        parameter.putString("fields", "name,email,gender,verified,link");
        request.setParameters(parameter);
        request.executeAsync();
    }

    @Override
    public void onCancel() {
        // Cancel is only logged. An error is also reported with code 307.
        Logger.log(Log.WARN, "FB_LOGIN", "cancel");
    }

    @Override
    public void onError(FacebookException exception) {
        Logger.log(Log.WARN, LoginFragment.TAG, "FBException"+exception.toString());
        MF.loginFailed(307, exception.getMessage());
    }
}
