// Stand-in for React Native's DeviceEventManagerModule (React Native's runtime does not run on a
// JVM): only the JavaScript-side emitter interface that native code looks up.
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {

    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
