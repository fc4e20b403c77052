// Stand-in for Brigadier (com.mojang.brigadier), which no served registry has: a small working
// dispatcher over a tree of literal and argument nodes, with requirements and executors.
package com.mojang.brigadier

import java.util.function.Predicate

fun interface Command<S> {
    fun run(context: CommandContext<S>): Int
}

class CommandSyntaxException(message: String) : Exception(message)

interface ArgumentType<T> {
    fun parse(reader: StringReader): T
}

class StringReader(val string: String) {
    var cursor = 0

    fun canRead() = cursor < string.length

    fun readUnquotedString(): String {
        val start = cursor
        // Reads every character up to the next space, unlike Brigadier, which stops at any
        // character other than letters, digits and _ - . +.
        while (canRead() && string[cursor] != ' ') cursor++
        return string.substring(start, cursor)
    }

    fun readRemaining(): String = string.substring(cursor).also { cursor = string.length }
}

class CommandContext<S>(val source: S, private val arguments: Map<String, Any?>) {
    /**
     * Does not check the stored value against type, unlike Brigadier, which throws
     * IllegalArgumentException for an argument of another class.
     */
    @Suppress("UNCHECKED_CAST")
    fun <V> getArgument(name: String, type: Class<V>): V =
        arguments[name] as V ?: throw IllegalArgumentException("No such argument '$name' exists on this command")
}

class CommandNode<S>(
    val name: String,
    private val type: ArgumentType<*>?,
    val requirement: Predicate<S>,
    val command: Command<S>?,
) {
    val children = mutableListOf<CommandNode<S>>()

    /** Reads this node's part of the input into [arguments]; false when a literal does not match. */
    fun parse(reader: StringReader, arguments: MutableMap<String, Any?>): Boolean {
        if (type == null) return reader.readUnquotedString() == name
        arguments[name] = type.parse(reader)
        return true
    }
}

abstract class ArgumentBuilder<S, T : ArgumentBuilder<S, T>> {
    private val arguments = mutableListOf<ArgumentBuilder<S, *>>()
    private var command: Command<S>? = null
    private var requirement: Predicate<S> = Predicate { true }

    protected abstract fun getThis(): T

    fun then(argument: ArgumentBuilder<S, *>): T = getThis().also { arguments += argument }

    fun executes(command: Command<S>): T = getThis().also { this.command = command }

    fun requires(requirement: Predicate<S>): T = getThis().also { this.requirement = requirement }

    abstract fun build(): CommandNode<S>

    protected fun build(name: String, type: ArgumentType<*>?): CommandNode<S> =
        CommandNode(name, type, requirement, command).also { node -> arguments.forEach { node.children += it.build() } }
}

class LiteralArgumentBuilder<S>(private val literal: String) : ArgumentBuilder<S, LiteralArgumentBuilder<S>>() {
    override fun getThis() = this
    override fun build() = build(literal, null)
}

class RequiredArgumentBuilder<S, T>(private val name: String, private val type: ArgumentType<T>) :
    ArgumentBuilder<S, RequiredArgumentBuilder<S, T>>() {
    override fun getThis() = this
    override fun build() = build(name, type)
}

class CommandDispatcher<S> {
    private val root = CommandNode<S>("", null, Predicate { true }, null)

    fun register(command: LiteralArgumentBuilder<S>): CommandNode<S> = command.build().also { root.children += it }

    /** Walks the tree word by word, runs the last node's executor, and throws on any input it cannot take. */
    fun execute(input: String, source: S): Int {
        val reader = StringReader(input)
        val arguments = mutableMapOf<String, Any?>()
        var node = root
        while (reader.canRead()) {
            if (node !== root && reader.string[reader.cursor++] != ' ') throw unknown(reader)
            val start = reader.cursor
            var error: CommandSyntaxException? = null
            node = node.children.filter { it.requirement.test(source) }.firstOrNull { child ->
                reader.cursor = start
                try {
                    child.parse(reader, arguments)
                } catch (e: CommandSyntaxException) {
                    error = error ?: e
                    false
                }
            } ?: throw error ?: unknown(reader.also { it.cursor = start })
        }
        val command = node.command ?: throw unknown(reader)
        return command.run(CommandContext(source, arguments))
    }

    /**
     * Quotes all input up to the cursor, unlike Brigadier, which shows at most the last ten
     * characters after "...".
     */
    private fun unknown(reader: StringReader) =
        CommandSyntaxException("Unknown or incomplete command, see below for error at position ${reader.cursor}: ${reader.string.take(reader.cursor)}<--[HERE]")
}
