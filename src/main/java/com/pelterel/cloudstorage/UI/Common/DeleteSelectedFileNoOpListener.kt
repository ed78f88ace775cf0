/*
 * Dialog click handler whose onClick is empty, so pressing the button triggers no further action.
 */
package com.pelterel.cloudstorage.UI.Common

import android.content.DialogInterface

object DeleteSelectedFileNoOpListener : DialogInterface.OnClickListener {
  override fun onClick(di: DialogInterface, i: Int) {}
}
