package com.pelterel.cloudstorage.UI.Common

import com.pelterel.cloudstorage.ApiManager.ApiModel.FileItem

/**
 * Ascending, case-insensitive by default-locale lowercasing. A null element throws.
 */
class SortListFilenameComparator<T> : Comparator<T?> {
    override fun compare(a: T?, b: T?): Int = compareValues((a as FileItem).filename.toLowerCase(), (b as FileItem).filename.toLowerCase())
}
