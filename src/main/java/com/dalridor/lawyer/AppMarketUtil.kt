package com.dalridor.lawyer

import android.content.Context
import android.content.Intent
import android.net.Uri

object AppMarketUtil {
    /** Package names of the installed apps that can open this app's market page. */
    fun getInstallAppMarkets(context: Context): List<String> {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.packageName))
        // One app may list several matching activities, so a package can repeat here;
        // getFilterInstallMarkets drops the repeats.
        return context.packageManager.queryIntentActivities(intent, 0).map { it.activityInfo.packageName }
    }

    /** Each market package once, with its name and icon. */
    fun getFilterInstallMarkets(context: Context, packages: List<String>): List<AppInfo> {
        val pm = context.packageManager
        return packages.distinct().map {
            val info = pm.getApplicationInfo(it, 0)
            AppInfo(it, pm.getApplicationLabel(info).toString(), pm.getApplicationIcon(info))
        }
    }
}
