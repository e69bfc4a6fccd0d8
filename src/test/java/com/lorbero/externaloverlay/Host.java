package com.lorbero.externaloverlay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.view.WindowManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Plays the parts that React Native and Android play around the module: it builds the React
 * context on an activity, loads the module through its package, registers the JavaScript side's
 * event emitter, and hands every startService and stopService intent the module sends to one
 * OverlayService, since Robolectric only records them.
 */
class Host {

    /**
     * setup() takes the activity through create, start and resume, so it can serve at once as the
     * React host's current activity.
     */
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final Application app = activity.getApplication();
    final ReactApplicationContext context;
    /** Each event that reached JavaScript, as "name key minutes". */
    final List<String> events = new ArrayList<>();
    final RNExternalOverlayModule module;
    ServiceController<OverlayService> service;
    /**
     * Grows with every delivered start intent, as Android gives each onStartCommand a new start
     * id.
     */
    private int startId = 0;

    Host() {
        this(null);
    }

    /** base stands for the host app's own context; null means the application itself. */
    Host(Context base) {
        // The module reads the app's resources through this context, so a wrapped base can supply
        // drawables the app does not have.
        context = new ReactApplicationContext(base == null ? app : base);
        // Loaded the way the host app loads it, through the package; index 0 is its only module.
        module = (RNExternalOverlayModule) new RNExternalOverlayPackage().createNativeModules(context).get(0);
        // Each event's data must be a map with a string key and an int minutes, or the cast or
        // getters here fail.
        context.registerJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class,
                (name, data) -> events.add(name + " " + ((ReadableMap) data).getString("key") + " "
                        + ((ReadableMap) data).getInt("minutes")));
    }

    /** The host with the overlay permission, resumed once, then sent to the background. */
    static Host running() {
        return running(null);
    }

    static Host running(Context base) {
        // Set before the first resume, since that resume decides between starting the service and
        // opening the settings screen.
        ShadowSettings.setCanDrawOverlays(true);
        Host host = new Host(base);
        host.resume();
        host.background();
        return host;
    }

    void resume() {
        context.onHostResume(activity);
        // The first resume may start the service, so its intent is handed over here.
        deliver();
    }

    void pause() {
        context.onHostPause();
    }

    void destroy() {
        context.onHostDestroy();
        // Destroy stops the service, and deliver carries that stop out.
        deliver();
    }

    void background() {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // With no running processes listed, the app counts as not in front, so popups are shown.
        shadowOf(am).setProcesses(Collections.emptyList());
    }

    void foreground() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), 1, null);
        // Only a process of this package with foreground importance makes the overlay hold back
        // new popups.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(process));
    }

    /** Android's part: runs what is due on the main looper, then hands over recorded intents. */
    void deliver() {
        // Idle first, so work posted on the main looper has recorded its intents before they are
        // read.
        ShadowLooper.idleMainLooper();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // All start intents go to one service, created by the first; later ones reach it as
            // further starts.
            if (service == null) {
                service = Robolectric.buildService(OverlayService.class).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        // The loop drains every stop intent; the first destroys the service, any further ones do
        // nothing.
        while (shadowOf(app).getNextStoppedService() != null) {
            if (service != null) {
                service.destroy();
                service = null;
            }
        }
    }

    /** Waits the given milliseconds on the main looper, as time passes on the phone. */
    void idleFor(long millis) {
        // Only tasks due within this window run, so delays can be checked to the millisecond.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static WritableMap map(Object... keysAndValues) {
        WritableMap map = Arguments.createMap();
        // Arguments alternate key and value; an odd count throws. Any value that is neither String
        // nor Integer is cast to Boolean, so another type throws.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String key = (String) keysAndValues[i];
            Object value = keysAndValues[i + 1];
            if (value instanceof String) map.putString(key, (String) value);
            else if (value instanceof Integer) map.putInt(key, (Integer) value);
            else map.putBoolean(key, (Boolean) value);
        }
        return map;
    }

    void show(String key, String message) {
        // An empty config has no x or y, so the window keeps its place.
        module.showPopup(key, map("message", message), map());
        deliver();
    }

    /** The overlay's root view while it is in a window, or null. */
    View overlay() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            // The overlay is the window that holds the popup list; other windows are skipped.
            if (view.findViewById(R.id.popup_rv) != null) return view;
        }
        return null;
    }

    /** The overlay window's own attributes, as the window manager last applied them. */
    WindowManager.LayoutParams window() {
        // Throws a NullPointerException when no overlay is shown.
        return ((ViewRootImpl) overlay().getParent()).mWindowAttributes;
    }

    /** The popup cards the overlay shows, in order; none without an overlay. */
    List<View> popups() {
        List<View> cards = new ArrayList<>();
        View overlay = overlay();
        if (overlay == null) return cards;
        ViewGroup list = overlay.findViewById(R.id.popup_rv);
        for (int i = 0; i < list.getChildCount(); i++) cards.add(list.getChildAt(i));
        return cards;
    }

    View popupView(int popup, int id) {
        // popup is a zero-based card index; an index out of range throws.
        return popups().get(popup).findViewById(id);
    }

    boolean shows(int popup, int id) {
        return popupView(popup, id).getVisibility() == View.VISIBLE;
    }

    void click(int popup, int id) {
        popupView(popup, id).performClick();
        // Delivered afterwards, so intents sent in answer to the tap reach the service.
        deliver();
    }
}
