/*
 * Tests the networking library's callers and network monitor. The HTTP tests run against a local
 * HttpServer that records each request into a queue and answers from a queue of scripted replies.
 * Each test scripts its replies before calling, then takes the recorded requests in order, so the
 * scripted replies must line up with the requests the caller is expected to make. Callbacks are
 * Told objects that log each event as a string and release a latch on the first one. The last test
 * drives NetworkManager through Robolectric's connectivity shadow and app broadcasts instead.
 */
package com.pelterel.cloudstorage

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkInfo
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import vaka.com.networking.caller.AuthHttpCallback
import vaka.com.networking.caller.AuthInfo
import vaka.com.networking.caller.DummyHttpCaller
import vaka.com.networking.caller.FileParam
import vaka.com.networking.caller.HttpCallback
import vaka.com.networking.caller.OkHttpCaller
import vaka.com.networking.connectivity.NetworkManager
import vaka.com.networking.connectivity.NetworkState
import vaka.com.networking.connectivity.NetworkStatusChangeListener

/**
 * JUnit builds a fresh instance per test method, so every test gets its own server on a new port
 * with empty queues, and stop shuts that server down afterwards.
 */
@RunWith(RobolectricTestRunner::class)
class NetworkingLibraryTest {
    /**
     * Only DummyHttpCaller and the network manager test use the Robolectric application.
     */
    private val app = RuntimeEnvironment.getApplication()

    /** One request as the test server saw it. */
    class Seen(val method: String, val uri: String, val headers: Map<String, String>, val body: String)

    /**
     * Filled on the server's handler thread and read on the test thread; take blocks until the
     * request has actually arrived, which keeps the two in step.
     */
    private val seen = LinkedBlockingQueue<Seen>()
    /**
     * Replies are consumed first in, first out, one per request, whichever endpoint is hit.
     */
    private val replies = LinkedBlockingQueue<Pair<Int, ByteArray>>()
    /**
     * Port 0 makes the system pick a free port, read back in base; backlog 0 means the system
     * default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // Header names are lowercased and only each header's first value is kept, so tests look up
        // keys such as "user-agent". The body is decoded as ISO-8859-1, which maps every byte to
        // one character, so multipart bodies with arbitrary bytes still become a string.
        createContext("/") { ex ->
            seen.add(Seen(ex.requestMethod, ex.requestURI.toString(),
                ex.requestHeaders.mapValues { it.value.first() }.mapKeys { it.key.lowercase() },
                String(ex.requestBody.readBytes(), Charsets.ISO_8859_1)))
            // poll does not block; with no scripted reply left the request gets 200 with "{}".
            val (status, body) = replies.poll() ?: (200 to "{}".toByteArray())
            // Under the HttpServer contract, length -1 means no body and 0 would mean chunked, so
            // reply(404, "") sends a response with no body at all.
            ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
            // Closing the response stream ends the exchange.
            ex.responseBody.use { it.write(body) }
        }
        start()
    }
    /**
     * The port is only known once the server is bound, which happens in create.
     */
    private val base = "http://127.0.0.1:${server.address.port}"

    /**
     * A delay of 0 closes the server at once without waiting for open exchanges.
     */
    @After
    fun stop() = server.stop(0)

    /**
     * Queues a reply whose body is the string's UTF-8 bytes.
     */
    private fun reply(status: Int, body: String) = replies.add(status to body.toByteArray())

