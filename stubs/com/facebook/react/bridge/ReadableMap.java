// Stand-in for React Native's ReadableMap (React Native's runtime does not run on a JVM).
package com.facebook.react.bridge;

public interface ReadableMap {

    boolean hasKey(String name);

    String getString(String name);

    int getInt(String name);

    boolean getBoolean(String name);
}
