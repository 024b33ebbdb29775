package com.evronia.iheartspo2.vip.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import org.greenrobot.eventbus.EventBus

/**
 * onCreate sets the content view from layoutId, then calls initView and start.
 */
abstract class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId())
        initView()
        start()
    }

    abstract fun layoutId(): Int

    abstract fun initView()

    abstract fun start()

    /**
     * true registers this activity on the default EventBus, which it leaves when destroyed.
     */
    fun useEventBus(use: Boolean) {
        if (use && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }
}