    /** Records what a callback was told. */
    open class Told : AuthHttpCallback() {
        // A count of 1 lets await return after the first event only; later events can still be
        // added, which is why one test sleeps before reading events again.
        val latch = CountDownLatch(1)
        // Guarded by synchronized because callbacks arrive on the caller's threads. await returns
        // this live list, not a copy.
        val events = mutableListOf<String>()
        // Returned by getAuthInfo and changed in place on a token change, so Told objects that
        // share one AuthInfo also share its current token.
        var auth = AuthInfo()
        private fun tell(event: String) = synchronized(events) { events.add(event); latch.countDown() }
        override fun onResponse(response: String) = tell("response:$response")
        override fun onConnectionFailure(e: IOException) = tell("connection")
        override fun onResponseBodyFailure(e: IOException) = tell("body")
        override fun onRequestFailure(responseCode: Int) = tell("request:$responseCode")
        override fun onParseJsonError(e: Exception, response: String) = tell("json")
        override fun onRefreshTokenFailure(e: IOException?, responseCode: Int, response: String?) = tell("refreshFailed")
        override fun getAuthInfo() = auth
        // Records the token without counting down, so a token change alone never releases await;
        // the response that follows does.
        override fun onAccessTokenChange(accessToken: String) { auth.accessToken = accessToken; synchronized(events) { events.add("token:$accessToken") } }
        override fun onGotoRefreshToken() {}
        // Fails the test if no event arrives within 20 seconds.
        fun await(): List<String> { assertTrue(latch.await(20, TimeUnit.SECONDS)); return events }
    }

    @Test
    fun callSendsGetAndFormPostAndPostSendsMultipart() {
        val caller = OkHttpCaller()
        // The assertion below shows the agent format: a fixed prefix, then the second, first and
        // third arguments joined by slashes.
        caller.setUA("15", "1.0.1", "Pixel")
        reply(200, "got")
        // In this test, method 2 sends a GET. The parameter pairs go into the query as name=value&
        // each: the space in "x y" becomes "+", and the last pair keeps its trailing "&".
        assertEquals(listOf("response:got"), Told().also { caller.call("$base/list.do", arrayOf(arrayOf("a", "x y"), arrayOf("b", "1")), 2, it) }.await())
        val get = seen.take()
        assertEquals("GET", get.method)
        assertEquals("/list.do?a=x+y&b=1&", get.uri)
        assertEquals("ANDROID_CIRCLE/1.0.1/15/Pixel", get.headers["user-agent"])

        // From here on the whole user-agent header is this string, replacing the built one.
        caller.setHeader("custom-agent")
        // In this test, method 1 sends a form POST.
        Told().also { caller.call("$base/form.do", arrayOf(arrayOf("pin", "12 34")), 1, it) }.await()
        val post = seen.take()
        assertEquals("POST", post.method)
        // The form body encodes the space as %20, unlike the "+" used in the GET query.
        assertEquals("pin=12%2034", post.body)
        assertEquals("custom-agent", post.headers["user-agent"])

        val file = File.createTempFile("part", ".txt").apply { writeText("file body") }
        // The second part points at a file that does not exist; the assertions expect the part to
        // be left out and the upload to go ahead without it.
        val parts = arrayListOf(FileParam().apply { paramName = "file"; fileType = "text/plain"; fileToUpload = file },
            FileParam().apply { paramName = "gone"; fileType = "text/plain"; fileToUpload = File("/no/such/file") })
        Told().also { caller.post("$base/upload.do", arrayOf(arrayOf("deviceId", "d")), parts, it) }.await()
        val multipart = seen.take()
        // Checked with startsWith because a boundary parameter follows the media type.
        assertTrue(multipart.headers["content-type"]!!.startsWith("multipart/form-data"))
        assertTrue(multipart.body.contains("name=\"file\"; filename=\"${file.name}\"") && multipart.body.contains("file body"))
        assertFalse(multipart.body.contains("name=\"gone\""))
    }

    @Test
    fun retriesOnceAfter400Or404AndReportsFailures() {
        val caller = OkHttpCaller()
        // A 404 followed by a 200 should be retried once and reported as the second reply, giving
        // two requests in total.
        reply(404, "")
        reply(200, "second")
        assertEquals(listOf("response:second"), Told().also { caller.call("$base/a.do", null, 2, it) }.await())
        assertEquals(2, seen.size)

        // Two 400s: the one retry also fails, so the 400 is reported.
        reply(400, ""); reply(400, "")
        assertEquals(listOf("request:400"), Told().also { caller.call("$base/a.do", null, 2, it) }.await())
        // Only one reply is queued. If a 500 were retried, the retry would get the default 200
        // "{}" and report a response, so this assertion shows 500 is not retried.
        reply(500, "")
        assertEquals(listOf("request:500"), Told().also { caller.call("$base/a.do", null, 2, it) }.await())
        // With method 9 and no reply queued, the caller reports a request failure with code -1.
        assertEquals(listOf("request:-1"), Told().also { caller.call("$base/a.do", null, 9, it) }.await())
        // Nothing listens on port 1, so the request fails to connect and is reported as a
        // connection failure, not a response code.
        assertEquals(listOf("connection"), Told().also { caller.call("http://127.0.0.1:1/a.do", null, 2, it) }.await())
    }

