// Stand-in for React Native's ReactApplicationContext: it holds the native modules and the current
// activity, and stands for the bridge through which the JS app calls a module's @ReactMethod.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class ReactApplicationContext extends ContextWrapper {
    private final Map<String, NativeModule> nativeModules = new HashMap<>();
    private Activity currentActivity;

    public ReactApplicationContext(Context base) {
        super(base);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public void addNativeModule(NativeModule module) {
        // A module with the same name silently replaces the old one; React Native throws unless
        // overriding is allowed.
        nativeModules.put(module.getName(), module);
    }

    public NativeModule getNativeModule(String name) {
        return nativeModules.get(name);
    }

    /** Calls the @ReactMethod methodName of the module moduleName, as the JS app does. */
    public void callNativeMethod(String moduleName, String methodName, ReadableMap argument) throws Throwable {
        NativeModule module = nativeModules.get(moduleName);
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(ReactMethod.class)) {
                try {
                    // Runs at once on the calling thread here; React Native queues such calls on
                    // its native modules thread.
                    method.invoke(module, argument);
                    return;
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(moduleName + "." + methodName);
    }
}
