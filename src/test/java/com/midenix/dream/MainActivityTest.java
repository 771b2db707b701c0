/*
 * Runs MainActivity under Robolectric with its version and level addresses pointed at the
 * AppRule's local server. start() builds the activity, sets its private fields by reflection, sets
 * it up, and waits until the engine has a page URL. The tests then call the engine's registered
 * native interfaces as the page would, and check what they find in sentToPage, the log, the
 * started intents, the toasts and the saved files.
 */
package com.midenix.dream;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Map;

import standin.AppRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.AppRule.await;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final AppRule standIn = new AppRule();

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private EgretNativeAndroid engine;

    @Before
    public void start() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class);
        // The activity is created but not started yet, so its address fields can be pointed at the
        // AppRule's server before setup runs the lifecycle.
        activity = controller.get();
        set("version_url", standIn.url() + "/gongf/version_huanpi.json");
        set("level_url", standIn.url() + "/gongf/level_config.json");
        controller.setup();
        engine = (EgretNativeAndroid) get("nativeAndroid");
        // The page URL arrives after an asynchronous version fetch, so the test waits for it
        // instead of reading it right after setup.
        await(() -> engine.url != null);
    }

    private Object get(String name) throws Exception {
        // Private fields are reached by name, so renaming one in MainActivity makes these helpers
        // throw NoSuchFieldException.
        Field field = MainActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity);
    }

    private void set(String name, Object value) throws Exception {
        Field field = MainActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(activity, value);
    }

    /** Calls a native interface as the page does. */
    private void call(String name, String message) {
        // externalInterfaces maps each registered name to its callback; a name the activity never
        // registered throws NullPointerException here.
        engine.externalInterfaces.get(name).callback(message);
    }

    private String lastSent() {
        // Throws if nothing has been sent to the page yet.
        return engine.sentToPage.get(engine.sentToPage.size() - 1);
    }

    @Test
    public void startsTheEngineWithTheCdnVersion() {
        assertEquals("https://cdn.example/gongf/client_huanpi/1.0.0/index.html", engine.url);
        assertEquals("/sdcard/hongdougame/", engine.config.preloadPath);
        assertEquals(10, engine.externalInterfaces.size());
        assertSame(engine.getRootFrameLayout(), shadowOf(activity).getContentView());
        assertEquals(1, engine.getRootFrameLayout().getChildCount());
        // pause and resume must reach the engine's paused flag.
        controller.pause();
        assertTrue(engine.paused);
        controller.resume();
        assertFalse(engine.paused);
    }

    @Test
    public void versionIsFetchedAgainUntilTheCdnAnswers() throws Exception {
        // Builds a fresh activity whose version fetch goes to port 1 on the local host, where the
        // connection is expected to be refused, so HttpRequest logs under its tag.
        controller = Robolectric.buildActivity(MainActivity.class);
        activity = controller.get();
        set("version_url", "http://127.0.0.1:1/gongf/version_huanpi.json");
        controller.setup();
        engine = (EgretNativeAndroid) get("nativeAndroid");
        await(() -> !ShadowLog.getLogsForTag("HttpRequest").isEmpty());
        // There is no page URL while the fetch keeps failing.
        assertEquals(null, engine.url);
        set("version_url", standIn.url() + "/gongf/version_huanpi.json");
        await(() -> {
            // Each poll moves the main looper five seconds ahead, so a retry posted with a delay
            // gets to run against the address that now answers.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            return engine.url != null;
        });
        assertEquals("https://cdn.example/gongf/client_huanpi/1.0.0/index.html", engine.url);
    }

    @Test
    public void sendToNativeAnswersThePageAndInsertAdOnlyLogs() {
        call("sendToNative", "hi");
        assertEquals("sendToJS:Native get message: >>> hi", lastSent());
        call("showInsertAd", "banner");
        // Still one message, because showInsertAd sends nothing to the page.
        assertEquals(1, engine.sentToPage.size());
    }

    @Test
    public void videoAdWithNoAdLoadedFailsAndLoadsAdMobAgain() throws Exception {
        Object ad = get("admob_rewardAd");
        // The message is ##-separated, and on failure its third and fourth parts, gold and 50, are
        // echoed back.
        call("showVideoAd", "uid##tag##gold##50");
        assertEquals("callMainFunc:AD_VIDEO_FAIL##gold##50", lastSent());
        // A different object in admob_rewardAd shows that a new ad was loaded after the failure.
        assertNotSame(ad, get("admob_rewardAd"));
        call("showVideoAd", "uid##tag##gold##");
        // An empty last part is echoed as it is, which leaves a trailing ##.
        assertEquals("callMainFunc:AD_VIDEO_FAIL##gold##", lastSent());
    }

    @Test
    public void adEventsReachTheSdkServer() throws Exception {
        // mf_report is private, so reflection calls it; adsource 1 must become ad_source abmob.
        Method report = MainActivity.class.getDeclaredMethod("mf_report", String.class);
        report.setAccessible(true);
        set("adsource", 1);
        report.invoke(activity, "adfinish");
        report.invoke(activity, "unknown");
        // Only adfinish reaches the server, as ad_complete; the unknown event sends nothing, so
        // exactly one event is expected.
        await(() -> standIn.server.events.size() == 1);
        Map<String, String> event = standIn.server.events.get(0);
        assertEquals("ad_complete", event.get("event"));
        assertEquals("abmob", event.get("ad_source"));
        assertEquals("encourage", event.get("ad_type"));
    }

    @Test
    public void getImeiSendsTheDeviceId() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The device id comes from the shadow TelephonyManager, after the phone-state permission
        // has been granted.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("35-1234");
        call("getImei", "");
        assertEquals("callMainFunc:GET_IMEI##35-1234", lastSent());
    }

    @Test
    public void afReportSendsFacebookAndAppsFlyerEvents() {
        call("af_report", "tutorial");
        call("af_report", "level_up##12");
        // Both expected log lines end with the event name, and the level_up line leaves out the
        // value 12.
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream()
                .anyMatch(log -> log.msg.equals("单事件上报##tutorial")));
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream()
                .anyMatch(log -> log.msg.equals("多事件上报##level_up")));
    }

    @Test
    public void apkRestartStartsTheAppAgain() {
        call("apk_restart", "");
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The restart intent must carry CLEAR_TOP, alongside the current activity finishing.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void hideNativeViewLeavesTheEngineAlone() {
        call("hideNativeView", "");
        // The root layout drops from the one child seen at start to none.
        assertEquals(0, engine.getRootFrameLayout().getChildCount());
    }

    @Test
    public void changeLevelIsFetchedOnceThenCached() throws Exception {
        set("show_level", null);
        call("getChangeLevel", "");
        await(() -> engine.sentToPage.contains("callMainFunc:CHANGE_LEVEL##5##10"));
        // With the server stopped, a second fetch could not get an answer, so a repeated reply has
        // to come from the cache.
        standIn.server.stop();
        int sent = engine.sentToPage.size();
        call("getChangeLevel", "");
        // Exactly one new message arrives, carrying the same values.
        assertEquals(sent + 1, engine.sentToPage.size());
        assertEquals("callMainFunc:CHANGE_LEVEL##5##10", lastSent());
    }

    @Test
    public void cutScreenSavesAJpegOnceAllowed() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        call("cut_screen", "not a data url");
        // Without the storage permissions, even a bad data URL doesn't produce CUT_FAIL.
        assertFalse(engine.sentToPage.contains("callMainFunc:CUT_FAIL"));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        call("cut_screen", "not a data url");
        assertEquals("callMainFunc:CUT_FAIL", lastSent());
        // A small PNG data URL is accepted and saved.
        call("cut_screen", "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
        assertEquals("callMainFunc:CUT_SUCCESS", lastSent());
        File[] saved = new File(Environment.getExternalStorageDirectory(), "DCIM").listFiles();
        // Exactly one file appears under DCIM, saved as .jpg although the input was PNG.
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg"));
    }

    @Test
    public void backKeyLeavesOnlyOnASecondPress() {
        pressBack();
        // The first press only shows the toast and keeps the activity open.
        assertEquals("再次點擊退出", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        pressBack();
        assertTrue(activity.isFinishing());
    }

    private void pressBack() {
        // Both the down and the up event are dispatched, as a real key press sends them.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
