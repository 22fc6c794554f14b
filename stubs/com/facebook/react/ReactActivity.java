// Stand-in for React Native's ReactActivity: the JS runtime can't run on the JVM, so this only
// creates and starts the delegate and makes the activity current while it is resumed.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public abstract class ReactActivity extends Activity {
    private ReactActivityDelegate delegate;

    protected abstract String getMainComponentName();

    protected abstract ReactActivityDelegate createReactActivityDelegate();

    public ReactActivityDelegate getReactActivityDelegate() {
        return delegate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The delegate stays null until onCreate in this stub; React Native's ReactActivity makes
        // it in its constructor.
        delegate = createReactActivityDelegate();
        delegate.onCreate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        delegate.getReactContext().setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        delegate.getReactContext().setCurrentActivity(null);
        super.onPause();
    }
}
