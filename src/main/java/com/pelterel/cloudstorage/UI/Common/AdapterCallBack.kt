/*
 * Declares the callbacks that pass per-file actions, file viewing and background dimming requests
 * from an adapter back to its host.
 */
package com.pelterel.cloudstorage.UI.Common

import com.pelterel.cloudstorage.ApiManager.ApiModel.FileItem

interface AdapterCallBack {
    fun onBackgroundNeedDim(need:Boolean)
    fun onDownloadSingleClick(fileItem: FileItem)
    fun onFavouriteClick(fileItem: FileItem)
    fun onRenameClick(fileItem: FileItem)
    fun onRemoveClick(fileItem: FileItem)
    fun onShareClick(fileItem: FileItem)
    fun onViewFile(from:String,position:Int,fileItem: FileItem)
    fun onInfoClick(fileItem: FileItem)
}
