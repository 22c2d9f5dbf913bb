/*
 * Defines the LoadSir empty-content state, inflated from R.layout.callback_empty; the other
 * overrides just call the base Callback.
 */
package com.brivatra.callback

import android.content.Context
import android.view.View
import com.brivatra.R
import com.kingja.loadsir.callback.Callback

class EmptyCallback : Callback() {
    override fun getSuccessVisible(): Boolean {
        return super.getSuccessVisible()
    }

    /**
     * Returning true consumes taps on this view, so the registered reload listener is not invoked.
     */
    override fun onReloadEvent(context: Context, view: View): Boolean {
        return true
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun onCreateView(): Int {
        return R.layout.callback_empty
    }

    override fun onAttach(context: Context?, view: View?) {
        super.onAttach(context, view)
    }
}
