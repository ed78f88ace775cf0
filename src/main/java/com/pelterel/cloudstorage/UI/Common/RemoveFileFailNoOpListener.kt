/*
 * Dialog click handler with an empty onClick, passed to the alert shown when removing a single
 * file fails.
 */
package com.pelterel.cloudstorage.UI.Common

import android.content.DialogInterface

object RemoveFileFailNoOpListener : DialogInterface.OnClickListener {
  override fun onClick(di: DialogInterface, i: Int) {}
}
