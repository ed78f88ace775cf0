/*
 * Dialog click handler whose onClick is empty, so the button triggers no action.
 */
package com.pelterel.cloudstorage.UI.Common

import android.content.DialogInterface

object RenameClickNoOpListener : DialogInterface.OnClickListener {
  override fun onClick(di: DialogInterface, i: Int) {}
}
