package com.evronia.iheartspo2.vip

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.multidex.MultiDex
import com.vise.baseble.ViseBle
import kotlin.properties.Delegates

class MyApplication:Application() {
    companion object{
        internal const val TAG = "MyApplication"
        /**
         * This is assigned in onCreate. Reading it before then throws IllegalStateException from
         * Delegates.notNull.
         */
        public var context:Context by Delegates.notNull()
            private set
    }
    override fun onCreate() {
        super.onCreate()
        context =applicationContext
        // These callbacks only log the class name of each activity when it is created, started or
        // destroyed.
        registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks)
        initBle()
    }
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }
    private  val mActivityLifecycleCallbacks: ActivityLifecycleCallbacks =  object : ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            Log.d(TAG, "onCreated: ${activity.getComponentName().getClassName()}")
        }

        override fun onActivityStarted(activity: Activity) {
            Log.d(TAG, "onStart: ${activity.getComponentName().getClassName()}")
            // Entry into any Activity will eventually enter this method()
        }

        override fun onActivityResumed(activity: Activity) {
            // Called after the onActivityStarted method is executed
        }

        override fun onActivityPaused(activity: Activity) {
            // Called when an Activity enters the background
        }

        override fun onActivityStopped(activity: Activity) {
            // This method is called when an Activity exits
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            // Called after onActivityStopped is called and before the activity killed
        }

        override fun onActivityDestroyed(activity: Activity) {
            Log.d(TAG, "onDestroy: ${activity.getComponentName().getClassName()}")
            // After this method is called, the Activity is destroyed
        }
    }

    /**
     * This runs in Application.onCreate, so the BLE settings are in place before any activity uses
     * ViseBle.
     */
    private fun initBle() {
        //BLE Config
        ViseBle.config()
            .setScanTimeout(-1)//Scan timeout
            .setScanRepeatInterval(3000)//Rescan interval after disconnection
            .setConnectTimeout(2000)//Connection timeout time
            .setOperateTimeout(2000)//Set operation timeout
            .setConnectRetryCount(50)//Connection failed retry
            .setConnectRetryInterval(2000)//Connection failed retry interval
            .setOperateRetryCount(10)//Send pack error retry
            .setMaxConnectCount(1)//Max Connections

        //BLE init
        ViseBle.getInstance().init(this)
    }

}
