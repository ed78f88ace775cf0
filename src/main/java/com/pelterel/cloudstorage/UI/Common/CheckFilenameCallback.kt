/*
 * Handles the server's reply to a filename check and, when the name is accepted, chains the actual
 * rename request with the same name. RenameClickListener builds it with the URL-encoded name after
 * turning the loading indicator on. Each of the four outcomes here (rename succeeded, rename
 * failed, name rejected, check failed) turns the indicator off again. Failures show an alert
 * through AlertMessage, with a dialog listener that does nothing.
 */
package com.pelterel.cloudstorage.UI.Common

import com.pelterel.cloudstorage.ApiManager.ApiRequest
import com.pelterel.cloudstorage.ApiManager.CommonCallback
import com.pelterel.cloudstorage.Common.AlertMessage
import com.pelterel.cloudstorage.Common.AppError

class CheckFilenameCallback(
  val listener: RenameClickListener,
  val newFilename: String
) : CommonCallback {
  override fun onSuccess(obj: Any?) {
    // Only the exact reply "valid" starts the rename; any other String reply is treated as an
    // invalid name.
    if (obj as String == "valid") {
      ApiRequest.renameFile(listener.fragment.app, object : CommonCallback {
        override fun onSuccess(obj: Any?) {
          listener.fragment.onFragmentListNeedFresh(true)
          listener.fragment.app.favouriteListNeedRefresh = true
          if (listener.fragment.callback != null) {
            listener.fragment.callback!!.fragmentLoading(false)
          }
        }

        override fun onFail(error: AppError) {
          AlertMessage.show(listener.fragment.activity as BaseActivity?, error, RenameFileFailNoOpListener)
          if (listener.fragment.callback != null) {
            listener.fragment.callback!!.fragmentLoading(false)
          }
        }
      }, listener.fileItem.fileId, newFilename)
    } else {
      // invalid
      AlertMessage.show(listener.fragment.activity as BaseActivity?, AppError(AppError.Type.INVALID_FILENAME), CheckFilenameInvalidNoOpListener)
      if (listener.fragment.callback != null) {
        listener.fragment.callback!!.fragmentLoading(false)
      }
    }
  }

  override fun onFail(error: AppError) {
    AlertMessage.show(listener.fragment.activity as BaseActivity?, error, CheckFilenameFailNoOpListener)
    if (listener.fragment.callback != null) {
      listener.fragment.callback!!.fragmentLoading(false)
    }
  }
}
