// Stand-in for React Native's ReactNativeHost: it only lists the app's packages.
package com.facebook.react;

import java.util.List;

public abstract class ReactNativeHost {
    protected abstract List<ReactPackage> getPackages();
}
