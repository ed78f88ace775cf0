/*
 * View click listener that ignores every click and returns at once.
 */
package com.pelterel.cloudstorage.UI.Home

import android.view.View

object OnCreateClickListener : View.OnClickListener {
    override fun onClick(p0: View?) {
        return
    }
}
