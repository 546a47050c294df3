/*
 * Forwards touches from a view to a remote device as touch control messages written on a socket.
 * onTouch copies each MotionEvent into an unlimited channel, and one IO coroutine started in init
 * drains it in order through handleEvent, handleAction and sendControlMessage. Along the way each
 * pointer's view coordinates are scaled to video pixels. The store map, touched only by that
 * consumer, records which pointer ids are down, so a down is sent once per pointer until its up.
 */
package com.sollenor.uncon.render_v2.listener

import android.os.Build
import android.util.Size
import android.view.MotionEvent
import android.view.View
import com.sollenor.uncon.render_v3.helper.ScrcpyHelper
import java.io.IOException
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

class ScrcpyRenderViewTL(
    controlSocket: Socket,
    private val videoSize: Size,
    private val viewSize: Size
) : View.OnTouchListener {
    /**
     * Pointer id to "currently down"; set when a down is sent, cleared in handleAction on any up,
     * and read to drop repeated downs.
     */
    private val store = ConcurrentHashMap<Int, Boolean>()

    private val outputStream = controlSocket.getOutputStream()

    /**
     * Unlimited capacity, so trySend in onTouch never fails for lack of room and the UI thread
     * never waits on socket writes.
     */
    private val channel = Channel<MotionEvent>(Channel.UNLIMITED)
    private val scope = CoroutineScope(Dispatchers.Main)

    init {
        scope.launch(Dispatchers.IO) {
            for (event in channel) {
                handleEvent(event)
            }
        }
    }

    /**
     * For ACTION_POINTER_DOWN every pointer is walked as ACTION_DOWN, but pointers already marked
     * down are skipped. With finger 0 held and finger 1 landing, only finger 1 is sent. ACTION_UP
     * sends an up for each pointer, POINTER_UP only for actionIndex, and other actions such as
     * CANCEL send nothing.
     */
    private fun handleEvent(event: MotionEvent) {
        var pointerCount = event.pointerCount
        // At most 10 pointers are forwarded; any beyond that in one event are ignored.
        if (pointerCount > 10) {
            pointerCount = 10
        }
        val maskedAction = event.actionMasked
        val action = when (maskedAction) {
            MotionEvent.ACTION_POINTER_DOWN -> MotionEvent.ACTION_DOWN
            MotionEvent.ACTION_POINTER_UP -> MotionEvent.ACTION_UP
            else -> maskedAction
        }
        when (maskedAction) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_DOWN -> for (
                i in 0 until pointerCount
            ) {
                val pointerId = event.getPointerId(i)
                if (maskedAction == MotionEvent.ACTION_DOWN || maskedAction == MotionEvent.ACTION_POINTER_DOWN) {
                    if (store.containsKey(pointerId) && store[pointerId]!!) {
                        // ignore
                        continue
                    }
                    store[pointerId] = true
                }
                handleAction(event, action, i)
            }

            MotionEvent.ACTION_POINTER_UP -> {
                val index = event.actionIndex
                handleAction(event, action, index)
            }
        }
        // The event is a copy made in onTouch and owned here, so it is recycled once all its
        // messages are written.
        event.recycle()
    }

    /**
     * Scales by the video/view width ratio: with video 1080 wide and view 540 wide, x = 100
     * becomes 200.
     */
    private fun transformX(x: Float): Float {
        return videoSize.width * x / viewSize.width
    }

    private fun transformY(y: Float): Float {
        return videoSize.height * y / viewSize.height
    }

    private fun handleAction(event: MotionEvent, actionType: Int, index: Int) {
        // An IllegalArgumentException from reading this pointer is printed, and only this
        // pointer's message is skipped.
        try {
            val pointerId = event.getPointerId(index)
            if (actionType == MotionEvent.ACTION_UP) {
                store[pointerId] = false
            }
            val pressure = event.getPressure(index)
            val x = event.getX(index)
            val y = event.getY(index)

            // real coordinates from the user touch.
            val touchX = transformX(x)
            val touchY = transformY(y)

            // actionButton and buttonState exist from API 23; older devices send 0 for both.
            val actionButton = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                event.actionButton
            } else 0
            val buttons = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                event.buttonState
            } else 0
            sendControlMessage(
                pointerId,
                actionType,
                touchX,
                touchY,
                pressure.toInt().toShort(),
                actionButton,
                buttons
            )
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
    }

    private fun sendControlMessage(
        pointerId: Int,
        actionType: Int,
        x: Float,
        y: Float,
        pressure: Short,
        actionButton: Int,
        buttons: Int
    ) {
        val touchEvent = ScrcpyHelper.getTouchEvent(
            x = x.toInt(),
            y = y.toInt(),
            pointerId = pointerId,
            action = actionType,
            width = videoSize.width,
            height = videoSize.height,
            pressure = pressure,
            actionButton = actionButton,
            buttons = buttons
        )
        // Written in the channel's one consumer, so messages go out whole and in order; a failed
        // write is only printed and that message is dropped.
        try {
            outputStream.write(touchEvent)
            outputStream.flush()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Returns false, so the view's own touch handling still runs after the copy is queued.
     */
    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        val event = MotionEvent.obtain(motionEvent)
        channel.trySend(event)
        return false
    }
}
