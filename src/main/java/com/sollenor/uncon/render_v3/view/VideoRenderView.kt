/*
 * Hosts one SurfaceView or TextureView and hands its drawing Surface to a single registered
 * callback when the surface is created. The init block picks the listener setup by type before
 * adding the child. The callback receives either a Surface wrapping the TextureView's
 * SurfaceTexture or the SurfaceView holder's Surface. Creation events that arrive before a
 * callback is registered are dropped, not replayed.
 */
package com.sollenor.uncon.render_v3.view

import android.content.Context
import android.graphics.SurfaceTexture
import android.util.Log
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout

class VideoRenderView(context: Context, surfaceViewOrTextureView: View): FrameLayout(context) {

    val TAG = "VideoRenderView"

    val surfaceViewOrTextureView: View

    /**
     * Set only through addSurfaceOnCreateCallback; a second call replaces the first callback.
     */
    var surfaceOnCreateCallback: SurfaceOnCreate? = null
        private set

    init {
        this.surfaceViewOrTextureView = surfaceViewOrTextureView
        if (surfaceViewOrTextureView is TextureView){
            setupTextureView()
        }else {
            // Any view that is not a TextureView is cast to SurfaceView, so other view types throw
            // ClassCastException here.
            setupSurfaceView()
        }
        addView(surfaceViewOrTextureView)
    }

    fun setupTextureView(){
        (surfaceViewOrTextureView as TextureView).surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                Log.d(TAG, "onSurfaceTextureAvailable")
                // A new Surface is created around the texture each time it becomes available.
                surfaceOnCreateCallback?.let { it.onCreate(Surface(surface)) }
            }

            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
                Log.d(TAG, "onSurfaceTextureSizeChanged")
            }

            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                Log.d(TAG, "onSurfaceTextureDestroyed")
                // Returning false leaves releasing the SurfaceTexture to the app instead of the
                // TextureView.
                return false
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {

            }

        }
    }

    fun setupSurfaceView(){
        (surfaceViewOrTextureView as SurfaceView).holder.addCallback(object : SurfaceHolder.Callback{
            override fun surfaceCreated(holder: SurfaceHolder) {
                Log.d(TAG, "surfaceCreated")
                // The holder's Surface is passed on directly and is not wrapped again.
                surfaceOnCreateCallback?.let { it.onCreate(holder.surface) }
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                Log.d(TAG, "surfaceChanged")
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                Log.d(TAG, "surfaceDestroyed")
            }

        })
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
    }

    fun addSurfaceOnCreateCallback(callback: SurfaceOnCreate){
        this.surfaceOnCreateCallback = callback
    }

    interface SurfaceOnCreate{
        fun onCreate(surface: Surface)
    }

}
