/*
 * Holds one stored file's identifiers and metadata, plus mutable flags for selection, favourite
 * state, links and upload progress.
 */
package com.pelterel.cloudstorage.ApiManager.ApiModel

/**
 * Data-class equality, hashing and copy include every field here, mutable upload and selection
 * state too.
 */
data class FileItem(
    val itemNumber: Int,
    val folderId: String,
    val folderName: String,
    val fileId: String,
    var filename: String,
    val fileSize: String,
    val uploadDateTime: String,
    val thumbnail: String,
    var isFavourite: Boolean,
    var selected: Boolean = false,
    var downloadUrl: String = "",
    var viewUrl: String? = null,
    var uploadId:String = "",
    var isFromUpload:Boolean = false,
    var uploadFinished:Boolean = false,
    var uploadPercent: Int = 0,
)
