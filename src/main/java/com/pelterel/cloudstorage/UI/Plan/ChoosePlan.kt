/*
 * Shows a list of plan options fetched from the server and passes the chosen plan on to a
 * confirmation screen. Each resume reloads the list through ApiRequest.getPlanOption, stores it in
 * app.planList and rebuilds the RecyclerView. Taps come back through onPlanChosen, which keeps at
 * most one option selected and copies its code, name and price into the activity's fields. The
 * subscribe button sends those fields to ConfirmPlan, and an OK result triggers
 * redirectBySubscriptionStatus, while app.plan stays true from onCreate until onDestroy.
 */
package com.pelterel.cloudstorage.UI.Plan

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.Html
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelterel.cloudstorage.ApiManager.ApiModel.PlanOption
import com.pelterel.cloudstorage.ApiManager.ApiRequest
import com.pelterel.cloudstorage.ApiManager.CommonCallback
import com.pelterel.cloudstorage.Common.AlertMessage
import com.pelterel.cloudstorage.Common.AppError
import com.pelterel.cloudstorage.R
import com.pelterel.cloudstorage.UI.Common.BaseActivity

class ChoosePlan : BaseActivity(), PlanListAdapter.PlanAdapterCallback {
    var planAdapter: PlanListAdapter? = null

    /**
     * Request code matched in onActivityResult to recognise the result coming back from
     * ConfirmPlan.
     */
    val CONFIRM_PLAN_REQUEST_CODE = 1

    /**
     * An empty planCode means no plan is selected; the subscribe button and onPlanChosen both test
     * for "".
     */
    var planCode = ""
    var planName = ""
    var planPrice = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        app.plan = true

        setContentView(R.layout.activity_choose_plan)

        findViewById<RelativeLayout>(R.id.homeBtn).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.backBtn).visibility = View.VISIBLE
        findViewById<TextView>(R.id.topBarDesc).text = getTextByLang(R.array.top_bar_plan)

        findViewById<RelativeLayout>(R.id.backBtn).setOnClickListener {
            finish()
        }

        // These placeholder values show until the plan list arrives and setLayout replaces them
        // with the first plan's name and price.
        findViewById<TextView>(R.id.welcomeText).text = getTextByLang(R.array.choose_plan_welcome).replace("##1", "20GB").replace("##2", "25")
        findViewById<TextView>(R.id.dirText1).text = Html.fromHtml("<u>" + getTextByLang(R.array.dir_home) + "</u> > " + getTextByLang(R.array.dir_plan))

        findViewById<TextView>(R.id.choosePlanBtn).text = getTextByLang(R.array.btn_subscribe)
        findViewById<TextView>(R.id.choosePlanBtn).setOnClickListener {
            if (planCode == "") {
                AlertMessage.show(this@ChoosePlan, AppError(AppError.Type.NO_CHOSEN_PLAN), DialogInterface.OnClickListener { dialogInterface, i ->

                })
            }
            else {
                var intent = Intent(this@ChoosePlan, ConfirmPlan::class.java)
                var bundle = Bundle()
                bundle.putString("planCode", planCode)
                bundle.putString("planName", planName)
                bundle.putString("planPrice", planPrice)
                intent.putExtras(bundle)
                // ConfirmPlan receives the selection under the extras keys planCode, planName and
                // planPrice.
                startActivityForResult(intent, CONFIRM_PLAN_REQUEST_CODE)
            }
        }

        // Swallow taps while the loading overlay is shown
        findViewById<View>(R.id.loadingView).setOnClickListener {

        }
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, including the return from ConfirmPlan, so the list and selection
        // are refreshed each time.
        getPlanList()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CONFIRM_PLAN_REQUEST_CODE && resultCode == RESULT_OK) {
            loading(true)

            redirectBySubscriptionStatus()
        }
    }

    fun getPlanList() {
        loading(true)

        var getPlanCallback = object: CommonCallback {
            override fun onSuccess(obj: Any?) {
                // Clearing the code here means every successful reload starts with nothing chosen,
                // even if a plan was selected before.
                planCode = ""
                app.planList = obj as ArrayList<PlanOption>

                // setLayout touches views, so it is posted to the UI thread, while loading already
                // posts itself.
                runOnUiThread {
                    setLayout()
                }
                loading(false)
            }

            override fun onFail(error: AppError) {
                AlertMessage.show(this@ChoosePlan, error, DialogInterface.OnClickListener { dialogInterface, i ->

                })
                loading(false)
            }
        }
        ApiRequest.getPlanOption(app, getPlanCallback)
    }

    fun setLayout() {
        if (app.planList != null) {
            planAdapter = PlanListAdapter(app.planList!!)
            val layoutManager =
                LinearLayoutManager(this)
            layoutManager.orientation = (RecyclerView.VERTICAL)
            findViewById<RecyclerView>(R.id.planRecyclerView).layoutManager = layoutManager
            findViewById<RecyclerView>(R.id.planRecyclerView).adapter = planAdapter

            // Reads index 0, so this step expects the list to hold at least one plan.
            var planOptionFirst = app.planList!!.get(0)
            findViewById<TextView>(R.id.welcomeText).text = getTextByLang(R.array.choose_plan_welcome).replace("##1", planOptionFirst.planName).replace("##2", planOptionFirst.price)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        app.plan = false
    }

    override fun onPlanChosen(plan: PlanOption) {
        var recyclerViewState: Parcelable?

        plan.isSelected = !plan.isSelected

        // For example, tapping unselected plan A sets planCode to A's code, and tapping A again
        // sets it to "". planName and planPrice keep A's values, but the subscribe button checks
        // only planCode.
        planCode = (if (plan.isSelected) plan.planCode else "")
        planName = plan.planName
        planPrice = plan.price


        // Clearing every option and then re-marking only the tapped one keeps the selection
        // single.
        for (planOption in app.planList!!) {
            planOption.isSelected = false
        }

        if (planCode != "") {
            plan.isSelected = true
        }

        // The scroll position is saved before setLayout swaps the adapter and restored afterwards,
        // so the list does not jump back to the top.
        recyclerViewState = findViewById<RecyclerView>(R.id.planRecyclerView).layoutManager?.onSaveInstanceState()

        setLayout()

        findViewById<RecyclerView>(R.id.planRecyclerView).layoutManager?.onRestoreInstanceState(recyclerViewState)

        findViewById<TextView>(R.id.welcomeText).text = getTextByLang(R.array.choose_plan_welcome).replace("##1", plan.planName).replace("##2", plan.price)
    }

    /**
     * Posts to the UI thread so the API callbacks can call it from any thread.
     */
    fun loading (show: Boolean) {
        runOnUiThread {
            if (show) {
                findViewById<View>(R.id.loadingView).visibility =View.VISIBLE
            }
            else {
                findViewById<View>(R.id.loadingView).visibility = View.GONE
            }
        }
    }
}
