// Stand-in for Brigadier's argument types (com.mojang.brigadier.arguments): integers with a
// minimum, single words and greedy strings.
package com.mojang.brigadier.arguments

import com.mojang.brigadier.ArgumentType
import com.mojang.brigadier.CommandContext
import com.mojang.brigadier.CommandSyntaxException
import com.mojang.brigadier.StringReader

class IntegerArgumentType private constructor(private val minimum: Int) : ArgumentType<Int> {
    override fun parse(reader: StringReader): Int {
        // Any word that is not an integer gives "Expected integer"; Brigadier reads only number
        // characters and reports malformed ones as "Invalid integer".
        val value = reader.readUnquotedString().toIntOrNull() ?: throw CommandSyntaxException("Expected integer")
        if (value < minimum) throw CommandSyntaxException("Integer must not be less than $minimum, found $value")
        return value
    }

    companion object {
        fun integer(min: Int) = IntegerArgumentType(min)

        fun getInteger(context: CommandContext<*>, name: String): Int = context.getArgument(name, Int::class.java)
    }
}

class StringArgumentType private constructor(private val greedy: Boolean) : ArgumentType<String> {
    override fun parse(reader: StringReader): String = if (greedy) reader.readRemaining() else reader.readUnquotedString()

    companion object {
        fun word() = StringArgumentType(false)

        fun greedyString() = StringArgumentType(true)

        fun getString(context: CommandContext<*>, name: String): String = context.getArgument(name, String::class.java)
    }
}
