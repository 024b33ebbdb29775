/*
 * Shows a splash screen whose texts follow a stored language code, then walks the user through
 * permissions, turning Bluetooth on and, on Android 11 and lower, turning GPS on, before starting
 * a BLE scan through BleBindPresenter. Control runs onCreate → initBleDevice → enableBluetooth →
 * GPS dialog or scanDevice. Each step that waits on the system resumes through
 * onRequestPermissionsResult or onActivityResult. The presenter reports found devices to
 * setBleList, which binds the first one, records HAS_BOUND in the SPO2_CONFIG preferences and
 * opens MainActivity. Meanwhile an 8-second fade on the title ends in the same redirect, whether
 * or not a device was found.
 */
package com.evronia.iheartspo2.vip.ui.activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.TypedValue
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.Button
import android.widget.TextView

import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evronia.iheartspo2.vip.R
import com.evronia.iheartspo2.vip.adapter.DeviceAdapter
import com.evronia.iheartspo2.vip.base.BaseActivity
import com.evronia.iheartspo2.vip.mvp.contract.BleBindContract
import com.evronia.iheartspo2.vip.mvp.model.bean.BleBindBean
import com.evronia.iheartspo2.vip.mvp.presenter.BleBindPresenter
import com.vise.baseble.ViseBle

import java.util.Locale

/**
 * Acts as the BleBindContract.View for its own presenter. The itemlist field is the one list that
 * both the RecyclerView adapter and setBleList read and write.
 */
class SplashActivity : BaseActivity(), BleBindContract.View {

    /**
     * Request codes that route callbacks: 0 for the pre-Android-12 location permission request, 1
     * for the system location settings screen, 2 for the enable-Bluetooth prompt and 100 for the
     * Android 12+ Bluetooth permission request. They must stay distinct because onActivityResult
     * and onRequestPermissionsResult branch on them.
     */
    val LOCATION_REQUEST_CODE = 0
    lateinit var rv_device0: RecyclerView
    lateinit var tv_web_icon: TextView
    lateinit var tv_connecting: TextView
    lateinit var tv_alert: TextView
    lateinit var btn_close: Button
    lateinit var tv_version_name:TextView

    private var alphaAnimation: AlphaAnimation? = null
    private lateinit var settings: SharedPreferences
    /**
     * One editor is reused for several commits in onCreate; setBleList replaces it with a fresh
     * editor before writing HAS_BOUND.
     */
    private lateinit var settingsEditor: SharedPreferences.Editor

    /**
     * Keys in the SPO2_CONFIG preferences. CURRENT_LANGUAGE holds a short code such as TW, CN or
     * EN; HAS_BOUND says whether a device was bound during this run; VERSION is forced back to "1"
     * on launch.
     */
    private var CONFIG_FILE_NAME = "SPO2_CONFIG"
    private var CURRENT_LANGUAGE = "CURRENT_LANGUAGE"
    private var HAS_BOUND = "HAS_BOUND"
    private var VERSION = "VERSION"
    var REQUEST_LOCATION_SETTINGS = 1

    private val PERMISSION_REQUEST_CODE = 100
    private var REQUEST_ENABLE_BT = 2

