/*
 * Lets JavaScript show, update and close popups drawn over other apps, and passes the user's
 * answers back to JavaScript as "popup-response" events. Every command becomes an Intent to
 * OverlayService with a "type" extra and optional "key", "data" and "config" extras, sent with
 * startService, and the popup image resource id is added each time. On the first resume the module
 * checks the draw-over-apps permission: it opens the system settings screen if the permission is
 * missing, or starts the service right away if it is present. Answers from the service arrive on
 * the default EventBus, which the module registers with on resume and leaves on destroy. Coming
 * back to the app after any pause closes all popups.
 */
package com.lorbero.externaloverlay;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.lorbero.externaloverlay.events.DriverAction;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RNExternalOverlayModule extends ReactContextBaseJavaModule implements LifecycleEventListener {

    /**
     * Passed with the settings screen request and matched in onActivityResult, so results from
     * other activities never start the service.
     */
    private static final int DRAW_PERMISSION_REQUEST_CODE = 1;
    private final ReactApplicationContext reactContext;
    /**
     * Set on every pause and cleared by the next resume once it has sent CLOSEALL, so it means
     * "paused since the last resume".
     */
    private boolean firstPause = false;
    /**
     * Limits the permission check to the first onHostResume of this module instance.
     */
    private boolean settingsChecked = false;
    RNExternalOverlayModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        // Must be attached at construction so the result of the settings screen opened on the
        // first resume is caught.
        attachActivityEventListener();
        reactContext.addLifecycleEventListener(this);

    }

    private void attachActivityEventListener() {
        reactContext.addActivityEventListener(new BaseActivityEventListener() {
            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                Log.d("RNExternalOverlay", "onActivityResult");
                // The runtime overlay permission and Settings.canDrawOverlays exist only above API
                // 22; on older releases checkDrawOverlayPermission has already started the
                // service.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    // Starts the service only if the user granted the permission; a refusal does
                    // nothing, and settingsChecked keeps the check from being asked again.
                    if (requestCode == DRAW_PERMISSION_REQUEST_CODE && Settings.canDrawOverlays(activity)) {
                        Log.d("RNExternalOverlay", "starting service");
                        startOverlayService();
                    }
                }
            }
        });
    }

    @Override
    public void onHostResume() {
        Log.d("RNExternalOverlay", "onHostResume");
        if(!this.settingsChecked) {
            checkDrawOverlayPermission();
            this.settingsChecked = true;
        }
        // The guard is needed because EventBus throws if the same subscriber registers twice, and
        // resume runs many times.
        if(!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        // Any pause followed by a resume sends CLOSEALL, so popups shown while the app was in the
        // background go away when the user returns.
        if(this.firstPause) {
            sendCommandToService(Defs.OverlayCommandType.CLOSEALL, new Bundle());
            this.firstPause = false;
        }
    }

    @Override
    public void onHostPause() {
        Log.d("RNExternalOverlay", "onHostPause");
        this.firstPause = true;
    }

    @Override
    public void onHostDestroy() {
        Log.d("RNExternalOverlay", "onHostDestroy");
        // Stops the service and leaves the bus; a later resume registers again, but
        // settingsChecked stays true, so the service is not started again from onHostResume.
        stopOverlayService();
        EventBus.getDefault().unregister(this);
    }

    private void checkDrawOverlayPermission() {
        Log.d("RNExternalOverlay", "checkPermission");
        // Above API 22 with no permission, the settings screen is opened; on older releases, or
        // when the permission is already granted, the service starts at once.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && !Settings.canDrawOverlays(reactContext)) {
            Log.d("RNExternalOverlay", "starting settings");
            // The no-argument Handler posts to the looper of the calling thread, here the one
            // running onHostResume, and runs launchSettings 100 ms later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    launchSettings();
                }
            }, 100);
        } else {
            Log.d("RNExternalOverlay", "starting service");
            startOverlayService();
        }
    }

    private void launchSettings() {
        // Repeats the version check so the ACTION_MANAGE_OVERLAY_PERMISSION intent, which exists
        // only from API 23, is never fired on older releases.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return;
        }

        // The "package:" URI opens the permission page for this app's own package instead of the
        // general list.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + reactContext.getPackageName()));
        reactContext.startActivityForResult(intent, DRAW_PERMISSION_REQUEST_CODE, new Bundle());
    }

    private void startOverlayService() {
        Intent serviceIntent = new Intent(reactContext, OverlayService.class);
        startOverlayService(serviceIntent);
    }

    /**
     * Every start, including each command, goes through here, so the image extra is always added;
     * startService on a running service hands the new intent to its onStartCommand.
     */
    private void startOverlayService(Intent serviceIntent) {
        Log.d("RNExternalOverlay", "starting overlay service");
        serviceIntent = attachCommonExtrasToServiceIntent(serviceIntent);
        reactContext.startService(serviceIntent);
    }

    private Intent attachCommonExtrasToServiceIntent(Intent serviceIntent) {
        // getIdentifier looks for a drawable named "popup_image" in the host app and returns 0
        // when there is none.
        int popupImageId = reactContext.getResources().getIdentifier("popup_image", "drawable", reactContext.getPackageName());
        Log.d("RNExternalOverlay", "detected image " + popupImageId);
        serviceIntent.putExtra("popupImageResource", popupImageId);
        return serviceIntent;
    }

    private void stopOverlayService() {
        Intent serviceIntent = new Intent(reactContext, OverlayService.class);
        reactContext.stopService(serviceIntent);
    }

    private void sendCommandToService(Defs.OverlayCommandType type, String key) {
        Intent serviceIntent = new Intent(this.reactContext, OverlayService.class);
        // The enum value is stored as a Serializable extra.
        serviceIntent.putExtra("type", type);
        serviceIntent.putExtra("key", key);
        startOverlayService(serviceIntent);
    }

    /**
     * Used for CLOSEALL, which targets no single popup, so no "key" is put.
     */
    private void sendCommandToService(Defs.OverlayCommandType type, Bundle data) {
        Intent serviceIntent = new Intent(this.reactContext, OverlayService.class);
        serviceIntent.putExtra("type", type);
        serviceIntent.putExtra("data", data);
        startOverlayService(serviceIntent);
    }

    /**
     * Used for OPEN, UPDATE and CLOSE; callers pass empty bundles rather than null for the parts
     * they don't use.
     */
    private void sendCommandToService(Defs.OverlayCommandType type, String key, Bundle data, Bundle config) {
        Intent serviceIntent = new Intent(this.reactContext, OverlayService.class);
        serviceIntent.putExtra("type", type);
        serviceIntent.putExtra("key", key);
        serviceIntent.putExtra("data", data);
        serviceIntent.putExtra("config", config);
        startOverlayService(serviceIntent);
    }

    /**
     * "message" is always copied, and the two optional texts only when present, so the service can
     * tell whether they were given from key presence.
     */
    private Bundle orderMapToBundle(ReadableMap orderMap) {
        Bundle data = new Bundle();
        data.putString("message", orderMap.getString("message"));
        if(orderMap.hasKey("message_bold")) {
            data.putString("message_bold", orderMap.getString("message_bold"));
        }
        if(orderMap.hasKey("message_long")) {
            data.putString("message_long", orderMap.getString("message_long"));
        }
        return data;
    }

    /**
     * Absent coordinates are left out, not defaulted; for example, {x: 10} gives a bundle holding
     * only "x".
     */
    private Bundle configMapToBundle(ReadableMap configMap) {
        Bundle config = new Bundle();
        if(configMap.hasKey("x")) {
            config.putInt("x", configMap.getInt("x"));
        }
        if(configMap.hasKey("y")) {
            config.putInt("y", configMap.getInt("y"));
        }
        return config;
    }

    /**
     * Copies only the flags that were sent, e.g. {confirmed: true} yields a bundle without
     * "rejected".
     */
    private Bundle updateMapToBundle(ReadableMap updateMap) {
        Bundle update = new Bundle();
        if(updateMap.hasKey("confirmed")) {
            update.putBoolean("confirmed", updateMap.getBoolean("confirmed"));
        }
        if(updateMap.hasKey("rejected")) {
            update.putBoolean("rejected", updateMap.getBoolean("rejected"));
        }
        return update;
    }

    /**
     * ThreadMode.MAIN delivers the event on the main thread whatever thread the service posted it
     * from.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDriverAction(DriverAction action) {
        Log.d("RNExternalOverlay", "received event from service within bus");
        WritableMap upstreamData = computeUpstreamData(action);
        // Both branches emit the same event; the foreground check only changes the log line.
        if(isAppOnForeground(this.reactContext)) {
            Log.d("RNExternalOverlay","foreground");
            sendDriverEvent(upstreamData);
        } else {
            Log.d("RNExternalOverlay","not foreground");
            sendDriverEvent(upstreamData);
        }
    }

    /**
     * Builds the JavaScript payload {key, minutes}, e.g. key "a1" with 5 chosen minutes gives
     * {key: "a1", minutes: 5}.
     */
    private WritableMap computeUpstreamData(DriverAction action) {
        WritableMap upstreamData = Arguments.createMap();
        upstreamData.putString("key", action.getKey());
        upstreamData.putInt("minutes", action.getChosenMinutes());
        return upstreamData;
    }

    private void sendDriverEvent(WritableMap upstreamData) {
        Log.d("RNExternalOverlay", "sending event " + upstreamData.getInt("minutes"));
        // JavaScript code listening for "popup-response" on the device event emitter receives the
        // map.
        this.reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("popup-response", upstreamData);
    }

    /**
     * Relaunches the app's launcher activity. A null launch intent leaves className null, so
     * Class.forName throws NullPointerException, which the first catch logs.
     * FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a non-Activity context.
     */
    private void invokeApp(final WritableMap upstreamData) {
        String packageName = this.reactContext.getPackageName();
        Intent launchIntent = this.reactContext.getPackageManager().getLaunchIntentForPackage(packageName);
        String className = null;

        try {
            if(launchIntent!=null) className = launchIntent.getComponent().getClassName();
            Class activity = Class.forName(className);
            Intent intent = new Intent(this.reactContext, activity);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            reactContext.startActivity(intent);
            Log.d("RNExternalOverlay", "STARTING ACTIVITY " + className);
        }
        catch(NullPointerException e){
            Log.e("RNExternalOverlay", "Could not get className in invokeApp", e);
        }
        catch(Exception e) {
            Log.e("RNExternalOverlay", "Class not found for invokeApp", e);
        }
    }

    /**
     * Returns true only when a process whose name equals the package exactly has
     * IMPORTANCE_FOREGROUND; a process named with a suffix such as ":remote" never matches. A null
     * list counts as background.
     */
    private boolean isAppOnForeground(ReactApplicationContext context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    @ReactMethod
    public void showPopup(final String key, ReadableMap orderMap, ReadableMap configMap) {
        // Does nothing while the app is in the foreground, so popups appear only over other apps.
        if(isAppOnForeground(reactContext)) return;
        Bundle data = orderMapToBundle(orderMap);
        Bundle config = configMapToBundle(configMap);
        sendCommandToService(Defs.OverlayCommandType.OPEN, key, data, config);
    }

    @ReactMethod
    public void updatePopup(final String key, ReadableMap updateMap) {
        Bundle data = updateMapToBundle(updateMap);
        // Updates send an empty config bundle; only the confirmed or rejected flags travel in
        // "data".
        sendCommandToService(Defs.OverlayCommandType.UPDATE, key, data, new Bundle());
    }

    @ReactMethod
    public void closePopup(final String key) {
        Log.d("RNExternalOverlay", "closePopup " + key);
        // A zero-second delay, so the CLOSE command carries timeout 0.
        closeDelayedPopup(key, 0);
    }

    @ReactMethod
    public void closeDelayedPopup(final String key, int secs) {
        Log.d("RNExternalOverlay", "closeDelayedPopup " + key + " " + secs);
        Bundle delayedConfig = new Bundle();
        // The delay is sent in milliseconds under "timeout"; the service applies it.
        delayedConfig.putInt("timeout", secs * 1000);
        // For example, closeDelayedPopup(key, 3) sends a CLOSE whose data holds timeout 3000, with
        // an empty config.
        sendCommandToService(Defs.OverlayCommandType.CLOSE, key, delayedConfig, new Bundle());
    }

    @ReactMethod
    public void closeAllPopups() {
        sendCommandToService(Defs.OverlayCommandType.CLOSEALL, new Bundle());
    }

    @ReactMethod
    public void stopService() {
        // Stops the service directly but stays registered on the EventBus, unlike onHostDestroy.
        Intent serviceIntent = new Intent(reactContext, OverlayService.class);
        reactContext.stopService(serviceIntent);
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under this name in NativeModules.
        return "RNExternalOverlay";
    }
}
