// Stand-in for Fabric API's command registration event (the program that loads this mod, not rebuilt).
package net.fabricmc.fabric.api.command.v2

import com.mojang.brigadier.CommandDispatcher
import net.fabricmc.fabric.api.event.Event
import net.minecraft.class_2168
import net.minecraft.class_2170
import net.minecraft.class_7157

fun interface CommandRegistrationCallback {
    fun register(dispatcher: CommandDispatcher<class_2168>, registryAccess: class_7157, environment: class_2170.RegistrationEnvironment)

    companion object {
        val EVENT = Event<CommandRegistrationCallback> { listeners ->
            CommandRegistrationCallback { d, r, e -> listeners.forEach { it.register(d, r, e) } }
        }
    }
}
