/*
 * Dialog click handler whose onClick does nothing when the button is pressed.
 */
package com.pelterel.cloudstorage.UI.Common

import android.content.DialogInterface

object RemoveClickNoOpListener : DialogInterface.OnClickListener {
  override fun onClick(di: DialogInterface, i: Int) {}
}
