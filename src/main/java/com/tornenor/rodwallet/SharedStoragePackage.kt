/*
 * Hands the host exactly one native module, a SharedStorage built on the React context it is
 * given, so each context gets its own instance.
 */
package com.tornenor.rodwallet

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class SharedStoragePackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(SharedStorage(reactContext))
}