    @Test
    fun tokenCallsRefreshAnExpiredTokenOnceAndRetry() {
        val caller = OkHttpCaller()
        val told = Told()
        // refreshTokenApi points the refresh at the test server, so the refresh request also shows
        // up in seen.
        told.auth = AuthInfo().apply { accessToken = "old"; refreshToken = "r1"; deviceId = "d"; refreshTokenApi = "$base/refreshToken.do" }
        // The three replies answer, in order, the first request, the refresh, and the retry with
        // the new token.
        reply(200, """{"status":"FAIL","code":"INVALID_EXPIRED_TOKEN"}""")
        reply(200, """{"status":"OK","result":{"token":"new"}}""")
        reply(200, """{"status":"OK","result":"done"}""")
        caller.callWTR("$base/dash.do", arrayOf(arrayOf("deviceId", "d")), 2, told)
        // The token change is reported before the retried response; only the response releases the
        // latch.
        assertEquals(listOf("token:new", """response:{"status":"OK","result":"done"}"""), told.await())
        assertEquals("Bearer old", seen.take().headers["authorization"])
        val refresh = seen.take()
        assertEquals("/refreshToken.do", refresh.uri)
        // The refresh is a form POST of the deviceId and refreshToken taken from AuthInfo.
        assertEquals("deviceId=d&refreshToken=r1", refresh.body)
        assertEquals("Bearer new", seen.take().headers["authorization"])

        // postWTR: a second token error after the refresh goes to the caller as it is.
        val again = Told().apply { auth = told.auth }
        // Same order as before, but the retry also gets a token error, and that reply is passed
        // through as a plain response.
        reply(200, """{"status":"FAIL","code":"INVALID_TOKEN"}""")
        reply(200, """{"status":"OK","result":{"token":"newer"}}""")
        reply(200, """{"status":"FAIL","code":"INVALID_TOKEN"}""")
        caller.postWTR("$base/up.do", arrayOf(arrayOf("deviceId", "d")), arrayListOf(), again)
        assertEquals(listOf("token:newer", """response:{"status":"FAIL","code":"INVALID_TOKEN"}"""), again.await())

        // A refused refresh is told once and not followed by the success signal.
        val direct = Told().apply { auth = told.auth }
        // Only the refresh reply is queued, because refreshToken is called directly.
        reply(200, """{"status":"FAIL","code":"BAD_REFRESH"}""")
        caller.refreshToken(direct)
        direct.await()
        // The latch opens on the first event, so the test waits briefly to let any later event
        // arrive before checking there is exactly one.
        Thread.sleep(300)
        assertEquals(listOf("refreshFailed"), direct.events)

        // A refresh reply that is not JSON fails the call, and the next refresh still goes out.
        val garbled = Told().apply { auth = told.auth }
        // The first request gets a token error and the refresh gets HTML, which cannot be parsed
        // as JSON.
        reply(200, """{"status":"FAIL","code":"INVALID_TOKEN"}""")
        reply(200, "<html>busy</html>")
        caller.callWTR("$base/dash.do", arrayOf(arrayOf("deviceId", "d")), 2, garbled)
        assertEquals(listOf("json"), garbled.await())
        val next = Told().apply { auth = told.auth }
        // A later refresh still goes out and succeeds. When called directly, refreshToken reports
        // the token change and then an empty response.
        reply(200, """{"status":"OK","result":{"token":"newest"}}""")
        caller.refreshToken(next)
        assertEquals(listOf("token:newest", "response:"), next.await())
    }

