/*
 * start registers on EventBus, binds BleService and, when a MAC is saved but Constants.isbleconn
 * is false, shows a loading overlay that the first BleConnEvent whose flag is true removes. The
 * handlers then write readings, drive and gain, and the serial into the text views on the main
 * thread. The latest serial is kept for the history button, which passes it to HomeActivity along
 * with a language code derived from the stored preference.
 */
package com.evronia.iheartspo2.vip.ui.activity

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.widget.TextView
import com.evronia.iheartspo2.vip.Constants
import com.evronia.iheartspo2.vip.LoadingDialogFragment
import com.evronia.iheartspo2.vip.R
import com.evronia.iheartspo2.vip.base.BaseActivity
import com.evronia.iheartspo2.vip.event.BleConnEvent
import com.evronia.iheartspo2.vip.mvp.model.bean.DriveGainBean
import com.evronia.iheartspo2.vip.mvp.model.bean.RealTimeDataBean
import com.evronia.iheartspo2.vip.mvp.model.bean.SerialNoDataBean
import com.evronia.iheartspo2.vip.mvp.model.bean.SerialNumBean
import com.evronia.iheartspo2.vip.service.BleService
import com.evronia.iheartspo2.vip.utils.SpUtils
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Shows the bound device's readings. Binding BleService connects the saved device; what it and
 * BleHelpUtils post on EventBus is shown here.
 */
class MainActivity : BaseActivity() {
    lateinit var tv_mac_bind: TextView
    lateinit var tv_status: TextView
    lateinit var tv_title: TextView
    lateinit var tv_spo: TextView
    lateinit var tv_pr: TextView
    lateinit var tv_pi: TextView
    lateinit var tv_drive_ir: TextView
    lateinit var tv_gain_ir: TextView
    lateinit var tv_his_data: TextView

    private val CONFIG_FILE_NAME = "SPO2_CONFIG"
    private var CURRENT_LANGUAGE = "CURRENT_LANGUAGE"
    private var serialNo = ""
    private var loadingDialog: LoadingDialogFragment? = null
    /**
     * Set from the binder once binding completes and cleared on disconnect; it stays null if the
     * binder is not a BleBinder, so every use must allow null.
     */
    var bleService: BleService? = null

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            bleService = (service as? BleService.BleBinder)?.getService()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            bleService = null
        }
    }

    override fun layoutId(): Int {
        return R.layout.activity_main
    }

    override fun initView() {
        tv_mac_bind = findViewById(R.id.tv_mac_bind)
        tv_status = findViewById(R.id.tv_status)
        tv_title = findViewById(R.id.tv_title)
        tv_spo = findViewById(R.id.tv_spo)
        tv_pr = findViewById(R.id.tv_pr)
        tv_pi = findViewById(R.id.tv_pi)
        tv_drive_ir = findViewById(R.id.tv_drive_ir)
        tv_gain_ir = findViewById(R.id.tv_gain_ir)
        tv_his_data = findViewById(R.id.tv_his_data)

        // With nothing stored, both defaults are empty and the label is a single space.
        tv_mac_bind.text = "${SpUtils[this, SpUtils.DEVICE_NAME, ""]} ${SpUtils[this, SpUtils.DEVICE_MAC, ""]}"
        tv_mac_bind.setOnClickListener {
            startActivity(Intent(this, BleBindingActivity::class.java))
            // Finishing keeps this screen off the back stack; the history button below does the
            // same.
            finish()
        }
        tv_his_data.setOnClickListener {
            // serialNo fills both uid and uid0, and it is empty until a serial event has arrived.
            startActivity(
                Intent(this, HomeActivity::class.java)
                    .putExtra("uid", serialNo)
                    .putExtra("uid0", serialNo)
                    .putExtra("lang", homeLanguage())
                    .putExtra("his", "1")
            )
            finish()
        }
    }

    override fun start() {
        // Registering before the bind lets this subscriber receive the events the service posts
        // once it connects.
        useEventBus(true)
        bindService(Intent(this, BleService::class.java), connection, BIND_AUTO_CREATE)
        // The overlay stays until the saved device connects; a recreated activity keeps the restored one
        loadingDialog = supportFragmentManager.findFragmentByTag("loading") as LoadingDialogFragment?
        if (loadingDialog == null && (SpUtils[this, SpUtils.DEVICE_MAC, ""] as String).isNotEmpty() && !Constants.isbleconn) {
            loadingDialog = LoadingDialogFragment.newInstance()
            loadingDialog!!.show(supportFragmentManager, "loading")
        }
    }

    /**
     * The stored language as the code that HomeActivity's "lang" extra takes.
     */
    private fun homeLanguage(): String {
        // Reads the same SPO2_CONFIG file SpUtils writes. A missing value falls back to EN, and
        // any code not listed, EN included, maps to en; for example, JP gives ja.
        return when (getSharedPreferences(CONFIG_FILE_NAME, MODE_PRIVATE).getString(CURRENT_LANGUAGE, "EN")) {
            "TW" -> "tw"
            "CN" -> "cn"
            "JP" -> "ja"
            "KO" -> "ko"
            "MS" -> "ms"
            "ES" -> "es"
            "DE" -> "de"
            "TR" -> "tr"
            else -> "en"
        }
    }

    /**
     * MAIN delivery lets these handlers touch views even when the event is posted from a Bluetooth
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBleConnEvent(event: BleConnEvent) {
        tv_status.text = if (event.b) "Connected" else "Disconnected"
        if (event.b) {
            // dismissAllowingStateLoss does not throw after the state is saved, which a plain
            // dismiss does; clearing the field makes later connected events do nothing here.
            loadingDialog?.dismissAllowingStateLoss()
            loadingDialog = null
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRealTimeData(bean: RealTimeDataBean) {
        // A null field shows as --, so a partial reading still rewrites all three lines.
        tv_spo.text = "SpO2 ${bean.spo ?: "--"}"
        tv_pr.text = "PR ${bean.pr ?: "--"}"
        tv_pi.text = "PI ${bean.pi ?: "--"}"
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDriveGain(bean: DriveGainBean) {
        tv_drive_ir.text = "Drive ${bean.drive}"
        tv_gain_ir.text = "Gain ${bean.gain}"
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSerialNum(bean: SerialNumBean) {
        showSerial(bean.sn)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSerialNo(bean: SerialNoDataBean) {
        showSerial(bean.sn)
    }

    /**
     * Both serial beans arrive here, so whichever came last sets the title and the value given to
     * HomeActivity.
     */
    private fun showSerial(sn: String) {
        serialNo = sn
        tv_title.text = "SN $sn"
    }

    override fun onDestroy() {
        super.onDestroy()
        // super.onDestroy has already left EventBus, so no handler runs while the service is
        // unbound.
        unbindService(connection)
    }
}
