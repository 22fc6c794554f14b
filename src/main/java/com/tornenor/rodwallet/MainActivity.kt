/*
 * Hosts the React Native app: it applies the boot splash theme before the activity is created,
 * then renders the JavaScript component registered as "umiwallet", with Fabric following the
 * default new-architecture flag.
 */
package com.tornenor.rodwallet

import android.os.Bundle

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.zoontek.rnbootsplash.RNBootSplash

class MainActivity : ReactActivity() {
    override fun onCreate(savedInstanceState: Bundle?)
    {
        RNBootSplash.init(this, R.style.BootTheme)
        // Saved state is passed as null, so the activity is always created fresh.
        super.onCreate(null)
    }

    override fun getMainComponentName(): String = "umiwallet"
    override fun createReactActivityDelegate(): ReactActivityDelegate =
        DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled)
}
