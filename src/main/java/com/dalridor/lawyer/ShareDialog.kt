/*
 * A bottom popup with two share targets that passes the tapped choice to the context it was built
 * with. initPopupContent casts that context to ShareClickListener, so the host must implement it
 * or the cast throws. Each tap dismisses the popup before calling friend or timeline.
 */
package com.dalridor.lawyer

import android.content.Context
import android.widget.LinearLayout

import com.lxj.xpopup.core.BottomPopupView

class ShareDialog(context: Context) : BottomPopupView(context) {
    private var shareClickListener: ShareClickListener? = null
    override fun getImplLayoutId(): Int {
        return R.layout.dialog_share
    }

    override fun initPopupContent() {
        super.initPopupContent()
        if(context !=null){
            shareClickListener = context as ShareClickListener
            findViewById<LinearLayout>(R.id.ll_friend).setOnClickListener {
                dismiss()
                shareClickListener?.friend()
            }
            findViewById<LinearLayout>(R.id.ll_timeline).setOnClickListener {
                dismiss()
                shareClickListener?.timeline()
            }
        }
    }

    interface ShareClickListener {
        fun friend()
        fun timeline()
    }

}
