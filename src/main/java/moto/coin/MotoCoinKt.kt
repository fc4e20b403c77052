/*
 * Shared level caps, default upgrade costs, a pretty-printing Gson instance, and the config and
 * data JSON paths inside a moto-coin folder under the loader's config directory.
 */
@file:JvmName("MotoCoinKt")

package moto.coin

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import net.fabricmc.loader.api.FabricLoader
import java.nio.file.Path

internal const val MAX_OFFERS_PER_SHOP = 7
internal const val MAX_STORAGE_LEVEL = 3
internal const val MAX_OFFER_LEVEL = 7
internal const val MAX_MULTI_LEVEL = 3
internal const val DEFAULT_MAX_PLAYER_SHOPS_PER_PLAYER = 3

// Default upgrade costs (Moto Coins)
internal val DEFAULT_STORAGE_UPGRADE_COST = intArrayOf(16, 32)
/**
 * Six costs, one for each offer slot after the first, up to MAX_OFFERS_PER_SHOP of 7.
 */
internal val DEFAULT_OFFER_UPGRADE_COST = intArrayOf(16, 32, 64, 96, 128, 160)
internal val DEFAULT_MULTI_UPGRADE_COST = intArrayOf(8, 16)

internal val gson: Gson = GsonBuilder().setPrettyPrinting().create()

private fun getConfigDir(): Path = FabricLoader.getInstance().configDir.resolve("moto-coin")

/**
 * Both paths are resolved again on every read.
 */
internal val configPath: Path get() = getConfigDir().resolve("config.json")

internal val dataPath: Path get() = getConfigDir().resolve("data.json")
