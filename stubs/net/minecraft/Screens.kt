// Stand-in for Minecraft (the host program, not rebuilt): screen handlers with their slots and
// cursor, the chest-style container screen, the anvil, and the factory that opens them.
package net.minecraft

/** Slot action: field_7790 pick up, field_7794 quick move, field_7793 pick up all (a double click). */
enum class class_1713 { field_7790, field_7794, field_7793 }

/** Slot: slot [index] of the inventory field_7871. */
data class class_1735(val field_7871: class_1263, val index: Int)

/** Container screen types, 9 wide and 3 to 6 rows. */
enum class class_3917 { field_17326, field_18666, field_18667, field_17327 }

/** Screen handler context. */
class class_3914 {
    companion object {
        val field_17304 = class_3914()
    }
}

fun interface ScreenHandlerFactory {
    fun createMenu(syncId: Int, playerInventory: class_1661, player: class_1657): ScreenHandler
}

/** Named screen handler factory. */
class class_747(val factory: ScreenHandlerFactory, val title: class_2561)

/** The slots number the screen's own inventories first, then the player's inventory slots 0 to 35. */
abstract class ScreenHandler(val syncId: Int, vararg inventories: Pair<class_1263, Int>) {
    val slots = inventories.flatMap { (inv, count) -> (0 until count).map { class_1735(inv, it) } }
    private var cursor = class_1799.field_8037

    fun method_34255() = cursor

    /** Slot click: a quick move, pick up all that stacks with the cursor, or pick up, put down, merge or swap with it. */
    open fun method_7593(slotIndex: Int, button: Int, actionType: class_1713, player: class_1657) {
        if (slotIndex !in slots.indices) return
        if (actionType == class_1713.field_7794) {
            method_7601(player, slotIndex)
            return
        }
        if (actionType == class_1713.field_7793) {
            for (slot in slots) {
                val here = slot.field_7871.method_5438(slot.index)
                if (!cursor.method_7960() && !here.method_7960() && cursor.canStackWith(here) && method_7613(cursor, slot)) cursor.mergeFrom(here)
            }
            return
        }
        val (inv, i) = slots[slotIndex]
        val here = inv.method_5438(i)
        if (!here.method_7960() && here.canStackWith(cursor)) {
            here.mergeFrom(cursor)
        } else {
            inv.method_5447(i, cursor)
            cursor = here
        }
    }

    /** Whether pick up all may take from [slot]. */
    open fun method_7613(stack: class_1799, slot: class_1735) = true

    /** Quick move: none unless the screen has one. */
    open fun method_7601(player: class_1657, index: Int): class_1799 = class_1799.field_8037

    open fun method_7597(player: class_1657) = true

    /** On closed: the cursor stack goes back to the player. */
    open fun method_7595(player: class_1657) {
        if (!player.method_31548().method_7394(cursor)) player.method_7328(cursor, false)
        cursor = class_1799.field_8037
    }

    fun method_7623() {}
}

/** Container screen of [rows] rows over [inventory]. */
open class class_1707(
    val type: class_3917,
    syncId: Int,
    private val playerInventory: class_1661,
    private val inventory: class_1263,
    private val rows: Int,
) : ScreenHandler(syncId, inventory to rows * 9, playerInventory to 36) {
    /** Quick move: between the container and the player's inventory, what fits. */
    override fun method_7601(player: class_1657, index: Int): class_1799 {
        val (inv, i) = slots[index]
        val stack = inv.method_5438(i)
        // Stacks fill slots from the first onward here, where Minecraft fills the player's
        // inventory from its last slot back.
        if (index < rows * 9) playerInventory.insert(stack) else inventory.insert(stack)
        return stack
    }
}

/** Anvil: the result is the input renamed to the typed name, or without its name when that is blank. */
open class class_1706 private constructor(
    syncId: Int,
    playerInventory: class_1661,
    protected val field_22480: class_1263,
    protected val field_22479: class_1263,
) : ScreenHandler(syncId, field_22480 to 2, field_22479 to 1, playerInventory to 36) {
    private var newItemName = ""

    constructor(syncId: Int, playerInventory: class_1661, context: class_3914) :
        this(syncId, playerInventory, class_1277(2), class_1277(1))

    /**
     * No level cost or experience check here, unlike Minecraft's anvil, which charges for a
     * rename.
     */
    open fun method_24928() {
        val result = field_22480.method_5438(0).method_7972()
        when {
            result.method_7960() -> {}
            newItemName.isBlank() -> result.remove(class_9334.field_49631)
            else -> result.method_57379(class_9334.field_49631, class_2561.method_43470(newItemName))
        }
        field_22479.method_5447(0, result)
    }

    fun setNewItemName(name: String) {
        newItemName = name
        method_24928()
    }
}
