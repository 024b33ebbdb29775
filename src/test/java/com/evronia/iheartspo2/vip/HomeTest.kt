/*
 * Covers HomeActivity's choice of page from lang and his, sharing of the last reading, the request
 * sent when a reading's page finishes, the report on an SSL error, and the cleanup when the
 * activity stops. The dispatcher records every request and answers GetLastData with lastData and
 * anything else with an empty JSON object. Robolectric's WebView loads nothing, so tests call
 * onPageFinished themselves.
 */
package com.evronia.iheartspo2.vip

import android.content.Context
import android.content.Intent
import android.net.http.SslCertificate
import android.net.http.SslError
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.widget.Button
import com.evronia.iheartspo2.vip.ui.activity.HomeActivity
import com.evronia.iheartspo2.vip.ui.activity.SplashActivity
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.ConscryptMode
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * The report screen. Its servers are played by a local HTTPS server: the JVM's default
 * ProxySelector points at a local proxy that tunnels to it, and the JVM trusts its certificate
 * for the servers' names.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class HomeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /**
     * Port 0 lets the system pick a free port, and the proxy listens on loopback only.
     */
    private val proxy = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val requests = CopyOnWriteArrayList<RecordedRequest>()
    /**
     * Saved so tearDown can restore the JVM-wide selector for later tests.
     */
    private val defaultProxySelector = ProxySelector.getDefault()
    /**
     * One certificate names both servers, so hostname checks pass for either.
     */
    private val certificate = HeldCertificate.Builder()
        .addSubjectAlternativeName("spo2-api.example")
        .addSubjectAlternativeName("notify-api.example")
        .build()
    /**
     * A test sets this before opening the activity to fix the GetLastData body.
     */
    private var lastData = ""
    private lateinit var controller: ActivityController<HomeActivity>

    @Before
    fun setUp() {
        // false leaves CONNECT handling to the test's own proxy, which passes the TLS bytes
        // through unchanged.
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests.add(request)
                return MockResponse().setBody(if (request.path!!.startsWith("/Spo2/GetLastData")) lastData else "{}")
            }
        }
        server.start()
        ProxySelector.setDefault(ProxySelector.of(InetSocketAddress(InetAddress.getLoopbackAddress(), proxy.localPort)))
        thread(isDaemon = true) { tunnelEachConnectToTheServer() }
        // The trust store is written to a temporary file because the javax.net.ssl properties take
        // a file path.
        val trustStore = KeyStore.getInstance("PKCS12")
        trustStore.load(null, null)
        trustStore.setCertificateEntry("servers", certificate.certificate)
        val file = File.createTempFile("servers", ".p12")
        file.outputStream().use { trustStore.store(it, "changeit".toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    }

    @After
    fun tearDown() {
        ProxySelector.setDefault(defaultProxySelector)
        listOf("javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType").forEach { System.clearProperty(it) }
        server.shutdown()
        proxy.close()
    }

    /** Plays an HTTP proxy: answers each CONNECT and pipes the connection to the local server. */
    private fun tunnelEachConnectToTheServer() {
        while (true) {
            // proxy.close in tearDown makes accept throw, which ends the loop.
            val client = try { proxy.accept() } catch (e: IOException) { return }
            thread(isDaemon = true) {
                val input = client.getInputStream()
                var last = 0
                // Keeps the last four bytes read in one Int and stops at CR LF CR LF, the end of
                // the CONNECT headers; after reading 0D 0A 0D 0A, last is 0x0D0A0D0A. End of
                // stream ends the thread.
                while (last != 0x0D0A0D0A) last = (last shl 8) or input.read().also { if (it < 0) return@thread }
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
                val upstream = Socket(InetAddress.getLoopbackAddress(), server.port)
                // Client-to-server copying runs on its own thread; when it ends, closing upstream
                // also ends the copy below.
                thread(isDaemon = true) { runCatching { input.copyTo(upstream.getOutputStream()) }; upstream.close() }
                runCatching { upstream.getInputStream().copyTo(client.getOutputStream()) }
                client.close()
            }
        }
    }

    private fun open(vararg extras: Pair<String, String>): HomeActivity {
        val intent = Intent(app, HomeActivity::class.java)
        extras.forEach { intent.putExtra(it.first, it.second) }
        // The controller is kept so a test can pause and stop the activity later.
        controller = Robolectric.buildActivity(HomeActivity::class.java, intent).setup()
        return controller.get()
    }

    private val HomeActivity.webView: WebView get() = findViewById(R.id.webview1)

    private fun HomeActivity.finishPage() {
        val webView = webView
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun thePageFollowsLangAndHis() {
        // With his set to 1, the list page is loaded with uid as username1, and the share button
        // is hidden once the page finishes.
        val list = open("uid" to "U1", "uid0" to "S1", "lang" to "ja", "his" to "1")
        assertEquals("https://www.vitals-portal.example/Jap/spwlist_test_j.aspx?username1=U1", shadowOf(list.webView).lastLoadedUrl)
        list.finishPage()
        assertEquals(View.GONE, list.findViewById<Button>(R.id.btn_share_page).visibility)

        val last = open("uid" to "U2", "uid0" to "S2", "lang" to "es", "his" to "2")
        assertEquals("https://www.vitals-portal.example/ES/spwave_es_last.aspx?username1=U2", shadowOf(last.webView).lastLoadedUrl)
        last.finishPage()
        assertEquals(View.VISIBLE, last.findViewById<Button>(R.id.btn_share_page).visibility)
    }

    @Test
    fun shareSendsTheLastReadingInTheStoredLanguage() {
        // The button title and the share labels are expected in Korean, the stored language.
        app.getSharedPreferences("SPO2_CONFIG", Context.MODE_PRIVATE).edit().putString("CURRENT_LANGUAGE", "KO").commit()
        lastData = """{"idno":"S3","spo2":"98","pulse":"71","i1":"1","i2":"2","i3":"3","createdate":"2026-12-01 08:00"}"""
        val activity = open("uid" to "U3", "uid0" to "S3", "lang" to "ko", "his" to "2")
        activity.finishPage()
        assertEquals("공유", activity.findViewById<Button>(R.id.btn_share_page).text.toString())

        activity.findViewById<Button>(R.id.btn_share_page).performClick()
        // The share goes out after an asynchronous GetLastData request, so the test waits for the
        // chooser.
        awaitMain { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals("/Spo2/GetLastData?idno=S3", requests.single().path)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("공유", chooser.getStringExtra(Intent.EXTRA_TITLE))
        @Suppress("DEPRECATION")
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The lines are idno, createdate, SpO2 and pulse with their labels, I1 to I3, and then the
        // last-reading page for uid.
        assertEquals(
            "S3\n2026-12-01 08:00\n혈중 산소:98\n맥률:71\nI1:1\nI2:2\nI3:3\nhttps://www.vitals-portal.example/KR/spwave_k_last.aspx?username1=U3",
            share.getStringExtra(Intent.EXTRA_TEXT)
        )
    }

    @Test
    fun theFirstFinishedPageOfAReadingSendsGetSpO2ById() {
        val activity = open("uid" to "U4", "uid0" to "S4", "lang" to "de", "his" to "0", "dt" to "2026-12-02")
        activity.finishPage()
        activity.finishPage()
        awaitMain { requests.isNotEmpty() }
        // The pause gives a request from the second finish time to arrive before single checks
        // that there is exactly one.
        Thread.sleep(300)
        val request = requests.single()
        // Over HTTP/2, the host the client addressed appears in the :authority pseudo-header.
        assertEquals("spo2-api.example", request.getHeader(":authority"))
        // idno is uid0, dt is passed through, lang comes from the extra, and from is fixed.
        assertEquals("/Spo2/GetSpO2ById?idno=S4&dt=2026-12-02&lang=de&from=iSpO2", request.path)
    }

    @Test
    fun anUnpinnedCertificateIsReportedAndCancelled() {
        val activity = open("uid" to "U5", "uid0" to "S5", "lang" to "en", "his" to "1")
        var decision = ""
        val handler = object : SslErrorHandler() {
            override fun proceed() { decision = "proceed" }
            override fun cancel() { decision = "cancel" }
        }
        val webView = activity.webView
        val error = SslError(SslError.SSL_IDMISMATCH, SslCertificate(certificate.certificate), "https://www.vitals-portal.example/")
        // Called directly, because Robolectric's WebView makes no TLS connection.
        shadowOf(webView).webViewClient.onReceivedSslError(webView, handler, error)

        assertEquals("cancel", decision)
        // The report mail is sent asynchronously after the cancel.
        awaitMain { requests.isNotEmpty() }
        val report = requests.single()
        assertEquals("notify-api.example" to "/Email/SendEmail", report.getHeader(":authority") to report.path)
        assertTrue(report.body.readUtf8().contains("\"email\":\"mail\""))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tvMsg).visibility)
    }

    @Test
    fun mainPageOpensTheSplashAndStoppingClearsFilesAndCache() {
        val activity = open("uid" to "U6", "uid0" to "S6", "lang" to "tw", "his" to "1")
        val files = listOf(File(activity.filesDir, "page.html"), File(activity.cacheDir, "image.png"))
        // Each file gets content and a modification time one second in the past.
        files.forEach { it.writeText("x"); it.setLastModified(System.currentTimeMillis() - 1000) }

        activity.findViewById<Button>(R.id.btn_main_page).performClick()
        assertEquals(SplashActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
        // Pausing and stopping are expected to delete both the file in filesDir and the one in
        // cacheDir.
        controller.pause().stop()
        files.forEach { assertFalse(it.exists()) }
    }
}
