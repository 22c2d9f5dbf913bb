/*
 * Defines a module-internal LoadSir state that uses the same callback_error layout as
 * ErrorCallback; the other overrides defer to Callback.
 */
package com.brivatra.callback

import android.content.Context
import android.view.View
import com.brivatra.R
import com.kingja.loadsir.callback.Callback

internal class ErrorFallbackCallback : Callback() {
    override fun getSuccessVisible(): Boolean {
        return super.getSuccessVisible()
    }

    /**
     * Returning true consumes the reload tap instead of handing it to the reload listener.
     */
    override fun onReloadEvent(context: Context, view: View): Boolean {
        return true
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun onCreateView(): Int {
        return R.layout.callback_error
    }

    override fun onAttach(context: Context?, view: View?){
        super.onAttach(context, view)
    }
}
