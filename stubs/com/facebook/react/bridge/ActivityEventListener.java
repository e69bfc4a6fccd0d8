// Stand-in for React Native's ActivityEventListener (React Native's runtime does not run on a
// JVM).
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Intent;

/**
 * Lacks onNewIntent, unlike React Native's interface.
 */
public interface ActivityEventListener {

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
