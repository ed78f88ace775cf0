/*
 * Holds total, used and percentage-used storage figures, all kept as strings.
 */
package com.pelterel.cloudstorage.ApiManager.ApiModel

data class CheckStorageUsageData(
    val totalData: String,
    val usedData: String,
    val usedPercentage:String
)
