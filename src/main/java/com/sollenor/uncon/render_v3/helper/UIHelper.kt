/*
 * Window flags for an overlay and a dp-to-pixel conversion.
 */
package com.sollenor.uncon.render_v3.helper

import android.content.Context
import android.util.TypedValue
import android.view.WindowManager

/**
 * The window never takes focus, and touches outside it pass to windows behind; the repeated
 * LAYOUT_IN_SCREEN changes nothing.
 */
fun getCanTouchFlags(): Int = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
            WindowManager.LayoutParams.FLAG_FULLSCREEN or
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH or
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
/**
 * Adding 0.5 before toInt rounds positive values to nearest: 10 dp at density 2.75 gives 27.5 +
 * 0.5 = 28 px.
 */
fun dp2px(context: Context, dp: Int): Int {
    return (TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        dp.toFloat(),
        context.resources.displayMetrics
    ) + 0.5f).toInt()
}
