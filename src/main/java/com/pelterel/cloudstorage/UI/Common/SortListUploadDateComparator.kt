/*
 * Sorts FileItem ascending by uploadDateTime; null dates sort first, and a null element throws.
 */
package com.pelterel.cloudstorage.UI.Common

import com.pelterel.cloudstorage.ApiManager.ApiModel.FileItem

class SortListUploadDateComparator<T> : Comparator<T?> {
    override fun compare(a: T?, b: T?): Int = compareValues((a as FileItem).uploadDateTime, (b as FileItem).uploadDateTime)
}
