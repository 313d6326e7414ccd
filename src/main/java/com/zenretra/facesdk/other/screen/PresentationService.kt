/*
 * Runs a bound Android service whose binder owns at most one MyPresentation on the second display.
 * Each public binder call wraps its work in SafeRunnable and posts it through mainSafePost. Before
 * drawing or changing the ad state, the work ensures the Presentation exists and is showing. It is
 * created lazily on first use and then reused. dismiss only dismisses it, so a later draw shows
 * the same instance again.
 */
package com.zenretra.facesdk.other.screen

import android.app.Service
import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.os.Binder
import android.os.IBinder
import android.view.Display
import android.view.LayoutInflater
import android.view.View
import com.zenretra.facesdk.globalApplication
import com.zenretra.facesdk.handler.SafeRunnable
import com.zenretra.facesdk.handler.mainSafePost
import com.zenretra.facesdk.utils.log.logError

/**
 * 副屏背景服务，外部可以持有此服务，然后绘制不同的view显示到副屏上
 */
class PresentationService : Service() {

    override fun onCreate() {
        super.onCreate()
    }

    /**
     * The binder keeps the service itself as the context used to build the Presentation.
     */
    override fun onBind(intent: Intent): IBinder = PresentationBinder(this)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY  //  系统kill后会重建服务，但不保存服务状态

    class PresentationBinder(private val mContext: Context) : Binder() {

        private var presentation: MyPresentation? = null

        fun drawView(view: View) {
            mainSafePost(SafeRunnable {
                showPresentation()
                presentation?.showView(view)
            })
        }

        fun drawView(layoutId: Int) {
          // Inflating with a null root and attachToRoot false means the layout's own root layout_
          // attributes are not applied.
          val view =   LayoutInflater.from(globalApplication()).inflate(layoutId, null, false)
            drawView(view)
        }

        fun dismiss() {
            mainSafePost(SafeRunnable {
                hidePresentation()
            })
        }

        fun changeADState(isEnable: Boolean) {
            mainSafePost(SafeRunnable {
                showPresentation()
                presentation?.changeADState(isEnable)
            })
        }

        private fun showPresentation() {
            if (presentation == null) {
                // With no second display an error is logged and return leaves showPresentation.
                // presentation stays null, so the following presentation?.showView does nothing
                // and the next call tries again.
                presentation = getPresentationDisplays()?.let { MyPresentation(mContext, it) } ?: run {
                    logError("副屏显示失败，displays 为空")
                    return
                }
            }
            presentation?.showPresentation()
        }

        private fun hidePresentation() {
            presentation?.dismiss()
        }


        private fun getPresentationDisplays(): Display? {
            val mDisplayManager = mContext.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
            val displays = mDisplayManager.displays
            // With only the built-in display, size is 1 and null is returned. With two or more
            // displays, index 1 is taken and later ones are ignored.
            return if (displays.size > 1) {
                displays[1]
            } else {
                null
            }
        }

    }
}
