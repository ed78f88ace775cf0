/*
 * Receives the two bulk actions chosen from the selection-mode popup.
 */
package com.pelterel.cloudstorage.UI.Common

interface SelectModeCallback {
    fun onDownloadClick()
    fun onDeleteClick()
}
