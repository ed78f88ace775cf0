/*
 * Deletes one file when a dialog button is clicked. It turns the loading indicator on and sends
 * removeFile; RemoveFileCallback refreshes the view afterwards and turns the indicator off.
 */
package com.pelterel.cloudstorage.UI.Common

import android.content.DialogInterface
import com.pelterel.cloudstorage.ApiManager.ApiModel.FileItem
import com.pelterel.cloudstorage.ApiManager.ApiRequest

class RemoveClickListener(
  val fragment: BaseFragment,
  val fileItem: FileItem
) : DialogInterface.OnClickListener {
  override fun onClick(di: DialogInterface, i: Int) {
    if (fragment.callback != null) {
      fragment.callback!!.fragmentLoading(true)
    }
    ApiRequest.removeFile(fragment.app, RemoveFileCallback(this), fileItem.fileId)
  }
}
