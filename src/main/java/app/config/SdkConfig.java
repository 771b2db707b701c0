package app.config;

import java.util.HashMap;

import com.morefun.mfsdk.tools.Crypto;

import app.model.ApiResponse;
import app.model.LoginData;
import app.network.ApiCallback;
import app.network.AuthApi;
import app.network.service.ServiceFactory;

public class SdkConfig {
    /**
     * The SDK server's address. The system property sdk.server, or a test, points it elsewhere.
     */
    public static String serverUrl = System.getProperty("sdk.server", "https://sdk.example");

    /**
     * Makes ready what a request needs: the services for the server's current address.
     */
    public static void init() {
        if (ServiceFactory.instance == null || !ServiceFactory.instance.baseUrl.equals(serverUrl)) {
            ServiceFactory.instance = new ServiceFactory(serverUrl);
        }
    }

    public static void facebookLogin(String id, String email, String name, ApiCallback<ApiResponse<LoginData>> callback) {
        providerLogin("facebook", id, email, name, callback);
    }

    public static void googleLogin(String id, String email, String name, ApiCallback<ApiResponse<LoginData>> callback) {
        providerLogin("google", id, email, name, callback);
    }

    /**
     * Exchanges the profile of a Facebook or Google account for the SDK's token.
     */
    private static void providerLogin(String provider, String id, String email, String name,
                                      ApiCallback<ApiResponse<LoginData>> callback) {
        init();
        HashMap<String, Object> map = new HashMap<>();
        map.put("app_id", ClientIds.appId);
        map.put("id", id);
        map.put("email", email);
        map.put("name", name);
        String json = Crypto.encrypt(map);
        ServiceFactory.instance.create(AuthApi.class).providerLogin(provider, ClientIds.appId, id, email, name, json)
                .a(callback);
    }
}
