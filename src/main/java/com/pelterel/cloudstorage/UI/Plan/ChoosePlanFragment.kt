/*
 * Lists the available storage plans, tracks which one the user has selected against the one they
 * are subscribed to, and confirms a change only after checking current storage usage against the
 * chosen plan's size. onResume either reuses the plan list cached on app or fetches it through
 * getPlanList, which flags deactivated and current plans before caching it. setLayout then
 * rebuilds the RecyclerView adapter over that shared list and refreshes the text. Taps come back
 * through onPlanChosen, which edits the selection flags on the same PlanOption objects and
 * rebuilds the list. The choose button reads planCode and currentPlanCode to decide whether to
 * downgrade-check, unsubscribe or do nothing.
 */
package com.pelterel.cloudstorage.UI.Plan

import android.content.DialogInterface
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelterel.cloudstorage.ApiManager.ApiModel.CatFolderListData
import com.pelterel.cloudstorage.ApiManager.ApiModel.PlanOption
import com.pelterel.cloudstorage.ApiManager.ApiRequest
import com.pelterel.cloudstorage.ApiManager.CommonCallback
import com.pelterel.cloudstorage.Common.AlertMessage
import com.pelterel.cloudstorage.Common.AppError
import com.pelterel.cloudstorage.GreenDao.Service.UserService
import com.pelterel.cloudstorage.R
import com.pelterel.cloudstorage.UI.Common.BaseActivity
import com.pelterel.cloudstorage.UI.Common.BaseFragment

class ChoosePlanFragment : BaseFragment(), PlanListAdapter.PlanAdapterCallback {

    /**
     * Code of the plan selected in the list; an empty string means no selection. currentPlanCode
     * holds the user's stored subscription and is empty when there is none.
     */
    var planCode = ""
    var currentPlanCode = ""

