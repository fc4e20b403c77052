package moto.coin

import com.google.gson.JsonElement

/**
 * One stored stack, identified by item id string and count; stack is the whole stack with its
 * components, as the game's item codec writes it.
 */
data class SavedStack(
    val itemId:String,
    val count:Int,
    val stack:JsonElement? = null
)
