/*
 * Hosts an Egret native game runtime in an Android activity and links it to rewarded video ads,
 * analytics events, a device identifier and screenshot saving. On create, the engine is configured
 * and the game-callable interfaces are registered. A background thread then fetches a version
 * JSON, and once a version arrives, mHandler loads that version's index.html and lays the native
 * overlay on top. A Facebook rewarded video is offered first and an AdMob rewarded ad is the
 * fallback; flag fields switched by java.util.Timer tasks decide when each may load again. Results
 * go back to the game as "##"-joined strings through callMainFunc, and the fields are shared by
 * the UI thread, fetch threads and timer threads.
 */
package com.midenix.dream;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.appsflyer.AppsFlyerLib;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.morefun.mfsdk.MFSdk;
import com.morefun.mfsdk.enums.ADSource;
import com.morefun.mfsdk.enums.ADType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {


    private final String TAG = "MainActivity";

    private String version_url = "https://cdn.example/gongf/version_huanpi.json";
    private String level_url = "https://cdn.example/gongf/level_config.json";
    private RewardedAd admob_rewardAd;
    private String admob_id = "YOUR_ADMOB_REWARDED_AD_UNIT_ID";
    private RewardedVideoAd fb_rewardAd;
    private String fb_id = "YOUR_FB_PLACEMENT_ID";
    /**
     * True from the start of each showVideoAd until setEarlyCloseTask flips it 10 seconds into
     * playback. Both close callbacks read it to choose between CLOSE_AD and a reward.
     */
    private boolean is_earlyclosed = true;
    /**
     * Set by the showVideoAd interface from one game message. Only ad_type and ad_ext are echoed
     * back in the result strings; ad_uid and ad_tag are only stored.
     */
    private String ad_uid = "";
    private String ad_tag = "";
    private String ad_type = "";
    private String ad_ext = "";
    /**
     * Passed as they stand to the MFSdk events in mf_report.
     */
    private String server_id = "";
    private String server_name = "";
    private String user_id = "";
    private String user_name = "";
    private String user_level = "";
    /**
     * Set to 0 before a Facebook ad is reported and 1 before an AdMob one. mf_report maps 1 to
     * ADSource.abmob and any other value, including the initial -1, to ADSource.facebook.
     */
    private int adsource= -1;
    /**
     * Written by the fetch thread before it sends MSG_SUCCESS. mHandler reads it only after
     * receiving that message.
     */
    private String version;
    /**
     * Used as the message code by both mHandler and mLevelHandler. Each handler gets only its own
     * messages, so sharing the value causes no clash.
     */
    private static final int MSG_SUCCESS = 200;
    /**
     * Built with no Looper argument, so it is bound to the thread that constructs the activity,
     * the main thread. The engine is therefore started on the UI thread even though the version
     * comes from a background thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SUCCESS:
                    // For example, a version of "1.2" gives .../client_huanpi/1.2/index.html, so
                    // each release of the game is loaded from its own folder.
                    String path = "https://cdn.example/gongf/client_huanpi/" + version + "/index.html";
                    Log.d(TAG, path);
                    //初始化白鹭引擎
                    if (!nativeAndroid.initialize(path)) {
                        Log.d(TAG, "init fail");
                        return;
                    }
                    // The engine's root frame becomes the screen, and activity_main is inflated
                    // over it. The view is kept in native_view so that hideNativeView can later
                    // remove it.
                    MainActivity.this.setContentView(nativeAndroid.getRootFrameLayout());
                    native_view = View.inflate(MainActivity.this, R.layout.activity_main, null);
                    nativeAndroid.getRootFrameLayout().addView(native_view);
                    break;
            }
        }
    };


    private EgretNativeAndroid nativeAndroid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nativeAndroid = new EgretNativeAndroid(this);

        // Returning here skips interface setup, the version fetch and both ad loads. The activity
        // stays empty apart from the toast.
        if (!nativeAndroid.checkGlEsVersion()) {
            Toast.makeText(this, "This device does not support OpenGL ES 2.0.", Toast.LENGTH_LONG).show();
            return;
        }
        //预加载路径
        nativeAndroid.config.preloadPath = "/sdcard/hongdougame/";
        nativeAndroid.config.showFPS = false;
        nativeAndroid.config.fpsLogTime = 60;
        nativeAndroid.config.disableNativeRender = false;
        nativeAndroid.config.clearCache = false;
        nativeAndroid.config.loadingTimeout = 0;
        // Interfaces are registered before the version fetch, so they are in place by the time the
        // engine can start and the game can call them.
        setExternalInterfaces();
        get_gamever();
        createfbvideo();
        createAndLoadRewardedAd();

    }
    //版本更新
    private void get_gamever() {
        new Thread() {
            public void run() {
                //发送请求，获取游戏的版本信息
                String json = HttpRequest.sendGet(version_url,Math.random()+"");
                try {
                    //获取json数据
                    JSONObject jsonObj = new JSONObject(json);
                    version = jsonObj.getString("version");
                    //通知主线程初始化引擎
                    mHandler.obtainMessage(MSG_SUCCESS).sendToTarget();
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Without a version the engine can't start, so the fetch is tried again 5
                    // seconds later.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            get_gamever();
                        }
                    }, 5000);
                }
            }
        }.start();
    }
    /**
     * Finishes this activity and starts the package's launch intent with CLEAR_TOP, which gives
     * the game a fresh MainActivity and a new engine.
     */
    private void restart() {
        finish();
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }




    private RelativeLayout mExpressContainer;
    /**
     * fb_can_pull is 1 when a Facebook load may start. It is set to 0 while a load runs and set
     * back to 1 when the ad loads or 3 minutes after an error. fb_need_pull set to 1 means the ad
     * object must be rebuilt instead of reloaded. admob_can_pull is 0 after an AdMob load failure
     * until its retry timer runs.
     */
    private int fb_can_pull = 1;
    private int fb_need_pull = 1;
    private int admob_can_pull = 1;
    /**
     * Starts at most one Facebook load at a time. It reloads the existing RewardedVideoAd unless
     * fb_need_pull asks for a new one. Rebuilding destroys the old ad, cancels the reload and
     * recreate timers, arms a new 30-minute recreate timer and attaches the listener that drives
     * rewards and reloads.
     */
    private void createfbvideo() {

        // While a load is pending or blocked after an error, calls from showVideoAd only log here.
        if(fb_can_pull == 0)
        {
            Log.e(TAG, "you cannot pull fbvideo now");
            return;
        }
        fb_can_pull = 0;


        // The reuse branch keeps the listener that was attached when the object was built.
        if(fb_need_pull == 0)
        {
            Log.e(TAG, "Rewarded video ad load again");
            fb_rewardAd.loadAd();
        }
        else
        {
            if (fb_rewardAd != null) {
                fb_rewardAd.destroy();
            }
            fb_rewardAd = new RewardedVideoAd(this, fb_id);
            Log.d(TAG, "Rewarded video ad create");
            //初始化计时器
            if(mFbReloadTimer != null)
            {
                mFbReloadTimer.cancel();
            }
            if(mFbRecreateTimer != null)
            {
                mFbRecreateTimer.cancel();
            }
            mFbRecreateTimer = new Timer();
            setFbRecreateTask();
            fb_need_pull = 0;

            RewardedVideoAdListener rewardedVideoAdListener = new RewardedVideoAdListener() {

                @Override
                public void onError(Ad ad, AdError error) {
                    // Rewarded video ad failed to load
                    mFbRetryTimer = new Timer();
                    setFbRetryTask();
                    Log.e(TAG, "Rewarded video ad failed to load: " + error.getErrorMessage());
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // Rewarded video ad is loaded and ready to be displayed
                    fb_can_pull = 1;
                    Log.d(TAG, "Rewarded video ad is loaded and ready to be displayed!");
                }

                @Override
                public void onAdClicked(Ad ad) {
                    af_report("click_reward");
                    Log.d(TAG, "Rewarded video ad clicked!");
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    Log.d(TAG, "Rewarded video ad impression logged!");
                }

                @Override
                public void onRewardedVideoCompleted() {
                    Log.d(TAG, "Rewarded video completed!");
                }

                @Override
                public void onRewardedVideoClosed() {
                    // Stops the 10-second timer so a pending task cannot flip is_earlyclosed after
                    // the close. For example, a close at 7 seconds sends CLOSE_AD, while a close
                    // at 12 seconds reports adfinish and sends AD_SUCC.
                    mEarlyCloseTimer.cancel();
                    if(is_earlyclosed)
                    {
                        videoClosed();
                    }
                    else
                    {
                        //发送广告统计
                        adsource = 0;
                        mf_report("adfinish");
                        sendReward();
                    }
                    Log.d(TAG, "Rewarded video ad closed!");
                    // Starts the next Facebook load at once, so an ad is ready for the next
                    // request.
                    mFbReloadTimer = new Timer();
                    setFbReloadTask();
                }
            };

            fb_rewardAd.setAdListener(rewardedVideoAdListener);
            fb_rewardAd.loadAd();
        }
    }
    //关闭广告后立即重新拉取fb广告
    private Timer mFbReloadTimer;
    private void setFbReloadTask() {
        // With a delay of 0, the task runs at once on the Timer's own thread, so createfbvideo is
        // posted to the UI thread. Calling cancel from inside the task makes this the timer's last
        // task.
        mFbReloadTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                //停止倒计时
                mFbReloadTimer.cancel();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        createfbvideo();
                    }
                });
            }
        }, 0);
    }
    //30分钟后重新创建fb广告
    private Timer mFbRecreateTimer;
    /**
     * After 30 minutes this only sets fb_need_pull. It starts no load; the next createfbvideo call
     * builds a fresh ad object.
     */
    private void setFbRecreateTask() {
        mFbRecreateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                //停止倒计时
                mFbRecreateTimer.cancel();
                fb_need_pull = 1;
            }
        }, 1800000);
    }
    //admob广告最后激活计时器
    private Timer mAdmobRetryTimer;
    //FB广告最后激活计时器
    private Timer mFbRetryTimer;
    private boolean admob_loaded = false;

    /**
     * Only re-enables loading after 3 minutes. The next load starts when showVideoAd next calls
     * createfbvideo.
     */
    private void setFbRetryTask() {
        //3分钟后允许重新拉取fb广告
        mFbRetryTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                //停止倒计时
                mFbRetryTimer.cancel();
                fb_can_pull = 1;
            }
        }, 180000);
    }

    /**
     * Each permitted call replaces admob_rewardAd with a new RewardedAd and clears admob_loaded
     * until the load callback answers. showVideoAd only shows the AdMob ad once admob_loaded is
     * true.
     */
    public void createAndLoadRewardedAd() {

        if(admob_can_pull == 0)
            return;
        // Create an ad request.
        admob_rewardAd = new RewardedAd(MainActivity.this, admob_id);
        admob_loaded = false;
        RewardedAdLoadCallback rewardedAdLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                admob_can_pull = 1;
                admob_loaded = true;
                Log.d("admob视频加载成功","admob视频加载成功");
            }

            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {
                admob_loaded = false;
                Log.d("admob视频问题","" + errorCode);
                // A failed load blocks further loads until setAdmobRetryTask re-enables them and
                // retries after 60 seconds.
                admob_can_pull = 0;
                mAdmobRetryTimer = new Timer();
                setAdmobRetryTask();

            }
        };
        admob_rewardAd.loadAd(new AdRequest.Builder().build(), rewardedAdLoadCallback);

    }

    /**
     * One minute after a failure, this allows loading again and posts a new load to the UI thread.
     * Repeated failures therefore retry about once a minute.
     */
    private void setAdmobRetryTask() {
        //1分钟后重新拉取admob广告
        mAdmobRetryTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                //停止倒计时
                mAdmobRetryTimer.cancel();
                admob_can_pull = 1;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        createAndLoadRewardedAd();
                    }
                });
            }
        }, 60 * 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        nativeAndroid.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        nativeAndroid.resume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            tap_time += 1;
            // 第一次点击只提示，再次点击交给系统处理
            if (tap_time == 1) {
                mTapTimer = new Timer();
                setTapTask();
                Toast mToast = Toast.makeText(MainActivity.this, "再次點擊退出", Toast.LENGTH_SHORT);
                mToast.setGravity(Gravity.CENTER, 0, 200);
                mToast.show();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private Timer mTapTimer;
    private int tap_time = 0;

    private void setTapTask() {
        //1秒后清零点击次数
        mTapTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                //停止倒计时
                mTapTimer.cancel();
                tap_time = 0;
            }
        }, 1000);
    }


    /**
     * Registers the names the game's script can call on the native side. Most replies go back
     * through callMainFunc as "KEY##..." strings.
     */
    private void setExternalInterfaces() {

        nativeAndroid.setExternalInterface("sendToNative", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                String content = "Native get message: >>> " + message;
                Log.d(TAG, content);
                // Echoes the message back through sendToJS with a prefix.
                nativeAndroid.callExternalInterface("sendToJS", content);
            }
        });
        nativeAndroid.setExternalInterface("showVideoAd", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.d(TAG, "show video ad: " + message);
                // The message must be "uid##tag##type##ext" with four fields. The limit -1 keeps
                // trailing empty fields, so an empty ext is kept as "".
                String[] splits = message.split("##", -1);
                ad_uid = splits[0];
                ad_tag = splits[1];
                ad_type = splits[2];
                ad_ext = splits[3];
                // A message with fewer than four fields throws ArrayIndexOutOfBoundsException
                // while splitting, before any ad is shown.
                showVideoAd();

            }
        });
        nativeAndroid.setExternalInterface("showInsertAd", new INativePlayer.INativeInterface(){
            @Override
            public void callback(String message) {
                // Only logs the message; no interstitial is shown.
                Log.d(TAG, "show insert ad: " + message);
            }
        });
        nativeAndroid.setExternalInterface("getImei", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String s) {
                String imei = getDeviceIdentifier();
                // Replies with "GET_IMEI##" followed by the value from getDeviceIdentifier, which
                // may be empty.
                nativeAndroid.callExternalInterface("callMainFunc", "GET_IMEI##" + imei);

            }
        });
        nativeAndroid.setExternalInterface("af_report", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String s) {
                af_report(s);
            }
        });
        nativeAndroid.setExternalInterface("exit_game", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String s) {
                // Ends the process directly, so onDestroy and its timer cleanup do not run.
                System.exit(0);
            }
        });
        nativeAndroid.setExternalInterface("apk_restart", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String s) {
                restart();
            }
        });
        nativeAndroid.setExternalInterface("hideNativeView", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String s) {
                Log.d(TAG, "hideNativeView");
                // Removes the overlay that mHandler added over the engine view.
                nativeAndroid.getRootFrameLayout().removeView(native_view);
            }
        });
        nativeAndroid.setExternalInterface("getChangeLevel", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                get_change_level();
            }
        });
        nativeAndroid.setExternalInterface("cut_screen", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String s) {
                // The message is an image string with the base64 data after its first comma, as
                // saveScreenshot expects.
                requestSavePermission(s);

            }
        });

    }
    private View native_view;
    /**
     * These are static, so they last for the whole process. A restarted activity reuses them, and
     * the level config is fetched only until both values are positive.
     */
    private static String show_level;
    private static String change_level;
    private void get_change_level() {
        // Integer.parseInt throws NumberFormatException on the calling thread if a cached value is
        // not numeric.
        if(show_level != null && change_level != null && Integer.parseInt(show_level)>0 && Integer.parseInt(change_level)>0)
        {
            //已有配置，直接返回
            nativeAndroid.callExternalInterface("callMainFunc", "CHANGE_LEVEL##" + show_level + "##" + change_level);
            return;
        }

        new Thread() {
            public void run() {

                String json = HttpRequest.sendGet(level_url,Math.random()+"");
                try {
                    //获取json数据
                    JSONObject jsonObj = new JSONObject(json);
                    show_level = jsonObj.getString("show_level");
                    change_level = jsonObj.getString("change_level");
                    // mLevelHandler sends the reply on the main thread. For example, show 5 and
                    // change 10 give "CHANGE_LEVEL##5##10".
                    mLevelHandler.obtainMessage(MSG_SUCCESS).sendToTarget();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }.start();

    }
    /**
     * Sends the level reply from the main thread after the fetch thread stores both values.
     */
    private Handler mLevelHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SUCCESS:
                    Log.d(TAG, "CHANGE_LEVEL##" + show_level + "##" + change_level);
                    nativeAndroid.callExternalInterface("callMainFunc", "CHANGE_LEVEL##" + show_level + "##" + change_level);
                    break;
            }
        }
    };

    /**
     * Accepts "event" or "event##value". The event name always goes to Facebook AppEventsLogger,
     * and it goes to AppsFlyer with no values or with a one-entry map keyed by the event name. For
     * example, "level_up##12" logs "level_up" and tracks {"level_up":"12"}. Fields after the
     * second are ignored, and "x##" splits to a single field.
     */
    private void af_report(String s) {
        Log.d(TAG, "AF事件上报##" + s);
        String[] splits = s.split("##");

        AppEventsLogger logger = AppEventsLogger.newLogger(getApplicationContext());
        logger.logEvent(splits[0]);
        if (splits.length < 2)
        {
            Log.d(TAG, "单事件上报##" + splits[0]);
            AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), splits[0], null);
        }
        else
        {

            Log.d(TAG, "多事件上报##" + splits[0]);
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put(splits[0], splits[1]);
            AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), splits[0], eventValue);
        }
    }
    private void mf_report(String key)
    {
        int event_type;
        // Turns the key into a code. An unknown key returns without sending any event; this class
        // itself passes only "adstart" and "adfinish".
        switch (key)
        {
            case "login":
                event_type = 0;
                break;

            case "newguide":
                event_type = 1;
                break;
            case "adstart":
                event_type = 2;
                break;
            case "adfinish":
                event_type = 3;
                break;
            default:
                return;
        }

        switch (event_type) {
            case 0: // 登陆成功
                MFSdk.getInstance().eventGameLogin(this,server_id,server_name,user_id,user_name);
                break;
            case 1: // 新手引导完成
                MFSdk.getInstance().eventTutorialCompletion(this,server_id,user_id,user_level);
                break;
            case 2: // 广告开始播放
                MFSdk.getInstance().eventAdStart(this,server_id,user_id,adsource==1?ADSource.abmob:ADSource.facebook,ADType.encourage);
                break;
            case 3: // 广告完成播放
                MFSdk.getInstance().eventAdComplete(this,server_id,user_id,adsource==1?ADSource.abmob:ADSource.facebook,ADType.encourage);
                break;
        }
    }
    //获取设备信息
    private String getDeviceIdentifier() {
            Context context = getApplicationContext();
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String _AndroidDeviceID    = "";
            boolean hasPermision = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
            if(hasPermision) {
                if (tm.getDeviceId() != null) {
                    _AndroidDeviceID = tm.getDeviceId();
                } else {
                    _AndroidDeviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                }
            }
            // When the permission is missing, the variable still holds the literal assigned above,
            // so this reference comparison holds and the MAC fallback runs.
            if(_AndroidDeviceID == "")
            {
                try {
                    // Any exception from the MAC lookup is caught here, and the identifier stays
                    // at its earlier value.
                    _AndroidDeviceID = getLocalMac(context).replace(":", "");

                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
            return _AndroidDeviceID;

    }
    /**
     * Builds an uppercase colon-separated MAC address; for example, bytes 0x0A and 0x1B give
     * "0A:1B". It returns "" when neither interface exists or a SocketException occurs. Other
     * exceptions reach the caller.
     */
    private static String getLocalMac(Context context) {
        StringBuffer sb = new StringBuffer();
        try {
            // 获取mac地址
            NetworkInterface netWork = NetworkInterface.getByName("eth1");
            if (netWork == null) {
                netWork = NetworkInterface.getByName("wlan0");
            }
            if (netWork == null) {
                return "";
            }
            byte[] macBytes = netWork.getHardwareAddress();

            for (byte b : macBytes) {
                sb.append(String.format("%02X:", b));
            }

            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
            return sb.toString();
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending timers, the version retry and the Facebook ad hold this activity, so they end
        // with it.
        for (Timer timer : new Timer[]{mFbReloadTimer, mFbRecreateTimer, mAdmobRetryTimer,
                mFbRetryTimer, mEarlyCloseTimer, mTapTimer}) {
            if (timer != null) {
                timer.cancel();
            }
        }
        mHandler.removeCallbacksAndMessages(null);
        if (fb_rewardAd != null) {
            fb_rewardAd.destroy();
        }
    }
    /**
     * Holds the last cut_screen payload so saveScreenshot can still read it after the asynchronous
     * permission answer. A newer request replaces it.
     */
    private String base64 = "";
    /**
     * On Android 6.0 and later, a missing storage permission triggers a request for both
     * permissions and a return. Saving then continues in onRequestPermissionsResult. Earlier
     * versions grant permissions at install time, so the screenshot is saved at once.
     */
    public void requestSavePermission(String img_base64) {
        base64 = img_base64;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] mPermissionList = new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };
            for(int i=0;i<mPermissionList.length;i++){
                if(checkSelfPermission(mPermissionList[i])!= PackageManager.PERMISSION_GRANTED){
                    requestPermissions(mPermissionList,REQUEST_CODE_STORAGE);
                    return;
                }
            }
            saveScreenshot();
        }else {
            saveScreenshot();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode==REQUEST_CODE_STORAGE){
            // Only the first result, the write permission, is checked. If it is denied, nothing is
            // saved and the game gets no reply.
            if(grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED){
                saveScreenshot();
            }
        }
    }

    private static final int REQUEST_CODE_STORAGE = 101;
    /**
     * Takes the text after the first comma and decodes it into a Bitmap. A payload with no comma
     * fails on the index. Undecodable data makes BitmapFactory return null, and getWidth then
     * throws. Both cases land in the catch and send CUT_FAIL.
     */
    private void saveScreenshot() {

        try {
            String imgContent = base64.split(",")[1];
            byte[] bytes = Base64.decode(imgContent, Base64.DEFAULT);
            Bitmap mFullBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            Log.d(TAG, "jpgname" + mFullBitmap.getWidth()+ "");
            saveImageToGallery(mFullBitmap, MainActivity.this);
        } catch (Exception e) {
            nativeAndroid.callExternalInterface("callMainFunc", "CUT_FAIL");
            e.printStackTrace();
        }
    }

    /**
     * Saves as <current millis>.jpg at quality 100. The media scan broadcast is sent for the new
     * file whether or not the write succeeded.
     */
    private void saveImageToGallery(Bitmap bmp, Activity context) {

        // If getDCIM returns "", this becomes a relative path rather than a storage folder.
        File appDir = new File(getDCIM());
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        // Millisecond file names keep each screenshot from overwriting an earlier one.
        String fileName = System.currentTimeMillis() + ".jpg";
        File file = new File(appDir, fileName);
        Log.d(TAG, "jpgname" + fileName);
        Log.d(TAG, "jpgnamepath" + getDCIM());
        try (FileOutputStream fos = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            Log.d(TAG, "saveImageToGallery: 111");
            nativeAndroid.callExternalInterface("callMainFunc", "CUT_SUCCESS");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.d(TAG, "saveImageToGallery: 222");
            nativeAndroid.callExternalInterface("callMainFunc", "CUT_FAIL");
        } catch (IOException e) {
            Log.d(TAG, "saveImageToGallery: 333");
            nativeAndroid.callExternalInterface("callMainFunc", "CUT_FAIL");
            e.printStackTrace();
        }

        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.fromFile(file)));
    }

    /**
     * Prefers an existing lowercase "dcim" folder, then "DCIM", and creates "DCIM" if neither
     * exists. It returns "" when external storage is not mounted or the folder cannot be made.
     */
    private String getDCIM() {
        String dcimPath = "";
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dcimPath = Environment.getExternalStorageDirectory().getPath() + "/dcim/";
        } else {
            return "";
        }
        File fileDir = new File(dcimPath);
        if (fileDir.exists()) {
            return dcimPath;
        }
        dcimPath = Environment.getExternalStorageDirectory().getPath() + "/DCIM/";
        fileDir = new File(dcimPath);
        if (fileDir.exists()) {
            return dcimPath;
        }
        if (fileDir.mkdirs()) {
            return dcimPath;
        } else {
            return "";
        }
    }

    //调用广告
    public void showVideoAd() {
        // Reset before any ad shows, so a close earlier than 10 seconds counts as early for this
        // request.
        is_earlyclosed = true;
        if (admob_rewardAd == null) {
            Log.d("TAG","admob_rewardAd null");
        }
        if (admob_loaded == false) {
            Log.d("TAG", "admob未加载");
        }

        if (fb_rewardAd != null && fb_rewardAd.isAdLoaded()) {
            hideLoading();
            mEarlyCloseTimer = new Timer();
            // The early-close timer starts here, just before the Facebook ad is shown. For AdMob
            // it starts in onRewardedAdOpened instead.
            setEarlyCloseTask();
            //优先展示fb广告
            adsource = 0;
            mf_report("adstart");
            fb_rewardAd.show();
        } else {
            // Guarded by fb_can_pull, so while a load is already pending this only logs.
            createfbvideo();
            if (admob_rewardAd != null && admob_loaded) {
                RewardedAdCallback adCallback = new RewardedAdCallback() {
                    @Override
                    public void onRewardedAdOpened() {
                        hideLoading();
                        Log.d("TAG", "onRewardedAdOpened");
                        adsource = 1;
                        mf_report("adstart");
                        mEarlyCloseTimer = new Timer();
                        setEarlyCloseTask();
                    }

                    @Override
                    public void onRewardedAdClosed() {
                        Log.d("TAG", "onRewardedAdClosed");
                        mEarlyCloseTimer.cancel();
                        if(is_earlyclosed)
                        {
                            videoClosed();
                        }
                        else
                        {
                            //发放奖励//
                            adsource = 1;
                            mf_report("adfinish");
                            sendReward();
                        }
                        // Replaces the shown AdMob ad with a fresh load after each close.
                        createAndLoadRewardedAd();

                    }

                    @Override
                    public void onUserEarnedReward(RewardItem reward) {
                        Log.d("TAG", "onUserEarnedReward");
                    }

                    @Override
                    public void onRewardedAdFailedToShow(int errorCode) {
                        // Reports failure to the game; no new AdMob load starts from this
                        // callback.
                        videoError();
                        Log.d("TAG", "admob fail to show");
                    }
                };
                admob_rewardAd.show(this, adCallback);
            } else {
                if (admob_loaded == false) {
                    Log.d("TAG", "admob>>>未加载");
                }
                createAndLoadRewardedAd();
                videoError();
            }
        }
    }
    //判断提前关闭时间
    private Timer mEarlyCloseTimer;
    /**
     * Ten seconds after an ad starts, this clears is_earlyclosed, so a later close pays the
     * reward. It runs on the timer thread, and both close callbacks cancel the timer first.
     */
    private void setEarlyCloseTask() {
        mEarlyCloseTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                //停止倒计时
                mEarlyCloseTimer.cancel();
                Log.d("TAG", "youcangetnow");
                is_earlyclosed = false;
            }
        }, 10000);
    }
    private void hideLoading()
    {
        // Tells the game to drop its loading indicator once an ad is actually shown.
        nativeAndroid.callExternalInterface("callMainFunc", "HIDE_LOADING");
    }

    private void sendReward()
    {
        // For example, ad_type "gold" with an empty ad_ext gives "AD_SUCC##gold##". The reward is
        // also reported to analytics as the single event "get_reward".
        String ret_text = "AD_SUCC" + "##" + ad_type + "##" + ad_ext;
        Log.e("海外激励视频", ret_text);
        af_report("get_reward");
        nativeAndroid.callExternalInterface("callMainFunc", ret_text);
    }
    private void videoTimeout()
    {
        // Uses the same "KEY##type##ext" layout as the other replies, so the game can match the
        // outcome to its request.
        String ret_text = "AD_TIMEOUT" + "##" + ad_type + "##" + ad_ext;
        Log.e("海外激励视频", ret_text);
        nativeAndroid.callExternalInterface("callMainFunc", ret_text);
    }
    private void videoClosed()
    {
        String ret_text = "CLOSE_AD" + "##" + ad_type + "##" + ad_ext;
        Log.e("海外激励视频", ret_text);
        nativeAndroid.callExternalInterface("callMainFunc", ret_text);
    }
    private void videoError()
    {
        String ret_text = "AD_VIDEO_FAIL" + "##" + ad_type + "##" + ad_ext;
        Log.e("海外激励视频", ret_text);
        nativeAndroid.callExternalInterface("callMainFunc", ret_text);
    }
}
