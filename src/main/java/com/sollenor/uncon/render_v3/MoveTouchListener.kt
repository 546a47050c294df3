/*
 * Turns touches on a floating window into either a drag or a shrink gesture. A press more than 100
 * px below the view's top scales the root view from its top-left corner, and any other press moves
 * the window by shifting its WindowManager layout position. On release or cancel, scaling hands
 * off to the root view's small or default size and tells the border view that scaling has ended.
 */
package com.sollenor.uncon.render_v3

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import androidx.core.content.ContextCompat
import com.sollenor.uncon.render_v3.helper.L
import com.sollenor.uncon.render_v3.view.FloatBorderView
import com.sollenor.uncon.render_v3.view.UnconRootView
import kotlin.math.abs

class MoveTouchListener(private val rootView: UnconRootView, val borderView: FloatBorderView) :
    View.OnTouchListener {
    /**
     * Raw screen coordinates of the previous drag event, so each move adds only the offset since
     * that event.
     */
    private var lastX = 0
    private var lastY = 0
    private var windowManager: WindowManager =
        ContextCompat.getSystemService(rootView.context, WindowManager::class.java)!!

    //缩放操作
    private var scale: Float = 1.0f
    /**
     * View-local y of the latest press; it is kept between gestures and alone decides the mode of
     * every later event.
     */
    private var actionDownY = 0.0f
    private var startScale = false//初始为不缩放模式

    /**
     * A final scale under 0.8 shrinks the window, and anything from 0.8 up to 1.0 returns it to
     * default; a final scale of 0.5, for example, calls smallerFloatWindow.
     */
    private fun endScale() {
        if (scale < 0.8) {
            rootView.smallerFloatWindow()
        } else {
            rootView.smallerToDefault()
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        val action = event.action
        val params = rootView.layoutParams as WindowManager.LayoutParams
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                actionDownY = event.y
                L.d(TAG, "onTouch: ACTION_DOWN actionDownY:${actionDownY}")
            }

            MotionEvent.ACTION_UP -> {
                L.d(TAG, "onTouch: ACTION_UP")
            }
        }
        if (actionDownY > 100.0f) {//达到缩放的阈值
            val currY = event.y
            val dy = currY - actionDownY
            // borderView.scaleStart fires only once per gesture, after the finger travels 10 px.
            // The flag is reset on ACTION_UP or ACTION_CANCEL.
            if (!startScale) {
                if (abs(dy) > 10.0f) {
                    startScale = true
                    rootView.pivotX = 0.0f
                    rootView.pivotY = 0.0f
                    borderView.scaleStart()
                }
            }
            // Scale is the ratio of the current y to the pressed y: pressing at 200 and sliding up
            // to 100 gives 0.5, which is then clamped to 0.3..1.0 below.
            scale = currY / actionDownY
            windowManager.updateViewLayout(rootView, params)
            if (scale > 1.0f) {//最大不能超过1
                scale = 1.0f
            }
            if (scale < 0.3) {//最小不能小于0.3
                scale = 0.3f
            }
            rootView.scaleX = scale
            rootView.scaleY = scale
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                endScale()
                startScale = false
                borderView.scaleEnd()
            }
        } else {
            when (action) {
                MotionEvent.ACTION_DOWN -> {
                    lastX = event.rawX.toInt()
                    lastY = event.rawY.toInt()
                }

                MotionEvent.ACTION_MOVE -> {
                    val x = event.rawX.toInt() - lastX
                    val y = event.rawY.toInt() - lastY
                    // Raw deltas move the window: with lastX at 300 and rawX at 310, params.x
                    // grows by 10.
                    params.x += x
                    params.y += y
                    windowManager.updateViewLayout(rootView, params)
                    lastX = event.rawX.toInt()
                    lastY = event.rawY.toInt()
                }
            }
        }
        // Returning false lets the view's own touch handling run as well.
        return false
    }

    companion object {
        private const val TAG = "ViewMoveTouchListener"
    }
}
