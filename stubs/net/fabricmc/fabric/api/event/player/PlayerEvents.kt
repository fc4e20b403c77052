// Stand-in for Fabric API's player events (the program that loads this mod, not rebuilt): a use
// callback's first result other than pass wins; a block breaks only when every listener allows it.
package net.fabricmc.fabric.api.event.player

import net.fabricmc.fabric.api.event.Event
import net.minecraft.BlockState
import net.minecraft.class_1268
import net.minecraft.class_1269
import net.minecraft.class_1657
import net.minecraft.class_1937
import net.minecraft.class_2338
import net.minecraft.class_3965

fun interface UseItemCallback {
    fun interact(player: class_1657, world: class_1937, hand: class_1268): class_1269

    companion object {
        /**
         * This stub calls every listener, while Fabric stops at the first result other than pass.
         * The same holds for UseBlockCallback below.
         */
        val EVENT = Event<UseItemCallback> { listeners ->
            UseItemCallback { p, w, h -> listeners.map { it.interact(p, w, h) }.firstOrNull { it != class_1269.field_5811 } ?: class_1269.field_5811 }
        }
    }
}

fun interface UseBlockCallback {
    fun interact(player: class_1657, world: class_1937, hand: class_1268, hitResult: class_3965): class_1269

    companion object {
        val EVENT = Event<UseBlockCallback> { listeners ->
            UseBlockCallback { p, w, h, hit -> listeners.map { it.interact(p, w, h, hit) }.firstOrNull { it != class_1269.field_5811 } ?: class_1269.field_5811 }
        }
    }
}

object PlayerBlockBreakEvents {
    fun interface Before {
        fun beforeBlockBreak(world: class_1937, player: class_1657, pos: class_2338, state: BlockState, blockEntity: Any?): Boolean
    }

    val BEFORE = Event<Before> { listeners -> Before { w, p, pos, s, e -> listeners.all { it.beforeBlockBreak(w, p, pos, s, e) } } }
}
