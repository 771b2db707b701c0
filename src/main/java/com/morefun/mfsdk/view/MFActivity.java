/*
 * Shows one login page fragment at a time in the content view, and pages switch by calling
 * showPage with a code. Activity results for the Google sign-in request code go to googleLogin,
 * and other results go to the current LoginFragment's callbackManager. A successful token exchange
 * saves the token and hands over to MF.autoLogin, which reports it and finishes this activity.
 */
package com.morefun.mfsdk.view;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.morefun.mfsdk.base.MF;

import d.b_2;
import d.x;

import app.config.ClientIds;
import app.config.SdkConfig;
import app.model.ApiResponse;
import app.model.LoginData;
import app.network.ApiCallback;
import app.storage.PreferenceStore;
import app.ui.login.AgreementFragment;
import app.ui.login.ForgotPasswordFragment;
import app.ui.login.LoginFragment;
import app.ui.login.SignUpFragment;
import app.ui.login.UserLoginFragment;

/**
 * Shows the SDK's login screens, one page at a time, and receives the results of the Facebook and
 * Google sign-in screens that they start.
 */
public class MFActivity extends FragmentActivity {
    /**
     * The request code that Google sign-in results must come back with; results under any other
     * code go to the LoginFragment branch.
     */
    public static final int GOOGLE_SIGN_IN = 1009;

    public GoogleSignInClient googleSignInClient;
    /**
     * The page now shown; onActivityResult checks its type.
     */
    private Fragment page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads the ids before any page can send a request, since SdkConfig's login reads
        // ClientIds.appId.
        ClientIds.init(this);
        // requestEmail makes the account carry the email that googleLogin sends to the server.
        googleSignInClient = GoogleSignIn.getClient(this,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build());
        showPage(101);
    }

    public void showPage(int code) {
        // Codes 101, 102, 103, 104 and 106 each pick a page; any other code returns and leaves the
        // current page shown.
        switch (code) {
            case 101:
                page = new LoginFragment();
                break;
            case 102:
                page = new UserLoginFragment();
                break;
            case 103:
                page = new SignUpFragment();
                break;
            case 104:
                page = new AgreementFragment();
                break;
            case 106:
                page = new ForgotPasswordFragment();
                break;
            default:
                return;
        }
        // Replaces whatever is in the content view; commit runs the change asynchronously.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, page).commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Google results go to googleLogin whatever the result code, where a cancel surfaces as an
        // ApiException; other results reach the callbackManager only while a LoginFragment is
        // shown.
        if (requestCode == GOOGLE_SIGN_IN) {
            googleLogin(data);
        } else if (page instanceof LoginFragment) {
            ((LoginFragment) page).callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Exchanges the signed-in Google account for the SDK's token.
     */
    private void googleLogin(Intent data) {
        GoogleSignInAccount account;
        try {
            // getResult throws ApiException when sign-in failed or was cancelled; every Google
            // failure is reported with code 308.
            account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
        } catch (ApiException e) {
            MF.loginFailed(308, e.getMessage());
            return;
        }
        SdkConfig.googleLogin(account.getId(), account.getEmail(), account.getDisplayName(),
                new ApiCallback<ApiResponse<LoginData>>() {
                    @Override
                    public void onSuccess(x<ApiResponse<LoginData>> response) {
                        // Success needs both a body and data; a refusal from the server comes
                        // without data and is reported with the server's message.
                        if (response.b != null && response.b.getData() != null) {
                            // The token is saved under mfToken before autoLogin, which reads it
                            // back from the same key.
                            PreferenceStore.get(MFActivity.this).put("mfToken", response.b.getData().token);
                            MF.autoLogin(MFActivity.this);
                        } else {
                            MF.loginFailed(308, response.b == null ? "Results is null" : response.b.getMessage());
                        }
                    }

                    @Override
                    public void onFailed(b_2<ApiResponse<LoginData>> call, Throwable t) {
                        // Covers network failures and non-2xx replies, which b_2 passes on as an
                        // HttpException.
                        MF.loginFailed(308, t.getMessage());
                    }
                });
    }
}
