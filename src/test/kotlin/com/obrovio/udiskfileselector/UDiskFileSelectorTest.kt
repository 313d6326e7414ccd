/*
 * Mounts a temporary folder as a USB drive by broadcasting media intents, then shows
 * UDiskFileSelectorFragment in a bare FragmentActivity and drives it with clicks. The fragment
 * lists the drive's visible entries, counts the selection on its OK button and hands the chosen
 * files to the builder's callback. A recreate then checks that the dialog is not restored, and an
 * eject broadcast checks that the mount list drops the drive. Every broadcast and click is
 * followed by idling the main looper, where the receivers and fragment transactions run.
 */
package com.obrovio.udiskfileselector

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.obrovio.udiskfileselector.callback.ISelectorResultCallback
import com.obrovio.udiskfileselector.fragment.UDiskFileSelectorFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The U-disk selector as the board SDK starts it from the app's Application (a singleton: one test). */
@RunWith(RobolectricTestRunner::class)
class UDiskFileSelectorTest {
    /**
     * Its root stands in for the drive's mount path, and JUnit deletes the folder after the test.
     */
    @get:Rule val usb = TemporaryFolder()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun media(action: String, drive: File) {
        app.sendBroadcast(Intent(action, Uri.fromFile(drive)))
        // Broadcast receivers run on the main looper, so idling it delivers the intent before the
        // caller checks the mount list.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aMountedDriveIsListedUntilEjectedAndTheChosenFileHandedBack() {
        usb.newFolder("photos")
        usb.newFile("price.xls")
        usb.newFile(".hidden")
        media(Intent.ACTION_MEDIA_MOUNTED, usb.root)
        assertTrue(usb.root.path in UDiskFileSelectorApplication.externalMount.getMountRootPaths())
        var chosen: List<File>? = null
        val callback = object : ISelectorResultCallback {
            override fun onResult(file: List<File>) { chosen = file }
        }
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        val activity = controller.get()
        UDiskFileSelectorFragment.Builder(callback).setTitle("Import").create().show(activity.supportFragmentManager, "udisk")
        shadowOf(Looper.getMainLooper()).idle()

        val fragment = activity.supportFragmentManager.findFragmentByTag("udisk") as UDiskFileSelectorFragment
        val root = fragment.requireView()
        val rows = root.requireViewById<RecyclerView>(R.id.rvFiles)
        // Without a layout pass the RecyclerView has no child rows. It is therefore measured and
        // laid out by hand at 800 by 600 to create the row views read below.
        rows.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY))
        rows.layout(0, 0, 800, 600)
        val names = (0 until rows.childCount).map { rows.getChildAt(it).requireViewById<TextView>(R.id.tvFileName).text.toString() }
        // The dot-file is left out of the listing, and the folder comes before the file.
        assertEquals(listOf("photos", "price.xls"), names)

        rows.getChildAt(1).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val sure = root.requireViewById<Button>(R.id.btSure)
        // The button's label counts the selected files: one after the click on price.xls.
        assertEquals("OK (1)", sure.text.toString())
        sure.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(File(usb.root, "price.xls")), chosen)

        // Recreated, as on a configuration change, the activity gets no dialog without its callback.
        UDiskFileSelectorFragment.Builder(callback).create().show(activity.supportFragmentManager, "udisk")
        shadowOf(Looper.getMainLooper()).idle()
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, controller.get().supportFragmentManager.findFragmentByTag("udisk"))
        media(Intent.ACTION_MEDIA_EJECT, usb.root)
        assertFalse(usb.root.path in UDiskFileSelectorApplication.externalMount.getMountRootPaths())
    }
}
