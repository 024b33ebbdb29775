/*
 * Drives the device-binding screen. It localizes its two labels from a stored language code, then
 * works through runtime permissions, Bluetooth enablement and, on Android 11 and below, the
 * location-services prompt before starting a scan through the presenter. Control passes from
 * initBleDevice to onRequestPermissionsResult, then enableBluetooth, then onActivityResult, then
 * scanDevice; a step either advances directly or waits for a system screen whose result comes back
 * through onActivityResult. The presenter pushes scan results through setBleList into the list the
 * RecyclerView adapter was built on. Tapping a row asks the presenter to bind that position and
 * returns to MainActivity; the back label returns without binding.
 */
package com.evronia.iheartspo2.vip.ui.activity

import android.Manifest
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
import android.widget.TextView

import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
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

import kotlin.math.max

class BleBindingActivity : BaseActivity(), BleBindContract.View {
    lateinit var rv_device: RecyclerView
    /**
     * Permission request code for the pre-Android 12 location request. onRequestPermissionsResult
     * tells it apart from PERMISSION_REQUEST_CODE (100) by value, so the two must stay distinct.
     */
    val LOCATION_REQUEST_CODE = 0

    /**
     * Activity-result code for the system location settings screen. onActivityResult separates it
     * from REQUEST_ENABLE_BT (2) by value, so the two must differ.
     */
    var REQUEST_LOCATION_SETTINGS = 1
    private val PERMISSION_REQUEST_CODE = 100   //PERMISSION 请求码
    /**
     * The enable-Bluetooth launcher never sends this code to the system. It only passes it to
     * onActivityResult along with the launcher's result, so that method can route it.
     */
    private var REQUEST_ENABLE_BT = 2 // 蓝牙开启请求码
    lateinit var tv_scan: TextView
    lateinit var tv_back: TextView

    private lateinit var settings: SharedPreferences
    private lateinit var settingsEditor: SharedPreferences.Editor


    /**
     * These name the preferences file and the key that hold the user's language code. Every read
     * uses "EN" as the default, so a missing key behaves like English.
     */
    private val CONFIG_FILE_NAME = "SPO2_CONFIG"
    private var CURRENT_LANGUAGE = "CURRENT_LANGUAGE"


    /**
     * First accessed in the init block below, so the presenter is created and has this view
     * attached during construction, before onCreate runs.
     */
    private val mPresenter: BleBindPresenter by lazy {
        BleBindPresenter()
    }

    init {
        mPresenter.attachView(this)
    }

    /**
     * This is the list handed to DeviceAdapter in onCreate. setBleList refills this same instance
     * rather than replacing it.
     */
    private val itemlist = ArrayList<BleBindBean>()

