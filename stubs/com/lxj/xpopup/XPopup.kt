// Stand-in for the XPopup library (com.lxj.xpopup), which no registry here serves: only the members
// that the app calls.
package com.lxj.xpopup

import android.content.Context

import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.core.ConfirmPopupView
import com.lxj.xpopup.interfaces.OnConfirmListener

object XPopup {
    class Builder(private val context: Context) {
        fun asCustom(popup: BasePopupView): BasePopupView {
            return popup
        }

        fun asConfirm(title: CharSequence, content: CharSequence, listener: OnConfirmListener): BasePopupView {
            return ConfirmPopupView(context, title, content, listener)
        }
    }
}
