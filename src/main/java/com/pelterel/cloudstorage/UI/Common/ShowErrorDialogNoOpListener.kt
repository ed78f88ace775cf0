/*
 * Dialog click handler with an empty onClick, taking no action when pressed.
 */
package com.pelterel.cloudstorage.UI.Common

import android.content.DialogInterface

object ShowErrorDialogNoOpListener : DialogInterface.OnClickListener {
  override fun onClick(di: DialogInterface, i: Int) {}
}
