// Stand-in for the maker's aas_client plug-in (not to be had): it is handed each engine the plug-in
// makes and keeps it.
package com.sollenor.aas_client

import io.flutter.embedding.engine.FlutterEngine
import java.util.concurrent.CopyOnWriteArrayList

object AASClient {
    private val engines = CopyOnWriteArrayList<FlutterEngine>()

    fun addFlutterEngine(engine: FlutterEngine) {
        engines.add(engine)
    }
}
