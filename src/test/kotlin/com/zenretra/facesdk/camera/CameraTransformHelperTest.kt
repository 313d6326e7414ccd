/*
 * Checks the matrix CameraTransformHelper.transform sets on a TextureView for a 640x480 preview. A
 * mirrored visible-light camera on a view of the same size is flipped horizontally. An unmirrored
 * infrared camera keeps the identity, and so does a view of zero width.
 */
package com.zenretra.facesdk.camera

import android.graphics.Matrix
import android.util.Size
import android.view.TextureView
import androidx.test.core.app.ApplicationProvider
import com.zenretra.facesdk.camera.bean.CameraType
import com.zenretra.facesdk.camera.bean.OpenCameraParams
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CameraTransformHelperTest {
    private fun transformed(type: CameraType, mirror: Boolean, view: Size): Matrix {
        val textureView = TextureView(ApplicationProvider.getApplicationContext())
        val params = OpenCameraParams(640, 480, 0, type).apply { isMirror = mirror }
        CameraTransformHelper.transform(textureView, params, view)
        // getTransform(null) allocates and returns a new Matrix holding the view's transform.
        return textureView.getTransform(null)
    }

    @Test
    fun aPreviewOfTheBuffersSizeIsMirroredOnlyWhenAskedAndAnEmptyViewIsLeftAlone() {
        val mirrored = FloatArray(9).also { transformed(CameraType.CAMERA_TYPE_VL, true, Size(640, 480)).getValues(it) }
        assertEquals(-1f, mirrored[Matrix.MSCALE_X])
        // Scale -1 about x = 0 puts the image at -640..0, and the 640 translation moves it back to
        // 0..640.
        assertEquals(640f, mirrored[Matrix.MTRANS_X])
        assertTrue(transformed(CameraType.CAMERA_TYPE_IR, false, Size(640, 480)).isIdentity)
        assertTrue(transformed(CameraType.CAMERA_TYPE_VL, true, Size(0, 480)).isIdentity)
    }
}
