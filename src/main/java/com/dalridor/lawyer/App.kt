/*
 * Starts the X5 web engine when the process is created, passing callbacks that do nothing on
 * either init event.
 */
package com.dalridor.lawyer

import android.app.Application

import com.tencent.smtt.sdk.QbSdk

class App:Application() {
    override fun onCreate() {
        super.onCreate()
        val callback = object : QbSdk.PreInitCallback {
            override fun onViewInitFinished(isX5Core: Boolean) {
            }

            override fun onCoreInitFinished() {
            }
        }
        QbSdk.initX5Environment(this, callback)
    }
}
