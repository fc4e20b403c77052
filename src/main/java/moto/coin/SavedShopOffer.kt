package moto.coin

/**
 * Every field defaults to null, so an offer may omit either side.
 */
data class SavedShopOffer(
    val sellItemId:String? = null,
    val sellCount:Int? = null,
    val buyItemId:String? = null,
    val buyCount:Int? = null
)
