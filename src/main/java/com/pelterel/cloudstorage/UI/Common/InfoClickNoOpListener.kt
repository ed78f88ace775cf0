/*
 * Dialog click handler with an empty onClick; pressing the button does nothing more.
 */
package com.pelterel.cloudstorage.UI.Common

import android.content.DialogInterface

object InfoClickNoOpListener : DialogInterface.OnClickListener {
  override fun onClick(di: DialogInterface, i: Int) {}
}
