/*
 * Collects account, password, confirmation and email, and sends them to AuthApi.signUp. On a reply
 * with data it stores the returned token and calls MF.autoLogin; other replies and transport
 * failures are reported through MF.loginFailed. The back button switches the host MFActivity to
 * page 102 and the rule button to page 104. onCreateView keeps the resources and package name that
 * onViewCreated uses to resolve the ids and inputs by name, and onClick relies on those ids.
 */
package app.ui.login;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.morefun.mfsdk.base.MF;
import com.morefun.mfsdk.tools.Crypto;
import com.morefun.mfsdk.view.MFActivity;

import d.x;

import java.util.HashMap;

import app.config.ClientIds;
import app.config.SdkConfig;
import app.storage.PreferenceStore;
import app.network.ApiCallback;
import app.network.AuthApi;
import app.network.service.ServiceFactory;
import app.model.ApiResponse;
import app.model.LoginData;

public class SignUpFragment extends Fragment implements View.OnClickListener {
    public Resources resources;
    public String packageName;

    public int backButtonId;
    public int signUpButtonId;
    public int ruleButtonId;
    /**
     * Snapshots of the four inputs, overwritten on every sign-up click and read only while
     * building that click's request.
     */
    public String account;
    public String password;
    public EditText accountInput;
    public EditText passwordInput;
    public EditText rePasswordInput;
    public EditText emailInput;
    public String confirmPassword;
    public String email;

    @Override
    public void onClick(View v) {
        if (v.getId() == backButtonId) {
            ((MFActivity) getActivity()).showPage(102);
        } else if (v.getId() == signUpButtonId) {
            // Inputs are sent as typed, without trimming, and the password and confirmation are
            // not compared here; both go to the server as they are.
            account = accountInput.getText().toString();
            password = passwordInput.getText().toString();
            confirmPassword = rePasswordInput.getText().toString();
            email = emailInput.getText().toString();

            ApiCallback<ApiResponse<LoginData>> apiCallback = new ApiCallback<ApiResponse<LoginData>>() {
                @Override
                public void onSuccess(x<ApiResponse<LoginData>> response) {
                    // An empty reply fails with 305. With no data, the server's message is toasted
                    // and passed on with the server's own code. Transport failures below use the
                    // fixed code 305.
                    if (response.b == null) {
                        MF.loginFailed(305, "Results is null");
                    } else if (response.b.getData() != null) {
                        String newToken = response.b.getData().token;
                        // The token is written under the key "mfToken" through PreferenceStore
                        // before MF.autoLogin is called with the activity.
                        PreferenceStore.get(getActivity()).put("mfToken", newToken);
                        MF.autoLogin(getActivity());
                    } else {
                        String msg = response.b.getMessage();
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                        MF.loginFailed(response.b.getMessageCode(), response.b.getMessage());
                    }
                }

                @Override
                public void onFailed(d.b_2<ApiResponse<LoginData>> call, Throwable t) {
                    MF.loginFailed(305, t.getMessage());
                }
            };

            SdkConfig.init();
            // SdkConfig.init() is called before the three ClientIds values are copied into locals,
            // which then feed both the encrypted map and the plain arguments.
            String appId = ClientIds.appId;
            String deviceId = ClientIds.deviceId;
            String uaid = ClientIds.uaid;

            HashMap<String, Object> map = new HashMap<>();
            map.put("app_id", appId);
            map.put("account", account);
            map.put("password", password);
            map.put("confirm_password", confirmPassword);
            map.put("email", email);
            map.put("device_id", deviceId);
            map.put("uaid", uaid);
            // The encrypted map holds the same seven values that go to signUp as plain arguments,
            // keyed as app_id, confirm_password, device_id and so on.
            String json = Crypto.encrypt(map);
            AuthApi authApi = ServiceFactory.instance.create(AuthApi.class);
            authApi.signUp(appId, account, password, confirmPassword, email, deviceId, uaid, json)
                        .a(apiCallback);
        } else if (v.getId() == ruleButtonId) {
            ((MFActivity) getActivity()).showPage(104);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.resources = getActivity().getResources();
        this.packageName = getActivity().getPackageName();

        return inflater.inflate(resources.getIdentifier("mf_sign_up_layout", "layout", packageName), null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Ids are resolved by name in the host package, using the resources stored by
        // onCreateView. getIdentifier gives 0 for a name the package lacks, so the layout must
        // define back, sign_up, rule, account, password, re_password and email.
        this.backButtonId = resources.getIdentifier("back", "id", packageName);
        this.signUpButtonId = resources.getIdentifier("sign_up", "id", packageName);
        this.ruleButtonId = resources.getIdentifier("rule", "id", packageName);

        accountInput = getView().findViewById(resources.getIdentifier("account", "id", packageName));
        passwordInput = getView().findViewById(resources.getIdentifier("password", "id", packageName));
        rePasswordInput = getView().findViewById(resources.getIdentifier("re_password", "id", packageName));
        emailInput = getView().findViewById(resources.getIdentifier("email", "id", packageName));

        getView().findViewById(backButtonId).setOnClickListener(this);
        getView().findViewById(signUpButtonId).setOnClickListener(this);
        getView().findViewById(ruleButtonId).setOnClickListener(this);
    }
}
