// Stand-in for Minecraft (the host program, not rebuilt): command sources, the command manager
// with its dispatcher, and the operator permission check.
package net.minecraft

import com.mojang.brigadier.ArgumentType
import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.LiteralArgumentBuilder
import com.mojang.brigadier.RequiredArgumentBuilder
import java.util.function.Predicate
import net.minecraft.server.MinecraftServer

class Vec3d(val field_1352: Double, val field_1351: Double, val field_1350: Double)

/** Command registry access. */
class class_7157

/** Command source: the player who typed the command, if any. */
class class_2168(private val server: MinecraftServer, private val player: class_3222?, private val position: Vec3d, val permissions: Int) {
    fun method_44023() = player
    fun method_9211() = server
    fun method_9222() = position
}

class PermissionCheck(private val level: Int) {
    fun method_75022(permissions: Int) = permissions >= level
}

/** Command manager. */
class class_2170 {
    private val dispatcher = CommandDispatcher<class_2168>()

    fun method_9235() = dispatcher

    /**
     * Only DEDICATED here; Minecraft's enum also has ALL and INTEGRATED.
     */
    enum class RegistrationEnvironment { DEDICATED }

    companion object {
        /** Operators only. */
        val field_31839 = PermissionCheck(2)

        fun method_9247(literal: String) = LiteralArgumentBuilder<class_2168>(literal)
        fun <T> method_9244(name: String, type: ArgumentType<T>) = RequiredArgumentBuilder<class_2168, T>(name, type)
        fun method_71774(check: PermissionCheck) = Predicate<class_2168> { check.method_75022(it.permissions) }
    }
}
