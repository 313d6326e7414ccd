/*
 * Status overlay that switches between a tinted progress spinner and an icon with a hint text, all
 * inside one inflated layout. Each show method hides the parts it does not use and then makes the
 * whole view visible. None of them hides the view again, so callers set its visibility themselves
 * to dismiss it.
 */
package com.obrovio.udiskfileselector.widget

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.obrovio.udiskfileselector.R
import com.obrovio.udiskfileselector.databinding.LayoutStateViewBinding

class StateView(
    context: Context,
    attrs: AttributeSet?
) : LinearLayout(
    context, attrs
) {
    /**
     * Inflated with attachToParent true, so the layout's views become children of this
     * LinearLayout.
     */
    private val mViewBinding =
        LayoutStateViewBinding.inflate(
            LayoutInflater.from(context),
            this,
            true
        )

    fun showLoading(color: Int) {
        mViewBinding.ivState.visibility = View.GONE
        mViewBinding.tvState.visibility = View.GONE
        mViewBinding.progressBar.visibility = View.VISIBLE
        // MULTIPLY tints the spinner's own drawable, and the tint stays until another color is
        // set.
        mViewBinding
            .progressBar
            .indeterminateDrawable
            .setColorFilter(
                color,
                PorterDuff.Mode.MULTIPLY
            )

        visibility = View.VISIBLE
    }

    fun showEmpty(hint: String) {
        mViewBinding.progressBar.visibility = View.GONE

        mViewBinding.ivState.setImageResource(R.drawable.ic_empty)
        mViewBinding.ivState.visibility = View.VISIBLE

        mViewBinding.tvState.text = hint
        mViewBinding.tvState.visibility = View.VISIBLE

        visibility = View.VISIBLE
    }

    fun showError(hint: String) {
        mViewBinding.progressBar.visibility = View.GONE

        // Differs from showEmpty only in this icon.
        mViewBinding.ivState.setImageResource(R.drawable.ic_error_new)
        mViewBinding.ivState.visibility = View.VISIBLE

        mViewBinding.tvState.text = hint
        mViewBinding.tvState.visibility = View.VISIBLE

        visibility = View.VISIBLE
    }
}
