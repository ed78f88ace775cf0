package com.pelterel.cloudstorage.UI.Common

import com.pelterel.cloudstorage.ApiManager.ApiModel.FileItem

/**
 * Swapping the arguments gives descending order. A null element throws.
 */
class SortListFilenameDescComparator<T> : Comparator<T?> {
    override fun compare(a: T?, b: T?): Int = compareValues((b as FileItem).filename.toLowerCase(), (a as FileItem).filename.toLowerCase())
}
