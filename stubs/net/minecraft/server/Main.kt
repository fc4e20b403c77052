// Stand-in for the Minecraft dedicated server (the host program, not rebuilt): a console server
// that loads the mod through Fabric Loader, fires the Fabric events, and takes one action a line.
package net.minecraft.server

import com.mojang.brigadier.CommandSyntaxException
import com.mojang.brigadier.arguments.StringArgumentType
import com.mojang.serialization.DynamicOps
import java.io.PrintStream
import java.nio.file.Path
import java.nio.file.Paths
import net.fabricmc.api.ModInitializer
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback
import net.fabricmc.fabric.api.event.Event
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents
import net.fabricmc.fabric.api.event.player.UseBlockCallback
import net.fabricmc.fabric.api.event.player.UseItemCallback
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.Vec3d
import net.minecraft.class_1268
import net.minecraft.class_1706
import net.minecraft.class_1713
import net.minecraft.class_1799
import net.minecraft.class_1937
import net.minecraft.class_2168
import net.minecraft.class_2170
import net.minecraft.class_2338
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_3222
import net.minecraft.class_3965
import net.minecraft.class_7157
import net.minecraft.class_7923
import net.minecraft.class_9280
import net.minecraft.class_9334

class PlayerManager {
    val players = mutableListOf<class_3222>()

    fun method_14602(uuid: java.util.UUID) = players.firstOrNull { it.method_5667() == uuid }
    /**
     * This matches the name exactly, including case, while the game's lookup by name ignores case.
     */
    fun method_14566(name: String) = players.firstOrNull { it.method_5477().string == name }
}

class MinecraftServer(gameDir: Path, val out: PrintStream = System.out) {
    val world = class_1937()
    private val commandManager = class_2170()
    private val playerManager = PlayerManager()

    fun method_3734() = commandManager
    fun method_3760() = playerManager

    /** Registry access: the stand-in has no registries that a format needs, so ops stay as given. */
    fun method_30611() = RegistryManager

    object RegistryManager {
        fun <T> method_57093(ops: DynamicOps<T>) = ops
    }

