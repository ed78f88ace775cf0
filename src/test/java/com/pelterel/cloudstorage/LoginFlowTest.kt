/*
 * Runs the start-up and log-in screens under Robolectric against TestBackend. splash builds
 * SplashScreenActivity and settles long enough for start-up to finish. requestPin and confirmPin
 * fill in and submit the PIN screens, and next reads the activity a screen launched. network sets
 * both the Wi-Fi and the mobile NetworkInfo, and restart replaces the backend with overridden
 * settings. The @After hook starts the backend again with its defaults, so one test's overrides
 * never reach the next.
 */
package com.pelterel.cloudstorage

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.pelterel.cloudstorage.GreenDao.Service.UserService
import com.pelterel.cloudstorage.UI.Login.ConfirmPinActivity
import com.pelterel.cloudstorage.UI.Login.RedirectActivity
import com.pelterel.cloudstorage.UI.Login.RequestPinActivity
import com.pelterel.cloudstorage.UI.Login.SplashScreenActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class LoginFlowTest {
    private val app = RuntimeEnvironment.getApplication() as CloudStorageApplication

    @After
    fun backendDefaults() {
        TestBackend.start()
    }

    private fun network(wifi: Boolean, mobile: Boolean) {
        val cm = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // Both types are set on every call, so one call fully describes the network, including the
        // case where neither is connected.
        for ((type, on) in listOf(ConnectivityManager.TYPE_WIFI to wifi, ConnectivityManager.TYPE_MOBILE to mobile)) {
            val state = if (on) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED
            val detail = if (on) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED
            cm.setNetworkInfo(type, ShadowNetworkInfo.newInstance(detail, type, 0, true, state))
        }
    }

    /** A backend with other settings; the app's pooled connections went with the old one. */
    private fun restart(vararg overrides: String) {
        TestBackend.start(*overrides)
        // Clearing mHttpCaller makes the app build a new caller that talks to the new backend.
        app.mHttpCaller = null
    }

    private fun splash(): SplashScreenActivity {
        val activity = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        TestBackend.settle(40)
        return activity
    }

    private fun next(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    private fun alert(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    private fun AlertDialog.title() = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    /**
     * Each resource is an array with one string per language. Index 0 is English, 1 Tagalog and 2
     * Bahasa, as the tests below use them.
     */
    private fun text(resId: Int, lang: Int = 0) = app.resources.getStringArray(resId)[lang]

    private fun requestPin(number: String): RequestPinActivity {
        app.lang = "en"
        val activity = Robolectric.buildActivity(RequestPinActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.msisdnEt).setText(number)
        activity.findViewById<TextView>(R.id.requestPinBtn).performClick()
        TestBackend.settle()
        return activity
    }

    private fun confirmPin(intent: Intent, pin: String): ConfirmPinActivity {
        val activity = Robolectric.buildActivity(ConfirmPinActivity::class.java, intent).setup().get()
        activity.findViewById<EditText>(R.id.pinEt).setText(pin)
        activity.findViewById<TextView>(R.id.confirmPinBtn).performClick()
        TestBackend.settle()
        return activity
    }

    @Test
    fun startupOnWifiOpensRequestPin() {
        // commit writes the saved language synchronously, before the splash reads it.
        app.getSharedPreferences(app.spName, Context.MODE_PRIVATE).edit().putString("lang", "tagalog").commit()
        network(wifi = true, mobile = false)
        val activity = splash()
        assertEquals("tagalog", app.lang)
        assertEquals(RequestPinActivity::class.java.name, next(activity)!!.component!!.className)
        // Start-up also starts DownloadSaveService and opens the database helper.
        assertEquals("com.pelterel.cloudstorage.Common.DownloadSaveService",
            shadowOf(app).nextStartedService.component!!.className)
        assertNotNull(app.helper)
    }

    @Test
    fun startupOnMobileDataLogsInByTheNetworkNumberAndRedirects() {
        network(wifi = false, mobile = true)
        val activity = splash()
        assertEquals(com.pelterel.cloudstorage.UI.Home.MainActivity::class.java.name, next(activity)!!.component!!.className)
        val user = UserService.getUser(app)!!
        // On mobile data the subscriber is identified by the network's number, and its plan is
        // stored with it.
        assertEquals("85291234567", user.msisdn)
        assertEquals("P20", user.subscriptionPlan)
    }

    @Test
    fun startupStopsOnItsAlerts() {
        network(wifi = false, mobile = false)
        var activity: Activity = splash()
        assertEquals(text(R.array.no_network), alert().message())
        assertNull(next(activity))

        network(wifi = true, mobile = false)
        restart("versionCode=23", "priority=major")
        activity = splash()
        assertEquals(text(R.array.dialog_update), alert().title())
        // A major update shows no visible way to skip it, and start-up never continues past the
        // alert.
        assertNull(alert().getButton(DialogInterface.BUTTON_NEGATIVE)?.takeIf { it.isShown })
        TestBackend.settle(20)
        assertNull(next(activity))

        restart("versionCode=23", "priority=minor")
        activity = splash()
        assertEquals(text(R.array.minor_upgrade), alert().message())
        // For a minor update the negative button skips it, and start-up goes on to the PIN
        // request.
        alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        TestBackend.settle(20)
        assertEquals(RequestPinActivity::class.java.name, next(activity)!!.component!!.className)
        // Off to the store and back without updating: the splash goes on where it stopped.
        val screen = Robolectric.buildActivity(SplashScreenActivity::class.java).setup()
        TestBackend.settle(40)
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The positive button opens the store with an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, next(screen.get())!!.action)
        screen.pause().stop()
        TestBackend.settle(20)
        screen.restart().resume()
        TestBackend.settle(20)
        assertEquals(RequestPinActivity::class.java.name, next(screen.get())!!.component!!.className)

        network(wifi = false, mobile = true)
        restart("networkMsisdn=")
        activity = splash()
        // On mobile data an empty network number ends on err_non_smc_sim, and 55555555 ends on
        // err_non_bss. Neither case navigates.
        assertEquals(text(R.array.err_non_smc_sim), alert().message())
        assertNull(next(activity))

        restart("networkMsisdn=55555555")
        activity = splash()
        assertEquals(text(R.array.err_non_bss), alert().message())
        assertNull(next(activity))
    }

    @Test
    fun requestPinSendsThePinAndOpensConfirmPin() {
        val activity = requestPin("98765432")
        val confirm = next(activity)!!
        assertEquals(ConfirmPinActivity::class.java.name, confirm.component!!.className)
        // The eight-digit local number is sent with the 852 prefix, and the backend then holds a
        // PIN for it.
        assertEquals("85298765432", confirm.getStringExtra("msisdn"))
        assertNotNull(TestBackend.server.pinFor("85298765432"))
    }

    @Test
    fun requestPinRefusesBadNumbers() {
        // Seven digits fail the format check and nothing is launched.
        assertNull(next(requestPin("9876543")))
        assertEquals(text(R.array.invalid_msisdn_format), alert().message())
        assertNull(next(requestPin("55555555")))
        assertEquals(text(R.array.err_request_pin_non_bss), alert().message())
    }

    @Test
    fun confirmedPinLogsInAndRedirectsBySubscription() {
        for ((number, screen) in listOf("91234567" to "UI.Home.MainActivity", "98765432" to "UI.Plan.ChoosePlan")) {
            val request = requestPin(number)
            val forResult = shadowOf(request).nextStartedActivityForResult
            val pin = TestBackend.server.pinFor("852$number")
            if (number == "91234567") {
                // Picks a PIN sure to differ from the real one: 111111 if the real PIN is 000000,
                // otherwise 000000.
                val wrong = confirmPin(forResult.intent, if (pin == "000000") "111111" else "000000")
                assertEquals(text(R.array.err_invalid_pin), alert().message())
                assertTrue(!wrong.isFinishing)
                // A wrong PIN keeps the screen open. Its prompt shows the local number split into
                // two groups of four.
                assertEquals("Enter the PIN sent by SMS to 9123 4567", wrong.findViewById<TextView>(R.id.enterPinDesc).text.toString())
            }

            val right = confirmPin(forResult.intent, pin)
            assertTrue(right.isFinishing)
            // The confirm screen finishes with a result, which is handed back to the request
            // screen as an activity result. That screen then redirects.
            shadowOf(request).receiveResult(forResult.intent, shadowOf(right).resultCode, shadowOf(right).resultIntent)
            TestBackend.settle()
            // 91234567 lands on MainActivity and 98765432 on ChoosePlan, according to their
            // subscriptions.
            assertEquals("com.pelterel.cloudstorage.$screen", next(request)!!.component!!.className)
            val user = UserService.getUser(app)!!
            assertEquals("852$number", user.msisdn)
            assertTrue(user.accessToken.isNotEmpty() && user.refreshToken.isNotEmpty())
        }
    }

    @Test
    fun redirectActivityRedirectsBySubscription() {
        app.lang = "en"
        TestBackend.signIn(app, "85298765432")
        val activity = Robolectric.buildActivity(RedirectActivity::class.java).setup().get()
        // redirect is already true right after setup, before any reply is settled.
        assertTrue(app.redirect)
        TestBackend.settle(30)
        assertEquals(com.pelterel.cloudstorage.UI.Plan.ChoosePlan::class.java.name, next(activity)!!.component!!.className)
    }

    @Test
    fun alertsAreInTheChosenLanguageTitledWithApiAndErrorCodes() {
        app.lang = "tagalog"
        val intent = Intent(app, ConfirmPinActivity::class.java).putExtra("msisdn", "85200000000")
        confirmPin(intent, "123456")
        // The title joins the Tagalog word for error with the API number and the error code.
        assertEquals(text(R.array.error, 1) + " [1005-24]", alert().title())
        assertEquals(text(R.array.invalid_msisdn, 1), alert().message())

        app.lang = "bahasa"
        val activity = Robolectric.buildActivity(RequestPinActivity::class.java).setup().get()
        activity.findViewById<TextView>(R.id.requestPinBtn).performClick()
        // With no number typed the format check fails. The title shows 0 where the API number
        // goes, in Bahasa.
        assertEquals(text(R.array.error, 2) + " [0-17]", alert().title())
        assertEquals(text(R.array.invalid_msisdn_format, 2), alert().message())
    }
}
