/*
 * Declares what a fragment can ask of its host: dim the background, show loading, reconfigure the
 * top bar and its back and upload buttons, refresh drawer and upload text, and report folder
 * picks, plan confirmation and navigation taps.
 */
package com.pelterel.cloudstorage.UI.Common

import com.pelterel.cloudstorage.ApiManager.ApiModel.PlanOption

interface FragmentCallback {
    fun dimBackground(dim: Boolean)
    fun fragmentLoading(show: Boolean)

    fun refreshTopBar(resId: Int, title: String? = null)
    fun showTopBarTools(show: Boolean, isSelectMode: Boolean = false, isSearchMode: Boolean = false)
    fun isShowBackBtn(show: Boolean)
    fun isShowUploadButton(show: Boolean)

    fun refreshUploadViewText()
    fun refreshDrawerText()
    fun onRefreshDrawer()

    fun onFolderChoose(folderName: String, folderId: String)
    fun onRefreshSubscriptionStatus()
    fun onConfirmPlan(plan: PlanOption, isUnSubscribe: Boolean = false)
    fun onReturnToChoosePlan()

    fun onCategoryClick()
    fun onHomeClick()
    fun onPlanClick()
    fun onSettingClick()
}
