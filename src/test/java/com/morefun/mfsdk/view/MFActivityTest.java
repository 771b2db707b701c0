/*
 * Drives MFActivity under Robolectric through its login pages, clicking views found by resource
 * name and checking which fragment is shown, while the HTTP server started by AppRule answers the
 * SDK's requests. Every outcome the activity reports to MF.eventListener is appended to heard, so
 * a test reads outcomes in order by index through next and loggedIn, which keep running the main
 * looper until the outcome arrives. Failure paths are reached by stopping that server partway
 * through a test, so that repeating the same action reports a failure code. The last test calls
 * the login API directly to check that a request whose form fields disagree with its encrypted
 * json is refused.
 */
package com.morefun.mfsdk.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.facebook.FacebookActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.morefun.mfsdk.base.MF;
import com.morefun.mfsdk.tools.Crypto;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.config.ClientIds;
import app.config.SdkConfig;
import app.model.ApiResponse;
import app.model.LoginData;
import app.network.ApiCallback;
import app.network.AuthApi;
import app.network.service.ServiceFactory;
import app.storage.PreferenceStore;
import app.ui.login.AgreementFragment;
import app.ui.login.FacebookLoginCallback;
import app.ui.login.FacebookProfileCallback;
import app.ui.login.ForgotPasswordFragment;
import app.ui.login.LoginFragment;
import app.ui.login.SignUpFragment;
import app.ui.login.UserLoginFragment;
import d.b_2;
import d.x;
import standin.AppRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.AppRule.await;

@RunWith(RobolectricTestRunner.class)
public class MFActivityTest {
    /**
     * AppRule starts a new server for each test and points SdkConfig.serverUrl at it, so every
     * test begins with no accounts and no tokens on the server.
     */
    @Rule
    public final AppRule app = new AppRule();

    /** What the game's listener heard: "ok:token" or "failed:code:message". */
    private final List<String> heard = new ArrayList<>();
    private MFActivity activity;

    @Before
    public void start() {
        // The secure setting gets a fixed value before the activity is built, so any code that
        // reads ANDROID_ID sees the same id in every test.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "device-1");
        // The listener is static state on MF, so it is installed before the activity is built and
        // no outcome is missed, and stop clears it so it does not carry over into the next test.
        MF.eventListener = new MF.EventListener() {
            @Override
            public void onLoginSuccess(String token) {
                heard.add("ok:" + token);
            }

            @Override
            public void onLoginFailed(int code, String message) {
                heard.add("failed:" + code + ":" + message);
            }
        };
        activity = Robolectric.buildActivity(MFActivity.class).setup().get();
        // Running the posted tasks lets the first fragment transaction finish, so page() finds the
        // login page as soon as a test starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stop() {
        MF.eventListener = null;
    }

