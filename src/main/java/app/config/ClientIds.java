package app.config;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

import app.storage.PreferenceStore;

/**
 * The ids that every request carries: the app's id (string resource mf_app_id), the device's
 * id, and an id made once for this installation (uaid).
 */
public class ClientIds {
    public static String appId;
    public static String deviceId;
    public static String uaid;

    public static void init(Context context) {
        appId = context.getString(context.getResources().getIdentifier("mf_app_id", "string", context.getPackageName()));
        deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        PreferenceStore store = PreferenceStore.get(context);
        uaid = store.getString("uaid");
        if (uaid == null) {
            uaid = UUID.randomUUID().toString();
            store.put("uaid", uaid);
        }
    }
}
