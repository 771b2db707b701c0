/*
 * Shows a password-reset form and, when its find button is clicked, sends the trimmed email
 * address to AuthApi.forgotPassword; its back button switches the host MFActivity to page 102.
 * onCreateView looks up the layout by name in the host package and stores the resources and
 * package name. onViewCreated then reuses those two fields to resolve the button and input ids, so
 * the two must run in that order before any click.
 */
package app.ui.login;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.morefun.mfsdk.tools.Crypto;
import com.morefun.mfsdk.view.MFActivity;

import java.util.HashMap;

import app.config.SdkConfig;
import app.network.AuthApi;
import app.network.SimpleCallback;
import app.network.service.ServiceFactory;

public class ForgotPasswordFragment extends Fragment implements View.OnClickListener {
    public String packageName;
    public Resources resources;

    /**
     * Resolved by name in onViewCreated; onClick tells the two buttons apart by comparing the
     * clicked view's id against these.
     */
    public int findPswButtonId;
    public int backButtonId;

    public EditText emailInput;


    @Override
    public void onClick(View v) {
        if(v.getId() == backButtonId) {
            ((MFActivity) getActivity()).showPage(102);
        } else if(v.getId() == findPswButtonId) {
            String email = emailInput.getText().toString().trim();

            SimpleCallback callback = new SimpleCallback() {
            };

            SdkConfig.init();
            HashMap<String, Object> map = new HashMap<>();
            map.put("email", email);
            // The email reaches the server twice: once as a plain argument and once inside the
            // encrypted map under the key "email".
            String json = Crypto.encrypt(map);
            AuthApi authApi = ServiceFactory.instance.create(AuthApi.class);
            authApi.forgotPassword(email, json).a(callback);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.resources = getActivity().getResources();
        this.packageName = getActivity().getPackageName();

        return inflater.inflate(resources.getIdentifier("mf_forgot_password_layout", "layout", packageName), null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        findPswButtonId = resources.getIdentifier("find_psw", "id", packageName);
        backButtonId = resources.getIdentifier("back", "id", packageName);

        emailInput = getView().findViewById(resources.getIdentifier("email", "id", packageName));

        getView().findViewById(backButtonId).setOnClickListener(this);
        getView().findViewById(findPswButtonId).setOnClickListener(this);
    }
}
