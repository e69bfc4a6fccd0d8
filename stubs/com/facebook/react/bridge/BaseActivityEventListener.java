// Stand-in for React Native's BaseActivityEventListener (React Native's runtime does not run on a
// JVM): an ActivityEventListener that ignores every event unless overridden.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Intent;

public class BaseActivityEventListener implements ActivityEventListener {

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }
}
