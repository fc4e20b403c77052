/*
 * Checks start-up as the loader sees it. The main entrypoints hold exactly one object, of class
 * MotoCoin. Its onInitialize writes config/moto-coin/config.json under the game directory, and the
 * parsed contents equal a default MotoCoinConfigFile. The single client entrypoint is the
 * MotoCoinClient instance itself.
 */
package moto.coin

import com.google.gson.Gson
import java.nio.file.Files
import java.nio.file.Path
import net.fabricmc.api.ClientModInitializer
import net.fabricmc.api.ModInitializer
import net.fabricmc.loader.api.FabricLoader
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class StartTest {
    @Test
    fun `the loader creates MotoCoin from fabric mod json, and onInitialize writes the default config`(@TempDir dir: Path) {
        val loader = FabricLoader.getInstance()
        // Set before onInitialize so the config file lands in the temporary directory.
        loader.gameDir = dir
        val mains = loader.getEntrypoints("main", ModInitializer::class.java)
        assertEquals(listOf(MotoCoin::class.java), mains.map { it.javaClass })
        mains.single().onInitialize()
        val config = Files.newBufferedReader(dir.resolve("config/moto-coin/config.json")).use { Gson().fromJson(it, MotoCoinConfigFile::class.java) }
        assertEquals(MotoCoinConfigFile(), config)
        assertSame(MotoCoinClient, loader.getEntrypoints("client", ClientModInitializer::class.java).single())
    }
}
