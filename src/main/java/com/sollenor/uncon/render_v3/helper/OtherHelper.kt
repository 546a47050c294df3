/*
 * Formats a Double with one digit after the decimal point.
 */
package com.sollenor.uncon.render_v3.helper

fun Double.formatToSingleDecimal(): String {
    return String.format("%.1f", this)
}
