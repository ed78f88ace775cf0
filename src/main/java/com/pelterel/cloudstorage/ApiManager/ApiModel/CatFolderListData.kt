/*
 * Holds one category's storage summary: name, id, space used, percentage, file count.
 */
package com.pelterel.cloudstorage.ApiManager.ApiModel

data class CatFolderListData(
    val categoryName:String,
    val categoryId: String,
    val usedSpace: String,
    val usedSpacePercentage: String,
    val noOfFile: String,
)
