/*
 * Holds the options of one mirroring session and builds them from a loosely typed map.
 */
package com.sollenor.uncon.render_v3.foundation

import android.util.Log

class ScrcpyConfig {
    var port = -1
    var noAudio = false
    var noControl = false
    var fullScreen = false
    var turnScreenOff = false
    var enableDashboard = false
    var scid = ""
    var recordPath = ""
    var recordName = ""
    var frameRate = 60
    var startRecord = false

    companion object {
        fun fromMap(map: Map<String, Any?>): ScrcpyConfig {
            val config = ScrcpyConfig()
            Log.d("ScrcpyConfig", "fromMap: $map")
            // Each key is read with a safe cast, so a missing key or a value of another type falls
            // back to the default; a port sent as a Long, for example, gives -1.
            config.port = map["port"] as? Int ?: -1
            config.noAudio = map["noAudio"] as? Boolean ?: false
            config.noControl = map["noControl"] as? Boolean ?: false
            // The map key here is the lowercase fullscreen, unlike the property name.
            config.fullScreen = map["fullscreen"] as? Boolean ?: false
            config.turnScreenOff = map["turnScreenOff"] as? Boolean ?: false
            config.enableDashboard = map["enableDashboard"] as? Boolean ?: false
            config.scid = map["scid"] as? String ?: ""
            config.recordPath = map["recordPath"] as? String ?: ""
            config.recordName = map["recordName"] as? String ?: ""
            config.frameRate = map["frameRate"] as? Int ?: 60
            config.startRecord = map["startRecord"] as? Boolean ?: false
            return config
        }
    }
}
