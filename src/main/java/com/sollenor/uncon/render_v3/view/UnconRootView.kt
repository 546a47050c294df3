/*
 * Runs a floating overlay window that can shrink into a draggable placeholder overlay and dock
 * past the left screen edge. smallerFloatWindow scales the root content to 0.3, makes the root
 * window ignore touches and adds a separate placeholder window that takes over input;
 * smallerToDefault reverses these steps. Dragging the placeholder changes the root window's layout
 * params, and the root's layout-change listener copies the new x and y onto the placeholder
 * window, so the two move together. A small image panel is added to the placeholder while the root
 * is mostly pushed past the left edge, and it is removed when the root comes back.
 */
package com.sollenor.uncon.render_v3.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Build
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.sollenor.uncon.render_v3.helper.L
import com.sollenor.uncon.render_v3.helper.getCanTouchFlags
import com.sollenor.uncon_harddecode.R

class UnconRootView(context: Context) : FrameLayout(context) {

    /**
     * Non-null asserted: construction throws if the context returns no WindowManager.
     */
    val windowManager = ContextCompat.getSystemService(context, WindowManager::class.java)!!

    /**
     * Separate overlay window that exists only while the view is shrunk; while it is null, the
     * layout listener below does nothing.
     */
    private var placeholder: LinearLayout? = null

    /**
     * Docking image inside the placeholder, set while it is attached; addPanel and removePanel use
     * it as a toggle guard.
     */
    private var panel: View? = null

    val TAG = "UnconRootView"