    private Fragment page() {
        // Returns null while no fragment fills the content view.
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private View view(String name) {
        // The id is looked up by name at run time. An unknown name resolves to 0 and gives a null
        // view, so the caller fails with a NullPointerException.
        return page().getView().findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    private void click(String name) {
        view(name).performClick();
        // Idling after the click lets fragment switches and other posted work finish before the
        // test asserts on page().
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * From the tests' use, 102 is the account login page, 103 the sign-up page and 106 the
     * forgot-password page.
     */
    private void open(int page) {
        activity.showPage(page);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void type(String name, String text) {
        ((EditText) view(name)).setText(text);
    }

    /** Waits for the game's listener to hear one more outcome, and returns it. */
    private String next(int before) {
        // before is the number of outcomes already heard, so this returns the outcome at that
        // index rather than the latest one. For example, after one failure, next(1) waits for the
        // second outcome.
        await(() -> heard.size() > before);
        return heard.get(before);
    }

    /** Waits for a login that the listener heard with the saved token, and returns its account. */
    private String loggedIn(int before) {
        String outcome = next(before);
        // The outcome must carry exactly the token saved under mfToken, and the server maps that
        // token back to the account it was issued for. A token the server never issued gives null.
        String token = PreferenceStore.get(activity).getString("mfToken");
        assertEquals("ok:" + token, outcome);
        return app.server.accountOf(token);
    }

    private void signUp(String account, String password, String confirmation, String email) {
        open(103);
        type("account", account);
        type("password", password);
        type("re_password", confirmation);
        type("email", email);
        // Returns without waiting; callers read the outcome through next or loggedIn.
        click("sign_up");
    }

    @Test
    public void loginPageShowsTheVersionAndOpensTheAccountPage() {
        assertEquals("1.0", ((TextView) view("version")).getText().toString());
        click("login_more_fun");
        assertTrue(page() instanceof UserLoginFragment);
    }

    @Test
    public void pagesOpenEachOther() {
        open(102);
        click("back");
        assertTrue(page() instanceof LoginFragment);
        // Each step is a view name to click and the fragment class expected afterwards, so back
        // from the agreement page returns to sign-up, and back from sign-up or forgot-password
        // returns to the account page.
        Object[][] steps = {{"sign_up", SignUpFragment.class}, {"rule", AgreementFragment.class},
                {"back", SignUpFragment.class}, {"back", UserLoginFragment.class},
                {"forgot_psw", ForgotPasswordFragment.class}, {"back", UserLoginFragment.class}};
        open(102);
        for (Object[] step : steps) {
            click((String) step[0]);
            // The clicked name is the assertion message, so a failure shows which step broke.
            assertEquals(step[0].toString(), step[1], page().getClass());
            if (page() instanceof AgreementFragment) {
                // The agreement address is fixed and does not follow SdkConfig.serverUrl, which
                // points at the local server here.
                assertEquals("https://sdk.example/mobile/v1/faq/agreement",
                        shadowOf(((AgreementFragment) page()).webView).getLastLoadedUrl());
            }
        }
    }

    @Test
    public void guestLoginSavesTheTokenOrReports304() {
        click("login_visitor");
        // The server is new for this test, so the first device login is given guest-1.
        assertEquals("guest-1", loggedIn(0));
        assertTrue(activity.isFinishing());

        // With the server down, the same click reports code 304 as the second outcome.
        app.server.stop();
        click("login_visitor");
        assertEquals("failed:304:Visitor login failure", next(1));
    }

    @Test
    public void signUpRefusesDifferentPasswordsThenLogsIn() {
        signUp("ann", "secret", "other", "ann@example.com");
        // The server also answers 1002 for a confirmation that differs, and the message reaches
        // both the listener and a toast.
        assertEquals("failed:1002:passwords differ", next(0));
        assertEquals("passwords differ", ShadowToast.getTextOfLatestToast());

        signUp("ann", "secret", "secret", "ann@example.com");
        // Index 1, because the refused sign-up took index 0.
        assertEquals("ann", loggedIn(1));
        assertTrue(activity.isFinishing());

        app.server.stop();
        signUp("bob", "secret", "secret", "");
        assertTrue(next(2).startsWith("failed:305:"));
    }

    @Test
    public void accountLoginChecksThePassword() throws Exception {
        signUp("ann", "secret", "secret", "ann@example.com");
        // Takes the sign-up outcome so that the login outcomes start at index 1.
        next(0);
        open(102);
        // The spaces around the account and after the password show that input is trimmed before
        // sending: the server compares both exactly, yet the login with "secret " succeeds.
        type("account", " ann ");
        type("password", "wrong");
        click("login");
        assertEquals("failed:1003:wrong account or password", next(1));
        assertEquals("wrong account or password", ShadowToast.getTextOfLatestToast());

        type("password", "secret ");
        click("login");
        assertEquals("ann", loggedIn(2));

        app.server.stop();
        click("login");
        assertTrue(next(3).startsWith("failed:306:"));

        // This server answers 204 with no body. Pointing serverUrl at it makes the login receive
        // nothing to parse, which is reported as code 306 with "Results is null". The next test's
        // AppRule resets serverUrl.
        HttpServer empty = HttpServer.create(new InetSocketAddress(0), 0);
        empty.createContext("/", exchange -> {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        empty.start();
        SdkConfig.serverUrl = "http://127.0.0.1:" + empty.getAddress().getPort();
        click("login");
        assertEquals("failed:306:Results is null", next(4));
        empty.stop(0);
    }

    @Test
    public void forgotPasswordAsksTheServer() {
        signUp("ann", "secret", "secret", "ann@example.com");
        next(0);
        open(106);
        type("email", "ann@example.com");
        click("find_psw");
        // These replies do not reach the listener; they are logged under MF_API as "code message".
        // Waiting for each log entry before the next click keeps the log in request order.
        await(() -> ShadowLog.getLogsForTag("MF_API").size() == 1);
        type("email", "nobody@example.com");
        click("find_psw");
        await(() -> ShadowLog.getLogsForTag("MF_API").size() == 2);
        assertEquals("200 a reset mail was sent to ann@example.com", ShadowLog.getLogsForTag("MF_API").get(0).msg);
        assertEquals("1004 unknown email", ShadowLog.getLogsForTag("MF_API").get(1).msg);
    }

    @Test
    public void facebookLoginExchangesTheProfileForAToken() throws Exception {
        click("login_facebook");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());
        // A cancelled Facebook activity only logs "cancel" under FB_LOGIN and adds nothing to
        // heard, which is why the next login reads index 0.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals("cancel", ShadowLog.getLogsForTag("FB_LOGIN").get(0).msg);

        // Building the callbacks by hand skips the Facebook graph request and feeds a profile
        // straight to the current LoginFragment. The server links id fb-7 as the account
        // facebook:fb-7.
        FacebookProfileCallback profile = new FacebookProfileCallback(new FacebookLoginCallback((LoginFragment) page()));
        profile.onCompleted(new JSONObject("{\"id\":\"fb-7\",\"name\":\"Ann\"}"), null);
        assertEquals("facebook:fb-7", loggedIn(0));

        app.server.stop();
        profile.onCompleted(new JSONObject("{\"id\":\"fb-7\",\"name\":\"Ann\"}"), null);
        assertTrue(next(1).startsWith("failed:307:"));
    }

    @Test
    public void googleLoginExchangesTheAccountForAToken() throws Exception {
        click("login_google");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MFActivity.GOOGLE_SIGN_IN, started.requestCode);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, new Intent());
        // A cancelled Google result with an empty intent reports code 308.
        assertTrue(next(0).startsWith("failed:308:"));

        Intent signedIn = new Intent()
                .putExtra("googleSignInAccount", GoogleSignInAccount.zaa("{\"id\":\"g-5\",\"email\":\"ann@example.com\","
                        + "\"expirationTime\":\"0\",\"grantedScopes\":[],\"obfuscatedIdentifier\":\"g-5\"}"))
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, signedIn);
        // Index 1, because the cancel took index 0. Id g-5 becomes the server account google:g-5.
        assertEquals("google:g-5", loggedIn(1));
    }

    @Test
    public void requestWhoseFieldsDifferFromItsJsonIsRefused() {
        SdkConfig.init();
        // The encrypted map carries password "other" while the form field says "secret", so the
        // server's check that the decrypted json equals the form fields fails. It replies with
        // code 400 and no data.
        HashMap<String, Object> map = new HashMap<>();
        map.put("app_id", ClientIds.appId);
        map.put("account", "ann");
        map.put("password", "other");
        final List<ApiResponse<LoginData>> replies = new ArrayList<>();
        ServiceFactory.instance.create(AuthApi.class).login(ClientIds.appId, "ann", "secret", Crypto.encrypt(map))
                .a(new ApiCallback<ApiResponse<LoginData>>() {
                    @Override
                    public void onSuccess(x<ApiResponse<LoginData>> response) {
                        replies.add(response.b);
                    }

                    @Override
                    public void onFailed(b_2<ApiResponse<LoginData>> call, Throwable t) {
                        throw new AssertionError(t);
                    }
                });
        await(() -> !replies.isEmpty());
        assertEquals(400, replies.get(0).getMessageCode());
        assertEquals(null, replies.get(0).getData());
    }
}
