/*
 * Dialog click handler with an empty onClick, taking no action on click.
 */
package com.pelterel.cloudstorage.UI.Common

import android.content.DialogInterface

object RemoveFavouriteFailNoOpListener : DialogInterface.OnClickListener {
  override fun onClick(di: DialogInterface, i: Int) {}
}
