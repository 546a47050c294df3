/*
 * Drives the overlay window's gestures by dispatching touches straight to its border view and to
 * the placeholder window. It then reads the root's layout params, its scale and the window
 * manager's added views. Results that arrive through animation are read only after the main looper
 * has run for a while.
 */
package com.sollenor.uncon.render_v3

import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import com.sollenor.example.Host
import com.sollenor.example.sampleServer
import com.sollenor.uncon_harddecode.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * Moving, scaling, shrinking and docking the overlay window that the plug-in opened (176x374 at
 * 100,100 on Robolectric's 320x470 display), with touches on its border and its placeholder.
 */
@RunWith(RobolectricTestRunner::class)
class FloatWindowGestureTest {
    private lateinit var host: Host

    private val root get() = host.render!!.rootView
    private val params get() = root.layoutParams as WindowManager.LayoutParams
    private val border get() = root.getChildAt(0)
    private val windows get() = (shadowOf(host.app.getSystemService(Context.WINDOW_SERVICE) as WindowManager) as ShadowWindowManagerImpl).views
    /**
     * The only LinearLayout among the added windows; it is null when there is none, or when there
     * is more than one.
     */
    private val placeholder get() = windows.filterIsInstance<LinearLayout>().singleOrNull()

    private fun touch(view: View, action: Int, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
    }

    private fun open() {
        host = Host(sampleServer())
        host.open()
        assertTrue(host.runUntil(20_000) { host.render?.mediaDecoder != null && border.isAttachedToWindow })
    }

    private fun shrink() {
        touch(border, MotionEvent.ACTION_DOWN, 50f, 300f)
        touch(border, MotionEvent.ACTION_MOVE, 50f, 295f)
        host.runUntil(50)
        // A 5 px move must not start scaling yet, so no scale_start reaches Dart.
        assertTrue(host.dart.none { it.third.method == "scale_start" })
        touch(border, MotionEvent.ACTION_MOVE, 50f, 150f)
        // While dragging, the scale follows the finger: 150 is half of the 300 where the drag
        // began.
        assertEquals(0.5f, root.scaleX)
        touch(border, MotionEvent.ACTION_UP, 50f, 150f)
        // Released at 0.5, below 0.8, the window shrinks; 400 ms let the animation finish and the
        // Dart calls arrive.
        host.runUntil(400)
        val calls = host.dart.filter { it.first == "mainFloat" && it.second == "com.sollenor.uncon/boarder" }.map { it.third.method }
        assertEquals(listOf("scale_start", "scale_end"), calls)
    }

    @After
    fun tearDown() {
        host.close()
    }

    @Test
    fun aDragNearTheTopMovesTheWindowAndALowerDragAtOrAbove80PercentSpringsBack() {
        open()
        touch(border, MotionEvent.ACTION_DOWN, 50f, 50f)
        touch(border, MotionEvent.ACTION_MOVE, 80f, 20f)
        touch(border, MotionEvent.ACTION_UP, 80f, 20f)
        // The window moves by the finger's offset: 100 + (80 - 50) = 130 and 100 + (20 - 50) = 70.
        assertEquals(listOf(130, 70), listOf(params.x, params.y))

        touch(border, MotionEvent.ACTION_DOWN, 50f, 300f)
        touch(border, MotionEvent.ACTION_MOVE, 50f, 270f)
        touch(border, MotionEvent.ACTION_UP, 50f, 270f)
        host.runUntil(400)
        // 270 of 300 is 0.9, at or above 0.8, so the window returns to full size and no
        // placeholder is made.
        assertEquals(1f, root.scaleX)
        assertNull(placeholder)
    }

    @Test
    fun releasedBelow80PercentItShrinksBehindAPlaceholderThatATapRestores() {
        open()
        shrink()
        assertEquals(listOf(100, 100), listOf(params.x, params.y))
        assertEquals(0.3f, root.scaleX, 1e-6f)
        // The shrunk window stops taking touches, so they reach the placeholder above it.
        assertTrue(params.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE != 0)
        val small = placeholder!!.layoutParams as WindowManager.LayoutParams
        // The placeholder takes the window's position and its shrunk size: 176 × 0.3 = 52.8,
        // giving 52, and 374 × 0.3 = 112.2, giving 112.
        assertEquals(listOf(100, 100, 52, 112), listOf(small.x, small.y, small.width, small.height))

        touch(placeholder!!, MotionEvent.ACTION_DOWN, 20f, 20f)
        touch(placeholder!!, MotionEvent.ACTION_UP, 20f, 20f)
        host.runUntil(400)
        assertEquals(1f, root.scaleX)
        assertNull(placeholder)
        assertEquals(0, params.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }

    @Test
    fun theShrunkWindowFollowsItsPlaceholderDocksAtTheLeftEdgeAndSnapsToACornerElsewhere() {
        open()
        shrink()
        val small = placeholder!!
        touch(small, MotionEvent.ACTION_DOWN, 110f, 110f)
        touch(small, MotionEvent.ACTION_MOVE, 200f, 300f)
        host.runUntil(150)
        // The window and its placeholder both move by the same offset, 90,190, from 100,100.
        assertEquals(listOf(190, 290), listOf(params.x, params.y))
        assertEquals(190, (small.layoutParams as WindowManager.LayoutParams).x)
        touch(small, MotionEvent.ACTION_UP, 200f, 300f)
        host.runUntil(400)
        // Released away from the left edge, it snaps to the bottom right: 320 - 52 - 100 across
        // and 470 - 112 - 100 down.
        assertEquals(listOf(320 - 52 - 100, 470 - 112 - 100), listOf(params.x, params.y))

        touch(small, MotionEvent.ACTION_DOWN, 200f, 300f)
        touch(small, MotionEvent.ACTION_MOVE, 30f, 300f)
        host.runUntil(150)
        touch(small, MotionEvent.ACTION_UP, 30f, 300f)
        host.runUntil(400)
        // Released near the left edge, it docks: the window's x becomes minus the placeholder's
        // width.
        assertEquals(-52, params.x)
        val panel = small.getChildAt(1) as ImageView
        assertEquals(R.drawable.uncon, shadowOf(panel.drawable).createdFromResId)
        assertEquals(52 + 50, (small.layoutParams as WindowManager.LayoutParams).width)

        // out (the panel and its width go) and docked again (they come back, once)
        for ((from, to, width) in listOf(Triple(30f, 200f, 52), Triple(200f, 30f, 52 + 50))) {
            touch(small, MotionEvent.ACTION_DOWN, from, 300f)
            touch(small, MotionEvent.ACTION_MOVE, to, 300f)
            host.runUntil(150)
            touch(small, MotionEvent.ACTION_UP, to, 300f)
            host.runUntil(400)
            // Undocking returns the width to 52, and docking again gives 102 rather than 152, so
            // the panel is added only once.
            assertEquals(width, (small.layoutParams as WindowManager.LayoutParams).width)
        }
    }
}