    @Test
    fun downloadsSaveTheBodyAndDecodeAScaledBitmap() {
        val caller = OkHttpCaller()
        // The bytes vary along the array, so a truncated or shifted copy fails the array
        // comparison.
        val bytes = ByteArray(5000) { (it % 251).toByte() }
        replies.add(200 to bytes)
        val target = File.createTempFile("download", ".bin")
        // With both numbers 0 and a target file, download writes the body to the file and returns
        // true.
        assertTrue(caller.download("$base/file", 0, 0, target))
        assertArrayEquals(bytes, target.readBytes())
        reply(404, "no such file")
        // A 404 returns false and leaves the file as the earlier download wrote it.
        assertFalse(caller.download("$base/gone", 0, 0, target))
        assertArrayEquals(bytes, target.readBytes())

        // Builds a 1000 by 500 PNG with Robolectric's Bitmap to serve as the image body.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        replies.add(200 to png)
        // The widths show that scaling is not exact: asking for 300 gives 500, half the source,
        // and asking for more than the source width gives the full 1000.
        assertEquals(500, caller.download("$base/image.png", 300, 0)!!.width)
        replies.add(200 to png)
        assertEquals(1000, caller.download("$base/image.png", 1200, 0)!!.width)
    }

    @Test
    fun dummyCallerAnswersFromNumberedAssets() {
        // No server reply is used here; the dummy caller answers from the application's assets.
        val caller = DummyHttpCaller(app)
        val first = Told().also { caller.callWTR("http://any/api/getDashboard.do", null, 2, it) }.await()
        assertTrue(first.single().contains("\"total\":\"20GB\""))
        val second = Told().also { caller.call("http://any/api/getDashboard.do", null, 2, it) }.await()
        // The same URL called a second time gets a different answer, one containing "SECOND".
        assertTrue(second.single().contains("SECOND"))
        // A post to a name not ending in .do gets an empty response.
        assertEquals(listOf("response:"), Told().also { caller.post("other.php", null, null, it) }.await())
    }

    @Test
    fun networkManagerReportsStateAndTellsListenersOfChanges() {
        // Network state is set through the shadow ConnectivityManager rather than a real
        // connection.
        val cm = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        fun set(type: Int, detail: NetworkInfo.DetailedState, state: NetworkInfo.State) =
            cm.setNetworkInfo(type, ShadowNetworkInfo.newInstance(detail, type, 0, true, state))
        set(ConnectivityManager.TYPE_WIFI, NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED)
        set(ConnectivityManager.TYPE_MOBILE, NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED)
        // statusNow reflects the shadow state set above: wifi connected, mobile disconnected.
        val manager = NetworkManager(app)
        val now = manager.statusNow
        assertTrue(now.isWifiOn && now.isNetworkOn && !now.isMobileDataOn)

        val states = mutableListOf<NetworkState>()
        manager.addNetworkStatusChangeListener { states.add(it) }
        // A one-shot listener that unregisters itself while being told.
        manager.addNetworkStatusChangeListener(object : NetworkStatusChangeListener {
            // The assertions below show the first listener still gets its reports after this one
            // removes itself during dispatch.
            override fun onNetworkStateChanged(state: NetworkState) = manager.removeNetworkStatusChangeListener(this)
        })
        // Robolectric delivers broadcasts through the main looper, so it must be idled for the
        // receiver to run.
        fun broadcast() {
            app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
            shadowOf(android.os.Looper.getMainLooper()).idle()
        }
        broadcast()
        set(ConnectivityManager.TYPE_WIFI, NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED)
        set(ConnectivityManager.TYPE_MOBILE, NetworkInfo.DetailedState.CONNECTING, NetworkInfo.State.CONNECTING)
        broadcast()
        set(ConnectivityManager.TYPE_MOBILE, NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED)
        broadcast()
        broadcast()
        // Four broadcasts yield only two reports, so broadcasts that leave the reported state
        // unchanged add nothing. The second report has wifi off and mobile data on.
        assertEquals(listOf(true, false), states.map { it.isWifiOn })
        assertTrue(states[1].isMobileDataOn)
    }
}
