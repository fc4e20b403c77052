// Stand-in for Minecraft (the host program, not rebuilt): inventories that hold stacks, and the
// player's 36-slot inventory with its held slot.
package net.minecraft

/** Inventory. */
interface class_1263 {
    fun method_5439(): Int
    fun method_5438(slot: Int): class_1799
    fun method_5447(slot: Int, stack: class_1799)

    /** Remove stack: takes the stack out of [slot], leaving it empty. */
    fun method_5441(slot: Int) = method_5438(slot).also { method_5447(slot, class_1799.field_8037) }

    /** Merges [stack] into matching stacks, then into empty slots; what fits leaves [stack]. */
    fun insert(stack: class_1799): Boolean {
        for (i in 0 until method_5439()) {
            val here = method_5438(i)
            if (stack.method_7960()) break
            if (!here.method_7960() && here.canStackWith(stack)) here.mergeFrom(stack)
        }
        for (i in 0 until method_5439()) {
            if (stack.method_7960()) break
            if (method_5438(i).method_7960()) {
                method_5447(i, stack.method_7972())
                stack.method_7939(0)
            }
        }
        return stack.method_7960()
    }
}

/** Simple inventory. */
open class class_1277(size: Int) : class_1263 {
    private val stacks = Array(size) { class_1799.field_8037 }

    override fun method_5439() = stacks.size
    override fun method_5438(slot: Int) = stacks[slot]
    override fun method_5447(slot: Int, stack: class_1799) { stacks[slot] = stack }
}

/** Player inventory: slots 0 to 8 are the hotbar. */
class class_1661 : class_1277(36) {
    /**
     * This inventory holds just 36 slots, unlike Minecraft's, which also counts armor and offhand
     * slots.
     */
    var selectedSlot = 0

    /** Insert: false when the stack did not fit whole; the rest stays in it. */
    fun method_7394(stack: class_1799) = insert(stack)
}
