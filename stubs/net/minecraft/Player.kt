// Stand-in for Minecraft (the host program, not rebuilt): a connected player with an offline-mode
// UUID, an inventory, one open screen at a time, and messages printed as [NAME] text.
package net.minecraft

import java.util.UUID
import net.minecraft.server.MinecraftServer

/** Player, standing at [pos] and facing north. */
open class class_1657(val server: MinecraftServer, private val name: String, isOperator: Boolean, var pos: class_2338) {
    private val uuid = UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray())
    private val inventory = class_1661()
    private val permissions = if (isOperator) 4 else 0
    private var nextSyncId = 1
    var sneaking = false
    var screen: ScreenHandler? = null
        private set
    var screenTitle: class_2561? = null
        private set

    fun say(text: String) = server.out.println("[$name] ${text.replace(Regex("§."), "")}")

    fun method_7353(message: class_2561, overlay: Boolean) = say(message.string)
    fun method_5715() = sneaking
    fun method_5998(hand: class_1268) = if (hand == class_1268.MAIN_HAND) method_6047() else class_1799.field_8037
    fun method_6047() = inventory.method_5438(inventory.selectedSlot)
    fun method_31548() = inventory
    fun method_5667(): UUID = uuid
    fun method_5477() = class_2561.method_43470(name)
    fun method_51469(): class_1937 = server.world
    fun method_24515() = pos
    fun method_5735() = Direction.NORTH
    fun method_36454() = 180f
    fun method_36455() = 0f
    fun method_75004() = permissions

    /** Drop: the stack falls to the ground, out of the game. */
    fun method_7328(stack: class_1799, retainOwnership: Boolean) {
        if (!stack.method_7960()) say("drops ${stack.method_7947()} ${class_7923.field_41178.method_10221(stack.method_7909())}")
    }

    /** Open screen: the open one closes first. */
    fun method_17355(factory: class_747) {
        method_7346()
        // Sync ids only grow here, where Minecraft cycles them from 1 to 100.
        screen = factory.factory.createMenu(nextSyncId++, inventory, this)
        screenTitle = factory.title
        say("opens \"${factory.title.string}\"")
    }

    /** Close screen. */
    fun method_7346() {
        val open = screen ?: return
        screen = null
        open.method_7595(this)
    }
}

/** Server player. */
class class_3222(server: MinecraftServer, name: String, isOperator: Boolean, pos: class_2338) :
    class_1657(server, name, isOperator, pos)
