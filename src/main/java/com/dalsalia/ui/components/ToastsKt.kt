/*
 * Shows a short, centered toast whose custom view is white text on a rounded, translucent black
 * box, sized in dp converted through the screen density.
 */
@file:JvmName("ToastsKt")

package com.dalsalia.ui.components

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.TextView
import android.widget.Toast

fun showDarkToast(context: Context, message: String) {
    val density = context.resources.displayMetrics.density

    // Converts dp to pixels using the screen density.
    fun dp(value: Int): Int = (value * density).toInt()

    val textView = TextView(context).apply {
        text = message
        setTextColor(0xFFFFFFFF.toInt())
        textSize = 14f
        // Padding is 20 dp left and right and 12 dp top and bottom; at density 2.0 that gives 40
        // and 24 pixels, truncated by toInt.
        setPadding(dp(20), dp(12), dp(20), dp(12))
        background = GradientDrawable().apply {
            cornerRadius = dp(8).toFloat()
            setColor(Color.parseColor("#CC000000"))
        }
    }

    Toast(context).apply {
        duration = Toast.LENGTH_SHORT
        view = textView
        setGravity(Gravity.CENTER, 0, 0)
        show()
    }
}
