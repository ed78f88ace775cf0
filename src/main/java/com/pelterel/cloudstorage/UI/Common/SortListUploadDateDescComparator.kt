/*
 * Swapped arguments sort by uploadDateTime descending; null dates sort last, and a null element
 * throws.
 */
package com.pelterel.cloudstorage.UI.Common

import com.pelterel.cloudstorage.ApiManager.ApiModel.FileItem

class SortListUploadDateDescComparator<T> : Comparator<T?> {
    override fun compare(a: T?, b: T?): Int = compareValues((b as FileItem).uploadDateTime, (a as FileItem).uploadDateTime)
}
