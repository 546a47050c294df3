package com.sollenor.uncon.render_v3.helper

import java.net.InetAddress
import java.net.Socket

object SocketHelper {
    /** The screen server listens on this machine (the port is forwarded to the phone). */
    fun connect(port: Int): Socket = Socket(InetAddress.getLoopbackAddress(), port)
}
