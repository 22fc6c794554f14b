/*
 * Places both widgets, waits until neither shows its loader, then passes the -Daddress and
 * -Dcurrency system properties to setWidgetWallet through the stub bridge, waits again and prints
 * what each widget shows. Unlike RodWalletTest it starts no ApiStandIn and sets no URLs, and it
 * asserts nothing.
 */
package com.tornenor.rodwallet

import android.appwidget.AppWidgetManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.facebook.react.bridge.ReadableMap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Example, not a test (README): starts the app as Android would, places both widgets, hands
 * -Daddress and -Dcurrency to SharedStorage as the JS app would, and prints what each widget shows.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val manager = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
        val bridge = Robolectric.buildActivity(MainActivity::class.java).setup().get().reactActivityDelegate.reactContext
        val widgets = mapOf(
            "UmiWalletWidget" to manager.createWidget(UmiWalletWidget::class.java, R.layout.umi_wallet_widget),
            "SmallUmiWalletWidget" to manager.createWidget(SmallUmiWalletWidget::class.java, R.layout.small_umi_wallet_widget))
        fun visible(widget: Int, id: Int) = manager.getViewFor(widget).findViewById<View>(id)!!.visibility == View.VISIBLE
        // The first render has to finish before the wallet is set, or its output could be mistaken
        // for the wallet's.
        idleUntil { widgets.values.none { visible(it, R.id.loading_data) } }
        // A missing -D flag gives null here, and a null currency makes setWidgetWallet throw
        // NullPointerException, as RodWalletTest's missing-currency test shows.
        bridge.callNativeMethod("SharedStorage", "setWidgetWallet",
            ReadableMap(mapOf("address" to System.getProperty("address"), "currency" to System.getProperty("currency"))))
        // Wait for the panel, then for the second render.
        idleUntil { widgets.values.none { visible(it, R.id.is_not_address) } }
        // About half a second of fixed sleeps and idles, with no condition checked, gives the
        // second render time to land; a slower reply would print the earlier values.
        repeat(50) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        for ((name, widget) in widgets) {
            fun text(id: Int) = manager.getViewFor(widget).findViewById<TextView>(id)!!.text
            // A widget showing neither panel is reported as loading.
            val panel = if (visible(widget, R.id.is_address)) "wallet" else if (visible(widget, R.id.is_not_address)) "no address" else "loading"
            // The network is printed as UMI image when the image view is visible, and otherwise as
            // the network text.
            val network = if (visible(widget, R.id.image_currency)) "UMI image" else text(R.id.text_currency)
            println("$name: panel=$panel balance=${text(R.id.balance_before_point)}.${text(R.id.balance_after_point)} " +
                "course=${text(R.id.course)} fiat=${text(R.id.balance_fiat)} network=$network")
        }
    }
}
