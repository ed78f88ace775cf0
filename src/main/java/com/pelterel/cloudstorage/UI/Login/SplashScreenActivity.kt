/*
 * Shows a splash screen while it gathers startup data in parallel, then sends the user to one of
 * two login paths. onCreate posts a delayed check and starts the requests, and each callback sets
 * one of the isXxxOK flags. redirectPage runs through splashDelayRunnable on the main Handler and
 * polls those flags every 500 ms until all are set. Errors and the forced upgrade clear
 * canProceed, which ends the polling. flowType, chosen from the network state, picks the mobile
 * path (check the SIM through the API, then log in) or the Wi-Fi path (open RequestPinActivity);
 * onStop cancels the poll and onRestart resumes it.
 */
package com.pelterel.cloudstorage.UI.Login

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.widget.TextView

import com.rensaren.Config
import com.pelterel.cloudstorage.ApiManager.ApiRequest
import com.pelterel.cloudstorage.ApiManager.CommonCallback
import com.pelterel.cloudstorage.Common.AlertMessage
import com.pelterel.cloudstorage.Common.AppError
import com.pelterel.cloudstorage.Common.DownloadSaveService
import com.pelterel.cloudstorage.LogManager.MyLog
import com.pelterel.cloudstorage.LogManager.MyLog.LOGIN_FLOW
import com.pelterel.cloudstorage.R
import com.pelterel.cloudstorage.UI.Common.BaseActivity

import vaka.com.networking.connectivity.NetworkManager

class SplashScreenActivity : BaseActivity() {

    /**
     * Minimum time in milliseconds before redirectPage first checks the flags.
     */
    val SPLASH_DELAY_TIME: Long = 2 * 1000
    /**
     * Interval between later flag checks while any request is still outstanding.
     */
    val WAIT_DELAY_TIME: Long = 500

    val NOT_YET_DETERMINED = "NOT YET DETERMINED"
    val MOBILE_FLOW = "MOBILE_FLOW"
    val WIFI_FLOW = "WIFI_FLOW"
    val HK = "HK"
    val MACAU = "MACAU"

    /**
     * Cleared by a fatal error or a forced upgrade; once false, redirectPage neither reposts
     * itself nor redirects, so only the alert's button, which finishes the activity, ends the
     * screen.
     */
    var canProceed = true
    /**
     * Stays NOT_YET_DETERMINED when the network is on but neither the Wi-Fi nor the mobile branch
     * is taken, and then the when in redirectPage matches no branch.
     */
    var flowType = NOT_YET_DETERMINED
    var msisdnType = NOT_YET_DETERMINED
    /**
     * Passed to checkSmcSimType and loginAuth; with needRegionPrefix an HK result of "91234567" is
     * stored as "85291234567".
     */
    var msisdn = NOT_YET_DETERMINED

    // basic
    var isGetDBKeyOK = false
    var isGetHKMsisdnOK = false
    var isGetMacauMsisdnOK = false
    /**
     * Set by whichever MSISDN callback receives a non-empty number; redirectToMobileFlow shows the
     * NON_SMC_SIM alert while it is false.
     */
    var isSmcSim = false
    var isCheckVersionCodeOK = false
    var isCheckPriorityOK = false
    /**
     * Set just before dispatching so that onRestart does not start polling again after navigation.
     */
    var isRedirected = false

