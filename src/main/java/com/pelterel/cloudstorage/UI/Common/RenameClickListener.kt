/*
 * Checks a name typed into a dialog on the client side, then, if it passes, starts the server
 * check through CheckFilenameCallback, which performs the rename.
 */
package com.pelterel.cloudstorage.UI.Common

import android.content.DialogInterface
import android.widget.EditText
import com.pelterel.cloudstorage.ApiManager.ApiModel.FileItem
import com.pelterel.cloudstorage.ApiManager.ApiRequest
import com.pelterel.cloudstorage.Common.AlertMessage
import com.pelterel.cloudstorage.Common.AppError
import java.net.URLEncoder

class RenameClickListener(
  val fragment: BaseFragment,
  val newName: EditText,
  val fileItem: FileItem
) : DialogInterface.OnClickListener {
  override fun onClick(di: DialogInterface, i: Int) {
    var newFilename = newName.text.toString()
    // A name passes if it has no slash, keeps the current file's extension, differs from the
    // current name and is more than just "." plus the extension.
    if (!newFilename.contains("/") && fragment.fileExt(fileItem.filename) == fragment.fileExt(newFilename) && newFilename != fileItem.filename && newFilename.replace("." + fragment.fileExt(newFilename), "") != "") {
      // This encoded form is what both the filename check and the later rename send.
      newFilename = URLEncoder.encode(newFilename, "UTF-8")
      if (fragment.callback != null) {
        fragment.callback!!.fragmentLoading(true)
      }
      ApiRequest.checkFilename(fragment.app, CheckFilenameCallback(this, newFilename), newFilename)
    } else if (newFilename != fileItem.filename) {
      AlertMessage.show(fragment.activity as BaseActivity, AppError(AppError.Type.INVALID_FILENAME), RenameInvalidNoOpListener)
    }
  }
}
