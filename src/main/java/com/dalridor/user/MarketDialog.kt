/*
 * Adds one row per market to the layout's ll_market list, with the market's label and its icon at
 * the left; a tap closes the sheet and opens this app's market details page.
 */
package com.dalridor.user

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.LinearLayout
import android.widget.TextView

import com.dalridor.lawyer.AppInfo
import com.dalridor.lawyer.R
import com.lxj.xpopup.core.BottomPopupView

/**
 * Bottom sheet that lists the installed app markets; a tap opens this app's page in that market.
 */
class MarketDialog(context: Context, private val markets: List<AppInfo>) : BottomPopupView(context) {
    override fun getImplLayoutId(): Int {
        return R.layout.dialog_market
    }

    override fun initPopupContent() {
        super.initPopupContent()
        val list = findViewById<LinearLayout>(R.id.ll_market)
        for (market in markets) {
            val item = TextView(context)
            item.text = market.name
            item.setCompoundDrawablesWithIntrinsicBounds(market.icon, null, null, null)
            item.setOnClickListener {
                dismiss()
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.packageName))
                // Restricting the intent to the tapped market's package keeps the system from
                // offering another market or a chooser.
                intent.setPackage(market.packageName)
                context.startActivity(intent)
            }
            list.addView(item)
        }
    }
}
