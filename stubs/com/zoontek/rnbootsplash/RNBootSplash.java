// Stand-in for react-native-bootsplash's RNBootSplash: it only installs the splash theme.
package com.zoontek.rnbootsplash;

import android.app.Activity;

public final class RNBootSplash {
    public static void init(Activity activity, int themeResId) {
        activity.setTheme(themeResId);
    }
}
