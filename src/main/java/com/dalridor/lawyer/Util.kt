/*
 * Encodes a bitmap as PNG bytes, recycling it afterwards when asked, and reads this app's
 * installed version code.
 */
package com.dalridor.lawyer

import android.content.Context
import android.graphics.Bitmap

import java.io.ByteArrayOutputStream

object Util {
    /** The bitmap as PNG bytes, such as a WeChat thumbnail takes. */
    fun bmpToByteArray(bmp: Bitmap, needRecycle: Boolean): ByteArray {
        val output = ByteArrayOutputStream()
        // PNG is lossless, so the encoder ignores the quality of 100.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output)
        if (needRecycle) {
            bmp.recycle()
        }
        return output.toByteArray()
    }

    /** The installed version code of this app. */
    fun packageCode(context: Context): Int {
        return context.packageManager.getPackageInfo(context.packageName, 0).versionCode
    }
}
