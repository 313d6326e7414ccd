/*
 * Builds HomeActivity through its lifecycle with Robolectric and checks the labels of the start
 * and stop buttons. It also checks the message shown when no scanner information is available and
 * that the device list's adapter starts empty.
 */
package com.example.scandemo

import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    @Test
    fun theScannerScreenOpensWithItsControlsAndNoScannerListed() {
        // setup runs create, start and resume, so the views read below are the ones in place after
        // resume.
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val start = activity.findViewById<Button>(R.id.start_scan)!!
        assertEquals("Start scanning", start.text.toString())
        assertEquals("Stop scanning", activity.findViewById<Button>(R.id.stop_scan)!!.text.toString())
        assertEquals("No code scanning information is available", activity.findViewById<TextView>(R.id.device_msg)!!.text.toString())
        assertEquals(0, activity.findViewById<ListView>(R.id.device_list)!!.adapter.count)
    }
}
