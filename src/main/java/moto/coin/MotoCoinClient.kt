/*
 * Client-side entry point whose initialization hook performs no work.
 */
package moto.coin

import net.fabricmc.api.ClientModInitializer
import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment

@Environment(EnvType.CLIENT)
object MotoCoinClient : ClientModInitializer {
	override fun onInitializeClient() {
	}
}
