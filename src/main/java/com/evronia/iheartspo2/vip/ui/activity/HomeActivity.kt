/*
 * Shows a user's SpO2 results in a WebView and lets them share the latest reading as plain text.
 * onCreate reads the stored language code to label and size the two buttons, and reads the intent
 * extras. It then shows a loading dialog and an overlay, configures the WebView, and loads either
 * a list page or a latest-wave page. The WebViewClient removes the overlay and dialog when a page
 * finishes; when a "dt" extra was taken, the first finished page also sends an SpO2 request by id.
 * On an SSL error, a message is posted to a notify endpoint, and the page goes on only if the
 * server certificate's SHA-256 equals one of four built-in hashes. The share button fetches the
 * last reading and opens a chooser; onStop and onDestroy delete files under filesDir and cacheDir.
 */
package com.evronia.iheartspo2.vip.ui.activity

import android.app.Dialog
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.SslErrorHandler
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.evronia.iheartspo2.vip.EmailService
import com.evronia.iheartspo2.vip.R
import com.evronia.iheartspo2.vip.SpO2Service

import java.io.ByteArrayInputStream
import java.io.File
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Arrays
import java.util.HashMap

import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.ResponseBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Holds the dialog, overlay and user ids that onCreate sets up and that later callbacks and button
 * handlers read back.
 */
