// Stand-in for Fabric Loader's API (the program that loads this mod, not rebuilt): entrypoint
// interfaces and the environment annotation.
package net.fabricmc.api

interface ModInitializer {
    fun onInitialize()
}

interface ClientModInitializer {
    fun onInitializeClient()
}

enum class EnvType { CLIENT, SERVER }

annotation class Environment(val value: EnvType)
