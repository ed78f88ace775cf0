/*
 * Shows the number a PIN was sent to and takes that PIN from the user. onCreate reads the msisdn
 * extra, formats it for the number field and the description, and wires the button to
 * ApiRequest.confirmPin. Success hands the msisdn back with RESULT_OK and finishes; failure shows
 * an alert. loading toggles an overlay view from any thread.
 */
package com.pelterel.cloudstorage.UI.Login

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import com.rensaren.Config
import com.pelterel.cloudstorage.ApiManager.ApiRequest
import com.pelterel.cloudstorage.ApiManager.CommonCallback
import com.pelterel.cloudstorage.Common.AlertMessage
import com.pelterel.cloudstorage.Common.AppError
import com.pelterel.cloudstorage.R
import com.pelterel.cloudstorage.UI.Common.BaseActivity
import kotlinx.android.synthetic.main.activity_confirm_pin.*

class ConfirmPinActivity : BaseActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_confirm_pin)

        // Throws if the intent has no extras. A missing "msisdn" makes the `!!` below throw.
        val msisdn = intent.extras!!.getString("msisdn")

        appName.text = getTextByLang(R.array.app_name)
        requestPinDesc.text = getTextByLang(R.array.request_pin_desc)
        msisdnEt.hint = getTextByLang(R.array.phone_hint)

        var tempMsisdnDisplay = ""
        if (Config.needRegionPrefix) {
            // With the prefix, the first three characters are dropped and the last four split off.
            // For example, "12345678901" gives "4567 " plus "8901", which is "4567 8901". This
            // needs at least 7 characters, or 4 without the prefix, or substring throws.
            tempMsisdnDisplay += msisdn!!.substring(3, msisdn.length - 4) + " "
        }
        else {
            tempMsisdnDisplay += msisdn!!.substring(0, msisdn.length - 4) + " "
        }
        tempMsisdnDisplay += msisdn.substring(msisdn.length - 4, msisdn.length)


        msisdnEt.setText(tempMsisdnDisplay)


        // Update desc
        var desc = getTextByLang(R.array.enter_pin_desc)

        // Rebuilds the same grouped number as the field text and appends it to the translated
        // description.
        var suffix = ""
        if (Config.needRegionPrefix) {
            suffix += msisdn.substring(3, msisdn.length - 4) + " "
        }
        else {
            suffix += msisdn.substring(0, msisdn.length - 4) + " "
        }
        suffix += msisdn.substring(msisdn.length - 4, msisdn.length)

        desc += suffix

        enterPinDesc.text = desc
        pinEt.hint = getTextByLang(R.array.enter_pin_hint)
        confirmPinBtn.text = getTextByLang(R.array.enter_pin_btn_text)

        confirmPinBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {


                loading(true)

                // The typed PIN is sent as is, with no empty or length check.
                val pin = pinEt.text.toString()

                fun onPinRequestSuccess() {
                    val resultIntent = Intent()
                    resultIntent.putExtra("msisdn", msisdn)
                    // The result carries an empty string under "pin", not the value typed in
                    // pinEt.
                    resultIntent.putExtra("pin", "")
                    setResult(Activity.RESULT_OK, resultIntent)

                    Log.d("debug", "confirmPin")
                    Log.d("debug", "Activity.RESULT_OK = ${Activity.RESULT_OK}")


                    finish()
                    // Still runs after finish, which only schedules closing; it hides the overlay
                    // via the UI thread.
                    loading(false)
                }

                ApiRequest.confirmPin(app, object : CommonCallback {
                    override fun onSuccess(obj: Any?) {
                        onPinRequestSuccess()
                    }

                    override fun onFail(error: AppError) {
                        AlertMessage.show(this@ConfirmPinActivity, error, DialogInterface.OnClickListener{ dialog, which ->

                        })
                        loading(false)
                    }

                }, msisdn, pin)

            }
        })

        // Giving the overlay a click listener makes it clickable, so taps stop there instead of
        // reaching the button beneath while loading.
        loadingView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

            }
        })

    }

    // Posting through runOnUiThread lets API callbacks call this from background threads.
    fun loading(show: Boolean) {
        runOnUiThread(object: Runnable {
            override fun run() {
                if (show) {
                    loadingView.visibility = View.VISIBLE
                }
                else {
                    loadingView.visibility = View.GONE
                }
            }
        })
    }

    // Reapplies the fullscreen, hidden-navigation flags each time the window regains focus, for
    // example after the alert closes. Below API 21 nothing is set.
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val decorView = getWindow().getDecorView()
                decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            }
        }
    }


}
