/*
 * Defines a LoadSir loading state from callback_loading. The load_img frame animation starts when
 * the state is attached and stops when it is detached.
 */
package com.brivatra.callback

import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.view.View
import android.widget.ImageView
import com.brivatra.R
import com.kingja.loadsir.callback.Callback

class LoadingCallback : Callback() {
    /**
     * Set in onAttach and read in onDetach, so detaching before any attach throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mAnim: AnimationDrawable

    override fun getSuccessVisible(): Boolean {
        return super.getSuccessVisible()
    }

    override fun onAttach(context: Context, view: View) {
        var imgLoad: ImageView = view.findViewById<ImageView>(R.id.load_img)
        // The cast requires load_img's drawable to be an AnimationDrawable; otherwise it throws
        // ClassCastException.
        mAnim = imgLoad.drawable as AnimationDrawable
        if (!mAnim.isRunning){
            mAnim.start()
        }
        super.onAttach(context, view)
    }

    override fun onReloadEvent(context: Context, view: View): Boolean {
        return true
    }

    override fun onDetach() {
        if (mAnim.isRunning){
            mAnim.stop()
        }
        super.onDetach()
    }

    override fun onCreateView(): Int {
        return R.layout.callback_loading
    }
}
