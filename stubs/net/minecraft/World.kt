// Stand-in for Minecraft (the host program, not rebuilt): one world of block states, block
// positions, directions, blocks and their properties, hands and action results.
package net.minecraft

/** World: blocks set here stay; elsewhere the ground is stone below y 64 and air above. */
open class class_1937(private val isClient: Boolean = false) {
    private val blocks = HashMap<class_2338, BlockState>()

    fun method_8608() = isClient

    /**
     * Always reports a change, where Minecraft returns false when the state stays the same or the
     * position is out of bounds.
     */
    fun method_8501(pos: class_2338, state: BlockState): Boolean {
        blocks[pos] = state
        return true
    }

    fun method_8320(pos: class_2338): BlockState =
        blocks[pos] ?: (if (pos.method_10264() < 64) class_2246.STONE else class_2246.field_10124).method_9564()
}

/** Block position. */
data class class_2338(private val x: Int, private val y: Int, private val z: Int) {
    fun method_10263() = x
    fun method_10264() = y
    fun method_10260() = z
    fun method_10093(direction: Direction) = class_2338(x + direction.dx, y + direction.dy, z + direction.dz)
}

enum class Direction(val dx: Int, val dy: Int, val dz: Int) {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    fun method_10153() = entries[ordinal xor 1]

    override fun toString() = name.lowercase()
}

class Block(val id: String) {
    fun method_9564() = BlockState(this)
}

data class BlockState(val block: Block, val properties: Map<Property<*>, Any> = emptyMap()) {
    fun <T : Any> method_11657(property: Property<T>, value: T) = copy(properties = properties + (property to value))
    fun method_26204() = block
    fun method_26215() = block === class_2246.field_10124

    override fun toString() = block.id + properties.entries.joinToString("") { " ${it.key.name}=${it.value}" }
}

class Property<T>(val name: String)

/** Blocks. */
object class_2246 {
    val field_10034 = Block("minecraft:chest")
    val field_16328 = Block("minecraft:barrel")
    val field_10124 = Block("minecraft:air")
    val STONE = Block("minecraft:stone")
}

/** Block state properties. */
object class_2741 {
    val field_12481 = Property<Direction>("facing")
    val field_12525 = Property<Direction>("facing")
}

/** Block hit result. */
class class_3965(private val pos: class_2338) {
    fun method_17777() = pos
}

/** Hand. */
enum class class_1268 { MAIN_HAND, OFF_HAND }

/** Action result: field_5811 pass, field_5812 success. */
enum class class_1269 { field_5811, field_5812 }
