/*
 * Encodes and decodes the fixed byte messages exchanged with a remote peer over raw streams. The
 * read functions each block until a whole fixed-length, big-endian block has arrived: a 64-byte
 * name, a 12-byte video header or a 4-byte audio header. On the write side, touch events are
 * returned as 32-byte arrays for the caller to send. Key presses and the two-byte commands are
 * written directly, from coroutines launched on one shared IO scope.
 */
package com.sollenor.uncon.render_v3.helper

import android.util.Size
import android.view.KeyEvent
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.charset.Charset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object ScrcpyHelper {
    private const val TAG="ScrcpyHelper"
    const val HEADER_LEN=16
    const val SAMPLE_RATE = 48000
    const val CHANNELS = 2
    const val ENCODING = 2
    private const val AUDIO_HEADER_LENGTH = 4
    private const val VIDEO_HEADER_LENGTH = 12
    private const val DEVICE_NAME_FIELD_LENGTH = 64
    /**
     * Shared by every press and send function below; the SupervisorJob keeps one failed child from
     * cancelling the scope, so later sends still launch, and nothing here ever cancels it.
     */
    private val ioScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Reads a fixed 64-byte name field; unused bytes after the name are zero and get trimmed. This
     * and the headers below are read whole, however the socket splits them.
     */
    fun readName(inputStream: InputStream):String{
        val deviceNameBytes = ByteArray(DEVICE_NAME_FIELD_LENGTH)
        // readFully throws EOFException if the stream ends before all 64 bytes are read.
        DataInputStream(inputStream).readFully(deviceNameBytes)
        // 去掉 deviceName 后面的终止字符串 0
        return String(deviceNameBytes, Charset.forName("UTF-8")).trimEnd('\u0000')
    }

    fun readVideoHeader(inputStream: InputStream):Pair<Int,Size> {
        /*Codec (/AVError): 4-byte unsigned
        Width: 4-byte unsigned
        Height: 4-byte unsigned */
        val videoMetaDataBytes = ByteArray(VIDEO_HEADER_LENGTH)
        DataInputStream(inputStream).readFully(videoMetaDataBytes)
        // ByteBuffer is big-endian by default, so the first byte received is the most significant;
        // the three ints are taken in order as codec, width, height.
        val wrap = ByteBuffer.wrap(videoMetaDataBytes, 0, VIDEO_HEADER_LENGTH)
        val videoCodecId = wrap.int
        val width= wrap.int
        val height= wrap.int
        L.d(TAG,"Video codecID: $videoCodecId ${getIdAsString(videoCodecId)}")
        return Pair(videoCodecId,Size(width, height))
    }

    fun readAudioHeader(inputStream: InputStream):Int{
        /*Codec (/AVError): 4-byte unsigned */
        val audioMetaDataBytes = ByteArray(AUDIO_HEADER_LENGTH)
        DataInputStream(inputStream).readFully(audioMetaDataBytes)
        val audioCodecId = ByteBuffer.wrap(audioMetaDataBytes, 0, AUDIO_HEADER_LENGTH).int
        L.d(TAG,"Audio codecID: ${getIdAsString(audioCodecId)}")
        return audioCodecId
    }


    /**
     * Lays the four bytes of the id out most significant first and reads each as one ASCII
     * character, so 0x41424344 becomes "ABCD"; used only for the debug logs.
     */
    private fun getIdAsString(id: Int): String {
        // Convert codecId to a byte buffer as it is sent as a big-endian 32bit integer.
        val buffer = ByteBuffer.allocate(4).putInt(id)
        return String(buffer.array(), charset("US-ASCII"))
    }

    fun getTouchEvent(
        x: Int, y: Int,
        pointerId: Int,
        action: Int,
        width: Int, height: Int,
        pressure: Short,
        actionButton: Int,
        buttons: Int,
    ): ByteArray {
        // The fields total exactly 32 bytes: 1 type + 1 action + 8 pointer id + 4 x + 4 y + 2
        // width + 2 height + 2 pressure + 4 actionButton + 4 buttons, all big-endian.
        val msg = ByteBuffer.allocate(32)
        msg.clear()
        msg.put(2.toByte()) // type TYPE_INJECT_TOUCH_EVENT=2
        msg.put(action.toByte()) // MotionEvent.ACTION_UP=1 MotionEvent.ACTION_MOVE=2
        msg.putLong(pointerId.toLong())
        msg.putInt(x)
        msg.putInt(y)
        // Width and height keep only their low 16 bits.
        msg.putShort(width.toShort())
        msg.putShort(height.toShort())
        msg.putShort(pressure) //pressure  UP=0
        msg.putInt(actionButton) //actionButton UP=0
        msg.putInt(buttons) //buttons=0 UP=0
        // flip sets the limit to the 32 bytes written and rewinds, so get copies the whole message
        // into the new array.
        msg.flip()
        val destOs = ByteArray(32)
        msg.get(destOs)
        return destOs
    }
    /**
     * Writes a 14-byte key message: type 0, the action, the key code as four big-endian bytes (187
     * goes out as 00 00 00 BB), then eight zero bytes. IO errors are printed and dropped, so the
     * caller never learns a write failed.
     */
    internal fun sendActionButton(outputStream: OutputStream, action: Int,keyCode:Int) {
        // Written in the caller's coroutine (press*), so a key's down goes out before its up.
        try {
            outputStream.write(
                byteArrayOf(
                    TYPE_INJECT_KEYCODE.toByte(),
                    action.toByte(),
                    (keyCode shr 24 and 0xFF).toByte(),
                    (keyCode shr 16 and 0xFF).toByte(),
                    (keyCode shr 8 and 0xFF).toByte(),
                    (keyCode and 0xFF).toByte(),
                    0.toByte(), 0.toByte(), 0.toByte(), 0.toByte(),
                    0.toByte(), 0.toByte(), 0.toByte(), 0.toByte()
                )
            )
            outputStream.flush()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
    private const val TYPE_INJECT_KEYCODE = 0
    private const val SCRCPY_HOME_KEY = 3 // HOME键的KeyEvent代码是3
    private const val SCRCPY_BACK_KEY = 4 // 返回键的KeyEvent代码是4
    private const val SCRCPY_SWITCH_KEY = 187 // 任务键的KeyEvent代码是187
    /**
     * Each press launches one coroutine that sends the down and then the up message for its key;
     * the call returns before either is written.
     */
    fun pressBack(outputStream: OutputStream) {
        ioScope.launch {
            sendActionButton(outputStream, KeyEvent.ACTION_DOWN, SCRCPY_BACK_KEY)
            sendActionButton(outputStream, KeyEvent.ACTION_UP, SCRCPY_BACK_KEY)
        }
    }
    fun pressSwitch(outputStream: OutputStream) {
        ioScope.launch {
            sendActionButton(outputStream, KeyEvent.ACTION_DOWN, SCRCPY_SWITCH_KEY)
            sendActionButton(outputStream, KeyEvent.ACTION_UP, SCRCPY_SWITCH_KEY)
        }
    }
    fun pressHome(outputStream: OutputStream) {
        ioScope.launch {
            sendActionButton(
                outputStream,
                KeyEvent.ACTION_DOWN,
                SCRCPY_HOME_KEY
            )
            sendActionButton(outputStream, KeyEvent.ACTION_UP, SCRCPY_HOME_KEY)
        }
    }
    //设置手机屏幕电源模式
    fun setScreenPowerMode(outputStream: OutputStream, action: Int) {
        ioScope.launch {
            try {
                // Two bytes: a leading 10, then only the low 8 bits of action.
                val cmd = byteArrayOf(
                    10, action.toByte()
                )
                outputStream.write(cmd)
                outputStream.flush()
            }
            catch (e:Exception){
                e.printStackTrace()
            }
        }
    }
    //发送数据
    fun sendOneByte(outputStream: OutputStream, action: Int) {
        ioScope.launch {
            try {
                // Same two-byte shape as setScreenPowerMode with leading byte 18; any exception,
                // not just IOException, is printed and swallowed inside the coroutine.
                val cmd = byteArrayOf(
                    18, action.toByte()
                )
                outputStream.write(cmd)
                outputStream.flush()
            }
            catch (e:Exception){
                e.printStackTrace()
            }
        }
    }
}
