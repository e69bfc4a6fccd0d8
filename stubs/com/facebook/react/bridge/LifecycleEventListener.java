// Stand-in for React Native's LifecycleEventListener (React Native's runtime does not run on a
// JVM).
package com.facebook.react.bridge;

public interface LifecycleEventListener {

    void onHostResume();

    void onHostPause();

    void onHostDestroy();
}
