package moto.coin

/**
 * One stored stack, identified by item id string and count.
 */
data class SavedStack(
    val itemId:String,
    val count:Int
)
