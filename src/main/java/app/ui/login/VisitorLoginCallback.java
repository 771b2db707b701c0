/*
 * Handles the visitor login reply started by LoginFragment. A returned token is stored under
 * "mfToken" and MF.autoLogin starts; any other outcome reports code 304.
 */
package app.ui.login;

import com.morefun.mfsdk.base.MF;

import d.x;

import app.network.ApiCallback;
import app.model.ApiResponse;
import app.model.LoginData;
import app.storage.PreferenceStore;

public class VisitorLoginCallback extends ApiCallback<ApiResponse<LoginData>> {
    public final LoginFragment fragment;

    public VisitorLoginCallback(LoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(x<ApiResponse<LoginData>> response) {
        // A null response, body or data all take the same failure path with one message.
        if(response != null && response.b != null && response.b.getData() != null) {
            String newToken = response.b.getData().token;
            PreferenceStore.get(fragment.getActivity()).put("mfToken", newToken);
            MF.autoLogin(fragment.getActivity());
        } else {
            MF.loginFailed(304, "Results is null");
        }
    }

    @Override
    public void onFailed(d.b_2<ApiResponse<LoginData>> call, Throwable t) {
        // The throwable's message is not passed on; a fixed text is reported instead.
        MF.loginFailed(304, "Visitor login failure");
    }
}
