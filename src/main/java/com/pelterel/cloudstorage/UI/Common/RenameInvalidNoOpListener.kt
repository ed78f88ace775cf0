/*
 * Dialog click handler with an empty onClick, passed to the alert for a name rejected before any
 * request.
 */
package com.pelterel.cloudstorage.UI.Common

import android.content.DialogInterface

object RenameInvalidNoOpListener : DialogInterface.OnClickListener {
  override fun onClick(di: DialogInterface, i: Int) {}
}
