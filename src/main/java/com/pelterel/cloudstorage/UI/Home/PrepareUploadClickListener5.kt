/*
 * Dialog button listener with an empty body, so a click does nothing.
 */
package com.pelterel.cloudstorage.UI.Home

import android.content.DialogInterface

object PrepareUploadClickListener5 : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface?, p1: Int) {
    }
}
