/*
 * Holds one styled stretch of text; the random UUID default gives each run a distinct id unless
 * one is supplied.
 */
package com.draravik.signage

data class TextRun(
    val id: String = java.util.UUID.randomUUID().toString(),
    var text: String,
    var fontFamily: String = "sans-serif",
    var fontSizeSp: Float = 24f,
    var color: String = "#FFFFFF",
    var bold: Boolean = false,
    var italic: Boolean = false,
    var strikethrough: Boolean = false
)
