/*
 * A small JSON reader and writer for the auth API and the session format: objects become
 * Map<String, Any?>, arrays lists, numbers Long (integers) or Double, plus strings, booleans and
 * null. parse throws IllegalArgumentException on malformed input.
 */
package com.aldedex.app.auth

public object MiniJson {
    public fun parse(text: String): Any? {
        val reader = Reader(text)
        val value = reader.value()
        reader.skipSpace()
        require(reader.pos == text.length) { "trailing characters at ${reader.pos}" }
        return value
    }

    /** Non-finite numbers have no JSON form and are written as null. */
    public fun stringify(value: Any?): String = when (value) {
        null -> "null"
        is String -> quote(value)
        is Boolean -> value.toString()
        is Double, is Float -> if (value.toDouble().isFinite()) value.toString() else "null"
        is Number -> value.toString()
        is Map<*, *> -> value.entries.joinToString(",", "{", "}") { (key, item) ->
            quote(key.toString()) + ":" + stringify(item)
        }
        is Iterable<*> -> value.joinToString(",", "[", "]") { stringify(it) }
        else -> throw IllegalArgumentException("not JSON: ${value::class.java.name}")
    }

    /** A JSON string literal, which is also a valid JavaScript string literal. */
    public fun quote(text: String): String {
        val out = StringBuilder(text.length + 2).append('"')
        for (c in text) {
            when (c) {
                '"' -> out.append("\\\"")
                '\\' -> out.append("\\\\")
                '\n' -> out.append("\\n")
                '\r' -> out.append("\\r")
                '\t' -> out.append("\\t")
                else -> if (c < ' ' || c == '\u2028' || c == '\u2029') out.append("\\u").append("%04x".format(c.code)) else out.append(c)
            }
        }
        return out.append('"').toString()
    }

    private class Reader(val text: String) {
        var pos = 0

        fun skipSpace() {
            while (pos < text.length && text[pos] in " \t\r\n") pos++
        }

        fun value(): Any? {
            skipSpace()
            require(pos < text.length) { "unexpected end" }
            return when (text[pos]) {
                '{' -> obj()
                '[' -> array()
                '"' -> string()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> number()
            }
        }

        fun obj(): Map<String, Any?> {
            val map = LinkedHashMap<String, Any?>()
            pos++
            skipSpace()
            if (text.startsWith("}", pos)) return map.also { pos++ }
            while (true) {
                skipSpace()
                require(text.startsWith("\"", pos)) { "expected key at $pos" }
                val key = string()
                skipSpace()
                expect(':')
                map[key] = value()
                skipSpace()
                if (text.startsWith(",", pos)) pos++ else break
            }
            expect('}')
            return map
        }

        fun array(): List<Any?> {
            val list = ArrayList<Any?>()
            pos++
            skipSpace()
            if (text.startsWith("]", pos)) return list.also { pos++ }
            while (true) {
                list.add(value())
                skipSpace()
                if (text.startsWith(",", pos)) pos++ else break
            }
            expect(']')
            return list
        }

        fun string(): String {
            val out = StringBuilder()
            pos++
            while (true) {
                require(pos < text.length) { "unterminated string" }
                val c = text[pos++]
                when {
                    c == '"' -> return out.toString()
                    c == '\\' -> {
                        require(pos < text.length) { "unterminated escape" }
                        when (val e = text[pos++]) {
                            '"', '\\', '/' -> out.append(e)
                            'b' -> out.append('\b')
                            'f' -> out.append('\u000c')
                            'n' -> out.append('\n')
                            'r' -> out.append('\r')
                            't' -> out.append('\t')
                            'u' -> {
                                require(pos + 4 <= text.length) { "short \\u escape" }
                                out.append(text.substring(pos, pos + 4).toInt(16).toChar())
                                pos += 4
                            }
                            else -> throw IllegalArgumentException("bad escape \\$e")
                        }
                    }
                    c < ' ' -> throw IllegalArgumentException("control character in string")
                    else -> out.append(c)
                }
            }
        }

        fun number(): Number {
            val match = NUMBER.matchAt(text, pos) ?: throw IllegalArgumentException("unexpected '${text[pos]}' at $pos")
            pos += match.value.length
            val literal = match.value
            if (literal.any { it in ".eE" }) return literal.toDouble()
            return literal.toLongOrNull() ?: literal.toDouble()
        }

        fun word(literal: String, value: Any?): Any? {
            require(text.startsWith(literal, pos)) { "unexpected token at $pos" }
            pos += literal.length
            return value
        }

        fun expect(c: Char) {
            require(text.startsWith(c.toString(), pos)) { "expected '$c' at $pos" }
            pos++
        }
    }

    private val NUMBER = Regex("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")
}