    // 开启蓝牙请求的结果交给 onActivityResult 处理
    private val enableBluetoothLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            onActivityResult(REQUEST_ENABLE_BT, result.resultCode, result.data)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enableEdgeToEdge()
        setContentView(R.layout.activity_ble_binding)
        // Each side is padded by the larger of its system-bar and display-cutout inset. For
        // example, a 24px status bar with a 32px top cutout gives 32px top padding, so the content
        // clears both.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val displayCutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
            v.setPadding(
                max(systemBars.left, displayCutout.left),
                max(systemBars.top, displayCutout.top),
                max(systemBars.right, displayCutout.right),
                max(systemBars.bottom, displayCutout.bottom)
            )
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }

        rv_device = findViewById(R.id.rv_device)
        tv_scan = findViewById(R.id.tv_scan)
        tv_back = findViewById(R.id.tv_back)

        // The typeface is requested by family name with the bold style; if that family is not
        // installed, Typeface.create falls back to the default family.
        tv_scan.setTypeface(Typeface.create("DFKai-SB", Typeface.BOLD))
        tv_back.setTypeface(Typeface.create("DFKai-SB", Typeface.BOLD))

        settings = getSharedPreferences(CONFIG_FILE_NAME, MODE_PRIVATE)
        settingsEditor = settings.edit()

        // Every branch reads the language code again, with "EN" as the default. EN, TW and CN use
        // 20sp scan text and the other listed codes use 16sp. Any unrecognized code gets the
        // English strings at 20sp. CN shares the TW back label.
        if (settings.getString(CURRENT_LANGUAGE, "EN") == "EN") {
            tv_scan.setText(R.string.bind_device_en)
            tv_scan.setTextSize(20f)
            tv_back.setText(R.string.back_en)
        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "TW") {
            tv_scan.setText(R.string.bind_device)
            tv_scan.setTextSize(20f)
            tv_back.setText(R.string.back)
        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "CN") {
            tv_scan.setText(R.string.bind_device_cn)
            tv_scan.setTextSize(20f)
            tv_back.setText(R.string.back)
        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "JP") {
            tv_scan.setText(R.string.bind_device_jp)
            tv_scan.setTextSize(16f)
            tv_back.setText(R.string.back_jp)
        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "KO") {
            tv_scan.setText(R.string.bind_device_kr)
            tv_scan.setTextSize(16f)
            tv_back.setText(R.string.back_kr)
        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "MS") {
            tv_scan.setText(R.string.bind_device_ms)
            tv_scan.setTextSize(16f)
            tv_back.setText(R.string.back_ms)
        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "ES") {
            tv_scan.setText(R.string.bind_device_es)
            tv_scan.setTextSize(16f)
            tv_back.setText(R.string.back_es)
        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "DE") {
            tv_scan.setText(R.string.bind_device_de)
            tv_scan.setTextSize(16f)
            tv_back.setText(R.string.back_de)
        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "TR") {
            tv_scan.setText(R.string.bind_device_tr)
            tv_scan.setTextSize(16f)
            tv_back.setText(R.string.back_tr)
        } else {
            tv_scan.setText(R.string.bind_device_en)
            tv_scan.setTextSize(20f)
            tv_back.setText(R.string.back_en)
        }

        // If permissions are already granted, Bluetooth is on and location is satisfied, this
        // reaches scanDevice synchronously, before the layout manager and adapter below are
        // attached.
        initBleDevice()



        rv_device.layoutManager = LinearLayoutManager(this)


        rv_device.adapter = DeviceAdapter(this, itemlist)
        // No detached rows are kept in the view cache, so a row that scrolls back into view is
        // always rebound from the adapter.
        rv_device.setItemViewCacheSize(0)


        val deviceAdapter = rv_device.adapter as DeviceAdapter
        // Inside this lambda, this is the activity. The tapped position is passed to the
        // presenter, which binds the matching entry, and the screen is then left for MainActivity.
        deviceAdapter.setOnItemClick { view, position ->
            mPresenter.binddevice(position, this)
            startActivity(Intent(this, MainActivity::class.java))
            // Finishing here, and after the back label, triggers onDestroy, which stops the scan
            // and detaches the presenter.
            finish()
        }

        tv_back.setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }

    override fun initView() {
    }

    /**
     * 设置设备列表数据
     */
    override fun setBleList(itemlist: ArrayList<BleBindBean>?) {
        // The incoming list is copied into the adapter's own list. A null argument throws at the
        // !! before the adapter is notified. An empty list clears the display.
        this.itemlist.clear()
        this.itemlist.addAll(itemlist!!)
        val deviceAdapter = rv_device.adapter as DeviceAdapter
        deviceAdapter.notifyDataSetChanged()
    }

    override fun start() {
    }

    override fun showError(errorMsg: String, errorCode: Int) {

    }

    /**
     * This reports the same layout that onCreate inflates directly.
     */
    override fun layoutId(): Int {
        return R.layout.activity_ble_binding
    }

    override fun onDestroy() {
        super.onDestroy()
        // The scan is stopped before the view is detached, on every destroy, including after a
        // bind or a tap on back.
        mPresenter.stopscan()
        mPresenter.detachView()
    }

    // 初始化蓝牙设备
    fun initBleDevice() {
        // On Android 12 (API 31) and later, BLE scanning and connecting need BLUETOOTH_SCAN and
        // BLUETOOTH_CONNECT at runtime. Older versions need location permission for BLE scans
        // instead. If anything is missing, the request's answer arrives in
        // onRequestPermissionsResult under that branch's code. Otherwise the chain moves straight
        // to enableBluetooth.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.BLUETOOTH_SCAN
                ) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.BLUETOOTH_CONNECT
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT
                    ),
                    PERMISSION_REQUEST_CODE
                )
            } else {
                enableBluetooth()
            }
        } else {
            // Only fine location is checked here, but both coarse and fine are requested. The
            // result handler then requires every requested permission to be granted.
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ),
                    LOCATION_REQUEST_CODE
                )
            } else {
                enableBluetooth()
            }
        }
    }


    /**
     * Runs only once the needed permissions are in place. It either asks the system to turn
     * Bluetooth on, prompts for location services, or starts scanning.
     */
    fun enableBluetooth() {
        // 获取蓝牙适配器
        val bluetoothAdapter: BluetoothAdapter? =
            getSystemService(BluetoothManager::class.java)!!.adapter ?: @Suppress("DEPRECATION")
            // BluetoothManager's adapter is preferred, with the deprecated default adapter as a
            // fallback. The !! throws if BluetoothManager itself is unavailable.
            BluetoothAdapter.getDefaultAdapter()

        // On a device with no Bluetooth adapter, nothing happens and the list stays empty.
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled) {
                // 蓝牙未启用，生成启用蓝牙的意图
                val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                try {
                    // The user's answer returns to onActivityResult as REQUEST_ENABLE_BT. If a
                    // SecurityException is thrown instead, the screen stays idle and no scan
                    // starts.
                    enableBluetoothLauncher.launch(enableBtIntent)
                } catch (e: SecurityException) {
                    // 缺少必要的权限时忽略
                }
            } else {
                // 对于Android版本小于等于Android 11且GPS未开启的情况
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R && !checkGPSIsOpen()) {
                    // On Android 11 and below, BLE scans return no devices while location services
                    // are off, so GPS is checked first. Only the GPS provider counts; other
                    // location providers are not considered.
                    showRequestGpsDialog()
                } else {
                    // 蓝牙已经开启，开始扫描设备
                    scanDevice()
                }
            }
        }
    }

    /**
     * Any connection held by the ViseBle singleton is dropped first. The singleton is then
     * initialized with the application context, which outlives this activity, before the presenter
     * starts scanning.
     */
    fun scanDevice() {
        ViseBle.getInstance().disconnect()
        ViseBle.getInstance().init(applicationContext)
        mPresenter.startscan()  //开始扫描
    }


    /**
     * 检查GPS是否打开
     *
     */
    fun checkGPSIsOpen(): Boolean {
        val locationManager = this.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }


    /**
     * 提醒用户去打开GPS
     *
     */
    fun showRequestGpsDialog() {
        // The dialog cannot be cancelled, so the user has to pick a button. The positive button
        // opens location settings and comes back under REQUEST_LOCATION_SETTINGS. The negative
        // button closes this screen. Each language branch differs only in its text, and any
        // unrecognized code gets English.
        val builder = AlertDialog.Builder(this)
        builder.setCancelable(false)
        if (settings.getString(CURRENT_LANGUAGE, "EN") == "EN") {
            builder.setTitle("Notice")
                .setMessage("Android Bluetooth scan, need to turn on positioning, otherwise the surrounding devices cannot be scanned")
            builder.setPositiveButton("Allow") { dialog, which ->
                dialog.dismiss()
                // The result returns to onActivityResult under REQUEST_LOCATION_SETTINGS,
                // which rechecks GPS.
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
                .setMessage("Android藍牙掃描，需要開啟定位，否則無法掃描到周圍設備")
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
                .setMessage("Android蓝牙扫描，需要开启定位，否则无法扫描到周围设备")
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
            builder.setTitle("Notis")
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
        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "ES") {
            builder.setTitle("Atención")
                .setMessage("Escaneo Bluetooth android, necesita abrir el posicionamiento, de lo contrario no puede escanear el dispositivo circundante")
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
        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "DE") {
            builder.setTitle("Hinweis")
                .setMessage("Android Bluetooth-Scan, müssen Positionierung einschalten, sonst können die umliegenden Geräte nicht gescannt werden")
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
        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "TR") {
            builder.setTitle("Uyarı")
                .setMessage("Android Bluetooth tarama, konumlandırmayı açmanız gerekir, aksi takdirde çevreli cihazlar taranamaz")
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
     * The location-settings branch ignores resultCode and checks GPS again, so the dialog keeps
     * returning until location is on or the user rejects. The Bluetooth branch continues only on
     * RESULT_OK; a declined request leaves the screen with no scan.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_LOCATION_SETTINGS) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R && !checkGPSIsOpen()) {
                showRequestGpsDialog()
            } else {
                scanDevice()
            }
        } else if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R && !checkGPSIsOpen()) {
                showRequestGpsDialog()
            } else {
                scanDevice()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A single denied permission stops the chain silently, leaving an empty list until the
        // user presses back. If grantResults is empty, the loop never runs, the flag stays true,
        // and enableBluetooth is called anyway.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // 检查是否所有权限都被授予
            var allPermissionsGranted = true
            for (result in grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false
                    break
                }
            }

            if (allPermissionsGranted) {
                // 所有权限都被授予，继续开启蓝牙
                enableBluetooth()
            }
        } else if (requestCode == LOCATION_REQUEST_CODE) {
            // Location uses the same all-granted rule. Denying either coarse or fine location
            // stops the chain here.
            var allPermissionsGranted = true
            for (result in grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false
                    break
                }
            }
            if (allPermissionsGranted) {
                // 所有权限都被授予，继续开启蓝牙
                enableBluetooth()
            }
        }
    }


}
