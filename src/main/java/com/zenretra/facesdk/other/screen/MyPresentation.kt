/*
 * Shows one view at a time on a secondary display inside a Presentation window. The init block
 * builds a horizontal LinearLayout root holding one weighted FrameLayout, then sets that root as
 * full-size window content, but only when the window is non-null. showView swaps the FrameLayout's
 * single child, and dismiss and onStop clear it again. A view whose tag_presentation_full_screen
 * tag is true leads to hideADView, any other view to showADView, and changeADState picks between
 * the same two from its flag.
 */
package com.zenretra.facesdk.other.screen

import android.app.Presentation
import android.content.Context
import android.view.Display
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.zenretra.facesdk.R


class MyPresentation(mContext: Context, display: Display, theme: Int = R.style.Presentation) : Presentation(mContext, display, theme) {


    /**
     * Last view handed to showView, so a repeat call with the same view can return early; onStop
     * resets it to null.
     */
    private var mCurrentView: View? = null

    private val mRootView: LinearLayout

    /**
     * lateinit because it is only created when window is non-null at construction.
     */
    private lateinit var mContentUiView: FrameLayout


    private var isEnableAd = false


    init {
        mRootView = LinearLayout(mContext).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = ViewGroup.LayoutParams(-1, -1)
        }

        val window = window
        if (window != null) {
            mContentUiView = FrameLayout(mContext)
            // Width 0 with weight 1 gives the frame all horizontal space the root has left, which
            // is the full width while it is the only child.
            val contentUiViewParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
            mRootView.addView(mContentUiView, contentUiViewParams)


            window.setContentView(mRootView)
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT)
        }
    }


    fun showView(view: View) {
        // Passing the view already shown does nothing, so it is not removed and re-added.
        if (view == mCurrentView) return

        mContentUiView.removeAllViews()

        (view.parent as? ViewGroup)?.removeView(view)


        // Only a tag that is the Boolean true counts as full screen; a missing tag, false or a
        // non-Boolean value takes the else branch.
        if (view.getTag(R.id.tag_presentation_full_screen).let { it is Boolean && it }) {
            //  全屏，隐藏广告
            if (mRootView.childCount > 1) {
                hideADView()
            }
        } else {
            //  非全屏
            showADView()
        }

        mCurrentView = view
        mContentUiView.addView(mCurrentView)
    }

    fun showPresentation() {
        // The isShowing guard makes repeated calls from the binder harmless.
        if (!isShowing) {
            super.show()
        }
    }

    fun changeADState(isEnable: Boolean) {
        isEnableAd = isEnable
        if (isEnableAd) {
            showADView()
        } else {
            hideADView()
        }
    }

    private fun showADView() {
    }

    private fun hideADView() {
    }

    override fun dismiss() {
        // The isInitialized check covers a window that was null at construction, when the frame
        // was never created.
        if (::mContentUiView.isInitialized) mContentUiView.removeAllViews()
        super.dismiss()
    }

    override fun onStop() {
        super.onStop()
        if (::mContentUiView.isInitialized) mContentUiView.removeAllViews()
        // Clearing mCurrentView lets the same view be shown again after a stop, since showView
        // would otherwise return early for it.
        mCurrentView = null
    }



}
