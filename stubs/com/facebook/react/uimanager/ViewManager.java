// Stand-in for React Native's ViewManager (React Native's runtime does not run on a JVM).
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
