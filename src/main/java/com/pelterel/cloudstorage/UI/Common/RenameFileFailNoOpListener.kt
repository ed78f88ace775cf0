/*
 * Dialog click handler with an empty onClick, passed to the alert shown when the rename request
 * fails.
 */
package com.pelterel.cloudstorage.UI.Common

import android.content.DialogInterface

object RenameFileFailNoOpListener : DialogInterface.OnClickListener {
  override fun onClick(di: DialogInterface, i: Int) {}
}
