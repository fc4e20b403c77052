/*
 * Settings model with defaults taken from the shared constants, copied from arrays into lists;
 * each underscore-prefixed string is a note stored beside the value it explains.
 */
package moto.coin

data class MotoCoinConfigFile(
	val _comment: String = "Moto Coin config – edit values below and restart the server.",
	val _commentMaxPlayerShops: String = "Maximum number of player shops a single player can own.",
	val maxPlayerShopsPerPlayer: Int = DEFAULT_MAX_PLAYER_SHOPS_PER_PLAYER,
	val _commentStorage: String = "Storage upgrade costs in Moto Coins per level (1->2, 2->3, ...). Applies to item storage + bank.",
	val storageUpgradeCost: List<Int> = DEFAULT_STORAGE_UPGRADE_COST.toList(),
	val _commentOffers: String = "Offer upgrade costs in Moto Coins per extra offer slot (up to 7 offers).",
	val offerUpgradeCost: List<Int> = DEFAULT_OFFER_UPGRADE_COST.toList(),
	val _commentMulti: String = "Multi-buy upgrade costs in Moto Coins per level (more trades per shift-click).",
	val multiUpgradeCost: List<Int> = DEFAULT_MULTI_UPGRADE_COST.toList(),
)
