/*
 * Builds Android MediaCodec decoders for audio and video streams, choosing the MIME type from a
 * numeric codec id and falling back to Opus or AVC for unknown ids. For video, it walks every
 * codec on the device and takes the first one whose capabilities report FEATURE_LowLatency on API
 * 30 or later. If none does, the platform's default decoder for the type is used.
 * createMediaFormat supplies the video format, and decoded frames go to the caller's Surface.
 * Returned codecs are configured but never started here, so the caller must start them.
 */
package com.sollenor.uncon.render_v3.helper

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Surface
import java.io.IOException

object MediaHelper {

    private const val TAG: String = "MediaHelper"
    /**
     * Bits per second, so 800000 is 800 kbit/s.
     */
    const val BIT_RATE: Int = 800000
    /**
     * KEY_I_FRAME_INTERVAL is in seconds, and 0 means every frame is a key frame.
     */
    const val IFRAME_INTERVAL: Int = 0
    /**
     * Microseconds, so 100_000 is 100 ms, the unit KEY_REPEAT_PREVIOUS_FRAME_AFTER expects.
     */
    const val REPEAT_FRAME_DELAY_US: Int = 100_000

    /**
     * Builds a video format for Surface output, setting frame rate, key-frame interval, repeat
     * delay and the low-latency flag on top of the MIME type and size.
     */
    private fun createMediaFormat(
        mimeType: String,
        codecWidth: Int,
        codecHeight: Int,
        refreshRate: Int,
        codecBitRate: Int,
        keyIFrameInt: Int,
        repeatFrameDelay: Int
    ): MediaFormat {
        val format: MediaFormat = MediaFormat.createVideoFormat(mimeType, codecWidth, codecHeight)
        format.setInteger(
            MediaFormat.KEY_COLOR_FORMAT,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
        )
        format.setInteger(MediaFormat.KEY_FRAME_RATE, refreshRate)
        Log.d(TAG, "KEY_FRAME_RATE -> $refreshRate")
        format.setInteger(
            MediaFormat.KEY_I_FRAME_INTERVAL,
            keyIFrameInt
        )
        // The key takes a long, so the Int delay in microseconds is widened.
        format.setLong(
            MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER,
            repeatFrameDelay.toLong()
        )
        format.setInteger(
            MediaFormat.KEY_LOW_LATENCY,
            1
        )
        return format
    }

    /**
     * Maps the id to an audio MIME type, creates the default decoder for it and configures it with
     * no output surface. Returns null when createDecoderByType throws IOException.
     */
    fun createAudioCodecV3(codecID: Int): MediaCodec? {
        // codec ids are ASCII tags: "aac", "raw", "flac"
        val decoderType: String
        when (codecID) {
            6381923 -> decoderType = MediaFormat.MIMETYPE_AUDIO_AAC
            1718378851 -> decoderType = MediaFormat.MIMETYPE_AUDIO_FLAC
            7496055 -> decoderType = MediaFormat.MIMETYPE_AUDIO_RAW
            else -> decoderType = MediaFormat.MIMETYPE_AUDIO_OPUS // last guess
        }

        // create mediacodec objects
        var mCodec: MediaCodec? = null
        try {
            mCodec = MediaCodec.createDecoderByType(decoderType)

            // create format
            val format: MediaFormat = MediaFormat.createAudioFormat(
                decoderType,
                ScrcpyHelper.SAMPLE_RATE,
                ScrcpyHelper.CHANNELS
            )
            // 128000 bits per second, i.e. 128 kbit/s.
            format.setInteger(
                MediaFormat.KEY_BIT_RATE,
                128000
            )
            mCodec.configure(
                format,
                null,
                null,
                0
            ) // no crypto, flags=0 for a decoder
            // Runtime parameters are sent after configure, repeating the bitrate and asking for
            // low-latency mode.
            val param: Bundle = Bundle()
            param.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, 128000)
            param.putInt(
                MediaFormat.KEY_LOW_LATENCY,
                1
            )
            mCodec.setParameters(param)
        } catch (e: IOException) {
            L.e(TAG, "createAudioCodec error: " + Log.getStackTraceString(e))
        }

