// Stand-in for Flutter's MethodCall (host, not served): a method name and its arguments.
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    override fun toString() = "$method($arguments)"
}
