package app.ui.login;

import android.widget.Toast;

import com.morefun.mfsdk.base.MF;

import d.x;

import app.network.ApiCallback;
import app.model.ApiResponse;
import app.model.LoginData;
import app.storage.PreferenceStore;

/**
 * Handles the reply to the account and password login from UserLoginFragment.
 */
public class UserLoginCallback extends ApiCallback<ApiResponse<LoginData>> {
    public final UserLoginFragment userLoginFragment;

    public UserLoginCallback(UserLoginFragment userLoginFragment) {
        this.userLoginFragment = userLoginFragment;
    }

    @Override
    public void onSuccess(x<ApiResponse<LoginData>> response) {
        // An empty reply fails with the transport failures' code 306. With no data, the server's
        // message is shown as a toast. It is passed to loginFailed with the server's own code
        // rather than a fixed one.
        if (response.b == null) {
            MF.loginFailed(306, "Results is null");
        } else if (response.b.getData() != null) {
            String newToken = response.b.getData().token;

            PreferenceStore.get(userLoginFragment.getActivity()).put("mfToken", newToken);
            MF.autoLogin(userLoginFragment.getActivity());
        } else {
            String msg = response.b.getMessage();
            Toast.makeText(userLoginFragment.getActivity(), msg, Toast.LENGTH_SHORT).show();
            MF.loginFailed(response.b.getMessageCode(), response.b.getMessage());
        }
    }

    @Override
    public void onFailed(d.b_2<ApiResponse<LoginData>> call, Throwable t) {
        // Transport failures use the fixed code 306.
        MF.loginFailed(306, t.getMessage());
    }
}
