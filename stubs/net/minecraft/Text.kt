// Stand-in for Minecraft (the host program, not rebuilt): literal text with its style.
package net.minecraft

/**
 * Only color, bold and italic, unlike Minecraft's Style.
 */
data class Style(val color: Int? = null, val bold: Boolean? = null, val italic: Boolean? = null) {
    fun method_10978(italic: Boolean) = copy(italic = italic)
    fun method_10982(bold: Boolean) = copy(bold = bold)
    fun method_36139(color: Int) = copy(color = color)
}

/** Text. */
data class class_2561(val string: String, val style: Style = Style()) {
    fun method_27694(styleUpdater: (Style) -> Style) = copy(style = styleUpdater(style))

    companion object {
        fun method_43470(string: String) = class_2561(string)
    }
}
