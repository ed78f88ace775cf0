/*
 * Shows a confirmation screen for a subscription plan whose code, name and price arrive as intent
 * extras, and applies that plan when the user confirms. Confirming shows a loading overlay and
 * calls ApiRequest.applySubscription with the plan code. On success the confirm layout is swapped
 * for a done layout and the app flags are reset; on failure an alert is shown. The caller receives
 * RESULT_OK only through the done button and RESULT_CANCELED through the back or cancel buttons,
 * and the system back key is ignored once the done layout is visible.
 */
package com.pelterel.cloudstorage.UI.Plan

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.pelterel.cloudstorage.ApiManager.ApiRequest
import com.pelterel.cloudstorage.ApiManager.CommonCallback
import com.pelterel.cloudstorage.Common.AlertMessage
import com.pelterel.cloudstorage.Common.AppError
import com.pelterel.cloudstorage.Common.AppManager
import com.pelterel.cloudstorage.LogManager.MyLog
import com.pelterel.cloudstorage.R
import com.pelterel.cloudstorage.UI.Common.BaseActivity

class ConfirmPlan : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_confirm_plan)

        // The extras are read with !!, so starting this activity without extras throws; a missing
        // key yields null, which then throws at the later planPrice!! or planCode!! unwraps.
        val planCode = intent.extras!!.getString("planCode")
        val planName = intent.extras!!.getString("planName")
        val planPrice = intent.extras!!.getString("planPrice")

        MyLog.print(MyLog.APPLY_PLAN, "planCode = $planCode")
        MyLog.print(MyLog.APPLY_PLAN, "planName = $planName")
        MyLog.print(MyLog.APPLY_PLAN, "planPrice = $planPrice")

        findViewById<TextView>(R.id.topBarDesc).text = getTextByLang(R.array.top_bar_confirm_plan)
        findViewById<TextView>(R.id.questionText).text = getTextByLang(R.array.confirm_plan_question)
        findViewById<TextView>(R.id.planNameText).text = planName
        // The localized template's "##1" placeholder is replaced by the raw price string, so a
        // price of "4.99" appears wherever "##1" stood.
        findViewById<TextView>(R.id.planPriceText).text =
            getTextByLang(R.array.confirm_plan_price_text).replace("##1", planPrice!!)
        // Adds a dollar sign before the price and a trailing space after it, so "4.99" becomes
        // "$4.99 ".
        findViewById<TextView>(R.id.planDesc1).text = "$"+planPrice+" "
        findViewById<TextView>(R.id.planDesc2).text = getTextByLang(R.array.confirm_plan_desc2)
        findViewById<TextView>(R.id.cancelBtn).text = getTextByLang(R.array.btn_cancel_big)
        findViewById<TextView>(R.id.confirmBtn).text = getTextByLang(R.array.btn_confirm_big)
        findViewById<TextView>(R.id.doneBtn).text = getTextByLang(R.array.btn_done_big)

        findViewById<TextView>(R.id.confirmBtn).setOnClickListener {
            // The overlay blocks further taps while the request is in flight; both onSuccess and
            // onFail hide it again.
            loading(true)

            val confirmPlanCallback = object : CommonCallback {
                override fun onSuccess(`object`: Any?) {
                    // The callback may run off the main thread, so the view changes are posted to
                    // the UI thread.
                    runOnUiThread {
                        findViewById<RelativeLayout>(R.id.confirmLayout).visibility = View.GONE
                        findViewById<RelativeLayout>(R.id.doneLayout).visibility = View.VISIBLE
                        // The back button is hidden after success, which, together with
                        // onBackPressed, leaves the done button as the only way out.
                        findViewById<RelativeLayout>(R.id.backBtn).visibility = View.INVISIBLE
                        findViewById<TextView>(R.id.planDesc1).visibility = View.GONE
                        findViewById<TextView>(R.id.planDesc2).visibility = View.GONE
                        findViewById<TextView>(R.id.planDesc3).visibility = View.GONE
                        findViewById<TextView>(R.id.topBarDesc).text = getTextByLang(R.array.top_bar_thank_you)
                        findViewById<TextView>(R.id.questionText).text =
                            getTextByLang(R.array.confirm_plan_thanks).replace("##1", planName!!)

                        AppManager.resetAllFlag(app)
                    }

                    MyLog.print(MyLog.APPLY_PLAN, "Apply Plan success")
                    // loading posts its own runnable to the UI thread, so it can be called here
                    // outside the runOnUiThread block.
                    loading(false)
                }

                override fun onFail(error: AppError) {
                    // The dialog's click listener does nothing and the activity is not finished,
                    // so the user stays on the confirm screen and can tap confirm again.
                    AlertMessage.show(
                        this@ConfirmPlan,
                        error,
                        DialogInterface.OnClickListener { dialog, which ->  },
                        null,
                        false,
                        null,
                        null,
                        false,
                        planPrice,
                        "",
                        null
                    )
                    loading(false)
                }
            }

            // planCode!! throws at this point if the planCode extra was missing.
            ApiRequest.applySubscription(app, confirmPlanCallback, planCode!!)
        }

        findViewById<TextView>(R.id.doneBtn).setOnClickListener {
            val returnIntent = Intent()
            // This is the only place RESULT_OK is set, and the done button is reachable only after
            // a successful apply.
            setResult(Activity.RESULT_OK, returnIntent)
            finish()
        }

        findViewById<RelativeLayout>(R.id.homeBtn).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.backBtn).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.backBtn).setOnClickListener {
            val returnIntent = Intent()
            setResult(Activity.RESULT_CANCELED, returnIntent)
            finish()
        }

        findViewById<TextView>(R.id.cancelBtn).setOnClickListener {
            val returnIntent = Intent()
            setResult(Activity.RESULT_CANCELED, returnIntent)
            finish()
        }

        // Swallow taps so the views under the loading overlay stay inactive
        findViewById<View>(R.id.loadingView).setOnClickListener { }
    }

    /**
     * Because of runOnUiThread, either thread can call this. GONE removes the overlay from layout,
     * while VISIBLE puts it over the screen to catch taps.
     */
    fun loading(show: Boolean) {
        runOnUiThread {
            if(show) {
                findViewById<View>(R.id.loadingView).setVisibility(View.VISIBLE)
            }
            else {
                findViewById<View>(R.id.loadingView).setVisibility(View.GONE)
            }
        }
    }

    override fun onBackPressed() {
        // While the done layout is showing, back presses are dropped, so the caller receives the
        // RESULT_OK set by the done button rather than a default result.
        if(findViewById<RelativeLayout>(R.id.doneLayout).visibility != View.VISIBLE) {
            super.onBackPressed()
        }
    }
}