    /**
     * Registered as a property so it exists before the activity is started, which
     * registerForActivityResult requires. The callback hands the result to onActivityResult under
     * REQUEST_ENABLE_BT.
     */
    private val enableBluetoothLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        onActivityResult(REQUEST_ENABLE_BT, result.resultCode, result.data)
    }

    /**
     * Returns the same layout that onCreate also sets directly with setContentView.
     */
    override fun layoutId(): Int {
        return R.layout.activity_splash
    }

    override fun initView() {

    }

    /**
     * Order matters here: the views must be bound before the language block sets their texts, and
     * the animation listener must be attached before startAnimation at the end so the fade ends in
     * a redirect. initBleDevice runs before the fade starts, so a permission dialog can appear
     * while the title is still fading in.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_splash)

        // Pads the root view by the larger of the system bar and the display cutout on each side,
        // so content clears both. For example, a 24px status bar under an 80px notch gives a top
        // padding of 80. The insets are returned unconsumed, so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val displayCutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
            v.setPadding(
                systemBars.left.coerceAtLeast(displayCutout.left),
                systemBars.top.coerceAtLeast(displayCutout.top),
                systemBars.right.coerceAtLeast(displayCutout.right),
                systemBars.bottom.coerceAtLeast(displayCutout.bottom)
            )
            insets
        }

        rv_device0 = findViewById(R.id.rv_device0)
        tv_web_icon = findViewById(R.id.tv_web_icon)
        tv_connecting = findViewById(R.id.tv_connecting)
        tv_alert = findViewById(R.id.tv_alert)
        btn_close = findViewById(R.id.btn_close)
        tv_version_name = findViewById(R.id.tv_version_name)
        tv_web_icon.setTypeface(Typeface.create("DFKai-SB", Typeface.BOLD))
        tv_connecting.setTypeface(Typeface.create("DFKai-SB", Typeface.BOLD))
        tv_alert.setTypeface(Typeface.create("DFKai-SB", Typeface.BOLD))
        btn_close.setTypeface(Typeface.create("DFKai-SB", Typeface.BOLD))
        tv_version_name.setTypeface(Typeface.create("DFKai-SB", Typeface.BOLD))

        //设置默认为英文(預設顯示字體的設定)
        settings = getSharedPreferences(CONFIG_FILE_NAME, MODE_PRIVATE)
        settingsEditor = settings.edit()
        // HAS_BOUND is cleared on every launch, so a true value can only come from a binding made
        // in this run by setBleList. commit() writes synchronously, before any later read.
        if (settings.getBoolean(HAS_BOUND, false)) {
            settingsEditor.putBoolean(HAS_BOUND, false)
            settingsEditor.commit()
        }

        // The system locale is mapped to a stored code only on the first launch, when "isFirst" is
        // absent or true; later launches keep the stored value. Example: zh-HK, zh-MO and zh-TW
        // store TW, zh-CN or zh-SG store CN, ja stores JP, and fr-FR falls through to EN.
        if ((settings.getBoolean("isFirst", true))) { //一開始預設讀取系統語系，之後由使用者設定

            val language = Locale.getDefault().language

            when (language) {
                "zh" -> {
                    val country = Locale.getDefault().country
                    when (country) {
                        "HK", "MO", "TW" -> {
                            // 繁體中文地區
                            settingsEditor.putString(CURRENT_LANGUAGE, "TW")
                        }
                        else -> {
                            // 簡體中文地區或其他
                            settingsEditor.putString(CURRENT_LANGUAGE, "CN")
                        }
                    }
                }
                "ja" -> {
                    settingsEditor.putString(CURRENT_LANGUAGE, "JP")
                }
                "ko" -> {
                    settingsEditor.putString(CURRENT_LANGUAGE, "KO")
                }
                "ms" -> {
                    settingsEditor.putString(CURRENT_LANGUAGE, "MS")
                }
                "tr" -> {
                    settingsEditor.putString(CURRENT_LANGUAGE, "TR")
                }
                "de" -> {
                    settingsEditor.putString(CURRENT_LANGUAGE, "DE")
                }
                "es" -> {
                    settingsEditor.putString(CURRENT_LANGUAGE, "ES")
                }
                else -> {
                    // 其他所有語言都預設為英文
                    settingsEditor.putString(CURRENT_LANGUAGE, "EN")
                }
            }
            // Clearing isFirst in the same commit as the language makes this detection run only
            // once.
            settingsEditor.putBoolean("isFirst", false)
            settingsEditor.commit()
        }

        // A stored VERSION of "2" is rewritten to "1" on each launch; any other value is left
        // unchanged.
        if (settings.getString(VERSION, "1") == "2") { // Version 2 back to Version 1
            settingsEditor.putString(VERSION, "1")
            settingsEditor.commit()
        }

        // Picks resource strings by the stored code, reading the preference again for each
        // comparison. A missing key reads as EN, and any code not listed falls to the final
        // English branch. Both Chinese variants use 30dip alert text and every other language uses
        // 20dip. The KO code selects the _kr resources.
        if (settings.getString(CURRENT_LANGUAGE, "EN") == "EN") {
            //英文
            tv_web_icon.setText(R.string.ispo2_en)
            tv_connecting.setText(R.string.connecting_en)
            tv_alert.setText(R.string.openSpo2_en)
            tv_alert.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f)
            btn_close.setText(R.string.close_en)
        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "TW") {
            //中文
            tv_web_icon.setText(R.string.ispo2_tw)
            tv_connecting.setText(R.string.connecting)
            tv_alert.setText(R.string.openSpo2)
            tv_alert.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30f)
            btn_close.setText(R.string.close)
        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "CN") {
            //中文
            tv_web_icon.setText(R.string.ispo2_cn)
            tv_connecting.setText(R.string.connecting_cn)
            tv_alert.setText(R.string.openSpo2_cn)
            tv_alert.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30f)
            btn_close.setText(R.string.close_cn)
        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "JP") {
            //日本
            tv_web_icon.setText(R.string.ispo2_jp)
            tv_connecting.setText(R.string.connecting_jp)
            tv_alert.setText(R.string.openSpo2_jp)
            tv_alert.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f)
            btn_close.setText(R.string.close_jp)
        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "KO") {
            //韓國
            tv_web_icon.setText(R.string.ispo2_kr)
            tv_connecting.setText(R.string.connecting_kr)
            tv_alert.setText(R.string.openSpo2_kr)
            tv_alert.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f)
            btn_close.setText(R.string.close_kr)
        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "MS") {
            //馬來西亞語
            tv_web_icon.setText(R.string.ispo2_ms)
            tv_connecting.setText(R.string.connecting_ms)
            tv_alert.setText(R.string.openSpo2_ms)
            tv_alert.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f)
            btn_close.setText(R.string.close_ms)
        }else if (settings.getString(CURRENT_LANGUAGE, "EN") == "ES") {
            //西班牙語
            tv_web_icon.setText(R.string.ispo2_es)
            tv_connecting.setText(R.string.connecting_es)
            tv_alert.setText(R.string.openSpo2_es)
            tv_alert.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f)
            btn_close.setText(R.string.close_es)
        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "DE") {
            //德語
            tv_web_icon.setText(R.string.ispo2_de)
            tv_connecting.setText(R.string.connecting_de)
            tv_alert.setText(R.string.openSpo2_de)
            tv_alert.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f)
            btn_close.setText(R.string.close_de)
        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "TR") {
            //土耳其語
            tv_web_icon.setText(R.string.ispo2_tr)
            tv_connecting.setText(R.string.connecting_tr)
            tv_alert.setText(R.string.openSpo2_tr)
            tv_alert.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f)
            btn_close.setText(R.string.close_tr)
        } else {
            tv_web_icon.setText(R.string.ispo2_en)
            tv_connecting.setText(R.string.connecting_en)
            tv_alert.setText(R.string.openSpo2_en)
            tv_alert.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f)
            btn_close.setText(R.string.close_en)
        }


        useEventBus(false)
        // Fades the title from 30% to full opacity over 8000 ms. When the fade ends, redirectTo
        // opens MainActivity no matter how far the permission or scan chain has got.
        alphaAnimation = AlphaAnimation(0.3f, 1.0f)
        alphaAnimation?.duration = 8000
        alphaAnimation?.setAnimationListener(object : Animation.AnimationListener {//中間省略實作Animation.AnimationListener的内部方法
            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationEnd(arg0: Animation) {
                redirectTo()
            }
        })

        // Close sends the user to the launcher and then ends the whole process with
        // System.exit(0), not just this activity.
        btn_close.setOnClickListener(View.OnClickListener {
            // this will redirect the user to the device Home activity
            val intent = Intent(Intent.ACTION_MAIN)
            intent.addCategory(Intent.CATEGORY_HOME)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            this.startActivity(intent)
            System.exit(0)
        })

       // Starts the chain that runs from permission checks to Bluetooth to GPS to the scan.
       initBleDevice()

        alphaAnimation?.let { tv_web_icon.startAnimation(it) }

    }



    /**
     * The lazy presenter is created during construction because the init block below reads it. The
     * init block also attaches this activity as its view before onCreate runs. Property
     * initializers and init blocks run in declaration order, so this property must stay above
     * init.
     */
    private val mPresenter: BleBindPresenter by lazy { BleBindPresenter() }

    init {
        mPresenter.attachView(this)
    }

    override fun start() {

    }


    /**
     * For either request code, the chain resumes through enableBluetooth only if every requested
     * permission was granted. A single denial returns silently, so no scan starts and the splash
     * fade still redirects. An empty grantResults array, which is what an interrupted request
     * delivers, passes the loop and also calls enableBluetooth.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST_CODE) {
            for (grantResult in grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    return
                }
            }

            enableBluetooth()
        }else if (requestCode == LOCATION_REQUEST_CODE) {
            for (grantResult in grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    return
                }
            }

            enableBluetooth()
        }
    }

    /**
     * Resets the BLE library by disconnecting and then calling init with the application context.
     * It then binds a DeviceAdapter to the itemlist field, so changes that setBleList makes later
     * show up after notifyDataSetChanged. A view cache size of 0 keeps no off-screen rows cached.
     * The presenter's scan reports back through setBleList.
     */
    fun scanDevice() {
        ViseBle.getInstance().disconnect()
        ViseBle.getInstance().init(getApplicationContext())

        rv_device0.setLayoutManager(LinearLayoutManager(this@SplashActivity))
        rv_device0.setAdapter(DeviceAdapter(this@SplashActivity, itemlist))
        rv_device0.setItemViewCacheSize(0);
        mPresenter.startscan()
    }

    /**
     * 判断 GPS 是否开启
     *
     * @return true 表示开启
     */
    fun checkGPSIsOpen(): Boolean {
        val locationManager =
            getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Only the GPS provider counts, so a device with network-based location alone reports
        // false and gets the dialog.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }


    /**
     * Builds a dialog that cannot be cancelled, so the back key or a tap outside does not dismiss
     * it. The user either opens the location settings screen, whose return arrives in
     * onActivityResult under REQUEST_LOCATION_SETTINGS, or rejects it, which finishes the
     * activity. The text follows the stored language code, with English as the fallback.
     */
    fun showRequestGpsDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setCancelable(false)
        if (settings.getString(CURRENT_LANGUAGE, "EN") == "EN") {
            builder.setTitle("Notice")
            builder
                .setMessage("Android Bluetooth scan, need to turn on positioning, otherwise the surrounding devices cannot be scanned")
            builder.setPositiveButton("Allow") { dialog, which ->
                dialog.dismiss()
                startActivityForResult(
                    Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                    REQUEST_LOCATION_SETTINGS
                )
            }
            builder.setNegativeButton("Reject") { dialog, which ->
                dialog.dismiss()
                finish()
            }
        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "TW") {
            builder.setTitle("注意")
            builder.setMessage("Android藍牙掃描，需要開啟定位，否則無法掃描到周圍設備")
            builder.setPositiveButton("允許") { dialog, which ->
                dialog.dismiss()
                startActivityForResult(
                    Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                    REQUEST_LOCATION_SETTINGS
                )
            }
            builder.setNegativeButton("拒絕") { dialog, which ->
                dialog.dismiss()
                finish()
            }
        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "CN") {
            builder.setTitle("注意")
            builder.setMessage("Android蓝牙扫描，需要开启定位，否则无法扫描到周围设备")
            builder.setPositiveButton("允许") { dialog, which ->
                dialog.dismiss()
                startActivityForResult(
                    Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                    REQUEST_LOCATION_SETTINGS
                )
            }
            builder.setNegativeButton("拒绝") { dialog, which ->
                dialog.dismiss()
                finish()
            }
        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "JP") {
            builder.setTitle("に知らせる")
            builder
                .setMessage("Android Bluetoothスキャンは、アンカーをオンにする必要があります。そうしないと、周辺デバイスをスキャンできません")
            builder.setPositiveButton("許可する") { dialog, which ->
                dialog.dismiss()
                startActivityForResult(
                    Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                    REQUEST_LOCATION_SETTINGS
                )
            }
            builder.setNegativeButton("拒否") { dialog, which ->
                dialog.dismiss()
                finish()
            }
        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "KO") {
            builder.setTitle("알림")
            builder
                .setMessage("Android Bluetooth 스캔, 위치 설정을 켜야 합니다. 그렇지 않으면 주변 장치를 스캔할 수 없습니다")
            builder.setPositiveButton("허용") { dialog, which ->
                dialog.dismiss()
                startActivityForResult(
                    Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                    REQUEST_LOCATION_SETTINGS
                )
            }
            builder.setNegativeButton("거부") { dialog, which ->
                dialog.dismiss()
                finish()
            }
        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "MS") {
            //馬來語
            builder.setTitle("Notis")
            builder
                .setMessage("Imbasan Bluetooth Android, perlu menghidupkan kedudukan, jika tidak, peranti sekeliling tidak boleh diimbas")
            builder.setPositiveButton("Benarkan") { dialog, which ->
                dialog.dismiss()
                startActivityForResult(
                    Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                    REQUEST_LOCATION_SETTINGS
                )
            }
            builder.setNegativeButton("Tolak") { dialog, which ->
                dialog.dismiss()
                finish()
            }
        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "ES") { //西班牙語
            builder.setTitle("Atención")
            builder.setMessage("Escaneo Bluetooth android, necesita abrir el posicionamiento, de lo contrario no puede escanear el dispositivo circundante")
            builder.setPositiveButton("Permitir") { dialog, which ->
                dialog.dismiss()
                startActivityForResult(
                    Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                    REQUEST_LOCATION_SETTINGS
                )
            }
            builder.setNegativeButton("Rechazar") { dialog, which ->
                dialog.dismiss()
                finish()
            }
        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "DE") { //德語
            builder.setTitle("Hinweis")
            builder.setMessage("Android Bluetooth-Scan, müssen Positionierung einschalten, sonst können die umliegenden Geräte nicht gescannt werden")
            builder.setPositiveButton("Erlauben") { dialog, which ->
                dialog.dismiss()
                startActivityForResult(
                    Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                    REQUEST_LOCATION_SETTINGS
                )
            }
            builder.setNegativeButton("Ablehnen") { dialog, which ->
                dialog.dismiss()
                finish()
            }
        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "TR") { //土耳其語
            // setTitle returns the builder, so the chained setMessage applies to the same dialog.
            builder.setTitle("Uyarı")
                .setMessage("Android Bluetooth tarama, konumlandırmayı açmanız gerekir, aksi takdirde çevreli cihazlar taranamaz");
            builder.setPositiveButton("İzin ver") { dialog, which ->
                dialog.dismiss()
                startActivityForResult(
                    Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                    REQUEST_LOCATION_SETTINGS
                )
            }
            builder.setNegativeButton("Reddedin") { dialog, which ->
                dialog.dismiss()
                finish()
            }
        } else {
            builder.setTitle("Notice")
            builder
                .setMessage("Android Bluetooth scan, need to turn on positioning, otherwise the surrounding devices cannot be scanned")
            builder.setPositiveButton("Allow") { dialog, which ->
                dialog.dismiss()
                startActivityForResult(
                    Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                    REQUEST_LOCATION_SETTINGS
                )
            }
            builder.setNegativeButton("Reject") { dialog, which ->
                dialog.dismiss()
                finish()
            }
        }


        builder.create().show()
    }

    /**
     * Handles two returns. Coming back from location settings, the result code is ignored and GPS
     * is checked again, so the dialog keeps returning until GPS is on or the user rejects it. From
     * the enable-Bluetooth prompt, only RESULT_OK continues, so a refusal stops the chain. The GPS
     * check applies only up to Android 11 (API 30); on later versions the scan starts directly.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (requestCode == REQUEST_LOCATION_SETTINGS) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R && !checkGPSIsOpen()) {
                showRequestGpsDialog()
            } else {
                scanDevice()
            }

        } else if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_OK) {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R && !checkGPSIsOpen()) {
                    showRequestGpsDialog()
                } else {
                    scanDevice()
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, intent)

    }

    /**
     * Reaches the scan only when Bluetooth is already on. The !! throws if the system returns no
     * BluetoothManager, and a null adapter makes the method do nothing. A disabled adapter
     * triggers the system enable prompt and returns; the flow then resumes in onActivityResult
     * through enableBluetoothLauncher.
     */
    @SuppressLint("MissingPermission")
    fun enableBluetooth() {
        //bluetooth initial
        val systemService = getSystemService(
            BluetoothManager::class.java
        )!!
        var bluetoothAdapter = systemService.adapter ?: BluetoothAdapter.getDefaultAdapter()
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled) {
                // A SecurityException from launching the prompt is caught, and the method still
                // returns, so no scan starts.
                try {
                    val enableBtIntent =
                        Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                    enableBluetoothLauncher.launch(enableBtIntent)
                } catch (_: SecurityException) {
                    // 處理權限問題（不再開藍牙）
                }
                return
            }

            //Android 11 及以下掃描需開啟GPS定位
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R && !checkGPSIsOpen()) {
                showRequestGpsDialog()
                return
            }


            scanDevice()
        }
    }

    /**
     * Below Android 12 (API 31), only fine location is checked, though coarse and fine are
     * requested together. From Android 12 on, both BLUETOOTH_SCAN and BLUETOOTH_CONNECT are
     * required. A missing permission sends a request and returns, and the chain resumes in
     * onRequestPermissionsResult. When everything is already granted, it goes straight to
     * enableBluetooth.
     */
    fun initBleDevice() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // low version  for Andoroid < 12
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf<String>(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ), LOCATION_REQUEST_CODE
                )
                return
            }


        } else {
            //for Android 12+
            // Check for the Android12 specific permissions
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.BLUETOOTH_SCAN
                ) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.BLUETOOTH_CONNECT
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // request permission
                ActivityCompat.requestPermissions(
                    this, arrayOf(
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT
                    ),
                    PERMISSION_REQUEST_CODE
                )

                return
            }

        }

        enableBluetooth()
    }


    /**
     * Calling finish after starting MainActivity removes the splash from the back stack. Both the
     * end of the fade and a successful bind in setBleList lead here.
     */
    fun redirectTo() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()

    }

    /**
     * Owned by this activity and passed to each DeviceAdapter by reference. setBleList replaces
     * its contents in place rather than swapping in a new list, so the adapter keeps seeing the
     * current devices.
     */
    private val itemlist = ArrayList<BleBindBean>()

    /**
     * Presenter callback with scan results; the !! throws on a null list. A non-empty list binds
     * entry 0, sets HAS_BOUND to true and opens MainActivity. An empty list resets the BLE library
     * and scans again, using the same steps as scanDevice. Example: results [A, B] bind A, while
     * [] restarts the scan.
     */
    override fun setBleList(itemlist: ArrayList<BleBindBean>?) {

        // The parameter has the same name as the field, so this. selects the field.
        this.itemlist.clear()
        this.itemlist.addAll(itemlist!!)

        if(this.itemlist.size != 0){
            mPresenter.binddevice(0, this)
            settings = getSharedPreferences(CONFIG_FILE_NAME, MODE_PRIVATE)
            settingsEditor = settings.edit()
            settingsEditor.putBoolean(HAS_BOUND, true)
            settingsEditor.commit()
            redirectTo()
        }else{
            ViseBle.getInstance().disconnect()
            ViseBle.getInstance().init(getApplicationContext())

            rv_device0.setLayoutManager(LinearLayoutManager(this@SplashActivity))
            rv_device0.setAdapter(DeviceAdapter(this@SplashActivity, this.itemlist))
            rv_device0.setItemViewCacheSize(0);
            mPresenter.startscan()
        }

        // The cast throws if rv_device0 has no adapter or holds a different adapter type than the
        // DeviceAdapter set in scanDevice or above.
        val adapter = rv_device0.adapter as DeviceAdapter
        adapter.notifyDataSetChanged()


    }

    /**
     * Errors reported by the presenter are ignored here; the splash fade still ends in the
     * redirect.
     */
    override fun showError(errorMsg: String, errorCode: Int) {

    }
}
