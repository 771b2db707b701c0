/*
 * Stand-in for the Egret native engine (a whole engine that no registry serves): it renders and
 * runs no page. It keeps the URL it is started with, the interfaces that the page can call by
 * name, and what is sent to the page, so that a test can act in the page's place.
 */
package org.egret.egretnativeandroid;

import android.content.Context;
import android.widget.FrameLayout;

import org.egret.runtime.launcherInterface.INativePlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EgretNativeAndroid {
    public static class Config {
        public String preloadPath;
        public boolean showFPS;
        public int fpsLogTime;
        public boolean disableNativeRender;
        public boolean clearCache;
        public long loadingTimeout;
    }

    public final Config config = new Config();
    /** The page's callable interfaces, by name. */
    public final Map<String, INativePlayer.INativeInterface> externalInterfaces = new HashMap<>();
    /** What was sent to the page, as "name:message". */
    public final List<String> sentToPage = new ArrayList<>();
    public String url;
    public boolean paused;

    private final FrameLayout rootFrameLayout;

    public EgretNativeAndroid(Context context) {
        rootFrameLayout = new FrameLayout(context);
    }

    /** The stand-in draws nothing, so any device will do. */
    public boolean checkGlEsVersion() {
        return true;
    }

    public boolean initialize(String url) {
        this.url = url;
        return true;
    }

    public FrameLayout getRootFrameLayout() {
        return rootFrameLayout;
    }

    public void setExternalInterface(String name, INativePlayer.INativeInterface nativeInterface) {
        externalInterfaces.put(name, nativeInterface);
    }

    public synchronized void callExternalInterface(String name, String message) {
        sentToPage.add(name + ":" + message);
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }
}
