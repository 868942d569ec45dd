package com.dalridor.lawyer

import android.graphics.drawable.Drawable

/** One app market installed on the device. */
class AppInfo(val packageName: String, val name: String, val icon: Drawable)
