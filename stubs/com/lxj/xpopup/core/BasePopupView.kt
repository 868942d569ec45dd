// Stand-in for the XPopup library's popups (com.lxj.xpopup.core): only the members that the app
// calls.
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

/** Shows over the whole window of its activity, dimming what lies below. */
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

    fun dismiss() {
        (parent as? ViewGroup)?.removeView(this)
    }
}

/** Puts the layout of getImplLayoutId() at the bottom of the screen. */
abstract class BottomPopupView(context: Context) : BasePopupView(context) {
    protected open fun getImplLayoutId(): Int {
        return 0
    }

    override fun initPopupContent() {
        val content = inflate(context, getImplLayoutId(), null)
        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }
}

/** A title, a message, and cancel and confirm buttons; both dismiss, confirm then calls the listener. */
class ConfirmPopupView(context: Context, title: CharSequence, content: CharSequence, listener: OnConfirmListener) : BasePopupView(context) {
    init {
        val box = LinearLayout(context)
        box.orientation = LinearLayout.VERTICAL
        box.setBackgroundColor(0xFFFFFFFF.toInt())
        box.setPadding(48, 48, 48, 48)
        for (text in arrayOf(title, content)) {
            val line = TextView(context)
            line.text = text
            line.setTextColor(0xFF333333.toInt())
            box.addView(line)
        }
        val cancel = Button(context)
        cancel.text = "取消"
        cancel.setOnClickListener { dismiss() }
        val confirm = Button(context)
        confirm.text = "确定"
        confirm.setOnClickListener {
            dismiss()
            listener.onConfirm()
        }
        box.addView(cancel)
        box.addView(confirm)
        addView(box, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }
}
