/*
 * Dialog click handler with an empty onClick, passed to the alert shown when the server rejects a
 * new filename.
 */
package com.pelterel.cloudstorage.UI.Common

import android.content.DialogInterface

object CheckFilenameInvalidNoOpListener : DialogInterface.OnClickListener {
  override fun onClick(di: DialogInterface, i: Int) {}
}
