/*
 * Drives APICallback directly, with no network, to check how each outcome reaches the
 * CommonCallback. A body given to onResponse is parsed unless json is false. It then either
 * reaches the subclass's onAPIReturnOK or becomes an AppError passed to onFail. The transport
 * hooks each produce their own error type. A Recorder stands in for the caller, and the last test
 * checks AppManager's byte-count formatter.
 */
package com.pelterel.cloudstorage

import org.robolectric.RuntimeEnvironment
import com.pelterel.cloudstorage.ApiManager.APICallback
import com.pelterel.cloudstorage.ApiManager.CommonCallback
import com.pelterel.cloudstorage.Common.AppError
import com.pelterel.cloudstorage.Common.AppManager
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiResultTest {
    private val app: CloudStorageApplication = RuntimeEnvironment.getApplication() as CloudStorageApplication

    /**
     * Keeps the last success value and the last error, so a case can assert which of the two
     * fired. Each case makes its own Recorder, so results never carry over between cases.
     */
    private class Recorder : CommonCallback {
        var error: AppError? = null
        var ok: Any? = null
        override fun onSuccess(obj: Any?) { ok = obj }
        override fun onFail(error: AppError) { this.error = error }
    }

    /**
     * The body lambda becomes onAPIReturnOK. By default it forwards the result to the recorder's
     * onSuccess, and a test can pass one that throws to reach the handler-failure branch.
     */
    private fun callback(recorder: Recorder, json: Boolean = true, body: (String) -> Unit = { recorder.onSuccess(it) }) =
        object : APICallback(app, "getDashboard.do", arrayOf(arrayOf("deviceId", "d")), recorder, json) {
            override fun onAPIReturnOK(result: String) = body(result)
        }

    @Test
    fun failedStatusCodesMapToTheirErrorTypes() {
        // SOMETHING_ELSE stands for any code outside the named ones, which falls back to
        // API_RETURN. INVALID_PEND_DEPROVISION maps to a type with a different name.
        val cases = mapOf(
            "INVALID_MSISDN" to AppError.Type.INVALID_MSISDN,
            "INVALID_SERVICE_SUBSCRIBED" to AppError.Type.INVALID_SERVICE_SUBSCRIBED,
            "INVALID_INSUFFICIENT_BALANCE" to AppError.Type.INVALID_INSUFFICIENT_BALANCE,
            "INVALID_FILE_NAME_LENGTH" to AppError.Type.INVALID_FILE_NAME_LENGTH,
            "INVALID_PEND_DEPROVISION" to AppError.Type.HAS_PENDING_DEACTIVATE_PLAN_IN_SMC,
            "INVALID_PROXY_ERROR" to AppError.Type.INVALID_PROXY_ERROR,
            "SOMETHING_ELSE" to AppError.Type.API_RETURN,
        )
        for ((code, type) in cases) {
            val recorder = Recorder()
            callback(recorder).onResponse("""{"status":"FAIL","code":"$code"}""")
            // The status code is the assertion message, so a failure names its case.
            assertEquals(code, type, recorder.error!!.type)
            // origin is the API name passed to the constructor.
            assertEquals("getDashboard.do", recorder.error!!.origin)
            assertEquals(null, recorder.ok)
        }
    }

    @Test
    fun transportParseAndHandlerFailuresBecomeErrors() {
        val notJson = Recorder()
        callback(notJson).onResponse("<html>")
        assertEquals(AppError.Type.JSON_INVALID, notJson.error!!.type)

        val throwing = Recorder()
        // An exception thrown from onAPIReturnOK is caught and reported as UI_ERROR instead of
        // escaping onResponse.
        callback(throwing) { throw IllegalStateException("bad") }.onResponse("""{"status":"OK","result":1}""")
        assertEquals(AppError.Type.UI_ERROR, throwing.error!!.type)

        val raw = Recorder()
        // With json false the raw body reaches onAPIReturnOK unparsed, so a string that is not
        // JSON still succeeds.
        callback(raw, json = false).onResponse("major")
        assertEquals("major", raw.ok)

        val network = Recorder()
        callback(network).onConnectionFailure(IOException("down"))
        assertEquals(AppError.Type.NETWORK_CONNECTION, network.error!!.type)

        val server = Recorder()
        callback(server).onRequestFailure(500)
        assertEquals(AppError.Type.SERVER_REQUEST, server.error!!.type)
        assertEquals(500, server.error!!.code)

        val refresh = Recorder()
        callback(refresh).onRefreshTokenFailure(null, 401, "expired")
        assertEquals(AppError.Type.REFRESH_TOKEN, refresh.error!!.type)
        assertEquals("expired", refresh.error!!.description)
    }

    @Test
    fun byteCountsAreHumanReadable() {
        assertEquals("512 B", AppManager.humanReadableByteCount("512"))
        // 1536 / 1024 = 1.5 with the binary unit KB. With the second argument true, 1500 / 1000 =
        // 1.5 with the decimal unit kB.
        assertEquals("1.5 KB", AppManager.humanReadableByteCount("1536"))
        assertEquals("1.5 kB", AppManager.humanReadableByteCount("1500", true))
        // A string that is not a number makes the call throw instead of returning text.
        assertFalse(runCatching { AppManager.humanReadableByteCount("x") }.isSuccess)
    }
}
