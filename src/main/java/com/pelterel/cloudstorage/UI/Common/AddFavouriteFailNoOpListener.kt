/*
 * Dialog click handler whose onClick does nothing when a button is pressed.
 */
package com.pelterel.cloudstorage.UI.Common

import android.content.DialogInterface

object AddFavouriteFailNoOpListener : DialogInterface.OnClickListener {
  override fun onClick(di: DialogInterface, i: Int) {}
}