    init {

        addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (placeholder != null) {
                // Assumes the root was added through WindowManager; other layout params would
                // throw ClassCastException here.
                val layoutParams = v.layoutParams as WindowManager.LayoutParams // 小窗

                // x is the root window's left plus 30% of its width, e.g. x = -324 with width 1080
                // gives 0, so the panel appears; at exactly 40 neither branch runs.
                val x = layoutParams.x + layoutParams.width * 0.3
                val placeholderLayoutParams = placeholder!!.layoutParams as WindowManager.LayoutParams// lp
                placeholderLayoutParams.x = layoutParams.x
                placeholderLayoutParams.y = layoutParams.y

                windowManager.updateViewLayout(placeholder, placeholderLayoutParams)
                if (x < 40 && panel == null) {
                    addPanel()
                }
                if (x > 40 && panel != null) {
                    removePanel()
                }
            }
        }

    }

    private fun addPanel() {
        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        val placeholderLayoutParams = placeholder?.layoutParams as WindowManager.LayoutParams// lp
        val panel = ImageView(context)
        this.panel = panel
        panel.setImageResource(R.drawable.uncon)
        val layoutParams = FrameLayout.LayoutParams(50, 110)
        layoutParams.gravity = Gravity.CENTER_VERTICAL
        // Top margin centers the 110 px panel on the placeholder's height, e.g. 576 / 2 - 55 =
        // 233.
        val top = placeholderLayoutParams.height / 2 - 110 / 2
        layoutParams.setMargins(0, top, 0, 0)
        // The placeholder is a horizontal LinearLayout, so the panel lands to the right of the
        // inner view at index 0.
        placeholder?.addView(panel, layoutParams)
    }

    fun smallerFloatWindow() {
        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        // Order: animate to (100, 100) at scale 0.3, then let touches pass through the root
        // window, then add the placeholder window that receives them instead.
        animation(targetX = 100, targetY = 100, targetScale = 0.3f)
        disableTouch()
        addPlaceholderView()
    }

    private fun addPlaceholderView() {
        placeholder = LinearLayout(context)
        placeholder!!.orientation = LinearLayout.HORIZONTAL
        // Sized at 30% of the root window, e.g. 1080 x 1920 gives 324 x 576.
        val placeholderWidth = layoutParams.width * 0.3
        val placeholderHeight = layoutParams.height * 0.3
        val innerView = View(context)
        placeholder?.addView(innerView, FrameLayout.LayoutParams(placeholderWidth.toInt(), placeholderHeight.toInt()))

        innerView.setBackgroundColor(Color.TRANSPARENT)

        (layoutParams as WindowManager.LayoutParams).let { lp ->
            val windowAttributes = WindowManager.LayoutParams()
            windowAttributes.format = PixelFormat.RGBA_8888

            windowAttributes.width = placeholderWidth.toInt()
            windowAttributes.height = placeholderHeight.toInt()

            windowAttributes.gravity = Gravity.START or Gravity.TOP

            // Starts at the same (100, 100) that smallerFloatWindow animates the root to.
            windowAttributes.x = 100
            windowAttributes.y = 100

            // TYPE_APPLICATION_OVERLAY is required from Android O on, and both types need the
            // draw-over-other-apps permission.
            windowAttributes.type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else WindowManager.LayoutParams.TYPE_SYSTEM_ALERT

            windowAttributes.flags = getCanTouchFlags()

            // Last raw screen position of the finger, kept across the events of one gesture by the
            // listener closure.
            var lastX = 0
            var lastY = 0

            var touchDownTime = 0L

            // dragging the placeholder moves the root window; the layout listener then follows with the placeholder
            placeholder!!.setOnTouchListener { v, event ->

                fun WindowManager.LayoutParams.horizontalCenter(): Int {
                    return x + this.width / 2
                }

                fun WindowManager.LayoutParams.verticalCenter(): Int {
                    return y + this.height / 2
                }

                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // Down time lets ACTION_UP tell a tap from a drag.
                        touchDownTime = System.currentTimeMillis()
                        L.d(TAG, "onTouch: ACTION_DOWN")
                        lastX = event.rawX.toInt()
                        lastY = event.rawY.toInt()
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val deltaX = event.rawX.toInt() - lastX
                        val deltaY = event.rawY.toInt() - lastY

                        // Moves the root window, not the placeholder, by the finger's screen
                        // delta; e.g. moving from 200 to 230 adds 30 to lp.x.
                        lp.x += deltaX
                        lp.y += deltaY

                        windowManager.updateViewLayout(this, lp)
                        lastX = event.rawX.toInt()
                        lastY = event.rawY.toInt()
                    }
                    MotionEvent.ACTION_UP -> {
                        val span = System.currentTimeMillis() - touchDownTime
                        // Releases within 100 ms count as a tap and restore the full-size window,
                        // whatever distance was dragged.
                        if (span < 100){
                            smallerToDefault()
                            removePanel()
                            return@setOnTouchListener true
                        }

                        L.d(TAG, "onTouch: ACTION_UP")
                        // lastX is the finger's raw screen X, so releasing within 60 px of the
                        // left edge docks the window instead of snapping it.
                        if (lastX < 60) {
                            smallestFloatWindow()
                            return@setOnTouchListener true
                        }
                        // Snaps to the nearest corner with a 100 px inset, chosen by the
                        // placeholder window's center; e.g. screen width 1080, placeholder 324
                        // wide, center 700 > 540 gives targetX 1080 - 324 - 100 = 656. The root
                        // window is the one animated, and its scale is unchanged.
                        val displayMetrics: DisplayMetrics = context.resources.displayMetrics
                        val halfScreenWidth = (displayMetrics.widthPixels / 2)
                        val halfScreenHeight = (displayMetrics.heightPixels / 2)
                        animation(
                            targetX = if (windowAttributes.horizontalCenter() > halfScreenWidth) displayMetrics.widthPixels - windowAttributes.width - 100 else 100,
                            targetY = if (windowAttributes.verticalCenter() > halfScreenHeight) displayMetrics.heightPixels - windowAttributes.height - 100 else 100
                        )
                    }
                }
                // Always consumes the event so the later MOVE and UP events of the gesture keep
                // arriving.
                true
            }
            windowManager.addView(placeholder, windowAttributes)
        }
    }

    /**
     * Returns without haptic feedback when there is no panel. The placeholder goes back to its inner
     * view's width.
     */
    private fun removePanel() {
        if (panel == null){
            return
        }
        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        placeholder?.removeView(panel)
        panel = null
        (placeholder?.layoutParams as? WindowManager.LayoutParams)?.let {
            // Child 0 is the inner view, because the panel is always appended after it.
            it.width = placeholder!!.getChildAt(0).layoutParams.width
            windowManager.updateViewLayout(placeholder, it)
        }
    }

    private fun enableTouch() {
        (layoutParams as WindowManager.LayoutParams).let {
            // Clears only FLAG_NOT_TOUCHABLE and leaves the other flags as they are.
            it.flags = (it.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE.inv())
            windowManager.updateViewLayout(this, it)
        }
    }

    private fun disableTouch() {
        (layoutParams as WindowManager.LayoutParams).let {
            // With FLAG_NOT_TOUCHABLE set, touches on the root window pass through to whatever
            // lies below it.
            it.flags = (it.flags or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            windowManager.updateViewLayout(this, it)
        }
    }

    private fun removePlaceholderView() {
        placeholder?.let {
            L.d(TAG, "removePlaceholderView: ${it.parent?.javaClass}")
            windowManager.removeView(it)
        }
        // Clearing the field also stops the layout listener from updating a window that was
        // removed.
        placeholder = null
    }

    fun smallerToDefault() {
        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        (layoutParams as WindowManager.LayoutParams).let {
            L.d(TAG, "smallerToDefault: ${it.x}, ${it.y}")
            // (-1, -1) keeps the position and only restores the scale, unless the window was
            // docked past the left edge (x < 0); in that case it returns to (100, 100).
            var toNewLayoutPos: Pair<Int, Int> = Pair(-1, -1)
            if (it.x < 0){
                toNewLayoutPos  = 100 to 100
            }
            animation(targetX = toNewLayoutPos.first, targetY = toNewLayoutPos.second, targetScale = 1f)
        }
        // The placeholder is removed and touch is restored right away, while the scale-up
        // animation is still running.
        removePlaceholderView()
        enableTouch()
    }

    private fun smallestFloatWindow() {
        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        (layoutParams as WindowManager.LayoutParams).run {
            // Slides left until x = -30% of width, e.g. -324 for 1080. The end callback makes the
            // placeholder its inner view's width plus the panel's. Without the placeholder or the
            // panel it does nothing.
            animation(targetX = -(width * 0.3).toInt(), targetY = y, onEndRunnable = {
                val placeholderLayoutParams = placeholder?.layoutParams as? WindowManager.LayoutParams ?: return@animation
                val panelLayoutParams = panel?.layoutParams as? LinearLayout.LayoutParams ?: return@animation
                placeholderLayoutParams.width = placeholder!!.getChildAt(0).layoutParams.width + panelLayoutParams.width
                windowManager.updateViewLayout(placeholder, placeholderLayoutParams)
            })
        }
    }

    // -1 leaves the position or the scale unchanged
    private fun animation(
        targetX: Int = -1, targetY: Int = -1,
        targetScale: Float = -1f,
        onEndRunnable: (() -> Unit)? = null,
    ) {
        (layoutParams as WindowManager.LayoutParams).let {
            // Start values are captured once, and each frame interpolates linearly from them; e.g.
            // x0 = 500 and targetX = 100 at fraction 0.5 give 300.
            val (x0, y0) = it.x to it.y
            val fromScale = scaleX
            ValueAnimator.ofFloat(0f, 1f).apply {
                addUpdateListener { animation ->
                    val value = animation.animatedValue as Float
                    if (targetScale != -1f) {
                        val scaleValue = fromScale - (fromScale - targetScale) * value
                        scaleX = scaleValue
                        scaleY = scaleValue
                    }
                    // Position moves only when both targets are set; a -1 for either one leaves
                    // both untouched.
                    if (targetX != -1 && targetY != -1) {
                        it.x = (x0 - (x0 - targetX) * animatedFraction).toInt()
                        it.y = (y0 - (y0 - targetY) * animatedFraction).toInt()
                        windowManager.updateViewLayout(this@UnconRootView, it)
                    }
                    // The end callback runs on the frame whose value reaches 1, after that frame's
                    // position update.
                    if (value == 1f) {
                        onEndRunnable?.let { r -> r() }
                    }
                }
                duration = 200
                start()
            }
        }
    }

}
