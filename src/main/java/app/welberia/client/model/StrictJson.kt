/*
 * Parses JSON text into a Gson JsonObject, turning every failure, including any limit that is
 * exceeded, into ClientException("invalid_json"). parse checks the UTF-8 size and then gives a
 * strict JsonReader to the recursive read, which builds the tree token by token while enforcing
 * limits on depth, names, array length and strings. The top value must be an object with nothing
 * after it.
 */
package app.welberia.client.model

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.Strictness
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.StringReader

object StrictJson {
    fun parse(text: String, maxBytes: Int = 64 * 1024): JsonObject {
        // Counts UTF-8 bytes, so "é" counts as two against the 64 KiB default.
        if (text.toByteArray(Charsets.UTF_8).size > maxBytes) {
            throw ClientException("invalid_json")
        }
        return try {
            JsonReader(StringReader(text)).use { reader ->
                reader.strictness = Strictness.STRICT
                val value = read(reader, 0)
                if (!value.isJsonObject || reader.peek() != JsonToken.END_DOCUMENT) {
                    throw ClientException("invalid_json")
                }
                value.asJsonObject
            }
        } catch (exc: Exception) {
            throw ClientException("invalid_json")
        }
    }

    private fun read(reader: JsonReader, depth: Int): JsonElement {
        // The top value is read at depth 0; in {"a":{"b":1}} the 1 is read at depth 2, and any
        // value at depth 9 fails.
        if (depth > 8) {
            throw ClientException("invalid_json")
        }
        return when (reader.peek()) {
            JsonToken.BEGIN_OBJECT -> {
                reader.beginObject()
                JsonObject().also { result ->
                    val names = mutableSetOf<String>()
                    while (reader.hasNext()) {
                        val name = reader.nextName()
                        // Names longer than 80 characters fail, a repeated name fails because add
                        // returns false, and so does a 129th distinct name.
                        if (name.length > 80 || !names.add(name) || names.size > 128) {
                            throw ClientException("invalid_json")
                        }
                        result.add(name, read(reader, depth + 1))
                    }
                    reader.endObject()
                }
            }
            JsonToken.BEGIN_ARRAY -> {
                reader.beginArray()
                JsonArray().also { result ->
                    while (reader.hasNext()) {
                        // Reject arrays longer than 256 elements.
                        if (result.size() >= 256) {
                            throw ClientException("invalid_json")
                        }
                        result.add(read(reader, depth + 1))
                    }
                    reader.endArray()
                }
            }
            JsonToken.STRING -> JsonPrimitive(reader.nextString().also {
                // The limit is in UTF-16 chars, not bytes.
                if (it.length > 8192) {
                    throw ClientException("invalid_json")
                }
            })
            // nextString returns the token's text, so fractions like 1.5 and exponents like 1e3
            // fail the pattern, and a value beyond Long range makes toLong throw, which parse
            // reports as invalid_json.
            JsonToken.NUMBER -> JsonPrimitive(reader.nextString().also {
                // Numbers must match the integer pattern and are stored as Long.
                if (!Regex("-?(0|[1-9][0-9]*)").matches(it)) {
                    throw ClientException("invalid_json")
                }
            }.toLong())
            JsonToken.BOOLEAN -> JsonPrimitive(reader.nextBoolean())
            JsonToken.NULL -> {
                reader.nextNull()
                JsonNull.INSTANCE
            }
            else -> throw ClientException("invalid_json")
        }
    }
}
