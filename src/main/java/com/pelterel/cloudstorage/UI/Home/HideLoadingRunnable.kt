/*
 * Runs after loading ends to fill the navigation drawer. It sets the localized labels and shows
 * storage usage if dashboard data is already stored. It then wires the view-detail and change-plan
 * buttons to swap fragments. Both handlers return early while a visible confirm-plan fragment
 * needs a whole-app refresh. Otherwise they replace the fragment only when the target is hidden
 * and neither loading nor the upload choice is showing. It ends by refreshing drawer and upload
 * texts and showing the bottom bar.
 */
package com.pelterel.cloudstorage.UI.Home

import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import com.pelterel.cloudstorage.R

class HideLoadingRunnable(private val activity:MainActivity) : Runnable {
    override fun run() {
        val usedSpaceText = activity.findViewById<TextView>(R.id.usedSpaceText)
        usedSpaceText?.text = activity.getTextByLang(R.array.drawer_used_space)
        // The usage fields use the same formatting as DashboardCallback and are skipped until data
        // with a non-null total is stored. With "42.7%", for example, the bar shows 42.
        if(activity.app.dashboardData?.totalData != null){
            var usedPercentDesc = activity.findViewById<TextView>(R.id.usedPercentDesc)
            usedPercentDesc?.text = activity.getTextByLang(R.array.drawer_used_text).replace("##1",
                activity.app.dashboardData!!.totalData
            )
            var usedPercentText = activity.findViewById<TextView>(R.id.usedPercentText)
            usedPercentText?.text = activity.app.dashboardData!!.usedPercentage + " "
            var usedSpace = activity.findViewById<ProgressBar>(R.id.usedSpace)
            usedSpace?.progress = activity.app.dashboardData!!.usedPercentage.replace("%", "").toFloat().toInt()
        }
        val viewDetailBtn : RelativeLayout? = activity.findViewById(R.id.viewDetailBtn)
        viewDetailBtn?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if(activity.confirmPlanFragment!= null && activity.confirmPlanFragment!!.isVisible){
                    if(activity.confirmPlanFragment!!.needToRefreshWholeApp){
                        //disable button while need to refresh whole App
                        return;
                    }
                }
                // These checks keep the handler from re-adding a fragment that is already visible
                // and from switching screens mid-load or while the upload choice is open.
                if (!activity.viewDetailFragment.isVisible && !activity.isLoading && !activity.isShowingUploadChoice) {
                    activity.replaceFragment(activity.viewDetailFragment)
                }
                // The drawer is closed whether or not the fragment was replaced, but not when the
                // refresh guard above returned early.
                activity.findViewById<DrawerLayout>(R.id.drawer)?.closeDrawers()

            }
        })
        val changePlanBtn : RelativeLayout? = activity.findViewById(R.id.changePlanBtn)
        changePlanBtn?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if(activity.confirmPlanFragment!= null && activity.confirmPlanFragment!!.isVisible){
                    if(activity.confirmPlanFragment!!.needToRefreshWholeApp){
                        //disable button while need to refresh whole App
                        return;
                    }
                }
                // This uses the same guard as the view-detail handler, applied to the choose-plan
                // fragment.
                if (!activity.choosePlanFragment.isVisible && !activity.isLoading && !activity.isShowingUploadChoice) {
                    activity.replaceFragment(activity.choosePlanFragment)
                }
                activity.findViewById<DrawerLayout>(R.id.drawer).closeDrawers()
            }
        })
        activity.findViewById<TextView>(R.id.changePlanText)?.text = activity.getTextByLang(R.array.drawer_change_plan)
        activity.findViewById<TextView>(R.id.viewDetailsText)?.text = activity.getTextByLang(R.array.drawer_view_details)

        // These refresh calls run after the drawer labels and button handlers are in place.
        activity.refreshDrawerText()
        activity.refreshUploadViewText()
        activity.showBottomBar()
    }

}
