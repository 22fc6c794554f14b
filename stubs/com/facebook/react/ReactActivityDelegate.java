// Stand-in for React Native's ReactActivityDelegate: it makes the React context and the native
// modules of the application's packages instead of starting the JS app.
package com.facebook.react;

import android.app.Activity;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

public class ReactActivityDelegate {
    private final Activity activity;
    private final String mainComponentName;
    private ReactApplicationContext reactContext;

    public ReactActivityDelegate(Activity activity, String mainComponentName) {
        this.activity = activity;
        this.mainComponentName = mainComponentName;
    }

    public String getMainComponentName() {
        return mainComponentName;
    }

    public ReactApplicationContext getReactContext() {
        return reactContext;
    }

    void onCreate() {
        ReactNativeHost host = ((ReactApplication) activity.getApplication()).getReactNativeHost();
        // Each activity gets its own context here; React Native builds one in the background from
        // the host's shared ReactInstanceManager.
        reactContext = new ReactApplicationContext(activity.getApplication());
        for (ReactPackage reactPackage : host.getPackages()) {
            for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                reactContext.addNativeModule(module);
            }
        }
    }
}
