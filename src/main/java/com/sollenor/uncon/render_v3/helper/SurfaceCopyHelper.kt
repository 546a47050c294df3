/*
 * Copies one Surface's current frame onto another through a new ARGB_8888 bitmap filled by
 * PixelCopy; the main-thread callback draws it onto the target and passes the PixelCopy result
 * code to the listener.
 */
package com.sollenor.uncon.render_v3.helper

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.Surface

object SurfaceCopyHelper {
    fun copySurface(sourceSurface: Surface, targetSurface: Surface, width: Int, height: Int, listener: (Int) -> Unit) {
        // 创建指定大小的 Bitmap
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

        // 使用 PixelCopy.request 复制源 Surface 到 Bitmap
        PixelCopy.request(sourceSurface, bitmap, { copyResult ->
            if (copyResult == PixelCopy.SUCCESS) {
                // 将 Bitmap 绘制到目标 Surface 上
                val canvas: Canvas = targetSurface.lockCanvas(null)
                // Drawn unscaled at the top-left; the bitmap is recycled after the listener runs,
                // whether or not the copy succeeded.
                canvas.drawBitmap(bitmap, 0f, 0f, null)
                targetSurface.unlockCanvasAndPost(canvas)
            }
            // 回调结果码
            listener(copyResult)

            // 释放 Bitmap
            bitmap.recycle()
        }, Handler(Looper.getMainLooper()))
    }
}
