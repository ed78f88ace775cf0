package com.pelterel.cloudstorage.UI.Home

import android.content.DialogInterface

/**
 * Empty handler: clicking only runs the dialog's default button behaviour.
 */
object FavouriteListFailListener : DialogInterface.OnClickListener {
    override fun onClick(p0: DialogInterface?, p1: Int) {
        return
    }
}
