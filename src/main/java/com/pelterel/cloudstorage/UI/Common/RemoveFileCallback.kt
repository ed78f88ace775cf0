/*
 * Finishes a single-file delete started by RemoveClickListener. On success it refreshes the file
 * list, updates favourite flags when the file was a favourite, and refreshes the used space. On
 * failure it shows an alert instead. Both paths turn the loading indicator off.
 */
package com.pelterel.cloudstorage.UI.Common

import com.pelterel.cloudstorage.ApiManager.CommonCallback
import com.pelterel.cloudstorage.Common.AlertMessage
import com.pelterel.cloudstorage.Common.AppError

class RemoveFileCallback(private val listener: RemoveClickListener) : CommonCallback {
  override fun onSuccess(obj: Any?) {
    listener.fragment.onFragmentListNeedFresh(true)
    if (listener.fileItem.isFavourite) {
      listener.fragment.updateFlagAfterDelete(listener.fileItem)
    }
    listener.fragment.refreshUsedSpaceAfterDelete()
    if (listener.fragment.callback != null) {
      listener.fragment.callback!!.fragmentLoading(false)
    }
  }

  override fun onFail(error: AppError) {
    AlertMessage.show(listener.fragment.activity as BaseActivity?, error, RemoveFileFailNoOpListener)
    if (listener.fragment.callback != null) {
      listener.fragment.callback!!.fragmentLoading(false)
    }
  }
}
