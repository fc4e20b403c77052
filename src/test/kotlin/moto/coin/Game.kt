package moto.coin

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path
import net.minecraft.server.MinecraftServer

/**
 * A stack counts as a coin only with this name and this model data. A renamed paper without the
 * model data deposits nothing.
 */
const val COIN = "minecraft:paper[custom_name=\"Moto Coin\",custom_model_data={floats:[1001.0]}]"

/** Drives the mod as a player would, through the console server, in the game directory [dir]. */
class Game(private val dir: Path) {
    private val buffer = ByteArrayOutputStream()
    private var server = MinecraftServer(dir, PrintStream(buffer, true))

    /** Runs console lines and returns what they printed. */
    fun run(vararg lines: String): String {
        // This way each run returns only its own lines.
        buffer.reset()
        lines.forEach { server.handle(it) }
        return buffer.toString()
    }

    fun restart() {
        server.handle("stop")
        // The directory is the same, so saved state survives, and the buffer is the same, so run
        // still captures output.
        server = MinecraftServer(dir, PrintStream(buffer, true))
    }
}

/** Deposits [amount] coins, which land in the first free slot; [slot] is that slot. */
fun fund(player: String, amount: Int, slot: Int = 0) =
    arrayOf("$player give $COIN $amount", "$player select $slot", "$player sneak on", "$player use", "$player sneak off")

/** In the open editor, with inventory slots 0 and 1 free: offer 0 sells [sell] for [buy] ("ID COUNT"). */
fun offer(owner: String, sell: String, buy: String) =
    arrayOf("$owner give $sell", "$owner click 54", "$owner click 10", "$owner click 54",
        "$owner give $buy", "$owner click 55", "$owner click 28", "$owner click 55")
