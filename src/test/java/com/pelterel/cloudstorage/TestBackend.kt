/*
 * Runs the CloudBackend the app talks to in tests and wraps the app's API in blocking helpers.
 * start points the app's API prefix at the backend through a system property, and server starts it
 * on first use, so any helper that touches server does so before sending a request. call turns
 * ApiRequest's callback into a returned Reply. settle advances Robolectric's main looper while the
 * app's OkHttp calls are still running. signIn and upload use the app's own requests and headers.
 */
package com.pelterel.cloudstorage

import backend.CloudBackend
import com.pelterel.cloudstorage.ApiManager.ApiRequest
import com.pelterel.cloudstorage.ApiManager.CommonCallback
import com.pelterel.cloudstorage.Common.AppError
import com.pelterel.cloudstorage.GreenDao.Service.UserService
import android.os.Environment
import android.os.Looper
import androidx.core.content.FileProvider
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import vaka.com.networking.caller.OkHttpCaller
import unnamed.API

/** The replacement backend, started once for the test run; the app's API prefix points at it. */
object TestBackend {
    /**
     * Null until the first start; the object keeps the backend for the rest of the run unless
     * start is called again.
     */
    private var current: CloudBackend? = null

    val server: CloudBackend
        get() = current ?: start()

    /** (Re)starts the backend with its settings file and these key=value overrides. */
    fun start(vararg overrides: String): CloudBackend {
        // Stops any earlier backend before starting the new one.
        current?.stop()
        // port=0 lets the backend choose a free port. The generated range adds sixteen more
        // subscribers in the same format, and the caller's overrides are appended last.
        val settings = CloudBackend.settings("stubs/backend/backend.properties", "port=0", "plainPort=80",
            "subscribers=85291234567:BSS:P20,85298765432:SSS,85255555555:POSTPAID," +
                (10..25).joinToString(",") { "852900000$it:BSS:P20" } + ",85290000030:SSS" +
                ",85290000040:BSS:P80,85290000041:BSS:P20", "files=85290000040:archive.zip:26843545600", *overrides)
        val backend = CloudBackend(settings)
        backend.start()
        // Set only after start, because port() is not known before then.
        System.setProperty("cloudstorage.api.prefix", "http://127.0.0.1:${backend.port()}/csmapp/mobile/api/")
        current = backend
        return backend
    }

    class Reply {
        var value: Any? = null
        var error: AppError? = null
    }

    /** Runs an ApiRequest call and waits for its callback. */
    fun call(block: (CommonCallback) -> Unit): Reply {
        // Touched only for its side effect of starting the backend if needed.
        server
        val latch = CountDownLatch(1)
        val reply = Reply()
        block(object : CommonCallback {
            override fun onSuccess(obj: Any?) {
                reply.value = obj
                latch.countDown()
            }

            override fun onFail(error: AppError) {
                reply.error = error
                latch.countDown()
            }
        })
        // Waits 30 seconds at most, failing with "no reply". Only the first callback is waited
        // for.
        assertTrue("no reply", latch.await(30, TimeUnit.SECONDS))
        return reply
    }

    /**
     * Lets the app's requests to the backend finish and runs what they post to the main thread:
     * at least these rounds of 100 ms of the app's time, and on while the app's HTTP calls run.
     */
    fun settle(rounds: Int = 20) {
        var round = 0
        // Runs at least rounds passes, and keeps going while HTTP calls run, up to rounds + 200
        // passes. With the default 20, that means at least 2 s of app time and about 1 s of real
        // sleep.
        while (round < rounds || (callsRunning() && round < rounds + 200)) {
            // idleFor advances Robolectric's clock, so delayed main-thread posts also run; the
            // real sleep gives background threads time to finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
            round++
        }
        // Runs whatever the last pass posted.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun callsRunning(): Boolean {
        // If the app's caller is not an OkHttpCaller, this reports no running calls, so settle
        // only does its fixed rounds.
        val caller = (RuntimeEnvironment.getApplication() as CloudStorageApplication).mHttpCaller as? OkHttpCaller ?: return false
        // Reads OkHttpCaller's private client field by reflection to reach its dispatcher.
        val client = OkHttpCaller::class.java.getDeclaredField("client").apply { isAccessible = true }.get(caller) as OkHttpClient
        return client.dispatcher().runningCallsCount() > 0
    }

    /**
     * Lays out storage as on a device (the public Download folder inside external storage, as the
     * app's FileProvider paths expect) and lets FileProvider, which caches its roots statically,
     * read them anew for this test.
     */
    fun deviceStorage() {
        // Sets the public directory to the external storage root.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        // Clears FileProvider's static sCache by reflection, so the next lookup builds its roots
        // anew.
        val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        (cache.get(null) as MutableMap<*, *>).clear()
    }

    /** Signs in through the app's own PIN and log-in requests. */
    fun signIn(app: CloudStorageApplication, msisdn: String) {
        // The steps must run in this order, each asserting no error. The PIN is read from the
        // backend rather than from a message.
        assertNull(call { ApiRequest.requestOneTimePin(app, it, msisdn) }.error)
        assertNull(call { ApiRequest.confirmPin(app, it, msisdn, server.pinFor(msisdn)) }.error)
        assertNull(call { ApiRequest.loginAuth(app, it, msisdn, "") }.error)
    }

    /** Sends a file as the upload service does: a multipart POST with the part "file". */
    fun upload(app: CloudStorageApplication, filename: String, content: ByteArray) {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", filename, RequestBody.create(MediaType.parse("application/octet-stream"), content))
            .build()
        // Sends the stored user's access token; !! fails if signIn has not stored a user.
        val request = Request.Builder().url(API.getApi(API.uploadFile)).post(body)
            .addHeader("Authorization", "Bearer " + UserService.getUser(app)!!.accessToken).build()
        // Runs synchronously on the test thread, closes the response, and asserts the body
        // contains "OK" in quotes.
        OkHttpClient().newCall(request).execute().use { assertTrue(it.body()!!.string().contains("\"OK\"")) }
    }
}
