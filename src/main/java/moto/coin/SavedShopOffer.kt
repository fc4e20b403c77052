package moto.coin

import com.google.gson.JsonElement

/**
 * Every field defaults to null, so an offer may omit either side. sellItem and buyItem are the
 * whole stacks with their components, as the game's item codec writes them.
 */
data class SavedShopOffer(
    val sellItemId:String? = null,
    val sellCount:Int? = null,
    val buyItemId:String? = null,
    val buyCount:Int? = null,
    val sellItem:JsonElement? = null,
    val buyItem:JsonElement? = null
)
