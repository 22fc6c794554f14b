/*
 * Builds the home-screen widget for the stored wallet address. updateAppWidget sends a price
 * request and a balance request through one shared Volley queue. Each response callback falls back
 * to values cached in the "DATA" preferences, then calls renderData. renderData reads the address
 * and fiat code from those preferences again, formats the amounts, chooses which of three view
 * groups to show, and attaches a tap action that opens MainActivity. Cached prices are keyed by
 * fiat and network, and balances and the last seen address by widget id.
 */
package com.tornenor.rodwallet

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import android.view.View
import android.widget.RemoteViews

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

import org.json.JSONObject

    /**
     * Only non-null, non-empty values are written, so an empty response never replaces a cached
     * value.
     */
    fun setToPreferences(context: Context, key: String?, message: String?) {
        if (message != null && message.isNotEmpty()) {
            val sharedPreferences = context.getSharedPreferences("DATA", Context.MODE_PRIVATE)
            val edit = sharedPreferences.edit()
            edit.putString(key, message)
            edit.apply()
        }
    }

    /**
     * Each argument is a View visibility constant for, in order, the no-address panel, the address
     * panel and the loading indicator.
     */
    fun setViewsVisibility(
        views: RemoteViews,
        notAddressVisible: Int,
        isAddressVisible: Int,
        loadingDataVisible: Int
    ) {
        views.setViewVisibility(R.id.is_not_address, notAddressVisible)
        views.setViewVisibility(R.id.is_address, isAddressVisible)
        views.setViewVisibility(R.id.loading_data, loadingDataVisible)
    }

    // Both "glz" and "gls" addresses belong to the glz network.
    fun getMainPrefix(address: String): String {
        // Only the first three characters decide. For example, "gls1abc" gives "glz" and "rod9"
        // gives "rod". Anything else, including a string shorter than three characters, gives
        // "umi".
        return when (address.take(3)) {"glz" -> "glz"
        "gls" -> "glz"
        "rod" -> "rod"
        else -> "umi"
        }
    }

    /**
     * Maps a prefix from getMainPrefix to a logo drawable; any unmatched prefix gets the umi logo.
     */
    fun getImage(prefix: String): Int {
        return when (prefix) {
            "rod" -> {
                R.drawable.rod_logo
            }

            "glz" -> {
                R.drawable.glz_logo
            }

            else -> {
                R.drawable.umi_logo
            }
        }
    }

    /**
     * For umi addresses the currency image is shown. For other addresses the image is hidden and
     * the prefix is shown upper-cased as text, for example "GLZ", next to the matching logo.
     */
    fun selectCurrencyVisible(views: RemoteViews, address: String) {
        val currency = getMainPrefix(address)
        if (currency == "umi") {
            views.setViewVisibility(R.id.image_currency, View.VISIBLE)
            views.setViewVisibility(R.id.text_currency, View.GONE)
            views.setImageViewResource(R.id.logo, R.drawable.umi_logo)
        } else {
            views.setViewVisibility(R.id.image_currency, View.GONE)
            views.setViewVisibility(R.id.text_currency, View.VISIBLE)
            views.setTextViewText(R.id.text_currency, currency.uppercase())
            views.setImageViewResource(R.id.logo, getImage(currency))
        }
    }

    /**
     * Known codes get a symbol. Any other non-blank code is shown as the code itself, and null or
     * blank gives an empty string.
     */
    fun getFiatSymbol(fiat: String?): String {
        return when (fiat) {
            "USD" -> "$"
            "RUB" -> "₽"
            "UAH" -> "₴"
            "EUR" -> "€"
            "BTC" -> "₿"
            else -> {
                if (fiat.isNullOrBlank()) {
                    ""
                } else {
                    fiat
                }
            }
        }
    }

    /**
     * Queues an asynchronous GET. On success the body goes to successFunc on Volley's delivery
     * thread. On error only a debug line is logged, so nothing is rendered for that request.
     */
    fun sendRequest(queue: RequestQueue, url: String, successFunc: (String) -> Unit) {
        val stringRequest = StringRequest(Request.Method.GET, url, {
            successFunc(it)
        }, {
            Log.d("SharedStorage", "error")
        })
        queue.add(stringRequest)
    }

    fun renderData(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        layout: Int,
        course: String,
        balance: String
    ) {
        val sym = DecimalFormatSymbols(Locale.US)
        val balanceFormatter = DecimalFormat("#,##0.##", sym)
        val fiatFormatter = DecimalFormat("#,##0.####", sym)
        val btcFormatter = DecimalFormat("#,##0.########", sym)
        // Rounding down keeps a shown amount from exceeding the real one; for example, 1234.5678
        // formats as "1,234.56" with the balance formatter.
        balanceFormatter.roundingMode = RoundingMode.DOWN
        fiatFormatter.roundingMode = RoundingMode.DOWN
        btcFormatter.roundingMode = RoundingMode.DOWN
        val views = RemoteViews(context.packageName, layout)
        val sharedPref = context.getSharedPreferences("DATA", Context.MODE_PRIVATE)
        val address = sharedPref.getString("address", null)
        val fiat = sharedPref.getString("fiat", "USD")
        // Balance is stored in hundredths
        val balanceValue = balance.toDouble() / 100
        // A blank address or the text "null" counts as no address and shows only the no-address
        // panel.
        if (address != null && !address.isBlank() && address != "null") {
            setViewsVisibility(views, View.GONE, View.GONE, View.VISIBLE)
            val fiatSymbol = getFiatSymbol(fiat)
            // BTC prices keep up to eight decimals and other fiats up to four, with the symbol
            // after a space; for example, course "0.5" in USD gives "0.5 $".
            val fiatCourse =
                (if (fiat == "BTC") btcFormatter.format(course.toDouble()) else fiatFormatter.format(course.toDouble())) + " " + fiatSymbol
            val balanceText = balanceFormatter.format(balanceValue)
            var balanceWhole: String
            var balanceDecimals = "00"
            // The formatter drops trailing zeros, so a whole amount has no point and its decimals
            // stay "00". For example, balance "12345" becomes 123.45 and splits into "123" and
            // "45", while "12300" gives "123" and "00".
            if (balanceText.contains(".")) {
                balanceWhole = balanceText.split(".")[0]
                balanceDecimals = balanceText.split(".")[1]
            } else {
                balanceWhole = balanceText
            }
            // The fiat value is the price times the balance in whole units; for example, price 2
            // and balance 123.45 give "246.9 $", shown with a leading "~".
            val fiatBalanceText =
                (if (fiat == "BTC") btcFormatter.format(course.toDouble() * balanceValue)
                else fiatFormatter.format(course.toDouble() * balanceValue)) + " " + fiatSymbol
            selectCurrencyVisible(views, address)
            views.setTextViewText(R.id.balance_before_point, balanceWhole)
            views.setTextViewText(R.id.balance_after_point, balanceDecimals)
            views.setTextViewText(R.id.course, fiatCourse)
            views.setTextViewText(R.id.balance_fiat, "~$fiatBalanceText")
            setViewsVisibility(views, View.GONE, View.VISIBLE, View.GONE)
        } else {
            setViewsVisibility(views, View.VISIBLE, View.GONE, View.GONE)
        }
        val intent = Intent(context, MainActivity::class.java)
        // From API 31 a PendingIntent must declare its mutability, hence FLAG_IMMUTABLE there.
        // With request code 0 and the same intent, all widget instances share one PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val pendingIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_main, pendingIntent)
        } else {
            val pendingIntent = PendingIntent.getActivity(
                context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT
            )
            views.setOnClickPendingIntent(R.id.widget_main, pendingIntent)
        }

        // Replaces the whole layout of this widget instance with the views built above.
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    // Shared by all updates, so its dispatcher threads start once.
    private var requestQueue: RequestQueue? = null

    /**
     * Per-instance entry point. It reads the address, the address last stored for this id and the
     * fiat code, then starts both requests without waiting for either.
     */
    fun updateAppWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        layout: Int
    ) {
        var course: String? = null
        var balance: String? = null
        val sharedPref = context.getSharedPreferences("DATA", Context.MODE_PRIVATE)
        val address = sharedPref.getString("address", null)
        val addressOld = sharedPref.getString("oldAddress$appWidgetId", null)
        val fiat = sharedPref.getString("fiat", "USD")
        // A missing address becomes an empty string, which gives the "umi" prefix.
        val mainPrefix = getMainPrefix(address.orEmpty())
        var pr = mainPrefix
        // Umi prices are cached under "course<fiat>" with no suffix, and other networks with the
        // prefix appended, for example "courseUSDglz".
        if (mainPrefix == "umi") pr = ""
        val queue = requestQueue ?: Volley.newRequestQueue(context).also { requestQueue = it }
        // Endpoints come from JVM system properties, with the shown defaults when unset. The
        // balance URL embeds the address as it stands, so a missing address appears as the text
        // "null".
        val urlExchange = System.getProperty("exchange.url", "https://exchange.example") + "/public-exchange/$mainPrefix-price"
        val urlBalance = System.getProperty("wallet.url", "https://mainnet.wallet.example") + "/api/addresses/$address/account"

        // Both requests run in parallel; whichever finishes renders with the cached or default value of the other.
        sendRequest(queue, urlExchange) {
            var response = it
            // An empty JSON array body is turned into an empty object so JSONObject can parse it
            // and the cache fallback below applies.
            if (response == "[]") {
                response = "{}"
            }
            val jsonObject = JSONObject(response)
            // optString returns "" when the fiat key is absent, which selects the cached or zero
            // price.
            val fiatCourse = jsonObject.optString(fiat)
            if (fiatCourse.isNullOrEmpty()) {
                val c = sharedPref.getString("course$fiat$pr", null)
                course = if (c.isNullOrBlank()) {
                    // The zero default has the same number of decimals as a price in that
                    // currency.
                    if (fiat == "BTC") "0.00000000"
                    else "0.00"
                } else {
                    c
                }
            } else {
                course = fiatCourse
                setToPreferences(context, "course$fiat$pr", fiatCourse)
            }
            // Balance is read as it stands when this callback runs. If the balance request has not
            // answered yet it is null, and zero is used.
            var nb = balance
            if (nb.isNullOrEmpty()) {
                nb = "0.0"
            }
            val nc = course
            if (nc.isNullOrEmpty()) {
                renderData(context, appWidgetManager, appWidgetId, layout, "0.00", nb)
            } else if (balance.isNullOrEmpty()) {
                renderData(context, appWidgetManager, appWidgetId, layout, nc, "0.00")
            } else {
                renderData(context, appWidgetManager, appWidgetId, layout, nc, nb)
            }
        }
        sendRequest(queue, urlBalance) {
            // A missing "data" object or "confirmedBalance" field leads to the cached balance for
            // this widget id.
            val jsonObject = JSONObject(it)
            val data = jsonObject.optJSONObject("data")
            val balanceString = data?.optString("confirmedBalance")
            if (balanceString.isNullOrEmpty()) {
                // The cached balance only applies if the address has not changed
                val b = sharedPref.getString("balance$appWidgetId", null)
                // For example, after a switch to another address, a failed request shows "0.00"
                // rather than the previous wallet's balance.
                balance = if (b.isNullOrBlank() || addressOld != address) {
                    "0.00"
                } else {
                    b
                }
            } else {
                balance = balanceString
                setToPreferences(context, "balance$appWidgetId", balanceString)
                // Records which address the cached balance belongs to, so later fallbacks can tell
                // whether it still applies.
                if (addressOld.isNullOrBlank() || addressOld != address) {
                    setToPreferences(context, "oldAddress$appWidgetId", address)
                }
            }
            val nb = balance
            val nc = course
            // Renders only once a price is known. If the price request is still pending, its
            // callback renders later with this balance.
            if (!nc.isNullOrEmpty() && !nb.isNullOrEmpty()) {
                renderData(context, appWidgetManager, appWidgetId, layout, nc, nb)
            }
        }
    }
