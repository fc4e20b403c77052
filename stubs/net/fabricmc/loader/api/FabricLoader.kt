// Stand-in for Fabric Loader (the program that loads this mod, not rebuilt): reads every
// fabric.mod.json on the classpath and creates the entrypoints it names.
package net.fabricmc.loader.api

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Each call builds new instances, unlike Fabric Loader, which creates each entrypoint once and
 * returns the same one.
 */
class FabricLoader private constructor() {
    /** The game directory: the working directory unless the host sets another. */
    var gameDir: Path = Paths.get("").toAbsolutePath()

    val configDir: Path
        get() = gameDir.resolve("config")

    /** Creates the [key] entrypoints; the kotlin adapter takes an object's instance where there is one. */
    fun <T> getEntrypoints(key: String, type: Class<T>): List<T> {
        val loader = FabricLoader::class.java.classLoader
        return loader.getResources("fabric.mod.json").toList().flatMap { url ->
            val mod = url.openStream().reader().use { JsonParser.parseReader(it).asJsonObject }
            mod.getAsJsonObject("entrypoints")?.getAsJsonArray(key)?.map { entry: JsonElement ->
                val kotlin = entry.isJsonObject && entry.asJsonObject.get("adapter")?.asString == "kotlin"
                val cls = Class.forName(if (entry.isJsonObject) entry.asJsonObject.get("value").asString else entry.asString, true, loader)
                val instance = if (kotlin) cls.fields.firstOrNull { it.name == "INSTANCE" }?.get(null) else null
                type.cast(instance ?: cls.getDeclaredConstructor().newInstance())
            } ?: emptyList()
        }
    }

    companion object {
        private val instance = FabricLoader()

        fun getInstance() = instance
    }
}
