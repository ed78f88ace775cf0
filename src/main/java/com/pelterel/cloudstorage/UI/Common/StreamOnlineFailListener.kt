/*
 * Stateless singleton dialog click listener; its onClick takes no action for any button.
 */
package com.pelterel.cloudstorage.UI.Common

import android.content.DialogInterface

internal object StreamOnlineFailListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {

    }
}
