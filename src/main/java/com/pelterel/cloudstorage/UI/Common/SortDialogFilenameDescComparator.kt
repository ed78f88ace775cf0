package com.pelterel.cloudstorage.UI.Common

import com.pelterel.cloudstorage.ApiManager.ApiModel.FileItem

/**
 * Arguments are swapped to give descending order. A null element throws. Lowercasing makes the
 * order case-insensitive under the default locale.
 */
class SortDialogFilenameDescComparator<T> : Comparator<T?> {
    override fun compare(a: T?, b: T?): Int = compareValues((b as FileItem).filename.toLowerCase(), (a as FileItem).filename.toLowerCase())
}