        return mCodec
    }

    /**
     * Returns true only on API 30 or later when the codec's capabilities for mimeType list
     * FEATURE_LowLatency. getCapabilitiesForType throws for a type the codec does not handle, and
     * that exception is swallowed, so such codecs count as unsupported.
     */
    private fun decoderSupportsAndroidRLowLatency(
        decoderInfo: MediaCodecInfo,
        mimeType: String
    ): Boolean {
        if (Build.VERSION.SDK_INT >= 30) {
            try {
                val capabilities: MediaCodecInfo.CodecCapabilities =
                    decoderInfo.getCapabilitiesForType(mimeType)
                if (capabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_LowLatency)) {
                    Log.d(TAG, "Low latency decoding mode supported (FEATURE_LowLatency)")
                    return true
                }
            } catch (ignored: Exception) {
            }
        }
        return false
    }

    /**
     * Returns a video decoder configured to render into surface, preferring a codec with
     * low-latency support, with format and bitrate taken from the arguments.
     */
    fun createVideoCodecV3(
        codecID: Int,
        width: Int,
        height: Int,
        refreshRate: Int,
        bitRate: Int,
        interval: Int,
        delay: Int,
        surface: Surface
    ): MediaCodec? {
        // codec ids are ASCII tags: "av1", "h265"
        val mMimeType: String
        when (codecID) {
            1748121141 -> mMimeType = MediaFormat.MIMETYPE_VIDEO_HEVC
            6387249 -> mMimeType = MediaFormat.MIMETYPE_VIDEO_AV1
            else -> mMimeType = MediaFormat.MIMETYPE_VIDEO_AVC // last guess
        }
        // create mediacodec objects
        var mCodec: MediaCodec? = null
        try {
            // ALL_CODECS lists every codec on the device, in the order the platform reports them.
            val codecInfos: Array<MediaCodecInfo> =
                MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos
            // pick the first codec that reports FEATURE_LowLatency
            var selectedDecoderInfo: MediaCodecInfo? = null
            for (codecInfo: MediaCodecInfo in codecInfos) {
                val supportsLowLatency =
                    decoderSupportsAndroidRLowLatency(codecInfo, mMimeType)
                Log.d(
                    TAG,
                    "Codec: " + codecInfo.getName() + " " + codecInfo.getSupportedTypes()
                        .joinToString()
                )
                // The first match ends the scan, so list order decides which low-latency codec is
                // picked.
                if (supportsLowLatency) {
                    selectedDecoderInfo = codecInfo
                    break
                } else if (!codecInfo.isEncoder()) {
                    codecInfo.getSupportedTypes().contains(mMimeType)
                }
            }
            // On API 29 or lower every check returns false, so this always falls through to
            // createDecoderByType.
            if (selectedDecoderInfo != null) {
                L.d(
                    TAG,
                    "Selected decoder: " + selectedDecoderInfo.getName()
                )
                mCodec = MediaCodec.createByCodecName(selectedDecoderInfo.getName())
            } else {
                L.e(TAG, "No suitable decoder found for MIME type: " + mMimeType)
                mCodec = MediaCodec.createDecoderByType(mMimeType)
            }
            val format: MediaFormat = createMediaFormat(
                mMimeType,
                width,
                height,
                refreshRate,
                bitRate,
                interval,
                delay
            )
            L.d(
                TAG,
                "MimeType " + mMimeType + " mCodec type: " + mCodec.getName() + " format: " + format
            )
            // Passing the surface makes decoded frames render straight to it, which is why the
            // format uses COLOR_FormatSurface.
            mCodec.configure(
                format,
                surface,
                null,
                0
            ) // no crypto, flags=0 for a decoder
            val param: Bundle = Bundle()
            // The caller's bitRate is also sent as a runtime parameter after configure.
            param.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitRate)
            param.putInt(MediaFormat.KEY_LOW_LATENCY, 1)
            mCodec.setParameters(param)

            L.d(
                TAG,
                ("input format: " + mCodec.getInputFormat()) + " output format: " + mCodec.getOutputFormat()
            )
            return mCodec
        } catch (e: IOException) {
            L.e(TAG, "createVideoCodec error: " + Log.getStackTraceString(e))
        }

        // Reached only after an IOException from codec creation, when mCodec is still null.
        return mCodec
    }
}
