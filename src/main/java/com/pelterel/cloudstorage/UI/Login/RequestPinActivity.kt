/*
 * Collects a phone number, checks its format and asks the server whether this SIM type may use
 * one-time PIN login before requesting a PIN. It then opens ConfirmPinActivity for a result. When
 * that screen returns OK with a msisdn and pin, it calls loginAuth. isValidMsisdn must run before
 * any request, because it fills the msisdn field that every call combines with regionPrefix. The
 * loading overlay stays visible from the first request until each success or failure path hides
 * it.
 */
package com.pelterel.cloudstorage.UI.Login

import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.rensaren.Config
import com.pelterel.cloudstorage.ApiManager.ApiRequest
import com.pelterel.cloudstorage.ApiManager.CommonCallback
import com.pelterel.cloudstorage.Common.AlertMessage
import com.pelterel.cloudstorage.Common.AppError
import com.pelterel.cloudstorage.R
import com.pelterel.cloudstorage.UI.Common.BaseActivity

class RequestPinActivity : BaseActivity() {
    /**
     * Request code that onActivityResult matches to recognise the result coming back from
     * ConfirmPinActivity.
     */
    val CONFIRM_PIN_REQUEST_CODE = 0
    /**
     * Holds the trimmed input stored by the latest isValidMsisdn call, without the region prefix.
     */
    var msisdn = ""
    val REGION_HK = "HK"
    val REGION_MACAU = "MACAU"
    /**
     * Chooses the dialing code that regionPrefix returns; starts as REGION_HK.
     */
    var currentRegion = REGION_HK

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set while this screen exists; onDestroy resets it to false.
        app.pin = true
        setContentView(R.layout.activity_request_pin)

        findViewById<TextView>(R.id.appName).text = getTextByLang(R.array.app_name)
        findViewById<TextView>(R.id.requestPinDesc).text = getTextByLang(R.array.request_pin_desc)
        findViewById<TextView>(R.id.requestPinBtn).text =
            getTextByLang(R.array.request_pin_btn_text)
        findViewById<EditText>(R.id.msisdnEt).hint = getTextByLang(R.array.phone_hint)

        findViewById<TextView>(R.id.requestPinBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Besides checking the format, this call stores the trimmed number that the
                // requests below send.
                if (isValidMsisdn()) {
                    loading(true)
                    ApiRequest.checkSmcSimType(app, object : CommonCallback {
                        override fun onSuccess(obj: Any?) {
                            // The sim-type check reports a Boolean; true lets the PIN request go
                            // ahead, and false shows the NON_BSS_SSS_REQUEST_PIN alert instead.
                            if (obj as Boolean) {
                                ApiRequest.requestOneTimePin(app, object : CommonCallback {
                                    override fun onSuccess(obj: Any?) {
                                        val intent =
                                            Intent(
                                                this@RequestPinActivity,
                                                ConfirmPinActivity::class.java
                                            )
                                        val bundle = Bundle()
                                        // Passes the full number so ConfirmPinActivity can return
                                        // it, e.g. prefix "852" plus "91234567" gives
                                        // "85291234567".
                                        bundle.putString("msisdn", regionPrefix + msisdn)
                                        intent.putExtras(bundle)
                                        startActivityForResult(intent, CONFIRM_PIN_REQUEST_CODE)
                                        loading(false)
                                    }

                                    override fun onFail(error: AppError) {
                                        AlertMessage.show(
                                            this@RequestPinActivity, error,
                                            DialogInterface.OnClickListener { dialogInterface, i ->

                                            })
                                        loading(false)
                                    }
                                }, regionPrefix + msisdn)
                            } else {
                                AlertMessage.show(
                                    this@RequestPinActivity,
                                    AppError(AppError.Type.NON_BSS_SSS_REQUEST_PIN),
                                    DialogInterface.OnClickListener { dialogInterface, i -> })
                                loading(false)
                            }
                        }

                        override fun onFail(error: AppError) {
                            AlertMessage.show(this@RequestPinActivity, error,
                                DialogInterface.OnClickListener { dialogInterface, i -> finish() })
                            loading(false)
                        }
                    }, regionPrefix + msisdn)
                } else {
                    AlertMessage.show(
                        this@RequestPinActivity,
                        AppError(AppError.Type.INVALID_MSISDN_FORMAT),
                        DialogInterface.OnClickListener { dialogInterface, i -> })
                }
            }

        })
        // The empty listener makes the overlay absorb taps, so the button underneath cannot start
        // a second request while one is running.
        findViewById<View>(R.id.loadingView).setOnClickListener {
            // consume clicks
        }
    }

    /**
     * Returns "" when Config.needRegionPrefix is off. Otherwise it returns "852" for REGION_HK,
     * "853" for REGION_MACAU and "" for any other region.
     */
    val regionPrefix: String
        get() {
            if (!Config.needRegionPrefix) {
                return ""
            }
            if (currentRegion == REGION_HK) {
                return "852"
            } else if (currentRegion == REGION_MACAU) {
                return "853"
            }
            return ""
        }

    fun isValidMsisdn(): Boolean {
        val et = findViewById<EditText>(R.id.msisdnEt)
        msisdn = et.text.toString()
        msisdn = msisdn.trim()

        // Only an input of exactly 8 characters after trimming gets past this check.
        if (msisdn.length <= 0 || msisdn.length != 8) {
            return false
        }
        // The pattern matches an optionally signed number with an optional decimal part; the
        // contains check then rejects any minus sign.
        val regex = """-?\d+(\.\d+)?""".toRegex()
        if (!regex.matches(msisdn) || msisdn.contains("-")) {
            return false
        }

        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d("debug", "onActivityResult")
        Log.d("debug", "requestCode = "+requestCode)
        Log.d("debug", "resultCode = "+resultCode)
        // Only an OK result for the confirm request starts login; any other result is just logged.
        if (requestCode == CONFIRM_PIN_REQUEST_CODE && resultCode == RESULT_OK) {
            val bundle = data!!.extras
            val msisdn = bundle.getString("msisdn")
            val pin = bundle.getString("pin")
            Log.d("debug", "msisdn = "+msisdn)
            loading(true)
            // Logs in with the number and PIN that ConfirmPinActivity returned, with the overlay
            // already shown.
            loginAuth(msisdn, pin)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        app.pin = false
    }

    fun loading(show: Boolean) {
        // Wrapping the change in runOnUiThread lets the request callbacks call this method
        // whatever thread they run on.
        runOnUiThread({
            if (show) {
                findViewById<View>(R.id.loadingView).visibility = View.VISIBLE
            } else {
                findViewById<View>(R.id.loadingView).visibility = View.GONE
            }
        })
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies the immersive flags each time the window regains focus, for example after an
        // alert closes. With the sticky mode, swiped-in bars hide again by themselves.
        if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //hide Status bar
            val decorView = window.decorView;
            decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN)
        }
    }
}