    init {
        Event.clearAll()
        FabricLoader.getInstance().gameDir = gameDir
        FabricLoader.getInstance().getEntrypoints("main", ModInitializer::class.java).forEach { it.onInitialize() }
        registerSummon()
        CommandRegistrationCallback.EVENT.invoker().register(commandManager.method_9235(), class_7157(), class_2170.RegistrationEnvironment.DEDICATED)
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this)
    }

    /** The server's own summon: it prints what it summoned, where, and the data it got. */
    private fun registerSummon() {
        commandManager.method_9235().register(
            class_2170.method_9247("summon").requires(class_2170.method_71774(class_2170.field_31839)).then(
                class_2170.method_9244("entity", StringArgumentType.greedyString()).executes { ctx ->
                    val words = StringArgumentType.getString(ctx, "entity").split(' ', limit = 5)
                    // The data stays text with its lines trimmed and joined, and it is never
                    // parsed or checked as the game's summon would. Without a fifth word it is {}.
                    val data = words.getOrElse(4) { "{}" }.lines().joinToString("") { it.trim() }
                    // Here the three position words are required, and with fewer of them subList
                    // throws. The game's summon falls back to the source's position when none is
                    // given.
                    val text = "Summoned ${words[0]} at ${words.subList(1, 4).joinToString(" ")} with data $data"
                    ctx.source.method_44023()?.say(text) ?: out.println(text)
                    1
                }
            )
        )
    }

    fun stop() = ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this)

    /** Takes one console line; false once the server has stopped. */
    fun handle(line: String): Boolean {
        val words = line.trim().split(Regex("\\s+"))
        try {
            when (words[0]) {
                "" -> {}
                "stop" -> return false.also { stop() }
                "join" -> join(words)
                "block" -> out.println("block ${words.drop(1).joinToString(" ")}: ${world.method_8320(pos(words, 1))}")
                else -> {
                    val player = playerManager.method_14566(words[0]) ?: return true.also { out.println("No player ${words[0]}") }
                    act(player, words, line.trim().substringAfter(' ', "").trim())
                }
            }
        } catch (e: RuntimeException) {
            out.println("Cannot do '$line': $e")
        }
        return true
    }

    private fun pos(words: List<String>, from: Int) = class_2338(words[from].toInt(), words[from + 1].toInt(), words[from + 2].toInt())

    private fun join(words: List<String>) {
        val op = words.getOrNull(2) == "op"
        val at = if (words.size > 3) pos(words, if (op) 3 else 2) else class_2338(0, 64, 0)
        playerManager.players += class_3222(this, words[1], op, at)
        out.println("${words[1]} joined at ${at.method_10263()} ${at.method_10264()} ${at.method_10260()}${if (op) " (operator)" else ""}")
    }

    private fun act(player: class_3222, words: List<String>, rest: String) {
        val handler = player.screen
        when {
            rest.startsWith("/") -> try {
                val p = player.method_24515()
                val source = class_2168(this, player, Vec3d(p.method_10263() + 0.5, p.method_10264().toDouble(), p.method_10260() + 0.5), player.method_75004())
                commandManager.method_9235().execute(rest.substring(1), source)
            } catch (e: CommandSyntaxException) {
                player.say("§c${e.message}")
            }
            words[1] == "give" -> give(player, rest.substringAfter("give").substringBeforeLast(' ').trim(), words.last().toInt())
            words[1] == "select" -> player.method_31548().selectedSlot = words[2].toInt().coerceIn(0, 8)
            words[1] == "sneak" -> player.sneaking = words[2] == "on"
            words[1] == "tp" -> player.pos = pos(words, 2)
            words[1] == "use" -> UseItemCallback.EVENT.invoker().interact(player, world, class_1268.MAIN_HAND)
            words[1] == "useblock" -> UseBlockCallback.EVENT.invoker().interact(player, world, class_1268.MAIN_HAND, class_3965(pos(words, 2)))
            words[1] == "break" -> {
                val pos = pos(words, 2)
                val state = world.method_8320(pos)
                if (PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(world, player, pos, state, null)) {
                    world.method_8501(pos, net.minecraft.class_2246.field_10124.method_9564())
                    player.say("breaks ${state.block.id} at ${words.drop(2).joinToString(" ")}")
                }
            }
            words[1] == "inv" -> {
                val inv = player.method_31548()
                player.say("holds slot ${inv.selectedSlot}")
                (0 until inv.method_5439()).forEach { slot(player, "  inventory $it", inv.method_5438(it)) }
            }
            handler == null -> player.say("has no screen open")
            words[1] == "click" -> handler.method_7593(words[2].toInt(), 0, when (words.getOrNull(3)) {
                "shift" -> class_1713.field_7794
                "double" -> class_1713.field_7793
                else -> class_1713.field_7790
            }, player)
            words[1] == "rename" -> (handler as class_1706).setNewItemName(rest.substringAfter("rename").trim())
            words[1] == "close" -> player.method_7346()
            words[1] == "screen" -> {
                player.say("screen \"${player.screenTitle?.string}\"")
                handler.slots.forEachIndexed { i, (inv, index) -> slot(player, "  $i", inv.method_5438(index)) }
                slot(player, "  cursor", handler.method_34255())
            }
            else -> player.say("cannot '${words[1]}'")
        }
    }

    /** Give, with the game's item syntax for a name and custom model data: paper[custom_name="Moto Coin",custom_model_data={floats:[1001.0]}]. */
    private fun give(player: class_3222, spec: String, count: Int) {
        val id = spec.substringBefore('[')
        val item = class_7923.field_41178.method_63535(class_2960.method_12829(id) ?: return player.say("Unknown item $id"))
        if (class_1799(item).method_7960()) return player.say("Unknown item $id")
        val name = Regex("(custom_name|item_name)=\"([^\"]*)\"").find(spec)?.groupValues?.get(2)
        val floats = Regex("custom_model_data=\\{floats:\\[([^\\]]*)]}").find(spec)?.groupValues?.get(1)
        var left = count
        while (left > 0) {
            val stack = class_1799(item, minOf(left, item.maxCount))
            name?.let { stack.method_57379(class_9334.field_49631, class_2561.method_43470(it)) }
            floats?.let { f -> stack.method_57379(class_9334.field_49637, class_9280(f.split(',').map { it.trim().toFloat() }, emptyList(), emptyList(), emptyList())) }
            left -= stack.method_7947()
            if (!player.method_31548().method_7394(stack)) player.method_7328(stack, false)
        }
    }

    private fun slot(player: class_3222, label: String, stack: class_1799) {
        if (stack.method_7960()) return
        val lore = stack.method_58694(class_9334.field_49632)?.lines?.joinToString(" | ") { it.string }?.let { " [$it]" } ?: ""
        player.say("$label: ${stack.method_7947()} ${class_7923.field_41178.method_10221(stack.method_7909())} \"${stack.method_7964().string}\"$lore")
    }
}

/** Reads one action a line from standard input in the working directory; stops at stop or end of input. */
fun main() {
    val server = MinecraftServer(Paths.get("").toAbsolutePath())
    if (generateSequence(::readLine).all { server.handle(it) }) server.stop()
}
