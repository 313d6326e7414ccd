/*
 * Checks that, with the device model set to F68V1_0, installApk broadcasts the install action to
 * the board service's package and sends the APK path in the path extra.
 */
package com.dalsalia.vendor

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class InstallApkTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun anRk3568BoardHasTheBoardServiceInstallTheApk() {
        // Set before installApk runs, because the check expects the board-service broadcast for
        // this model.
        ShadowBuild.setModel("F68V1_0")
        RockchipVendor().installApk("/data/local/tmp/update.apk").getOrThrow()
        val sent = shadowOf(app).broadcastIntents.single { it.action == "android.qzheng.INSTALL_PACKAGES" }
        assertEquals("com.qzheng.qzserviceapp", sent.component?.packageName)
        assertEquals("/data/local/tmp/update.apk", sent.getStringExtra("path"))
    }
}
