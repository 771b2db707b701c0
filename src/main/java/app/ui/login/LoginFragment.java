/*
 * Offers the entry choices of the login screen: Google and Facebook sign-in, a visitor login sent
 * straight to AuthApi, and a button that switches the host MFActivity to page 102. onCreateView
 * resolves the layout by name in the host package and keeps the resources and package name that
 * onViewCreated needs to find the buttons and fill the version label. onClick routes each click by
 * comparing the view id with the ids stored there. The Facebook flow also depends on the
 * CallbackManager created in onViewCreated.
 */
package app.ui.login;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.morefun.mfsdk.tools.Crypto;
import com.morefun.mfsdk.view.MFActivity;

import java.util.Arrays;
import java.util.HashMap;

import app.config.ClientIds;
import app.config.SdkConfig;
import app.network.AuthApi;
import app.network.service.ServiceFactory;

/**
 * 登录界面
 */
public class LoginFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = LoginFragment.class.getSimpleName();

    public Resources resources;
    public String packageName;
    /**
     * Created once per view in onViewCreated; every Facebook click registers its callback against
     * this same manager.
     */
    public CallbackManager callbackManager;

    public int googleButtonId;
    public int facebookButtonId;
    public int versionId;
    public int visitorButtonId;
    public int moreFunButtonId;

    @Override
    public void onClick(View v) {
        if(v.getId() == googleButtonId) {
            // startActivityForResult is called on the activity, so the result comes back to the
            // activity under GOOGLE_SIGN_IN, not to this fragment.
            Intent signInIntent = ((MFActivity) getActivity()).googleSignInClient.getSignInIntent();
            getActivity().startActivityForResult(signInIntent, MFActivity.GOOGLE_SIGN_IN);
        } else if(v.getId() == facebookButtonId) {
            // Logging out first clears any Facebook session left from an earlier attempt, so each
            // click starts a fresh login asking for the public_profile and email permissions.
            LoginManager.getInstance().logOut();
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookLoginCallback(LoginFragment.this));
            LoginManager.getInstance().logInWithReadPermissions(getActivity(), Arrays.asList("public_profile", "email"));
        } else if(v.getId() == moreFunButtonId) {
            ((MFActivity) getActivity()).showPage(102);
        } else if(v.getId() == visitorButtonId) {
            // The visitor request sends app_id, device_id and uaid both as plain arguments and
            // inside the encrypted map; SdkConfig.init() runs before ClientIds is read.
            VisitorLoginCallback callback = new VisitorLoginCallback(LoginFragment.this);

            SdkConfig.init();

            HashMap<String, Object> map = new HashMap<>();
            map.put("app_id", ClientIds.appId);
            map.put("device_id", ClientIds.deviceId);
            map.put("uaid", ClientIds.uaid);
            String json = Crypto.encrypt(map);
            AuthApi authApi = ServiceFactory.instance.create(AuthApi.class);
            authApi.visitorLogin(ClientIds.appId, ClientIds.deviceId, ClientIds.uaid, json)
                    .a(callback);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without an attached activity there are no resources to resolve the layout, so no view is
        // made and onViewCreated is not called for this fragment.
        if(getActivity()==null) {
            return null;
        }

        this.resources = getActivity().getResources();
        this.packageName = getActivity().getPackageName();

        return inflater.inflate(resources.getIdentifier("mf_login_layout", "layout", packageName), null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(getView()==null){
            return;
        }
        callbackManager = CallbackManager.Factory.create();
        this.googleButtonId = resources.getIdentifier("login_google", "id", packageName);
        this.facebookButtonId = resources.getIdentifier("login_facebook", "id", packageName);
        this.moreFunButtonId = resources.getIdentifier("login_more_fun", "id", packageName);
        this.visitorButtonId = resources.getIdentifier("login_visitor", "id", packageName);
        versionId = resources.getIdentifier("version", "id", packageName);

        ((TextView) getView().findViewById(versionId)).setText("1.0");
        Log.e("SDK","SDK VERSION:" + "1.0");

        getView().findViewById(googleButtonId).setOnClickListener(this);
        getView().findViewById(facebookButtonId).setOnClickListener(this);
        getView().findViewById(moreFunButtonId).setOnClickListener(this);
        getView().findViewById(visitorButtonId).setOnClickListener(this);
    }
}
