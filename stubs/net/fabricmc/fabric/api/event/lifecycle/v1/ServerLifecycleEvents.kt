// Stand-in for Fabric API's server lifecycle events (the program that loads this mod, not rebuilt).
package net.fabricmc.fabric.api.event.lifecycle.v1

import net.fabricmc.fabric.api.event.Event
import net.minecraft.server.MinecraftServer

object ServerLifecycleEvents {
    fun interface ServerStarting {
        fun onServerStarting(server: MinecraftServer)
    }

    fun interface ServerStopping {
        fun onServerStopping(server: MinecraftServer)
    }

    val SERVER_STARTING = Event<ServerStarting> { listeners -> ServerStarting { s -> listeners.forEach { it.onServerStarting(s) } } }
    val SERVER_STOPPING = Event<ServerStopping> { listeners -> ServerStopping { s -> listeners.forEach { it.onServerStopping(s) } } }
}
