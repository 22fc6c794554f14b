/*
 * Supplies React Native with a single host, kept for the application's whole life, whose only
 * package is SharedStoragePackage, so every React context built from that host gets the
 * SharedStorage module.
 */
package com.tornenor.rodwallet

import android.app.Application

import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage

class MainApplication : Application(), ReactApplication {
    private val host = object : ReactNativeHost() {
        override fun getPackages(): List<ReactPackage> = listOf(SharedStoragePackage())
    }

    override fun getReactNativeHost(): ReactNativeHost = host
}
