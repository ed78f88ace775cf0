/*
 * Keeps a single loading dialog for the whole app. show builds a non-cancellable dialog for the
 * given activity, or reuses the one already built for it, and displays it on the UI thread.
 * dismiss hides it on the UI thread of the activity last passed to show and does nothing before
 * the first show. show casts its argument to BaseActivity.
 */
package com.pelterel.cloudstorage.UI.Common

import android.app.Activity
import android.app.Dialog
import android.view.WindowManager

import com.pelterel.cloudstorage.R

object Loading {

    var busy : Dialog? = null
    /**
     * The activity that owns busy. dismiss posts through its UI thread.
     */
    private var context: BaseActivity? = null

    fun show(c: Activity){
        (c as BaseActivity).runOnUiThread {
            if(busy == null || context != c) {
                // The old activity's dialog is closed, as dismiss no longer reaches it.
                busy?.let { if(it.isShowing) it.dismiss() }
                busy = Dialog(c, R.style.loadingStyle).apply {
                    setContentView(R.layout.item_loading)
                    setCancelable(false)
                }
                context = c
            }

            if(busy!!.isShowing.not()) {
                // Shown without focus first, focus is allowed again once it is on screen
                busy!!.window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
                busy!!.window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

                busy!!.show()

                busy!!.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
            }
        }
    }

    /**
     * Only hides the dialog. busy and context stay set, so the next show for the same activity
     * reuses them.
     */
    fun dismiss(){
        context?.runOnUiThread {
            busy?.let {
                if(it.isShowing) it.dismiss()
            }
        }

    }

}
