/*
 * Shows an existing decoder's video view full screen, after pulling it out of wherever it was
 * attached. onCreate hides the system bars, looks up the render by the port passed in the intent
 * and re-parents its video view and optional metrics view into a black FrameLayout. It closes the
 * activity when either the port or the render is missing. The lifecycle callbacks then pause,
 * resume and close that same render, and a configuration change resizes the video view to the new
 * screen size.
 */
package com.sollenor.uncon.render_v3.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.Size
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.FrameLayout
import com.sollenor.uncon.render_v3.HardDecode3
import com.sollenor.uncon.render_v3.UnconRender
import com.sollenor.uncon.render_v3.helper.L

class UnconRenderActivity() : Activity() {
    private val TAG = "UnconRenderActivity"
    private var unconRender: UnconRender? = null

    @SuppressLint("InlinedApi")
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val mainLayout = FrameLayout(this)
        mainLayout.setBackgroundColor(0xFF000000.toInt())
        setContentView(mainLayout)
        // 隐藏系统状态栏和导航栏，实现沉浸式全屏体验
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.let {
                it.hide(WindowInsets.Type.systemBars())
                it.systemBarsBehavior =
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                    (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        }

        // 允许内容延伸到刘海区域
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // SHORT_EDGES lets the window draw into the display cutout on the short edges of the
            // screen.
            val lp = window.attributes
            lp.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }




        // 获取传递的参数
        val port = intent.getIntExtra("port",-1)
        // -1 is the default when the extra is absent, so it marks a missing port.
        if (port == -1) {
            L.e(TAG, "No port provided in intent")
            finish()
            return
        }
        // 通过 HardDecode3.getRender(port) 获取对应的 UnconRender 实例
        unconRender =  HardDecode3.getRender(port)
        if (unconRender == null) {
            L.e(TAG, "No render found for port: $port")
            finish()
            return
        }
        val videoRenderView = unconRender!!.videoRenderView!!
        val metricsView = unconRender!!.metricsView
        // 从当前的父视图中移除 RenderView（如果存在）
        val parent = videoRenderView.parent
        // A view can have only one parent, so it is removed from its old FrameLayout before being
        // added here.
        if (parent != null) {
            val parentViewGroup = parent as? FrameLayout
            parentViewGroup?.removeView(videoRenderView)
        }
        val layoutParams = videoRenderView.layoutParams
        // Keeps the view's current pixel size but centres it in the black layout; the metrics view
        // is added on top with the same size and gravity.
        val params = FrameLayout.LayoutParams(layoutParams.width, layoutParams.height)
        params.gravity = android.view.Gravity.CENTER
        mainLayout.addView(videoRenderView, params)
        if (metricsView != null) {
            mainLayout.addView(metricsView, params)
        }
        L.d(TAG, "Video render view added to activity")
    }

    public override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "Activity destroyed, closing decoder")
        // The render is closed only here. onPause pauses it, and onResume resumes it.
        unconRender?.close()
    }

    public override fun onResume() {
        super.onResume()
        L.d(TAG, "Activity resumed, resuming decoder")
        unconRender?.resume()
    }

    public override fun onPause() {
        super.onPause()
        L.d(TAG, "Activity paused, pausing decoder")
        unconRender?.pause()
    }

    public override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val orientation = newConfig.orientation
        val orientationName =
                when (orientation) {
                    Configuration.ORIENTATION_LANDSCAPE -> "Landscape"
                    Configuration.ORIENTATION_PORTRAIT -> "Portrait"
                    else -> "Undefined"
                }

        L.d(TAG, "Screen orientation changed to: $orientationName")

        adjustLayoutForOrientation(newConfig.orientation)
    }

    private fun adjustLayoutForOrientation(orientation: Int) {
        // With no render or no video view, the method only logs the orientation and returns.
        val videoRenderView = unconRender?.videoRenderView ?: run {
            when (orientation) {
                Configuration.ORIENTATION_LANDSCAPE -> {
                    L.d(TAG, "Adjusting layout for landscape mode")
                }
                Configuration.ORIENTATION_PORTRAIT -> {
                    L.d(TAG, "Adjusting layout for portrait mode")
                }
            }
            return
        }
        val displayMetrics = this.resources.displayMetrics
        val currentDeviceSize = Size(displayMetrics.widthPixels, displayMetrics.heightPixels)
        // The size comes from the target device size and the current display size in pixels, and
        // the display size changes after a rotation.
        val newRenderViewSize =
                UnconRender.calculateRenderViewSize(
                        unconRender!!.targetDeviceSize,
                        currentDeviceSize
                )

        // 更新布局参数
        val layoutParams = videoRenderView.layoutParams
        layoutParams.width = newRenderViewSize.width
        layoutParams.height = newRenderViewSize.height
        // Assigning the params back makes the view lay out again with the new size.
        videoRenderView.layoutParams = layoutParams
    }
}