class HomeActivity : AppCompatActivity() {
    lateinit var btn_main_page: Button
    lateinit var btn_share_page: Button
    lateinit var tvMsg: TextView
    private lateinit var settings: SharedPreferences
    private lateinit var settingsEditor: SharedPreferences.Editor
    /**
     * Name of the private SharedPreferences file that onCreate reads the language code from.
     */
    private val CONFIG_FILE_NAME = "SPO2_CONFIG"
    /**
     * This is the preference key, not a language; the value stored under it is an upper-case code
     * such as "EN" or "TW".
     */
    private var CURRENT_LANGUAGE = "CURRENT_LANGUAGE"
    /**
     * Lower-case code derived from the stored preference in onCreate ("JP" becomes "ja", "KO"
     * becomes "ko"). GetLastData uses it to pick the share text and title, and any value it does
     * not list falls back to the English text.
     */
    var language: String = "en"
    /**
     * Null until showLoadingDialog runs; each call replaces it with a new Dialog, which hideDialog
     * and hideLoadingDialog then dismiss.
     */
    var loadingDialog: Dialog? = null
    /**
     * Inflated from activity_load and laid over the whole WebView in onCreate; removed when a page
     * finishes or an SSL error is reported.
     */
    private lateinit var v: View
    /**
     * Set from the "uid0" extra and passed by the share button to GetLastData.
     */
    var idno: String = ""
    /**
     * Set from the "uid" extra; it is appended to every URL placed in the share text.
     */
    var enUser: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_home)
        // Pads the root by the larger of the system-bar and cutout insets on each side. For
        // example, a top bar of 24 px and a cutout of 32 px give a top padding of 32. Returning
        // the insets unconsumed lets child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
            v.setPadding(
                max(systemBars.left, cutout.left),
                max(systemBars.top, cutout.top),
                max(systemBars.right, cutout.right),
                max(systemBars.bottom, cutout.bottom)
            )
            insets
        }
        btn_main_page = findViewById(R.id.btn_main_page)
        btn_share_page = findViewById(R.id.btn_share_page)
        tvMsg = findViewById(R.id.tvMsg)
        // The bold typeface is applied to the main-page button only; the share button keeps its
        // default face.
        val HeavyFont = Typeface.create("DFKai-SB", Typeface.BOLD)
        btn_main_page.typeface = HeavyFont
        //語系選擇
        settings = getSharedPreferences(CONFIG_FILE_NAME, MODE_PRIVATE)
        settingsEditor = settings.edit()

        // Each branch re-reads the preference, and a missing key reads as "EN". Codes map to
        // EN→en, TW→tw, CN→cn, JP→ja, KO→ko, MS→ms, ES→es, DE→de and TR→tr. Text size is set per
        // language (16, 20, 10 or 14 dp) so the labels fit the buttons. TW and CN share the same
        // share-button string.
        if (settings.getString(CURRENT_LANGUAGE, "EN") == "EN") {
            language = "en"
            btn_share_page.setText(R.string.share_en)
            btn_share_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
            btn_main_page.setText(R.string.mainpage_en)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "TW") {
            language = "tw"
            btn_share_page.setText(R.string.share)
            btn_share_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20F)
            btn_main_page.setText(R.string.mainpage_tw)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20F)
        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "CN") {
            language = "cn"
            btn_share_page.setText(R.string.share)
            btn_share_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20F)
            btn_main_page.setText(R.string.mainpage_cn)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20F)
        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "JP") {
            language = "ja"
            btn_share_page.setText(R.string.share_jp)
            btn_share_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10F)
            btn_main_page.setText(R.string.mainpage_jp)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10F)
        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "KO") {
            language = "ko"
            btn_share_page.setText(R.string.share_kr)
            btn_share_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10F)
            btn_main_page.setText(R.string.mainpage_kr)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10F)
        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "MS") {
            language = "ms"
            btn_share_page.setText(R.string.share_ms)
            btn_share_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10F)
            btn_main_page.setText(R.string.mainpage_ms)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10F)
        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "ES") {
            language = "es"
            btn_share_page.setText(R.string.share_es)
            btn_share_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10F)
            btn_main_page.setText(R.string.mainpage_es)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10F)
        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "DE") {
            language = "de"
            btn_share_page.setText(R.string.share_de)
            btn_share_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14F)
            btn_main_page.setText(R.string.mainpage_de)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14F)
        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "TR") {
            language = "tr"
            btn_share_page.setText(R.string.share_tr)
            btn_share_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14F)
            btn_main_page.setText(R.string.mainpage_tr)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14F)
        } else {
            language = "en"
            btn_share_page.setText(R.string.share_en)
            btn_share_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
            btn_main_page.setText(R.string.mainpage_en)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
        }
        // getStringExtra returns null for an absent extra, and Kotlin's toString() on null yields
        // the text "null". So a missing uid, lang or his becomes the four-letter string "null",
        // not an empty one.
        val uid = intent.getStringExtra("uid").toString()
        val langs = intent.getStringExtra("lang").toString()
        val his = intent.getStringExtra("his").toString()
        // Stays empty unless his is "0". The WebViewClient below captures it and clears it after
        // first use, so the SpO2 request is sent at most once. If his is "0" but "dt" is absent,
        // it holds "null" and the request still goes out.
        var time_det = "";
        var id = "";
        enUser = uid
        if (his == "0") {
            time_det = intent.getStringExtra("dt").toString()
        }
        id = intent.getStringExtra("uid0").toString()
        idno = id
        // The dialog is shown before any load starts. Only onPageFinished or an SSL error
        // dismisses it.
        showLoadingDialog()
        val webView: WebView = findViewById(R.id.webview1)
        // The overlay fills the WebView until a page finishes, so the user sees it instead of a
        // blank view during the first load.
        v = View.inflate(this@HomeActivity, R.layout.activity_load, null)
        webView.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // With no cache here and clearCache on every finished page, each load is fetched from the
        // network.
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webView.settings.javaScriptEnabled = true
        webView.settings.setDisplayZoomControls(false)
        webView.settings.setSupportZoom(true)
        webView.settings.builtInZoomControls = true
        webView.settings.domStorageEnabled = true
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.loadsImagesAutomatically = true
        // The physical diagonal is found from pixels divided by dpi. For example, 1080×2340 px at
        // 400 dpi gives 2.7 by 5.85 inches, so about 6.44 inches and NORMAL layout. A 1200×1920
        // panel at 220 dpi gives about 10.3 inches and TEXT_AUTOSIZING.
        val dm = DisplayMetrics()
        dm.widthPixels = getResources().getDisplayMetrics().widthPixels
        dm.heightPixels = getResources().getDisplayMetrics().heightPixels
        dm.xdpi = getResources().getDisplayMetrics().xdpi
        dm.ydpi = getResources().getDisplayMetrics().ydpi
        val screenWidth: Float = dm.widthPixels / dm.xdpi
        val screenHeight: Float = dm.heightPixels / dm.ydpi
        val diagonalInches = sqrt(screenWidth.toDouble().pow(2.0) + screenHeight.toDouble().pow(2.0))
        if (diagonalInches >= 7.0) {
            webView.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
        } else {
            webView.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
        }
        // Pages loaded over https may not pull in http sub-resources; those requests are blocked.
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        webView.webViewClient = object : WebViewClient() {
            // Hides the share button as soon as a list page becomes visible. onPageFinished sets
            // its visibility again for every URL afterwards.
            override fun onPageCommitVisible(view: WebView?, url: String?) {
                super.onPageCommitVisible(view, url)
                if (url.toString().contains("spwlist_test")) {
                    btn_share_page.setVisibility(View.GONE)
                }
            }

            // Returning false keeps every link inside this WebView rather than handing it to
            // another app.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                url: String
            ): Boolean {
                return false
            }

            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                // Each of SslError's six primary errors is reported, then proceeds or is cancelled.
                when (error!!.primaryError) {
                    // For any of these errors, the spinner and overlay are removed, tvMsg is
                    // shown, and its text is posted with an "email" field. The post is sent before
                    // the certificate check and whatever the check's outcome. Its reply is ignored
                    // by SslErrorEmailCallback.
                    SslError.SSL_UNTRUSTED, SslError.SSL_EXPIRED, SslError.SSL_INVALID, SslError.SSL_DATE_INVALID,
                    SslError.SSL_NOTYETVALID, SslError.SSL_IDMISMATCH -> {
                        hideDialog()
                        view!!.removeView(v)
                        tvMsg.setVisibility(View.VISIBLE)
                        val retrofit = Retrofit.Builder()
                            .baseUrl("https://notify-api.example")
                            .addConverterFactory(GsonConverterFactory.create())
                            .build()
                        val apiService = retrofit.create(EmailService::class.java)
                        val disparams: MutableMap<String?, Any?> =
                            HashMap()
                        disparams.put("message", tvMsg.text)
                        disparams.put("email", "mail")
                        val json = JSONObject(disparams)
                        val api_json = RequestBody.create(
                            "application/json;charset=utf-8".toMediaTypeOrNull(),
                            json.toString()
                        )
                        val result = apiService.SendEmail(api_json)
                        result.enqueue(SslErrorEmailCallback())
                        // The certificate the server presented on this connection; chkSSLCNCert
                        // decides from its hash alone.
                        val cert = error.certificate
                        // Proceed only for one of the pinned certificates
                        if (chkSSLCNCert(cert)) {
                            handler!!.proceed()
                        } else {
                            handler!!.cancel()
                        }
                    }
                }
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            }

            // The share button shows only on latest-wave pages whose URL contains one of the eight
            // "spwave_*_last" names loaded below, for example ".../ES/spwave_es_last.aspx". Every
            // other URL, including list pages, hides it.
            override fun onPageFinished(view: WebView?, url: String?) {
                if (url != null) {
                    if (url.contains("spwave_s_last") || url.contains("spwave_e_last") || url.contains("spwave_j_last") || url.contains("spwave_k_last") || url.contains("spwave_m_last") || url.contains("spwave_es_last") || url.contains("spwave_d_last") || url.contains("spwave_t_last")) {
                        btn_share_page.setVisibility(View.VISIBLE)
                    } else {
                        btn_share_page.setVisibility(View.GONE)
                    }
                }
                // Only the first finished page after a "dt" extra goes through hideLoadingDialog,
                // which also sends the SpO2 request. Clearing time_det makes redirects and later
                // pages only dismiss the dialog.
                if (time_det != "") {
                    hideLoadingDialog(id, time_det, langs)
                    time_det = ""
                } else {
                    hideDialog()
                }
                view!!.removeView(v)
                // Passing true also clears the disk cache, which matches the LOAD_NO_CACHE setting
                // above.
                view.clearCache(true)
            }
        }
        val url: String =
            "https://www.vitals-portal.example/Sim/spwave_s_last.aspx?username1=" + uid
        // his "1" loads the list page; any other value, including "0" and "null", loads the
        // latest-wave page. The page language comes from the "lang" extra, not from the stored
        // preference. Codes not listed, such as "tw" or "cn", load the "Sim" pages.
        if (his == "1") {
            if (langs == "en") {
                webView.loadUrl("https://www.vitals-portal.example/Eng/spwlist_test_e.aspx?username1=" + uid)
            } else if (langs == "ja") {
                webView.loadUrl("https://www.vitals-portal.example/Jap/spwlist_test_j.aspx?username1=" + uid)
            } else if (langs == "ko") {
                webView.loadUrl("https://www.vitals-portal.example/KR/spwlist_test_k.aspx?username1=" + uid)
            } else if (langs == "ms") {
                webView.loadUrl("https://www.vitals-portal.example/MY/spwlist_test_m.aspx?username1=" + uid)
            } else if (langs == "es") {
                webView.loadUrl("https://www.vitals-portal.example/ES/spwlist_test_es.aspx?username1=" + uid)
            } else if (langs == "de") {
                webView.loadUrl("https://www.vitals-portal.example/DE/spwlist_test_d.aspx?username1=" + uid)
            } else if (langs == "tr") {
                webView.loadUrl("https://www.vitals-portal.example/TR/spwlist_test_t.aspx?username1=" + uid)
            } else {
                webView.loadUrl("https://www.vitals-portal.example/Sim/spwlist_test_s.aspx?username1=" + uid)
            }
        } else {
            if (langs == "en") {
                webView.loadUrl("https://www.vitals-portal.example/Eng/spwave_e_last.aspx?username1=" + uid)
            } else if (langs == "ja") {
                webView.loadUrl("https://www.vitals-portal.example/Jap/spwave_j_last.aspx?username1=" + uid)
            } else if (langs == "ko") {
                webView.loadUrl("https://www.vitals-portal.example/KR/spwave_k_last.aspx?username1=" + uid)
            } else if (langs == "ms") {
                webView.loadUrl("https://www.vitals-portal.example/MY/spwave_m_last.aspx?username1=" + uid)
            } else if (langs == "es") {
                webView.loadUrl("https://www.vitals-portal.example/ES/spwave_es_last.aspx?username1=" + uid)
            } else if (langs == "de") {
                webView.loadUrl("https://www.vitals-portal.example/DE/spwave_d_last.aspx?username1=" + uid)
            } else if (langs == "tr") {
                webView.loadUrl("https://www.vitals-portal.example/TR/spwave_t_last.aspx?username1=" + uid)
            } else {
                webView.loadUrl("https://www.vitals-portal.example/Sim/spwave_s_last.aspx?username1=" + uid)
            }
        }
        // The button turns yellow and the thread waits 200 ms before SplashActivity starts.
        // finish() removes this activity, so Back does not return to it.
        btn_main_page.setOnClickListener {
            btn_main_page.setBackgroundColor(Color.YELLOW)
            // Sleep thread for 200milliseconds
            Thread.sleep(200)
            val intent = Intent(this, SplashActivity::class.java)
            startActivity(intent)
            finish()
        }
        // Uses the "uid0" value kept in idno, not the "uid" used in page URLs.
        btn_share_page.setOnClickListener {
            GetLastData(idno)
        }
    }


    /**
     * SslCertificate.saveState puts the DER bytes under the "x509-certificate" key. They are
     * parsed into an X509Certificate, re-encoded and hashed with SHA-256. The result is true only
     * if the 32-byte digest equals one of the four arrays below. Missing bytes, a parse failure or
     * any other exception give false.
     */
    private fun chkSSLCNCert(cert: SslCertificate): Boolean {
        // Each array is 32 bytes, the SHA-256 length, and is compared whole with Arrays.equals.
        val wo_cert_hash = byteArrayOf(
            0xb9.toByte(),
            0x24.toByte(),
            0x03.toByte(),
            0x5a.toByte(),
            0xad.toByte(),
            0x2b.toByte(),
            0x67.toByte(),
            0xb2.toByte(),
            0x8b.toByte(),
            0x52.toByte(),
            0x17.toByte(),
            0x72.toByte(),
            0x06.toByte(),
            0xdd.toByte(),
            0xdc.toByte(),
            0xee.toByte(),
            0x3c.toByte(),
            0xb0.toByte(),
            0xbb.toByte(),
            0x62.toByte(),
            0x8c.toByte(),
            0x74.toByte(),
            0x78.toByte(),
            0x15.toByte(),
            0x90.toByte(),
            0x22.toByte(),
            0x47.toByte(),
            0x84.toByte(),
            0x9a.toByte(),
            0xd0.toByte(),
            0xfa.toByte(),
            0x24.toByte()
        )
        val wo_new_cert_hash = byteArrayOf(
            0x7f.toByte(),
            0xa4.toByte(),
            0xff.toByte(),
            0x68.toByte(),
            0xec.toByte(),
            0x04.toByte(),
            0xa9.toByte(),
            0x9d.toByte(),
            0x75.toByte(),
            0x28.toByte(),
            0xd5.toByte(),
            0x08.toByte(),
            0x5f.toByte(),
            0x94.toByte(),
            0x90.toByte(),
            0x7f.toByte(),
            0x4d.toByte(),
            0x1d.toByte(),
            0xd1.toByte(),
            0xc5.toByte(),
            0x38.toByte(),
            0x1b.toByte(),
            0xac.toByte(),
            0xdc.toByte(),
            0x83.toByte(),
            0x2e.toByte(),
            0xd5.toByte(),
            0xc9.toByte(),
            0x60.toByte(),
            0x21.toByte(),
            0x46.toByte(),
            0x76.toByte()
        )

        val wi_cert_hash = byteArrayOf(
            0x68.toByte(),
            0xb9.toByte(),
            0xc7.toByte(),
            0x61.toByte(),
            0x21.toByte(),
            0x9a.toByte(),
            0x5b.toByte(),
            0x1f.toByte(),
            0x01.toByte(),
            0x31.toByte(),
            0x78.toByte(),
            0x44.toByte(),
            0x74.toByte(),
            0x66.toByte(),
            0x5d.toByte(),
            0xb6.toByte(),
            0x1b.toByte(),
            0xbd.toByte(),
            0xb1.toByte(),
            0x09.toByte(),
            0xe0.toByte(),
            0x0f.toByte(),
            0x05.toByte(),
            0xca.toByte(),
            0x9f.toByte(),
            0x74.toByte(),
            0x24.toByte(),
            0x4e.toByte(),
            0xe5.toByte(),
            0xf5.toByte(),
            0xf5.toByte(),
            0x2b.toByte()
        )

        val wi_new_cert_hash = byteArrayOf(
            0xd7.toByte(),
            0xa7.toByte(),
            0xa0.toByte(),
            0xfb.toByte(),
            0x5d.toByte(),
            0x7e.toByte(),
            0x27.toByte(),
            0x31.toByte(),
            0xd7.toByte(),
            0x71.toByte(),
            0xe9.toByte(),
            0x48.toByte(),
            0x4e.toByte(),
            0xbc.toByte(),
            0xde.toByte(),
            0xf7.toByte(),
            0x1d.toByte(),
            0x5f.toByte(),
            0x0c.toByte(),
            0x3e.toByte(),
            0x0a.toByte(),
            0x29.toByte(),
            0x48.toByte(),
            0x78.toByte(),
            0x2b.toByte(),
            0xc8.toByte(),
            0x3e.toByte(),
            0xe0.toByte(),
            0xea.toByte(),
            0x69.toByte(),
            0x9e.toByte(),
            0xf4.toByte()
        )

        val b = SslCertificate.saveState(cert)
        val bytes = b.getByteArray("x509-certificate")
        if (bytes == null) {
            return false
        } else {
            try {
                val certFactory = CertificateFactory.getInstance("x.509")
                val x509cert = certFactory.generateCertificate(ByteArrayInputStream(bytes)) as X509Certificate
                val md: MessageDigest = MessageDigest.getInstance("SHA-256")
                // The hash covers the full encoded certificate, not only its public key. A
                // reissued certificate therefore fails the check even if its key is unchanged,
                // until its hash is added here.
                val der: ByteArray = x509cert.encoded
                md.update(der)
                val digest: ByteArray = md.digest()
                if (Arrays.equals(digest, wo_cert_hash)) {
                    return true
                } else if (Arrays.equals(digest, wo_new_cert_hash)) {
                    return true
                } else if (Arrays.equals(digest, wi_cert_hash)) {
                    return true
                } else if (Arrays.equals(digest, wi_new_cert_hash)) {
                    return true
                }
            } catch (e: Exception) {
                return false
            }
            return false
        }
    }

    //for loading dialog
    fun showLoadingDialog() {
        // requestFeature must come before the window's content is set, or Android throws. Because
        // the dialog is cancelable, Back dismisses it before the page finishes.
        loadingDialog = Dialog(this)
        loadingDialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        loadingDialog?.setCancelable(true)

        val layout = RelativeLayout(this)
        val rlParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )
        layout.layoutParams = rlParams

        val progressBar =
            ProgressBar(this, null, android.R.attr.progressBarStyleLarge) // 创建一个 ProgressBar 动画
        // 200 by 200 is in raw pixels, so the spinner looks smaller on denser screens.
        val progressParams = RelativeLayout.LayoutParams(200, 200)
        progressParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        layout.addView(progressBar, progressParams)

        loadingDialog?.window?.setContentView(layout, layout.layoutParams)

        // The transparent background leaves only the spinner visible over the activity.
        loadingDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        loadingDialog?.show()
    }

    /**
     * Does nothing when showLoadingDialog has not run, because loadingDialog is still null.
     */
    fun hideDialog() {
        val progressDialog: Dialog? = loadingDialog
        progressDialog?.hide()
        progressDialog?.dismiss()
    }

    /**
     * The request is queued before the dialog is dismissed. Retrofit's enqueue runs it in the
     * background, so dismissal does not wait for the reply.
     */
    fun hideLoadingDialog(idno: String, time_det: String, currentLang: String) {
        SendEmailById(idno, time_det, currentLang)
        val progressDialog: Dialog? = loadingDialog
        progressDialog?.hide()
        progressDialog?.dismiss()
    }

    /**
     * A new Retrofit instance is built on each call. GetSpO2ById receives the id, the "dt" time,
     * the "lang" extra and the fixed tag "iSpO2". SendEmailByIdCallback ignores the outcome.
     */
    fun SendEmailById(idno: String, time_det: String, currentLang: String) {
        val retrofit = Retrofit.Builder()
            .baseUrl("https://spo2-api.example")
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        val apiService = retrofit.create(SpO2Service::class.java)
        apiService.GetSpO2ById(idno, time_det, currentLang, "iSpO2").enqueue(SendEmailByIdCallback())
    }

    /**
     * Fetches the last reading for the id and opens a share chooser with it. If the body is null,
     * for example on an error status, or the request fails, nothing is shown to the user.
     */
    fun GetLastData(idno: String) {
        val retrofit = Retrofit.Builder()
            .baseUrl("https://spo2-api.example")
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        val apiService = retrofit.create(SpO2Service::class.java)
        apiService.GetLastData(idno).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.body() != null) {
                    val res: ResponseBody = response.body()!!
                    // getString throws JSONException when any of these keys is missing from the
                    // reply.
                    val json = JSONObject(res.string())
                    // This local idno hides both the parameter and the field; the shared text uses
                    // the id returned by the server.
                    val idno = json.getString("idno")
                    val spo2 = json.getString("spo2")
                    val pr = json.getString("pulse")
                    val i1 = json.getString("i1")
                    val i2 = json.getString("i2")
                    val i3 = json.getString("i3")
                    val sd = json.getString("createdate")
                    val enURL =
                        "https://www.vitals-portal.example/Eng/spwave_e_last.aspx?username1=" + enUser
                    // English default, one value per line: id, creation date, SpO2, pulse, the
                    // three "I" values, then the English page URL. For example,
                    // "A1\n2024…\nSpO2:98\nPulse:72\n…". The branches below only swap labels, URL
                    // and title.
                    var text: String =
                        idno + "\n" + sd + "\n" + "SpO2:" + spo2 + "\n" + "Pulse:" + pr + "\n" + "I1:" + i1 + "\n" + "I2:" + i2 + "\n" + "I3:" + i3 + "\n" + enURL
                    var title = "Share"
                    if (language != "en") {
                        // Both "cn" and "tw" link the "Sim" page and use the "分享" title; they
                        // differ only in the pulse label. The "de" branch keeps the English labels
                        // but links the DE page.
                        if (language == "cn") {
                            val chURL =
                                "https://www.vitals-portal.example/Sim/spwave_s_last.aspx?username1=" + enUser
                            text =
                                idno + "\n" + sd + "\n" + "血氧:" + spo2 + "\n" + "脉率:" + pr + "\n" + "I1:" + i1 + "\n" + "I2:" + i2 + "\n" + "I3:" + i3 + "\n" + chURL
                            title = "分享"
                        } else if (language == "tw") {
                            val chURL =
                                "https://www.vitals-portal.example/Sim/spwave_s_last.aspx?username1=" + enUser
                            text =
                                idno + "\n" + sd + "\n" + "血氧:" + spo2 + "\n" + "脈率:" + pr + "\n" + "I1:" + i1 + "\n" + "I2:" + i2 + "\n" + "I3:" + i3 + "\n" + chURL
                            title = "分享"
                        } else if (language == "ja") {
                            val jURL =
                                "https://www.vitals-portal.example/Jap/spwave_j_last.aspx?username1=" + enUser
                            text =
                                idno + "\n" + sd + "\n" + "血中酸素:" + spo2 + "\n" + "脈拍数:" + pr + "\n" + "I1:" + i1 + "\n" + "I2:" + i2 + "\n" + "I3:" + i3 + "\n" + jURL
                            title = "分享"
                        } else if (language == "ko") {
                            val krURL =
                                "https://www.vitals-portal.example/KR/spwave_k_last.aspx?username1=" + enUser
                            text =
                                idno + "\n" + sd + "\n" + "혈중 산소:" + spo2 + "\n" + "맥률:" + pr + "\n" + "I1:" + i1 + "\n" + "I2:" + i2 + "\n" + "I3:" + i3 + "\n" + krURL
                            title = "공유"
                        } else if (language == "ms") {
                            val msURL =
                                "https://www.vitals-portal.example/MY/spwave_m_last.aspx?username1=" + enUser
                            text =
                                idno + "\n" + sd + "\n" + "Oksigen darah:" + spo2 + "\n" + "Kadar nadi:" + pr + "\n" + "I1:" + i1 + "\n" + "I2:" + i2 + "\n" + "I3:" + i3 + "\n" + msURL
                            title = "Kongsi"
                        } else if (language == "es") {
                            var esURL =
                                "https://www.vitals-portal.example/ES/spwave_es_last.aspx?username1=" + enUser
                            text =
                                idno + "\n" + sd + "\n" + "Oxígeno en sangre:" + spo2 + "\n" + "Pulso:" + pr + "\n" + "I1:" + i1 + "\n" + "I2:" + i2 + "\n" + "I3:" + i3 + "\n" + esURL
                            title = "Compartir"
                        } else if (language == "de") {
                            var deURL =
                                "https://www.vitals-portal.example/DE/spwave_d_last.aspx?username1=" + enUser
                            text =
                                idno + "\n" + sd + "\n" + "SpO2:" + spo2 + "\n" + "Pulse:" + pr + "\n" + "I1:" + i1 + "\n" + "I2:" + i2 + "\n" + "I3:" + i3 + "\n" + deURL
                            title = "Teilen"
                        } else if (language == "tr") {
                            var trURL =
                                "https://www.vitals-portal.example/TR/spwave_t_last.aspx?username1=" + enUser
                            text =
                                idno + "\n" + sd + "\n" + "Kan oksijen:" + spo2 + "\n" + "Nabız:" + pr + "\n" + "I1:" + i1 + "\n" + "I2:" + i2 + "\n" + "I3:" + i3 + "\n" + trURL
                            title = "Paylaş"
                        }
                    }
                    // ACTION_SEND with text/plain lets the user pick any app that accepts shared
                    // text; createChooser shows that list every time.
                    val shareIntent = Intent(Intent.ACTION_SEND)
                    shareIntent.type = "text/plain"
                    shareIntent.putExtra(Intent.EXTRA_TEXT, text)
                    startActivity(Intent.createChooser(shareIntent, title))
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            }
        })
    }

    /**
     * The gc and finalization calls only ask the runtime to collect. Passing the current time
     * means every file modified before this moment is deleted, which covers nearly all of filesDir
     * and cacheDir each time the activity stops.
     */
    override fun onStop() {
        super.onStop()
        Runtime.getRuntime().runFinalization()
        Runtime.getRuntime().gc()
        clearCacheFolder(filesDir, System.currentTimeMillis())
        clearCacheFolder(cacheDir, System.currentTimeMillis())
    }

    /**
     * Repeats the cleanup from onStop; whatever was written between stop and destroy is removed
     * here.
     */
    override fun onDestroy() {
        super.onDestroy()
        Runtime.getRuntime().runFinalization()
        Runtime.getRuntime().gc()
        clearCacheFolder(filesDir, System.currentTimeMillis())
        clearCacheFolder(cacheDir, System.currentTimeMillis())
    }

    // 清除cache 目录下文件
    private fun clearCacheFolder(dir: File?, curTime: Long): Int {
        var deletedFiles = 0
        if (dir != null && dir.isDirectory()) {
            try {
                for (child in dir.listFiles()) {
                    if (child.isDirectory()) {
                        deletedFiles += clearCacheFolder(child, curTime)
                    }
                    if (child.lastModified() < curTime) {
                        // File.delete returns false for a directory that is still not empty, so
                        // such directories stay and are not counted.
                        if (child.delete()) {
                            deletedFiles++
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return deletedFiles
    }
}

/**
 * Receives the reply to the SSL-error report; both methods are empty, so success and failure are
 * discarded alike.
 */
class SslErrorEmailCallback : Callback<ResponseBody> {
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
    }
}

/**
 * Receives the reply to the GetSpO2ById request; both methods are empty, so nothing in this
 * activity reacts to its outcome.
 */
class SendEmailByIdCallback : Callback<ResponseBody> {
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {

    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {

    }
}