    /**
     * Built with no Looper argument while the activity is constructed, so posted runnables run on
     * that thread's Looper, the main thread here.
     */
    val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app.splash = true
        setContentView(R.layout.activity_splash)
        // If the main, pin or plan screen is already flagged on the shared app object, this splash
        // closes at once instead of starting the flow.
        if (app.main || app.pin || app.plan) {
            finish()
        } else {
            // Reads the saved language, defaulting to LANG_EN, before any text is set through
            // getTextByLang.
            val lang = getSharedPreferences(app.spName, Context.MODE_PRIVATE)?.getString("lang", LANG_EN) ?: throw NullPointerException()
            app.lang = lang
            startService(Intent(this, DownloadSaveService::class.java))
            findViewById<TextView>(R.id.appName).text = getTextByLang(R.array.app_name)
            setVersionCode()
            // The first check is posted before the requests start, so the splash lasts at least
            // two seconds even when every callback returns sooner.
            handler.postDelayed(splashDelayRunnable, SPLASH_DELAY_TIME)
            basicCheckingAndInitData()
        }
    }

    private fun basicCheckingAndInitData(){
        val networkMgr = NetworkManager(app)
        val networkInfo = networkMgr.statusNow
        if (networkInfo.isNetworkOn) {
            initBasicData()
            // Wi-Fi wins when both connections are on, unless skipPinFlow is set; the MSISDN flags
            // are preset because the Wi-Fi path needs no number.
            if (!Config.skipPinFlow && networkInfo.isWifiOn()) {
                flowType = WIFI_FLOW
                isGetHKMsisdnOK = true
                isGetMacauMsisdnOK = true
            } else if (Config.skipPinFlow || networkInfo.isMobileDataOn()) {
                flowType = MOBILE_FLOW
                // dual callback
                ApiRequest.getHKMsisdn(app, object : CommonCallback {
                    // Both lookups run at once and can finish in either order; when both return a
                    // number, the callback that runs last decides msisdn and msisdnType.
                    override fun onSuccess(obj: Any?) {
                        val s = obj as String?
                        if(s != null && s != ""){
                            MyLog.print(LOGIN_FLOW,"HK msisdn = ${s}")
                            msisdn = s
                            if(Config.needRegionPrefix){
                                msisdn = "852$msisdn"
                            }
                            msisdnType = HK
                            isSmcSim = true
                        }
                        // With skipPinFlow the configured debug number replaces any looked-up
                        // value, with the same prefix rule.
                        if(Config.skipPinFlow){
                            msisdn = Config.debugMsisdn
                            if(Config.needRegionPrefix){
                                msisdn = "852$msisdn"
                            }
                            msisdnType = HK
                            isSmcSim = true
                        }
                        isGetHKMsisdnOK = true
                    }

                    override fun onFail(error: AppError) {
                        // Failure still marks the lookup done so polling can finish; isSmcSim then
                        // stays false unless the Macau call finds a number.
                        isGetHKMsisdnOK = true
                    }
                })
                ApiRequest.getMacauMsisdn(app, object : CommonCallback {
                    override fun onSuccess(obj: Any?) {
                        val s = obj as String?
                        if(s != null && s != ""){
                            MyLog.print(LOGIN_FLOW,"Macau msisdn = ${s}")
                            msisdn = s
                            if(Config.needRegionPrefix){
                                msisdn = "853$msisdn"
                            }
                            msisdnType = MACAU
                            isSmcSim = true
                        }
                        isGetMacauMsisdnOK = true
                    }

                    override fun onFail(error: AppError) {
                        isGetMacauMsisdnOK = true
                    }
                })
            }
        } else {
            MyLog.print(LOGIN_FLOW,"No Network!")
            // Without a network no flag is ever set, so clearing canProceed lets the first poll
            // stop instead of looping.
            canProceed = false
            AlertMessage.show(this@SplashScreenActivity, AppError(AppError.Type.NO_NETWORK),
                    DialogInterface.OnClickListener { dialogInterface, i ->
                        finish()
                    })
        }
    }

    fun redirectPage(){
        // The Wi-Fi path presets the two MSISDN flags, so in practice it waits only on the DB key
        // and version checks.
        val isAllBasicDataGot = isGetDBKeyOK && isGetHKMsisdnOK && isGetMacauMsisdnOK && isCheckVersionCodeOK && isCheckPriorityOK
        if (!isAllBasicDataGot && canProceed) {
            MyLog.print(LOGIN_FLOW,"redirect post delay")
            MyLog.print(LOGIN_FLOW,"isGetDBKeyOK = ${isGetDBKeyOK}")
            MyLog.print(LOGIN_FLOW,"isGetHKMsisdnOK = ${isGetHKMsisdnOK}")
            MyLog.print(LOGIN_FLOW,"isGetMacauMsisdnOK = ${isGetMacauMsisdnOK}")
            MyLog.print(LOGIN_FLOW,"isCheckVersionCodeOK = ${isCheckVersionCodeOK}")
            MyLog.print(LOGIN_FLOW,"isCheckPriorityOK = ${isCheckPriorityOK}")
            MyLog.print(LOGIN_FLOW,"isAllBasicDataGot = ${isAllBasicDataGot}")
            MyLog.print(LOGIN_FLOW,"canProceed = ${canProceed}")
            // Reposts the same runnable, forming a 500 ms loop that ends only when every flag is
            // true or canProceed is false.
            handler.postDelayed(splashDelayRunnable, WAIT_DELAY_TIME)
        } else {
            MyLog.print(LOGIN_FLOW,"canProceed = ${canProceed}")
            if(canProceed){
                isRedirected = true
                MyLog.print(LOGIN_FLOW,"flowType = ${flowType}")
                when (flowType) {
                    MOBILE_FLOW -> {
                        redirectToMobileFlow()
                    }
                    WIFI_FLOW -> {
                        redirectToWifiFlow()
                    }
                }
            }
        }
    }

    fun redirectToMobileFlow(){
        if (!isSmcSim) {
            // alert not smc sim
            MyLog.print(LOGIN_FLOW,"Not Smc Sim")
            AlertMessage.show(this@SplashScreenActivity, AppError(AppError.Type.NON_SMC_SIM),
                    DialogInterface.OnClickListener { dialogInterface, i ->
                        finish()
                    })
        } else {
            // get checkSmcSimType
            ApiRequest.checkSmcSimType(app, object : CommonCallback {
                override fun onSuccess(obj: Any?) {
                    // The result is cast directly to Boolean; true leads to loginAuth with the
                    // stored msisdn and an empty second argument.
                    val isBssSss = obj as Boolean
                    if(isBssSss){
                        MyLog.print(LOGIN_FLOW,"IsBssSss go to login")
                        loginAuth(msisdn,"")
                    } else {
                        // alert non_bss_sss
                        AlertMessage.show(this@SplashScreenActivity, AppError(AppError.Type.NON_BSS_SSS),
                                DialogInterface.OnClickListener { dialogInterface, i ->
                                    finish()
                                })
                    }
                }
                // Any rejection of the SIM check shows the returned error and closes the splash.
                override fun onFail(error: AppError) {
                    // alert reject
                    AlertMessage.show(this@SplashScreenActivity, error,
                            DialogInterface.OnClickListener { dialogInterface, i ->
                                finish()
                            })
                }
            }, msisdn)
        }
    }

    fun redirectToWifiFlow(){
        // Finishing removes the splash from the back stack, so Back from the PIN screen does not
        // return here.
        startActivity(Intent(this, RequestPinActivity::class.java))
        finish()
    }

    /**
     * Resets only the five request flags; canProceed, flowType and the MSISDN values keep their
     * current values.
     */
    fun resetBasicFlag(){
        isGetDBKeyOK = false
        isGetHKMsisdnOK = false
        isGetMacauMsisdnOK = false
        isCheckVersionCodeOK = false
        isCheckPriorityOK = false
    }

    val splashDelayRunnable = object: Runnable {
        override fun run(){
            redirectPage()
        }
    }

    fun initBasicData(){
        MyLog.print(LOGIN_FLOW,"Initialize basic Data")
        // reset flag
        resetBasicFlag()
        // get db key
        ApiRequest.getDBKey(app, object : CommonCallback {
            override fun onSuccess(obj: Any?) {
                isGetDBKeyOK = true
            }

            // A DB key failure is fatal: polling stops and dismissing the alert closes the app
            // screen.
            override fun onFail(error: AppError) {
                canProceed = false
                AlertMessage.show(this@SplashScreenActivity, error,
                        DialogInterface.OnClickListener { dialogInterface, i ->
                            finish()
                        })
            }
        })

        val checkPriorityCallback =  object : CommonCallback {
            override fun onSuccess(obj: Any?) {
                val upgradeType = obj as String?
                MyLog.print(LOGIN_FLOW,"Upgrade type = ${upgradeType}")
                // "major" and "minor" are both five characters long, so the length test screens
                // values before the when; a null result or any other length marks the priority
                // check done.
                if(upgradeType is String){
                    if(upgradeType.length == 5) {
                        when (upgradeType) {
                            "major" -> {
                                // A major upgrade blocks startup; see popupForceUpgrade.
                                popupForceUpgrade()
                            }
                            "minor" -> {
                                // continue to update reminder
                                popupUpdateReminder()
                            }
                        }
                    }else{
                        isCheckPriorityOK = true
                    }
                }else{
                    isCheckPriorityOK = true
                }
            }
            override fun onFail(error: AppError) {
                // Together with the alert, this keeps redirectPage waiting until the user
                // dismisses it and the activity finishes.
                isCheckPriorityOK = false
                AlertMessage.show(this@SplashScreenActivity, error,
                        DialogInterface.OnClickListener { dialogInterface, i ->
                            finish()
                        })
            }
        }


        ApiRequest.checkVersionCode(app, object : CommonCallback {
            override fun onSuccess(obj: Any?) {
                val versionCode = obj as String?
                MyLog.print(LOGIN_FLOW,"Upgrade versionCode = ${versionCode}")
                if(versionCode is String){
                    // Only strings of up to four characters are treated as a numeric code; a
                    // longer string or null skips the upgrade checks entirely.
                    if(versionCode.length <=4){
                        // number only
                        val localVersionCode = packageManager.getPackageInfo(packageName, 0).versionCode
                        var upgradeVersionCode = 0
                        try{
                            // On a parse failure upgradeVersionCode stays 0, so the comparison
                            // below finds no newer version for any local code of 0 or more.
                            upgradeVersionCode = Integer.parseInt(versionCode)
                        }catch (e: Exception){
                            e.printStackTrace()
                        }
                        // For example, server "120" against local 118 gives 120 > 118, so
                        // checkPriority runs and isCheckPriorityOK stays false until its callback
                        // sets it.
                        if(upgradeVersionCode>localVersionCode){
                            isCheckVersionCodeOK = true
                            // will check priority
                            ApiRequest.checkPriority(app, checkPriorityCallback)
                        }else{
                            // Server code equal to or below the installed one: no priority check
                            // is needed.
                            isCheckVersionCodeOK = true
                            isCheckPriorityOK = true
                        }
                    }else{
                        isCheckVersionCodeOK = true
                        isCheckPriorityOK = true
                    }
                }else{
                    isCheckVersionCodeOK = true
                    isCheckPriorityOK = true
                }
            }

            override fun onFail(error: AppError) {
                isCheckVersionCodeOK = false
                isCheckPriorityOK = false
                AlertMessage.show(this@SplashScreenActivity, error,
                        DialogInterface.OnClickListener { dialogInterface, i ->
                            finish()
                        })
            }
        })
    }

    fun popupUpdateReminder(){
        // Both buttons set isCheckPriorityOK: the upgrade is optional, so a user who comes back
        // from the store without updating goes on.
        AlertMessage.show(this@SplashScreenActivity, AppError(AppError.Type.MINOR_UPGRADE), DialogInterface.OnClickListener
        { dialogInterface, i ->
            isCheckPriorityOK = true
            val intent = Intent(Intent.ACTION_VIEW)
            // Opens the app's store listing through the market URI scheme.
            intent.data = Uri.parse("market://details?id=com.pelterel.cloudstorage")
            startActivity(intent)
        }, R.array.dialog_update, true,  getTextByLang(R.array.btn_confirm), getTextByLang(R.array.btn_cancel), false, "", "",
        DialogInterface.OnClickListener { _, _ ->
            isCheckPriorityOK = true
        })
    }

    fun popupForceUpgrade(){
        // Clearing canProceed stops polling for good, and the single button only opens the store
        // without setting any flag, so the user cannot get past the splash.
        canProceed = false
        AlertMessage.show(this@SplashScreenActivity, AppError(AppError.Type.MAJOR_UPGRADE), DialogInterface.OnClickListener
        { dialogInterface, i ->
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("market://details?id=com.pelterel.cloudstorage")
            startActivity(intent)
        }, R.array.dialog_update, false, getTextByLang(R.array.btn_confirm))
    }

    fun setVersionCode(){
        try {
            var version = packageManager.getPackageInfo(packageName, 0)
            var versionText = version.versionName
            // With showVersionCode on, a versionName of "1.2" and versionCode 15 display as "1.2
            // (15)".
            if(Config.showVersionCode){
                versionText += " (${version.versionCode})"
            }
            findViewById<TextView>(R.id.versionText).text = versionText
        }catch (e:Exception){
            // If the package lookup fails, the version label is blanked instead of keeping the
            // layout's text.
            findViewById<TextView>(R.id.versionText).text = ""
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the shared flag that onCreate set, so other screens no longer see a splash as
        // present.
        app.splash = false
    }

    override fun onStop() {
        super.onStop()
        // Stops pending redirects once the screen is no longer visible; onRestart polls again.
        handler.removeCallbacks(splashDelayRunnable)
    }

    override fun onRestart() {
        super.onRestart()
        // Resumes polling after 500 ms when the user returns before any redirect; if canProceed
        // has been cleared, that check stops the loop at once.
        if (!isRedirected) handler.postDelayed(splashDelayRunnable, WAIT_DELAY_TIME)
    }
}
