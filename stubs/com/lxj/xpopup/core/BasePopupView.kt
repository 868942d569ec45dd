// Stand-in for the XPopup library's popups (com.lxj.xpopup.core): only what the app calls.
package com.lxj.xpopup.core

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.lxj.xpopup.interfaces.OnConfirmListener

/** Covers the window of its activity, dimming what lies below. */
abstract class BasePopupView(context: Context) : FrameLayout(context) {
    private var initialized = false

    protected open fun initPopupContent() {
    }

    /** May be called from any thread: the popup goes on screen on the main thread. */
    fun show(): BasePopupView {
        Handler(Looper.getMainLooper()).post {
            if (!initialized) {
                initialized = true
                initPopupContent()
            }
            setBackgroundColor(0x80000000.toInt())
            ((context as Activity).window.decorView as ViewGroup).addView(this)
        }
        return this
    }

    /**
     * Removes the view at once; the XPopup library first plays a dismiss animation.
     */
    fun dismiss() {
        (parent as? ViewGroup)?.removeView(this)
    }
}

/** Puts the layout of getImplLayoutId() at the bottom of the screen. */
abstract class BottomPopupView(context: Context) : BasePopupView(context) {
    protected abstract fun getImplLayoutId(): Int

    /**
     * Only places the layout at the bottom; the library's bottom popup can also be dragged down to
     * close.
     */
    override fun initPopupContent() {
        val content = inflate(context, getImplLayoutId(), null)
        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }
}

/** A title, a message, cancel and confirm; both dismiss, and confirm then calls the listener. */
class ConfirmPopupView(context: Context, title: CharSequence, content: CharSequence, listener: OnConfirmListener) : BasePopupView(context) {
    init {
        val box = LinearLayout(context)
        box.orientation = LinearLayout.VERTICAL
        box.setBackgroundColor(0xFFFFFFFF.toInt())
        box.setPadding(48, 48, 48, 48)
        for (text in arrayOf(title, content)) {
            val line = TextView(context)
            line.text = text
            box.addView(line)
        }
        for (confirms in arrayOf(false, true)) {
            val button = Button(context)
            button.text = if (confirms) "确定" else "取消"
            button.setOnClickListener {
                dismiss()
                if (confirms) {
                    listener.onConfirm()
                }
            }
            box.addView(button)
        }
        addView(box, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }
}
