/*
 * Builds each game event as string fields, adds the app and device ids, and posts them through
 * EventApi together with their encrypted copy. SimpleCallback only logs the reply.
 */
package com.morefun.mfsdk;

import android.app.Activity;

import com.morefun.mfsdk.enums.ADSource;
import com.morefun.mfsdk.enums.ADType;
import com.morefun.mfsdk.tools.Crypto;

import java.util.Collections;
import java.util.HashMap;

import app.config.ClientIds;
import app.config.SdkConfig;
import app.network.EventApi;
import app.network.SimpleCallback;
import app.network.service.ServiceFactory;

/**
 * Reports the game's events to the SDK server.
 */
public class MFSdk {
    /**
     * Created eagerly, so getInstance always returns the same object.
     */
    private static final MFSdk instance = new MFSdk();

    public static MFSdk getInstance() {
        return instance;
    }

    /**
     * Server and user names are added on top of the fields common to every event.
     */
    public void eventGameLogin(Activity activity, String serverId, String serverName, String userId, String userName) {
        HashMap<String, String> fields = fields("game_login", serverId, userId);
        fields.put("server_name", serverName);
        fields.put("user_name", userName);
        report(activity, fields);
    }

    public void eventTutorialCompletion(Activity activity, String serverId, String userId, String userLevel) {
        HashMap<String, String> fields = fields("tutorial_completion", serverId, userId);
        fields.put("user_level", userLevel);
        report(activity, fields);
    }

    public void eventAdStart(Activity activity, String serverId, String userId, ADSource source, ADType type) {
        report(activity, adFields("ad_start", serverId, userId, source, type));
    }

    public void eventAdComplete(Activity activity, String serverId, String userId, ADSource source, ADType type) {
        report(activity, adFields("ad_complete", serverId, userId, source, type));
    }

    /**
     * Each event carries these three keys: event, server_id and user_id.
     */
    private HashMap<String, String> fields(String event, String serverId, String userId) {
        HashMap<String, String> fields = new HashMap<>();
        fields.put("event", event);
        fields.put("server_id", serverId);
        fields.put("user_id", userId);
        return fields;
    }

    private HashMap<String, String> adFields(String event, String serverId, String userId, ADSource source, ADType type) {
        HashMap<String, String> fields = fields(event, serverId, userId);
        // Enum names are sent as they stand, e.g. ADSource.abmob becomes ad_source abmob.
        fields.put("ad_source", source.name());
        fields.put("ad_type", type.name());
        return fields;
    }

    private void report(Activity activity, HashMap<String, String> fields) {
        // The ids are read again on every report, using the activity as the Context.
        ClientIds.init(activity);
        // Must come before the call below, which needs ServiceFactory.instance to exist for the
        // current serverUrl.
        SdkConfig.init();
        fields.put("app_id", ClientIds.appId);
        fields.put("device_id", ClientIds.deviceId);
        // Drops entries whose value is null, e.g. no user_name field when userName is null; this
        // happens before encryption, so the plain and encrypted copies agree.
        fields.values().removeAll(Collections.singleton(null));
        // The same map supplies both the form fields and the encrypted json.
        ServiceFactory.instance.create(EventApi.class).report(fields, Crypto.encrypt(fields)).a(new SimpleCallback());
    }
}