    var planAdapter: PlanListAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_choose_plan, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupHeader(R.array.dir_home, R.array.dir_plan, null)
        requireView().findViewById<TextView>(R.id.choosePlanBtn)?.setOnClickListener {
            // Nothing happens when the selection is already the current plan. With the current
            // plan deselected and nothing else chosen, the button unsubscribes from it.
            if (planCode != "" && planCode != currentPlanCode) {
                callback?.fragmentLoading(true)
                // single throws if zero or several plans share this code, so it relies on
                // app.planList already being loaded by getPlanList.
                val plan = app.planList!!.single { x -> x.planCode == planCode }
                var totalDataUsed: Long = 0

                // 1024^3 is 1,073,741,824 and still fits in an Int. Converting it to Long here
                // means the multiplication below runs in Long: for example 100 * 1,073,741,824 =
                // 107,374,182,400, which an Int would overflow.
                val oneGB = (1024 * 1024 * 1024).toLong()                           // 1GB in bytes
                // Any plan name other than the four listed gets a 100 GB cap. "40GB" gives 40 *
                // 1,073,741,824 = 42,949,672,960 bytes.
                val remarkGB = when (plan.planName) {
                    "20GB" -> 20L
                    "40GB" -> 40L
                    "60GB" -> 60L
                    "80GB" -> 80L
                    else   -> 100L
                }
                val limitUsageTo = remarkGB * oneGB

                val getCatFolderCallback = object : CommonCallback {
                    override fun onSuccess(obj: Any?) {
                        // Unchecked cast: a result of any other type throws ClassCastException
                        // here.
                        val catFolderList = obj as ArrayList<CatFolderListData>
                        for (catFolder in catFolderList) {
                            totalDataUsed += catFolder.usedSpace.toLong()
                        }
                        callback?.fragmentLoading(false)
                        // The test is strictly greater, so usage exactly equal to the cap still
                        // allows the change.
                        if (totalDataUsed > limitUsageTo) {
                            AlertMessage.show(activity as BaseActivity?, AppError(AppError.Type.DATA_USAGE_EXCEED_DOWNGRADE_LIMIT), DialogInterface.OnClickListener { _, _ ->

                            }, planName = plan.planName)
                        } else {
                            // Posted with runOnUiThread so onConfirmPlan runs on the main thread
                            // whichever thread delivered the result.
                            activity?.runOnUiThread {
                                callback?.onConfirmPlan(plan)
                            }
                        }
                    }

                    override fun onFail(error: AppError) {
                        callback?.fragmentLoading(false)
                        AlertMessage.show(activity as BaseActivity?, error, DialogInterface.OnClickListener { _, _ ->

                        })
                    }
                }
                ApiRequest.getCatFolderList(app, getCatFolderCallback)
            } else if (planCode == "" && currentPlanCode != "") {
                // This branch is reached when the user deselected everything while subscribed. It
                // passes the current plan with true as the second argument.
                callback?.onConfirmPlan(app.planList!!.single { x -> x.planCode == currentPlanCode }, true)
            }
        }
    }

    /**
     * Needs a stored user (user!! throws otherwise). When a plan exists, "##1" is replaced with
     * the plan name and "##2" with the price in the localized description.
     */
    fun refreshText() {
        callback?.refreshTopBar(R.array.top_bar_change_plan)
        val user = UserService.getUser(app)
        requireView().findViewById<TextView>(R.id.choosePlanBtn).text = getTextByLang(R.array.btn_change_plan)
        if (user!!.subscriptionPlan == "")
            requireView().findViewById<TextView>(R.id.changePlanText).text = getTextByLang(R.array.no_plan_desc)
        else {
            val plan = app.planList!!.single { x -> x.planCode == user.subscriptionPlan }
            requireView().findViewById<TextView>(R.id.changePlanText).text = getTextByLang(R.array.change_plan_desc).replace("##1", plan.planName).replace("##2", plan.price)
        }
    }

    // Directory Title Setting Start
    fun setupHeader(dir1Words: Int, dir2Words: Int?, dir3Words: Int?) {
        requireView().findViewById<TextView>(R.id.dirArrowText1)?.visibility = View.GONE
        requireView().findViewById<TextView>(R.id.dirText2)?.visibility = View.GONE
        requireView().findViewById<TextView>(R.id.dirArrowText2)?.visibility = View.GONE
        requireView().findViewById<TextView>(R.id.dirText3)?.visibility = View.GONE
        requireView().findViewById<TextView>(R.id.dirText1)?.text = getTextByLang(dir1Words)
        if (dir2Words != null) {
            requireView().findViewById<TextView>(R.id.dirText1)?.text = Html.fromHtml("<u>${getTextByLang(dir1Words)}</u>")
            requireView().findViewById<TextView>(R.id.dirArrowText1)?.visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.dirText2)?.text = getTextByLang(dir2Words)
            requireView().findViewById<TextView>(R.id.dirText2)?.visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.dirText1)?.setOnClickListener {
                callback?.onHomeClick()
            }
            if (dir3Words != null) {
                requireView().findViewById<TextView>(R.id.dirText2)?.text = Html.fromHtml("<u>${getTextByLang(dir2Words)}</u>")
                requireView().findViewById<TextView>(R.id.dirArrowText2)?.visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.dirText3)?.text = getTextByLang(dir3Words)
                requireView().findViewById<TextView>(R.id.dirText3)?.visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.dirText2)?.setOnClickListener {

                }
            }
        }
    }
    // Directory Title Setting End

    override fun onResume() {
        // Uses the cached list unless app.planListNeedRefresh is set. On the cached path only
        // currentPlanCode is reloaded from the stored user, and planCode keeps this instance's
        // value.
        super.onResume()
        callback?.onRefreshDrawer()
        callback?.isShowUploadButton(false)
        callback?.isShowBackBtn(true)

        if (app.planList != null && !app.planListNeedRefresh) {
            val user = UserService.getUser(app)!!
            currentPlanCode = user.subscriptionPlan
            setLayout()
        } else {
            getPlanList()
        }
    }

    fun getPlanList() {
        // The loading indicator is cleared in both onSuccess and onFail.
        callback?.fragmentLoading(true)
        val getPlanCallback = object : CommonCallback {
            override fun onSuccess(obj: Any?) {
                // The flag is cleared before parsing, so a later resume uses the cache even if
                // marking below throws.
                app.planListNeedRefresh = false
                val planList = obj as ArrayList<PlanOption>
                val user = UserService.getUser(app)!!
                if (user.deActivatedPlan != "") {
                    // deActivatedPlan is a comma-separated list of codes, for example "A,B". Each
                    // code must match exactly one plan, or single throws.
                    val plans = user.deActivatedPlan.split(",")
                    for (planCode in plans) {
                        val plan = planList.single { x -> x.planCode == planCode }
                        plan.isDeactivatedPlan = true
                    }
                }
                if (user.subscriptionPlan != "") {
                    // The current plan is preselected, so planCode equals currentPlanCode and the
                    // choose button does nothing until another plan is picked.
                    val plan = planList.single { x -> x.planCode == user.subscriptionPlan }
                    plan.isCurrentPlan = true
                    plan.isSelected = true
                    planCode = plan.planCode
                    currentPlanCode = user.subscriptionPlan
                }
                // Caching on app lets later onResume calls skip the request.
                app.planList = planList
                setLayout()
                callback?.fragmentLoading(false)
            }

            override fun onFail(error: AppError) {
                AlertMessage.show(activity as BaseActivity?, error, DialogInterface.OnClickListener { _, _ ->

                })
                callback?.fragmentLoading(false)
            }
        }
        ApiRequest.getPlanOption(app, getPlanCallback)
    }

    /**
     * A new adapter is created on every call. It wraps the same PlanOption objects, so flags
     * changed in onPlanChosen show up after the rebuild.
     */
    fun setLayout() {
        activity?.runOnUiThread {
            callback?.showTopBarTools(false)
            if (app.planList != null) {
                planAdapter = PlanListAdapter(app.planList!!, this)
                val linearManager = LinearLayoutManager(activity)
                linearManager.orientation = LinearLayoutManager.VERTICAL
                requireView().findViewById<RecyclerView>(R.id.planRecyclerView).layoutManager = linearManager
                requireView().findViewById<RecyclerView>(R.id.planRecyclerView).adapter = planAdapter

                refreshText()
            }
        }
    }

    /**
     * Toggles the tapped plan, clears every flag, then reselects the tapped plan if it is still
     * chosen. Tapping the selected plan leaves nothing selected and planCode empty. Tapping
     * another plan leaves only that plan selected.
     */
    override fun onPlanChosen(plan: PlanOption) {
        plan.isSelected = !plan.isSelected
        planCode = if (plan.isSelected) {
            plan.planCode
        } else {
            ""
        }
        for (p in app.planList!!) {
            p.isSelected = false
        }
        if (planCode != "") {
            plan.isSelected = true
        }

        // runOnUiThread runs the block at once when already on the main thread. So setLayout has
        // installed the new layout manager before the saved scroll state is restored onto it,
        // which keeps the list from jumping to the top.
        val scrollPosition = requireView().findViewById<RecyclerView>(R.id.planRecyclerView)?.layoutManager?.onSaveInstanceState()
        setLayout()
        requireView().findViewById<RecyclerView>(R.id.planRecyclerView)?.layoutManager?.onRestoreInstanceState(scrollPosition)
    }

    /**
     * Requests the folder list and adds up each folder's usedSpace as an Int. Failures are shown
     * in an alert.
     */
    fun getCatList() {
        val getCatFolderCallback = object : CommonCallback {
            override fun onSuccess(obj: Any?) {
                val catFolderList = obj as ArrayList<CatFolderListData>
                var totalDataUsed = 0
                for (catFolder in catFolderList) {
                    totalDataUsed += catFolder.usedSpace.toInt()
                }
            }

            override fun onFail(error: AppError) {
                AlertMessage.show(activity as BaseActivity?, error, DialogInterface.OnClickListener { _, _ ->

                })
            }
        }
        ApiRequest.getCatFolderList(app, getCatFolderCallback)
    }
}
