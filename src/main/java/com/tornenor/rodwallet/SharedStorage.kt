/*
 * Native module that JavaScript calls to store the wallet address and fiat code in the "DATA"
 * preferences, then makes both home-screen widget types refresh from those values. Each refresh is
 * a system update broadcast aimed at a widget provider class.
 */
package com.tornenor.rodwallet

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap

class SharedStorage(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {
    override fun getName(): String {
        return "SharedStorage"
    }
    /**
     * Sends ACTION_APPWIDGET_UPDATE to the widget provider with the ids of every placed instance,
     * so each one reruns its update. It needs a current activity; with none, the !! throws.
     */
    private fun createIntentUmiWalletWidget() {
        val intent = Intent(
            currentActivity!!.applicationContext,
            UmiWalletWidget::class.java
        )
        intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        val ids = AppWidgetManager.getInstance(currentActivity!!.applicationContext)
            .getAppWidgetIds(
                ComponentName(
                    currentActivity!!.applicationContext, UmiWalletWidget::class.java
                )
            )
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
        currentActivity!!.applicationContext.sendBroadcast(intent)
    }

    /**
     * Same broadcast as above, aimed at the small widget provider and its instance ids.
     */
    private fun createIntentSmallUmiWalletWidget() {
        val intent = Intent(
            currentActivity!!.applicationContext,
            SmallUmiWalletWidget::class.java
        )
        intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        val ids = AppWidgetManager.getInstance(currentActivity!!.applicationContext)
            .getAppWidgetIds(
                ComponentName(
                    currentActivity!!.applicationContext, SmallUmiWalletWidget::class.java
                )
            )
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
        currentActivity!!.applicationContext.sendBroadcast(intent)
    }

    /**
     * Takes a map with "address" and "currency" keys and stores them as "address" and "fiat", the
     * keys the widget update code reads. A missing key makes the !! throw before anything is
     * saved.
     */
    @ReactMethod
    fun setWidgetWallet(data: ReadableMap) {
        val sharedPref = context.getSharedPreferences("DATA", Context.MODE_PRIVATE)
        val sharedPrefEditor = sharedPref.edit()
        sharedPrefEditor.putString("address", data.getString("address")!!)
        sharedPrefEditor.putString("fiat", data.getString("currency")!!)
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the widget updates triggered next already see the new values.
        sharedPrefEditor.apply()
        createIntentSmallUmiWalletWidget()
        createIntentUmiWalletWidget()
    }
}
