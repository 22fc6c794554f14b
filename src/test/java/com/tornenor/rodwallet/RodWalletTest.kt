package com.tornenor.rodwallet

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetManager.ACTION_APPWIDGET_UPDATE
import android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_IDS
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import api.ApiStandIn
import com.facebook.react.bridge.ReadableMap
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Idles the main looper until done(), for about five seconds at most. */
fun idleUntil(done: () -> Boolean) {
    // 500 rounds of one idle plus a 10 ms sleep make the cap; on timeout it returns without
    // failing, which is why awaitText asserts after it.
    for (i in 0 until 500) {
        // Runs the work queued on the main looper first, since widget updates posted there appear
        // in the views only after idling.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        // The pause gives background network threads time to answer before the next idle.
        Thread.sleep(10)
    }
}

@RunWith(RobolectricTestRunner::class)
class RodWalletTest {
    companion object {
        val data: File = File.createTempFile("api", ".properties")

        @BeforeClass
        @JvmStatic
        fun startApi() {
            val url = "http://127.0.0.1:" + ApiStandIn.start(0, data.toPath()).address.port
            System.setProperty("exchange.url", url)
            System.setProperty("wallet.url", url)
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))

    /**
     * Writes the wallet where the widgets read it, the DATA preferences under address and fiat; a
     * null address removes the key, as putString with null does in SharedPreferences.Editor.
     */
    private fun saveWallet(address: String?, fiat: String) =
        app.getSharedPreferences("DATA", 0).edit().putString("address", address).putString("fiat", fiat).apply()

    /**
     * The !! makes a missing view fail at once with NullPointerException instead of a later,
     * vaguer failure.
     */
    private fun view(widget: Int, id: Int) = widgets.getViewFor(widget).findViewById<View>(id)!!

    private fun text(widget: Int, id: Int) = (view(widget, id) as TextView).text.toString()

    /**
     * Polls for up to about five seconds, then asserts, so a timeout fails with the expected and
     * actual text.
     */
    private fun awaitText(widget: Int, id: Int, expected: String) {
        idleUntil { text(widget, id) == expected }
        assertEquals(expected, text(widget, id))
    }

    /**
     * Each call builds a new MainActivity and runs it through create, start and resume, giving a
     * fresh React context that holds SharedStorage.
     */
    private fun bridge() = Robolectric.buildActivity(MainActivity::class.java).setup().get().reactActivityDelegate.reactContext

