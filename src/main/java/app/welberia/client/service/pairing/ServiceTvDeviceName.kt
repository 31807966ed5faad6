/*
 * Cleans a TV device name by dropping unpaired surrogates and ISO control code points, trimming
 * whitespace and space characters, then cutting it to at most 64 UTF-16 chars and 80 UTF-8 bytes
 * at a code point boundary. If nothing is left, the name falls back to "Android TV". A name is
 * valid only when normalizing leaves it unchanged.
 */
package app.welberia.client.service.pairing

fun normalizeTVDeviceName(value: String): String {
    val cleaned = buildString {
        var index = 0
        while (index < value.length) {
            val codePoint = Character.codePointAt(value, index)
            index += Character.charCount(codePoint)
            // codePointAt joins a valid pair into one code point above 0xFFFF, so only a lone
            // surrogate falls in this range.
            val isSurrogate = codePoint in 0xD800..0xDFFF
            if (isSurrogate || Character.isISOControl(codePoint)) continue
            appendCodePoint(codePoint)
        }
    }.trim { it.isTVSpace() }
    // Limit to 64 UTF-16 chars and 80 UTF-8 bytes without splitting a code point.
    val bounded = buildString {
        var utf8Length = 0
        var utf16Length = 0
        var index = 0
        while (index < cleaned.length) {
            val codePoint = Character.codePointAt(cleaned, index)
            val characterLength = Character.charCount(codePoint)
            // For example, 0xE9 costs 2 bytes and 1 char, while an emoji above 0xFFFF costs 4
            // bytes and 2 chars.
            val encodedLength = when {
                codePoint <= 0x7F -> 1
                codePoint <= 0x7FF -> 2
                codePoint <= 0xFFFF -> 3
                else -> 4
            }
            // With 26 three-byte code points the total is 78 bytes, and a 27th would make 81, so
            // the loop stops at 26.
            if (utf16Length + characterLength > 64 || utf8Length + encodedLength > 80) {
                break
            }
            appendCodePoint(codePoint)
            utf16Length += characterLength
            utf8Length += encodedLength
            index += characterLength
        }
    }.trim { it.isTVSpace() }
    return bounded.ifEmpty { "Android TV" }
}

fun isValidTVDeviceName(value: String): Boolean =
    value.isNotEmpty() && value == normalizeTVDeviceName(value)

/**
 * isSpaceChar also catches no-break spaces, which isWhitespace excludes.
 */
private fun Char.isTVSpace(): Boolean =
    Character.isWhitespace(this) || Character.isSpaceChar(this)
