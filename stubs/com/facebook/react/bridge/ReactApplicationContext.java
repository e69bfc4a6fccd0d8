// Stand-in for React Native's ReactApplicationContext (React Native's runtime does not run on a
// JVM): a ContextWrapper that keeps the native modules' listeners, lets the host drive them, and
// hands getJSModule calls to the JavaScript side that the host registered.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactApplicationContext extends ContextWrapper {

    private final List<LifecycleEventListener> lifecycleEventListeners = new CopyOnWriteArrayList<>();
    private final List<ActivityEventListener> activityEventListeners = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, Object> jsModules = new HashMap<>();
    /**
     * Held strongly, whereas React Native holds the current activity weakly.
     */
    private Activity currentActivity;

    public ReactApplicationContext(Context base) {
        super(base);
    }

    /**
     * Unlike React Native, no immediate onHostResume when added while resumed, and a listener
     * added twice runs twice.
     */
    public void addLifecycleEventListener(LifecycleEventListener listener) {
        lifecycleEventListeners.add(listener);
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        activityEventListeners.add(listener);
    }

    /** Starts the activity for result through the current activity; false when there is none. */
    public boolean startActivityForResult(Intent intent, int requestCode, Bundle options) {
        if (currentActivity == null) {
            return false;
        }
        currentActivity.startActivityForResult(intent, requestCode, options);
        return true;
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(jsModules.get(jsInterface));
    }

    /** The host registers the JavaScript side of an interface that native code looks up. */
    public <T> void registerJSModule(Class<T> jsInterface, T jsSide) {
        jsModules.put(jsInterface, jsSide);
    }

    public void onHostResume(Activity activity) {
        currentActivity = activity;
        for (LifecycleEventListener listener : lifecycleEventListeners) {
            listener.onHostResume();
        }
    }

    public void onHostPause() {
        for (LifecycleEventListener listener : lifecycleEventListeners) {
            listener.onHostPause();
        }
    }

    public void onHostDestroy() {
        for (LifecycleEventListener listener : lifecycleEventListeners) {
            listener.onHostDestroy();
        }
        currentActivity = null;
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : activityEventListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }
}
