/*
 * Orders items, cast to FileItem, by filename in default-locale lowercase, so "A.txt" sorts before
 * "b.txt".
 */
package com.pelterel.cloudstorage.UI.Common

import com.pelterel.cloudstorage.ApiManager.ApiModel.FileItem
import java.util.Locale

class FileItemNameComparator<T> : Comparator<T> {
  override fun compare(o: T, o1: T): Int {
    return compareValues((o as FileItem).filename.lowercase(Locale.getDefault()), (o1 as FileItem).filename.lowercase(Locale.getDefault()))
  }
}
