package moto.coin

import net.minecraft.class_1657
import net.minecraft.class_1661
import net.minecraft.class_1706
import net.minecraft.class_1713
import net.minecraft.class_1799
import net.minecraft.class_1802
import net.minecraft.class_2561
import net.minecraft.class_3222
import net.minecraft.class_3914
import net.minecraft.class_9334

/**
 * ScreenHandler used for the shop name editor UI (anvil-like).
 * Input slot is an editable renamed paper; result slot writes the name into the shop.
 */
class MotoCoinNameEditorHandler(
    private val shop: MotoCoin.CoinShop,
    syncId: Int,
    playerInv: class_1661,
    private val mod: MotoCoin,
    context: class_3914,
) : class_1706(syncId, playerInv, context) {

    // Latest non-blank name seen in the result slot.
    private var latestName: String = shop.name

    /**
     * Seeding the input slot means the editor opens showing the current shop name, so latestName
     * starts non-blank when the shop has a name.
     */
    init {
        // Pre-fill the input slot with a paper named after the shop.
        val base = class_1799(class_1802.field_8448).apply {
            method_57379(class_9334.field_49631, class_2561.method_43470(shop.name).method_27694 { s -> s.method_10978(false) })
        }
        field_22480.method_5447(0, base)
        method_7623()
    }

    /**
     * Always true, so the editor stays open regardless of player distance or block state.
     */
    override fun method_7597(player: class_1657): Boolean = true

    /**
     * Runs after each input change; blank results are ignored so clearing the text never wipes the
     * stored name. Only the typed name counts: a result without one (cleared text, or no result)
     * would otherwise show the item's own name.
     */
    override fun method_24928() {
        super.method_24928()
        val out = field_22479.method_5438(0)
        val name = out.method_58694(class_9334.field_49631)?.string ?: ""
        if (name.isNotBlank()) latestName = name
    }

    /**
     * Every click outside slot 2 does nothing, so no items move in or out of this screen.
     */
    override fun method_7593(slotIndex: Int, button: Int, actionType: class_1713, player: class_1657) {
        // Clicks on other slots are ignored; the result slot (2) commits the name.
        if (slotIndex == 2) {
            val finalName = latestName.ifBlank { "Moto Coin Shop" }
            shop.name = finalName
            // The icon is copied before renaming so the previous stack is never mutated in place;
            // without one, plain paper is used.
            val st = shop.nameIcon?.method_7972() ?: class_1799(class_1802.field_8448)
            st.method_57379(class_9334.field_49631, class_2561.method_43470(finalName).method_27694 { s -> s.method_10978(false) })
            shop.nameIcon = st
            if (player is class_3222) {
                player.method_7353(mod.prefix("§aShop name set to \"$finalName\"."), false)
                player.method_7346()
            }
            return
        }
    }

    /**
     * Returning the empty stack disables shift-click transfer entirely.
     */
    override fun method_7601(player: class_1657, index: Int): class_1799 = class_1799.field_8037

    /**
     * Closing also commits, so taking the result applies the name twice with the same value.
     */
    override fun method_7595(player: class_1657) {
        super.method_7595(player)
        // Apply the name even if the UI is closed without taking the result.
        val finalName = latestName.ifBlank { shop.name.ifBlank { "Moto Coin Shop" } }
        shop.name = finalName
        val st = shop.nameIcon?.method_7972() ?: class_1799(class_1802.field_8448)
        st.method_57379(class_9334.field_49631, class_2561.method_43470(finalName).method_27694 { s -> s.method_10978(false) })
        shop.nameIcon = st
    }
}
