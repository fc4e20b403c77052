/*
 * Saved state: coin balances keyed by string, and saved shops.
 */
package moto.coin

data class MotoCoinDataFile(
	val balances: Map<String, Int> = emptyMap(),
	val shops: List<SavedShop> = emptyList(),
)
