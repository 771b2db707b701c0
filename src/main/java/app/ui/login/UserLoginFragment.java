/*
 * Shows the account and password login form. The login button sends the trimmed account and
 * password to AuthApi.login with a UserLoginCallback bound to this fragment, while back,
 * forgot-password and sign-up switch the host MFActivity to pages 101, 106 and 103. onCreateView
 * keeps the resources and package name that onViewCreated uses to resolve ids by name, find the
 * views and attach this fragment as their click listener.
 */
package app.ui.login;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.morefun.mfsdk.tools.Crypto;
import com.morefun.mfsdk.view.MFActivity;

import java.util.HashMap;

import app.config.ClientIds;
import app.config.SdkConfig;
import app.network.AuthApi;
import app.network.service.ServiceFactory;

public class UserLoginFragment extends Fragment implements View.OnClickListener {
    public Resources resources;
    public String packageName;

    public int loginButtonId;
    public int backButtonId;
    public int signUpButtonId;
    public int forgotPswButtonId;

    public EditText accountInput;
    public EditText passwordInput;

    /**
     * The declared types bind the layout: back and forgot_psw must be TextView-compatible and
     * sign_up and login Button-compatible, or the assignments in onViewCreated fail with a
     * ClassCastException.
     */
    public TextView backView;
    public Button signUpButton;
    public TextView forgotPswView;
    public Button loginButton;

    @Override
    public void onClick(View v) {
        if (v.getId() == backButtonId) {

            ((MFActivity) getActivity()).showPage(101);
        } else if (v.getId() == forgotPswButtonId) {

            ((MFActivity) getActivity()).showPage(106);
        } else if (v.getId() == loginButtonId) {
            // Both fields are trimmed, unlike in SignUpFragment, so surrounding spaces never reach
            // the server.
            String account = accountInput.getText().toString().trim();
            String password = passwordInput.getText().toString().trim();

            UserLoginCallback loginCallback = new UserLoginCallback(UserLoginFragment.this);

            SdkConfig.init();
            HashMap<String, Object> map = new HashMap<>();
            map.put("app_id", ClientIds.appId);
            map.put("account", account);
            map.put("password", password);
            // The encrypted map repeats app_id, account and password, which also go to login as
            // plain arguments; SdkConfig.init() runs before ClientIds.appId is read.
            String json = Crypto.encrypt(map);
            AuthApi authApi = ServiceFactory.instance.create(AuthApi.class);
            authApi.login(ClientIds.appId, account, password, json).a(loginCallback);

        } else if (v.getId() == signUpButtonId) {

            ((MFActivity) getActivity()).showPage(103);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no attached activity no view is made, so onViewCreated is skipped and no listeners
        // are attached.
        if (getActivity() == null) {
            return null;
        }

        this.resources = getActivity().getResources();
        this.packageName = getActivity().getPackageName();

        return inflater.inflate(resources.getIdentifier("mf_user_login_layout", "layout", packageName), null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getView() == null) {
            return;
        }
        // Ids resolve against the host package's resources stored by onCreateView, and onClick
        // compares clicked views against these same ids.
        this.backButtonId = resources.getIdentifier("back", "id", packageName);
        this.signUpButtonId = resources.getIdentifier("sign_up", "id", packageName);
        this.forgotPswButtonId = resources.getIdentifier("forgot_psw", "id", packageName);
        this.loginButtonId = resources.getIdentifier("login", "id", packageName);

        accountInput = getView().findViewById(resources.getIdentifier("account", "id", packageName));
        passwordInput = getView().findViewById(resources.getIdentifier("password", "id", packageName));

        backView = getView().findViewById(backButtonId);
        signUpButton = getView().findViewById(signUpButtonId);
        forgotPswView = getView().findViewById(forgotPswButtonId);
        loginButton = getView().findViewById(loginButtonId);

        backView.setOnClickListener(this);
        signUpButton.setOnClickListener(this);
        forgotPswView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
    }
}
