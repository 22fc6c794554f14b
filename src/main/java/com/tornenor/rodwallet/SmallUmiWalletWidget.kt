/*
 * Redraws home-screen widgets on each update broadcast: every listed widget id goes to
 * updateAppWidget with the small layout, the same routine UmiWalletWidget calls, so the two
 * providers differ only in layout.
 */
package com.tornenor.rodwallet

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

class SmallUmiWalletWidget : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId, R.layout.small_umi_wallet_widget)
        }
    }
}