    @Test
    fun launchInstallsSplashThemeAndStartsUmiwalletWithSharedStorage() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(R.style.BootTheme, activity.themeResId)
        assertEquals("umiwallet", activity.reactActivityDelegate.mainComponentName)
        // Fetching by the name SharedStorage checks that the module registers under that name, the
        // name the JS app and callNativeMethod use.
        assertTrue(activity.reactActivityDelegate.reactContext.getNativeModule("SharedStorage") is SharedStorage)
    }

    @Test
    fun setWidgetWalletSavesWalletAndUpdatesBothWidgets() {
        val bridge = bridge()
        val large = widgets.createWidget(UmiWalletWidget::class.java, R.layout.umi_wallet_widget)
        val small = widgets.createWidget(SmallUmiWalletWidget::class.java, R.layout.small_umi_wallet_widget)
        bridge.callNativeMethod("SharedStorage", "setWidgetWallet", ReadableMap(mapOf("address" to "umi1a", "currency" to "EUR")))
        val prefs = app.getSharedPreferences("DATA", 0)
        // setWidgetWallet stores the map's address and currency under the preference keys address
        // and fiat.
        assertEquals(listOf("umi1a", "EUR"), listOf(prefs.getString("address", null), prefs.getString("fiat", null)))
        // Expects exactly one update broadcast per provider, the small one first, each carrying
        // only its own widget id; both count and order are part of the assertion.
        assertEquals(
            listOf(SmallUmiWalletWidget::class.java.name to listOf(small), UmiWalletWidget::class.java.name to listOf(large)),
            shadowOf(app).broadcastIntents.filter { it.action == ACTION_APPWIDGET_UPDATE }
                .map { it.component!!.className to it.getIntArrayExtra(EXTRA_APPWIDGET_IDS)!!.toList() })
    }

    @Test
    fun setWidgetWalletWithoutCurrencyThrowsAndKeepsTheWallet() {
        val bridge = bridge()
        // This first call stores umi1a, so the later check shows whether the failing call changed
        // anything.
        bridge.callNativeMethod("SharedStorage", "setWidgetWallet", ReadableMap(mapOf("address" to "umi1a", "currency" to "USD")))
        assertThrows(NullPointerException::class.java) {
            // With no currency key the map gives null, and the throw has to happen before the
            // address is written, since it must still read umi1a afterwards.
            bridge.callNativeMethod("SharedStorage", "setWidgetWallet", ReadableMap(mapOf("address" to "rod1b")))
        }
        assertEquals("umi1a", app.getSharedPreferences("DATA", 0).getString("address", null))
    }

    @Test
    fun widgetsShowBalanceAndPriceAndOpenTheApp() {
        // umi.USD=0.5 is the umi price in USD, and umi1a=12345 is a balance in hundredths, that is
        // 123.45.
        data.writeText("umi.USD=0.5\numi1a=12345\n")
        saveWallet("umi1a", "USD")
        val large = widgets.createWidget(UmiWalletWidget::class.java, R.layout.umi_wallet_widget)
        val small = widgets.createWidget(SmallUmiWalletWidget::class.java, R.layout.small_umi_wallet_widget)
        // Right after placement, before any reply, the large widget shows its loading view.
        assertEquals(View.VISIBLE, view(large, R.id.loading_data).visibility)
        // 123.45 × 0.5 = 61.725, shown with a leading ~ and the $ sign.
        awaitText(large, R.id.balance_fiat, "~61.725 $")
        // The balance is split at the point into 123 and 45, and the course shows the unit price
        // with its fiat sign.
        assertEquals(listOf("123", "45", "0.5 $"), listOf(R.id.balance_before_point, R.id.balance_after_point, R.id.course).map { text(large, it) })
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE), listOf(R.id.image_currency, R.id.text_currency, R.id.loading_data).map { view(large, it).visibility })
        awaitText(small, R.id.balance_before_point, "123")
        assertEquals("45", text(small, R.id.balance_after_point))
        // A click on the root view must start MainActivity.
        view(large, R.id.widget_main).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun widgetShowsNetworkTextBitcoinCachedPriceAndNoAddress() {
        // rod1b=2500000 is 25000.00, and 25000.00 × 0.02 = 500, the fiat value awaited below.
        data.writeText("rod.USD=0.02\nrod1b=2500000\numi.BTC=0.00000512\numi1a=12345\n")
        saveWallet("rod1b", "USD")
        val widget = widgets.createWidget(UmiWalletWidget::class.java, R.layout.umi_wallet_widget)
        awaitText(widget, R.id.balance_fiat, "~500 $")
        // For the rod1b wallet the network is shown as the text ROD with the rod logo, in place of
        // the UMI image.
        assertEquals(listOf("ROD", View.GONE), listOf(text(widget, R.id.text_currency), view(widget, R.id.image_currency).visibility))
        assertEquals(R.drawable.rod_logo, shadowOf((view(widget, R.id.logo) as ImageView).drawable).createdFromResId)
        // One explicit update intent for this widget id is reused after each change to the
        // preferences or the file.
        val update = Intent(app, UmiWalletWidget::class.java).setAction(ACTION_APPWIDGET_UPDATE).putExtra(EXTRA_APPWIDGET_IDS, intArrayOf(widget))
        saveWallet("umi1a", "BTC")
        app.sendBroadcast(update)
        // 123.45 × 0.00000512 = 0.000632064, shown as ~0.00063206 ₿ with eight decimals.
        awaitText(widget, R.id.balance_fiat, "~0.00063206 ₿")
        assertEquals("0.00000512 ₿", text(widget, R.id.course))
        data.writeText("umi1a=20000\n")
        app.sendBroadcast(update)
        awaitText(widget, R.id.balance_fiat, "~0.001024 ₿")
        // A null address removes the address key, which must switch the widget to its no-address
        // panel.
        saveWallet(null, "USD")
        app.sendBroadcast(update)
        idleUntil { view(widget, R.id.is_not_address).visibility == View.VISIBLE }
        assertEquals(View.GONE, view(widget, R.id.is_address).visibility)
        // Volley's default RequestQueue starts four NetworkDispatcher threads, so a count of
        // exactly four checks that all these updates share one queue rather than each making its
        // own.
        assertEquals(4, Thread.getAllStackTraces().keys.count { it is com.android.volley.NetworkDispatcher })
    }
}
