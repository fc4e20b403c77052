/*
 * Plain data record of one saved shop: position, owner, name, levels, offers and stored stacks.
 */
package moto.coin

/**
 * Both storage lists may hold null entries and default to empty when omitted.
 */
data class SavedShop(
    val id:Int,
    val owner:String,
    val type:String,
    val x:Int,
    val y:Int,
    val z:Int,
    val name:String,
    val isAdminShop:Boolean,
    val storageLevel:Int,
    val offerLevel:Int,
    val multiLevel:Int,
    val offers:List<SavedShopOffer>,
    val itemStorage:List<SavedStack?> = emptyList(),
    val coinStorage:List<SavedStack?> = emptyList()
)
