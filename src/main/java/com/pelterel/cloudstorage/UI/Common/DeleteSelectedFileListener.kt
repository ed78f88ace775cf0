/*
 * Deletes a list of files when a dialog button is clicked. It sends one removeFile request per
 * file, each with its own DeleteSelectedFileCallback sharing two counters, so the last reply can
 * end the batch.
 */
package com.pelterel.cloudstorage.UI.Common

import android.content.DialogInterface
import com.pelterel.cloudstorage.ApiManager.ApiModel.FileItem
import com.pelterel.cloudstorage.ApiManager.ApiRequest
import kotlin.jvm.internal.Ref

class DeleteSelectedFileListener(
  val fragment: BaseFragment,
  val fileList: List<FileItem>
) : DialogInterface.OnClickListener { // for multiple delete
  override fun onClick(di: DialogInterface, i: Int) {
    if (fragment.callback != null) {
      fragment.callback!!.fragmentLoading(true)
    }
    // counters shared by all callbacks to detect when every request has finished
    val itemFinished = Ref.IntRef().apply { element = 0 }
    val itemFailed = Ref.IntRef().apply { element = 0 }
    for (item in fileList) {
      // Blocks the thread running onClick for 200 ms before each request, so a five-file list
      // waits one second.
      Thread.sleep(200)
      ApiRequest.removeFile(fragment.app, DeleteSelectedFileCallback(this, item, itemFinished, itemFailed), item.fileId)
    }
  }
}
