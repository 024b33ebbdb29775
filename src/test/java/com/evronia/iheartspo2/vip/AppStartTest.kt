/*
 * The launcher activity is looked up through the package manager rather than named, built with
 * Robolectric, and its visible texts are then checked as an exact list in depth-first order.
 */
package com.evronia.iheartspo2.vip

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Starts the app as the launcher does: the manifest's Application, then its MAIN/LAUNCHER
 * activity; prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun launcherActivityOpensInsideMyApplicationAndShowsItsTexts() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is MyApplication)
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // single fails the test if the package has no launcher activity or more than one.
        val info = app.packageManager.queryIntentActivities(launch, 0).single().activityInfo
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(info.name) as Class<out Activity>
        // setup takes the activity through create, start and resume, so its view tree is built
        // before the texts are read.
        val activity = Robolectric.buildActivity(activityClass, launch.setClassName(app, info.name)).setup().get()

        val texts = ArrayList<String>()
        collectTexts(activity.window.decorView, texts)
        println("${activity.javaClass.simpleName} shows: " + texts.joinToString(" | "))
        assertEquals(listOf("SpO2 Monitor", "Connecting…", "Please turn on the oximeter", "Close"), texts)
    }

    private fun collectTexts(view: View, texts: MutableList<String>) {
        // Only each view's own visibility is checked, not its parents'; Buttons are TextViews, so
        // their labels are collected too.
        if (view is TextView && view.visibility == View.VISIBLE && view.text.isNotEmpty()) texts.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) collectTexts(view.getChildAt(i), texts)
    }
}
