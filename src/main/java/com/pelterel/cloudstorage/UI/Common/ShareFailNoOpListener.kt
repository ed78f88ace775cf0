/*
 * Dialog click handler whose onClick does nothing when the button is pressed.
 */
package com.pelterel.cloudstorage.UI.Common

import android.content.DialogInterface

object ShareFailNoOpListener : DialogInterface.OnClickListener {
  override fun onClick(di: DialogInterface, i: Int) {}
}
