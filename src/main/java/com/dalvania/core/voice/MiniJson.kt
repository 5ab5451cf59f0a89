/*
 * A minimal JSON reader. Parser walks the text once with a shared index and builds nested Maps,
 * Lists, Strings, Longs, Booleans and nulls. MiniJson wraps any of these values with key lookups
 * that return null for a missing key or a wrong type instead of throwing. Any value that is not an
 * object looks like an empty object to every key getter.
 */
package com.dalvania.core.voice

/** 极简 JSON 解析器。 */
internal class MiniJson private constructor(private val value: Any?) {
    companion object {
        fun parse(text: String): MiniJson = MiniJson(Parser(text).parseValue())
    }

    /**
     * Returns the same wrapper; lookups already treat non-maps as empty, so this call cannot fail.
     */
    fun asObject(): MiniJson = this
    fun obj(key: String): MiniJson? = child(key)
    fun str(key: String): String? = map()[key] as? String
    /**
     * The parser stores numbers as Long, so the Long branch is the usual path, and toInt() keeps
     * only the low 32 bits. Numeric strings are accepted too.
     */
    fun int(key: String): Int? = when (val v = map()[key]) {
        is Int -> v
        is Long -> v.toInt()
        is String -> v.toIntOrNull()
        else -> null
    }
    fun bool(key: String): Boolean? = map()[key] as? Boolean
    fun arr(key: String): List<MiniJson>? =
        (map()[key] as? List<*>)?.map { MiniJson(it) }
    fun asInt(): Int? = when (value) {
        is Int -> value
        is Long -> value.toInt()
        is String -> value.toIntOrNull()
        else -> null
    }

    private fun child(key: String): MiniJson? = (map()[key])?.let(::MiniJson)

    @Suppress("UNCHECKED_CAST")
    private fun map(): Map<String, Any?> = value as? Map<String, Any?> ?: emptyMap()

    private class Parser(private val text: String) {
        private var index = 0

        // true, false and null are picked by their first letter and consumed by their fixed
        // length.
        fun parseValue(): Any? {
            skip()
            // Empty or all-whitespace input yields null, which the wrapper reads as an empty
            // object.
            if (index >= text.length) return null
            return when (val ch = text[index]) {
                '{' -> parseObject()
                '[' -> parseArray()
                '"' -> parseString()
                't' -> { index += 4; true }
                'f' -> { index += 5; false }
                'n' -> { index += 4; null }
                else -> parseNumber(ch)
            }
        }

        private fun parseObject(): Map<String, Any?> {
            expect('{')
            val map = linkedMapOf<String, Any?>()
            skip()
            // Handles {} before the loop, because the loop expects a key string first.
            if (peek('}')) { index++; return map }
            while (index < text.length) {
                skip()
                val key = parseString()
                skip(); expect(':')
                map[key] = parseValue()
                skip()
                when {
                    // After each value, a closing brace ends the object; anything else must be a
                    // comma, or expect throws IllegalStateException.
                    peek('}') -> { index++; break }
                    else -> expect(',')
                }
            }
            return map
        }

        private fun parseArray(): List<Any?> {
            expect('[')
            val list = mutableListOf<Any?>()
            skip()
            if (peek(']')) { index++; return list }
            while (index < text.length) {
                list += parseValue()
                skip()
                when {
                    peek(']') -> { index++; break }
                    else -> expect(',')
                }
            }
            return list
        }

        private fun parseString(): String {
            expect('"')
            val sb = StringBuilder()
            while (index < text.length) {
                val ch = text[index++]
                when (ch) {
                    '"' -> return sb.toString()
                    '\\' -> {
                        val esc = text[index++]
                        sb.append(
                            when (esc) {
                                'n' -> '\n'; 't' -> '\t'; 'r' -> '\r'
                                'u' -> text.substring(index, index + 4).also { index += 4 }
                                    .toInt(16).toChar()
                                else -> esc
                            },
                        )
                    }
                    else -> sb.append(ch)
                }
            }
            // Reached only when the input ends before a closing quote, so the partial text is
            // returned.
            return sb.toString()
        }

        /** 小数部分被截断，只保留整数部分。 */
        private fun parseNumber(first: Char): Long {
            // Example: for -12.7 the scan takes "-12.7", and the part before the dot gives -12.
            val start = index
            if (first == '-') index++
            while (index < text.length && (text[index].isDigit() || text[index] == '.')) index++
            val raw = text.substring(start, index)
            return raw.substringBefore('.').toLong()
        }

        private fun skip() { while (index < text.length && text[index].isWhitespace()) index++ }
        private fun peek(ch: Char) = index < text.length && text[index] == ch
        // Skips whitespace first, so callers can use it straight after reading a value.
        private fun expect(ch: Char) {
            skip()
            check(index < text.length && text[index] == ch) { "JSON 在第 $index 位不是 $ch" }
            index++
        }
    }
}
