package com.pelterel.cloudstorage.UI.Common

import com.pelterel.cloudstorage.ApiManager.ApiModel.FileItem
import com.pelterel.cloudstorage.ApiManager.CommonCallback
import com.pelterel.cloudstorage.Common.AppError
import kotlin.jvm.internal.Ref

/**
 * One instance per file in a multi-delete. All instances share the two counters, so whichever
 * reply arrives last, success or failure, ends the batch.
 */
class DeleteSelectedFileCallback(
  private val listener: DeleteSelectedFileListener,
  private val element: FileItem,
  private val itemFinished: Ref.IntRef,
  private val itemFailed: Ref.IntRef
) : CommonCallback {
  override fun onSuccess(obj: Any?) {
    if (element.isFavourite) {
      listener.fragment.updateFlagAfterDelete(element)
    }
    // The batch ends when successes plus failures equal the list size, whichever reply is last.
    itemFinished.element++
    if (itemFinished.element + itemFailed.element == listener.fileList.size) {
      listener.fragment.refreshUsedSpaceAfterDelete()
      listener.fragment.onFragmentListNeedFresh(true)
      if (listener.fragment.callback != null) {
        listener.fragment.callback!!.fragmentLoading(false)
      }
    }
  }

  /**
   * Failures are only counted and show no alert. Used space is refreshed here too, for the files
   * of the batch that were removed.
   */
  override fun onFail(error: AppError) {
    itemFailed.element++
    if (itemFinished.element + itemFailed.element == listener.fileList.size) {
      listener.fragment.refreshUsedSpaceAfterDelete()
      listener.fragment.onFragmentListNeedFresh(true)
      if (listener.fragment.callback != null) {
        listener.fragment.callback!!.fragmentLoading(false)
      }
    }
  }
}
