// Stand-in for Mojang's DataFixerUpper serialization (com.mojang.serialization), which no registry
// here serves: codecs that write to and read from JSON, and their results.
package com.mojang.serialization

import com.google.gson.JsonElement
import java.util.Optional

/** A data format; the stand-in's codecs know JSON only. */
interface DynamicOps<T>

class JsonOps private constructor() : DynamicOps<JsonElement> {
    companion object {
        @JvmField val INSTANCE = JsonOps()
    }
}

/** A value, or the error that stopped it. */
class DataResult<R> private constructor(private val value: R?, val error: String?) {
    fun result(): Optional<R & Any> = Optional.ofNullable(value)

    companion object {
        fun <R> success(value: R) = DataResult(value, null)
        fun <R> error(message: String) = DataResult<R>(null, message)
    }
}

interface Codec<A> {
    fun <T> encodeStart(ops: DynamicOps<T>, input: A): DataResult<T>
    fun <T> parse(ops: DynamicOps<T>, input: T): DataResult<A>
}
