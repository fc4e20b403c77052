/*
 * Runs a coin economy and block-based coin shops on a Fabric server from a single mod initializer.
 * Players turn coin items into a balance kept per UUID by using them, take coins back out with
 * /withdraw, and move balance with /pay. Shops are chest or barrel blocks found by position. Their
 * editor, customer, storage, bank and upgrade menus are built over plain inventories, and custom
 * menu handlers send clicks back into this class. Config is read once in onInitialize. Balances
 * and shops are loaded from JSON when the server starts and written back only when it stops, so
 * every change in between exists only in these fields. A trade moves the customer's payment into
 * the shop's coin bank and the shop's stock to the customer, with offer template stacks giving the
 * counts for each trade.
 */
package moto.coin

import com.google.gson.JsonElement
import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.arguments.IntegerArgumentType
import com.mojang.brigadier.arguments.StringArgumentType
import com.mojang.serialization.DynamicOps
import com.mojang.serialization.JsonOps
import java.nio.file.Files
import java.util.UUID
import net.fabricmc.api.ModInitializer
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents
import net.fabricmc.fabric.api.event.player.UseBlockCallback
import net.fabricmc.fabric.api.event.player.UseItemCallback
import net.minecraft.class_1263
import net.minecraft.class_1268
import net.minecraft.class_1269
import net.minecraft.class_1277
import net.minecraft.class_1657
import net.minecraft.class_1707
import net.minecraft.class_1713
import net.minecraft.class_1735
import net.minecraft.class_1799
import net.minecraft.class_1802
import net.minecraft.class_1937
import net.minecraft.class_2168
import net.minecraft.class_2170
import net.minecraft.class_2246
import net.minecraft.class_2338
import net.minecraft.class_2561
import net.minecraft.class_2741
import net.minecraft.class_2960
import net.minecraft.class_3222
import net.minecraft.class_3914
import net.minecraft.class_3917
import net.minecraft.class_3965
import net.minecraft.class_7157
import net.minecraft.class_747
import net.minecraft.class_7923
import net.minecraft.class_9280
import net.minecraft.class_9290
import net.minecraft.class_9334
import net.minecraft.server.MinecraftServer

/**
 * Holds all mutable state as instance fields: balances, shops, the next shop id, the coin template
 * and the config cost arrays. The inner menu handlers read and change this state directly through
 * the outer instance.
 */
class MotoCoin : ModInitializer {

    // -------------------------------------------------------------------------
    // ENUMS / DATA MODELS
    // -------------------------------------------------------------------------

    enum class ShopType {
        /**
         * Saved in lowercase through type.name.lowercase() and read back by parseShopType, so a
         * renamed constant makes existing shops in the data file fail to load.
         */
        CHEST,
        BARREL
    }

    /**
     * The count of sellItem is what the customer receives per trade, and the count of buyItem is
     * the price per trade. A null on either side leaves the offer unconfigured, and performTrade
     * refuses it.
     */
    data class ShopOffer(
        var sellItem: class_1799? = null,
        var buyItem: class_1799? = null
    )

    /**
     * Six-row chest menu over the shop's editorInventory. Menu slots 0 to 53 are the editor and
     * higher indices are the player's inventory. Clicks on template slots write offers, clicks on
     * the bottom-row buttons open other menus, and every other editor slot does nothing.
     */
    private inner class ShopEditorScreenHandler(
        syncId: Int,
        private val player: class_3222,
        private val shop: CoinShop,
        private val editorInv: class_1263
    ) : class_1707(
        class_3917.field_17327,
        syncId,
        player.method_31548(),
        editorInv,
        6
    ) {

        /**
         * Returning the empty stack makes a shift-click move nothing in either direction, so panes
         * and buttons cannot be pulled out and player items cannot be pushed into template slots.
         */
        override fun method_7601(player: class_1657, index: Int): class_1799 = class_1799.field_8037

        // A double click gathers from the player's inventory only, never the offer templates
        override fun method_7613(stack: class_1799, slot: class_1735): Boolean = slot.field_7871 != editorInv && super.method_7613(stack, slot)

        override fun method_7593(
            slotIndex: Int,
            button: Int,
            actionType: class_1713,
            player: class_1657
        ) {
            // Negative indices are clicks that land on no slot, so they keep the default handling.
            if (slotIndex < 0) {
                super.method_7593(slotIndex, button, actionType, player)
                return
            }
            // Indices from 54 upward are the player's own inventory below the editor, where normal
            // item movement is allowed.
            if (slotIndex !in 0 until 54) {
                super.method_7593(slotIndex, button, actionType, player)
                return
            }

            // Only the first offerLevel template pairs react to clicks. For example, with
            // offerLevel 3, slots 10 to 12 and 28 to 30 are editable, and a click on slot 13 hits
            // a locked placeholder and falls through to nothing.
            val maxOffers = shop.offerLevel.coerceIn(1, MAX_OFFER_LEVEL)
            var handledOfferSlot = false
            for (i in 0 until maxOffers) {
                val sellSlot = SLOT_SELL_TEMPLATE[i]
                val buySlot = SLOT_BUY_TEMPLATE[i]

                if (slotIndex == sellSlot || slotIndex == buySlot) {
                    // Put a copy of the cursor stack into the slot, or clear it
                    val carried = method_34255()
                    // The cursor keeps its stack and only a copy is placed in the slot, so setting
                    // a template costs the owner no items. An empty cursor clears the slot
                    // instead.
                    if (!carried.method_7960()) {
                        editorInv.method_5447(slotIndex, carried.method_7972())
                    } else {
                        editorInv.method_5447(slotIndex, class_1799.field_8037)
                    }
                    handledOfferSlot = true

                    // Both sides are read back from the editor after the write, so editing one
                    // side keeps the other. An empty slot becomes null. The copies detach the
                    // offer from the editor inventory, which openShopEditor wipes on every open.
                    val offer = shop.offers[i]
                    offer.sellItem = run { val s = editorInv.method_5438(SLOT_SELL_TEMPLATE[i]); if (s.method_7960()) null else s.method_7972() }
                    offer.buyItem = run { val s = editorInv.method_5438(SLOT_BUY_TEMPLATE[i]); if (s.method_7960()) null else s.method_7972() }
                    break
                }
            }
            // The bottom-row buttons are checked only when no template slot took the click.
            if (!handledOfferSlot) {
                if (slotIndex == SLOT_STORAGE_BUTTON) {
                    // Admin shops get no storage, bank or upgrade button drawn, and clicks on
                    // those slots are ignored as well.
                    if (!shop.isAdminShop) openItemStorage(this.player, shop)
                    return
                }
                if (slotIndex == SLOT_BANK_BUTTON) {
                    if (!shop.isAdminShop) openCoinStorage(this.player, shop)
                    return
                }
                if (slotIndex == SLOT_NAME_BUTTON) {
                    // Renaming and deleting work for admin shops as well as player shops.
                    openNameEditor(this.player, shop)
                    return
                }
                if (slotIndex == SLOT_UPGRADE_BUTTON) {
                    if (!shop.isAdminShop) openUpgradeGui(this.player, shop)
                    return
                }
                if (slotIndex == SLOT_DELETE_BUTTON) {
                    // Anyone who can open the editor can delete: the owner or a player passing the
                    // permission check in onUseBlock.
                    deleteShop(this.player, shop)
                    return
                }

                // Other slots inside the editor are not interactive
            }
        }
    }
    
    /**
     * Three-row chest menu over a 27-slot inventory that openCustomerGui builds fresh for each
     * open, so customers never see or change the shop's real inventories. The only effect of a
     * click is a call to performTrade.
     */
    private inner class ShopCustomerScreenHandler(
    syncId: Int,
    private val player: class_3222,
    private val shop: CoinShop,
    private val inv: class_1263

) : class_1707(
    class_3917.field_17326,
    syncId,
    player.method_31548(),
    inv,
    3
) {

    // ---------------------------------------------------
    // BLOCK SHIFT-CLICK INSIDE CUSTOM GUI
    // ---------------------------------------------------
    override fun method_7601(player: class_1657, index: Int): class_1799 {
        return class_1799.field_8037
    }

    // ---------------------------------------------------
    // HANDLE OFFER CLICKS
    // ---------------------------------------------------
    override fun method_7593(
        slotIndex: Int,
        button: Int,
        actionType: class_1713,
        player: class_1657
    ) {
        // Clicks that land on no slot keep the default handling.
        if (slotIndex < 0) {
            super.method_7593(slotIndex, button, actionType, player)
            return
        }

        // only override behavior inside the 27-slot custom GUI
        if (slotIndex !in 0 until 27) {
            super.method_7593(slotIndex, button, actionType, player)
            return
        }

        // customer shop only handles offer slots
        val maxOffers = shop.offerLevel.coerceIn(1, MAX_OFFER_LEVEL)

        var handledTradeSlot = false

        // Offer i sits at SLOT_CUSTOMER_OFFER[i], so offer 0 is slot 10 and offer 6 is slot 16.
        // Only offers below the clamped offerLevel are matched.
        for (i in 0 until maxOffers) {
            val offerSlot = SLOT_CUSTOMER_OFFER[i]
            if (slotIndex == offerSlot) {

                // sneaking or shift-click = multi-buy
                val multi =
                    player.method_5715() || actionType == class_1713.field_7794

                // Passes the handler's server player rather than the click parameter, because
                // performTrade needs a server player.
                performTrade(this.player, shop, i, multi)

                handledTradeSlot = true
                break
            }
        }

        // Clicks on decoration slots fall through to the final return, so they neither trade nor
        // move items.
        if (handledTradeSlot) {
            return
        }

        // if clicked inside GUI but not on an offer slot,
        // intentionally block default movement
        return
    }
}

    /**
     * The copies let loadConfig replace these arrays without ever changing the DEFAULT arrays,
     * which the upgrade code still uses as a fallback for each level.
     */
    private var maxPlayerShopsPerPlayerConfig: Int = DEFAULT_MAX_PLAYER_SHOPS_PER_PLAYER
    /**
     * Each cost array is indexed by the current level minus one, so upgrading from level 1 reads
     * index 0.
     */
    private var storageUpgradeCostConfig: IntArray = DEFAULT_STORAGE_UPGRADE_COST.copyOf()
    private var offerUpgradeCostConfig: IntArray = DEFAULT_OFFER_UPGRADE_COST.copyOf()
    private var multiUpgradeCostConfig: IntArray = DEFAULT_MULTI_UPGRADE_COST.copyOf()

    // -------------------------------------------------------------------------
    // ECONOMY: BALANCES + TEMPLATE
    // -------------------------------------------------------------------------

    private val balances: MutableMap<UUID, Int> = mutableMapOf()
    /**
     * Null until /setcoin sets it. While set, createMotoCoin copies it instead of building a coin.
     * saveData does not write it, so after a restart it is null again.
     */
    private var coinTemplate: class_1799? = null

    // -------------------------------------------------------------------------
    // SHOP STORAGE
    // -------------------------------------------------------------------------

    data class CoinShop(
        val id: Int,
        val owner: UUID,
        val type: ShopType,
        val pos: class_2338,
        var name: String = "Moto Coin Shop",
        var isAdminShop: Boolean = false
    ) {
        /**
         * Always MAX_OFFERS_PER_SHOP entries, whatever offerLevel is. The level only decides how
         * many of them are editable and tradable.
         */
        val offers: MutableList<ShopOffer> = MutableList(MAX_OFFERS_PER_SHOP) { ShopOffer() }
        /**
         * Levels start at 1. loadData clamps saved levels into range, and admin shops are forced
         * to the maximum both on load and on creation.
         */
        var storageLevel: Int = 1
        var offerLevel: Int = 1
        var multiLevel: Int = 1

        /**
         * Must be assigned before any menu opens. createShop and loadData both assign all three
         * lateinit inventories in their apply blocks, and an access before that throws.
         */
        lateinit var editorInventory: class_1263

        /**
         * Always 54 slots, whatever the storage level. The storage menus show only the first rows
         * × 9 slots, while trades count and take from all 54.
         */
        lateinit var itemStorage: class_1263

        lateinit var coinStorage: class_1263

        /**
         * When set, the editor shows a copy of it on the name button instead of the default icon.
         * saveData does not store it.
         */
        var nameIcon: class_1799? = null
    }

    /**
     * Keyed by shop id. Lookups by position scan every value in the map, as in onUseBlock and the
     * block break handler.
     */
    private val shops: MutableMap<Int, CoinShop> = mutableMapOf()
    /**
     * Taken and incremented only after createShop's checks pass. loadData resets it to one above
     * the highest loaded id, so ids are not handed out twice within a run.
     */
    private var nextShopId: Int = 1

    /**
     * Row 1, columns 1 to 7 of the nine-wide editor (9 × 1 + 1 up to 9 × 1 + 7). openShopEditor
     * indexes this array up to MAX_OFFERS_PER_SHOP, so it needs at least that many entries.
     */
    private val SLOT_SELL_TEMPLATE = intArrayOf(10, 11, 12, 13, 14, 15, 16)

    /**
     * Row 3, columns 1 to 7. Index i pairs with SLOT_SELL_TEMPLATE[i], so slot 28 holds the price
     * of the offer whose item is in slot 10.
     */
    private val SLOT_BUY_TEMPLATE  = intArrayOf(28, 29, 30, 31, 32, 33, 34)

    /**
     * The buttons sit in bottom row 5 (slots 45 to 53), in the order delete 46, upgrade 47,
     * storage 48, name 49, bank 50. setPane skips all of these slots.
     */
    private val SLOT_STORAGE_BUTTON = 48
    private val SLOT_NAME_BUTTON    = 49
    private val SLOT_BANK_BUTTON    = 50
    private val SLOT_UPGRADE_BUTTON = 47
    private val SLOT_DELETE_BUTTON = 46

    /**
     * Same positions as the sell templates, but inside the three-row customer menu.
     */
    private val SLOT_CUSTOMER_OFFER = intArrayOf(10, 11, 12, 13, 14, 15, 16)

    /**
     * Row 1 of the three-row upgrade menu, at columns 1, 4 and 7.
     */
    private val SLOT_UPGRADE_STORAGE = 10
    private val SLOT_UPGRADE_OFFERS  = 13
    private val SLOT_UPGRADE_MULTI   = 16

    // -------------------------------------------------------------------------
    // MOD INIT (FABRIC)
    // -------------------------------------------------------------------------

    override fun onInitialize() {
        // Load config as early as possible so limits are set before server starts
        loadConfig()

        // Lifecycle: load/save balances and shops
        ServerLifecycleEvents.SERVER_STARTING.register { server -> loadData(server) }
        // saveData runs only here, so changes since the last start are lost if the server stops
        // without this event firing.
        ServerLifecycleEvents.SERVER_STOPPING.register { server -> saveData(server) }

        // Currency deposit via right-click, shop GUIs via block use
        UseItemCallback.EVENT.register { player, world, hand ->
            onUseItem(player, world, hand)
        }
        // Returning anything other than pass from these callbacks stops further processing, so a
        // shop block never opens its own container.
        UseBlockCallback.EVENT.register { player, world, hand, hitResult ->
            onUseBlock(player, world, hand, hitResult)
        }

       // Returning false cancels the break. Any block whose position matches a shop is protected,
       // whoever the player is, so the Delete button is the only way the code removes a shop.
       PlayerBlockBreakEvents.BEFORE.register { world, player, pos, _, _ ->
    // server only
    if (world.method_8608()) return@register true

    // is it a coin shop block?
    val shop = shops.values.firstOrNull { it.pos == pos }
    // Both ShopType values are accepted, so in practice every registered shop position is
    // protected.
    val isShopBlock =
        shop != null && (shop.type == ShopType.CHEST || shop.type == ShopType.BARREL)

    if (!isShopBlock) return@register true

    player.method_7353(
        prefix("§cYou cannot break this shop block. Use the Delete button in the shop editor."),
        false
    )

    return@register false
}

        // Commands
        CommandRegistrationCallback.EVENT.register { dispatcher, registryAccess, _ ->
            registerCommands(dispatcher, registryAccess)
        }

        println("[MotoCoin] Mod initialized. Config & data ready.")
    }

    // -------------------------------------------------------------------------
    // CONFIG / DATA PERSISTENCE
    // -------------------------------------------------------------------------

    private fun loadConfig() {
        // If the config file is missing, a default MotoCoinConfigFile is written first and then
        // read back, so one parsing path handles both cases.
        val path = configPath
        try {
            if (!Files.exists(path)) {
                Files.createDirectories(path.parent)
                val default = MotoCoinConfigFile()
                Files.newBufferedWriter(path).use { w ->
                    gson.toJson(default, w)
                }
                println("[MotoCoin] Created default config at ${path.toAbsolutePath()}")
            }

            // A file that parses to null returns early and keeps the defaults. Any exception is
            // logged and keeps whatever fields were assigned before it.
            val cfg = Files.newBufferedReader(path).use { r ->
                gson.fromJson(r, MotoCoinConfigFile::class.java)
            } ?: return

            // Clamped to at least 1, so a zero or negative setting still allows one player shop
            // each.
            maxPlayerShopsPerPlayerConfig = cfg.maxPlayerShopsPerPlayer.coerceAtLeast(1)

            // An empty list keeps the default costs. A list shorter than the number of levels
            // falls back per level through getOrNull. For example, with storageUpgradeCost [10],
            // level 1 costs 10 and level 2 takes DEFAULT_STORAGE_UPGRADE_COST[1].
            if (cfg.storageUpgradeCost.isNotEmpty()) {
                storageUpgradeCostConfig = cfg.storageUpgradeCost.toIntArray()
            }
            if (cfg.offerUpgradeCost.isNotEmpty()) {
                offerUpgradeCostConfig = cfg.offerUpgradeCost.toIntArray()
            }
            if (cfg.multiUpgradeCost.isNotEmpty()) {
                multiUpgradeCostConfig = cfg.multiUpgradeCost.toIntArray()
            }

            println("[MotoCoin] Loaded config from ${path.toAbsolutePath()}")
        } catch (e: Exception) {
            println("[MotoCoin] Failed to load config: ${e.message}")
        }
    }

    /**
     * Replaces balances and shops with the contents of the data file. Entries that cannot be
     * parsed are skipped one by one instead of failing the whole load.
     */
    private fun loadData(server: MinecraftServer) {
        val path = dataPath
        // Built the same way as in saveData, so the item codec decodes with the same ops it
        // encoded with.
        val ops = server.method_30611().method_57093(JsonOps.INSTANCE)
        // With no file the maps are left as they are and nextShopId stays unchanged.
        if (!Files.exists(path)) {
            println("[MotoCoin] No data file found, starting fresh.")
            return
        }

        try {
            val data = Files.newBufferedReader(path).use { r ->
                gson.fromJson(r, MotoCoinDataFile::class.java)
            } ?: return

            // Cleared just before refilling, so a successful load replaces state rather than
            // merging into it.
            balances.clear()
            for ((uuidStr, amount) in data.balances) {
                try {
                    val uuid = UUID.fromString(uuidStr)
                    balances[uuid] = amount
                } catch (e: IllegalArgumentException) {
                    // skip invalid UUID
                }
            }

            shops.clear()
            var maxId = 0
            for (s in data.shops) {
                // A shop with an unparseable owner or an unknown type is skipped. Its id then does
                // not count toward maxId.
                val ownerUuid = try { UUID.fromString(s.owner) } catch (e: Exception) { null } ?: continue
                val type = parseShopType(s.type) ?: continue
                val shop = CoinShop(
                    id = s.id,
                    owner = ownerUuid,
                    type = type,
                    pos = class_2338(s.x, s.y, s.z),
                    name = s.name,
                    isAdminShop = s.isAdminShop
                ).apply {
                    // Saved levels are clamped first. For example, a saved offerLevel of 0 becomes
                    // 1.
                    storageLevel = s.storageLevel.coerceIn(1, MAX_STORAGE_LEVEL)
                    offerLevel = s.offerLevel.coerceIn(1, MAX_OFFER_LEVEL)
                    multiLevel = s.multiLevel.coerceIn(1, MAX_MULTI_LEVEL)
                    // Admin shops are raised to the maximums whatever the file says.
                    if (isAdminShop) {
                        storageLevel = MAX_STORAGE_LEVEL
                        offerLevel = MAX_OFFER_LEVEL
                        multiLevel = MAX_MULTI_LEVEL
                    }
                    // The inventories are created here because CoinShop's lateinit inventories
                    // have no value after the constructor.
                    editorInventory = ShopEditorInventory(this)
                    itemStorage = class_1277(54)
                    coinStorage = class_1277(54)
                }

                // Offers past MAX_OFFERS_PER_SHOP are dropped. A side is restored only when its id
                // and count were saved, the id parses and the registry lookup gives something
                // other than class_1802.field_8162.
                s.offers.forEachIndexed { idx, so ->
                    if (idx in 0 until MAX_OFFERS_PER_SHOP) {
                        val offer = shop.offers[idx]
                        if (so.sellItemId != null && so.sellCount != null) {
                            val id = class_2960.method_12829(so.sellItemId)
                            if (id != null) {
                                val item = class_7923.field_41178.method_63535(id)
                                if (item != class_1802.field_8162) {
                                    // The full encoded stack is preferred so that components
                                    // survive. If it is missing or fails to decode, a plain stack
                                    // of the item with the saved count is used.
                                    offer.sellItem = decodeStack(ops, so.sellItem) ?: class_1799(item, so.sellCount)
                                }
                            }
                        }
                        if (so.buyItemId != null && so.buyCount != null) {
                            val id = class_2960.method_12829(so.buyItemId)
                            if (id != null) {
                                val item = class_7923.field_41178.method_63535(id)
                                if (item != class_1802.field_8162) {
                                    offer.buyItem = decodeStack(ops, so.buyItem) ?: class_1799(item, so.buyCount)
                                }
                            }
                        }
                    }
                }

                // Stacks go back into the same slot index they were saved from. Null entries stay
                // empty, and entries past the inventory size are ignored.
                if (s.itemStorage.isNotEmpty()) {
                    s.itemStorage.forEachIndexed { i, saved ->
                        if (i < shop.itemStorage.method_5439() && saved != null) {
                            val itemId = class_2960.method_12829(saved.itemId)
                            if (itemId != null) {
                                val item = class_7923.field_41178.method_63535(itemId)
                                if (item != class_1802.field_8162) {
                                    val stack = decodeStack(ops, saved.stack) ?: class_1799(item, saved.count)
                                    shop.itemStorage.method_5447(i, stack)
                                }
                            }
                        }
                    }
                }
                if (s.coinStorage.isNotEmpty()) {
                    s.coinStorage.forEachIndexed { i, saved ->
                        if (i < shop.coinStorage.method_5439() && saved != null) {
                            val itemId = class_2960.method_12829(saved.itemId)
                            if (itemId != null) {
                                val item = class_7923.field_41178.method_63535(itemId)
                                if (item != class_1802.field_8162) {
                                    val stack = decodeStack(ops, saved.stack) ?: class_1799(item, saved.count)
                                    shop.coinStorage.method_5447(i, stack)
                                }
                            }
                        }
                    }
                }


                // If two saved shops share an id, the later one replaces the earlier in the map.
                shops[shop.id] = shop
                if (shop.id > maxId) maxId = shop.id
            }

            // For example, loaded ids 1, 4 and 9 make the next shop id 10.
            nextShopId = maxId + 1

            println("[MotoCoin] Loaded ${balances.size} balances and ${shops.size} shops from data.json.")
        } catch (e: Exception) {
            // An exception partway through is only logged. The maps keep whatever had been loaded
            // up to that point.
            println("[MotoCoin] Failed to load data: ${e.message}")
        }
    }

    /**
     * Writes the whole in-memory state to the data file at once. Shop ids, owners, positions and
     * levels are written directly, while each stack is written both as id and count and as a full
     * codec encoding.
     */
    private fun saveData(server: MinecraftServer) {
        val path = dataPath
        val ops = server.method_30611().method_57093(JsonOps.INSTANCE)
        try {
            Files.createDirectories(path.parent)

            // UUID keys become strings here. loadData parses them back and skips any that fail.
            val balCopy = balances.mapKeys { (k, _) -> k.toString() }

            // The type is lowercased so parseShopType accepts it again on load.
            val shopList = shops.values.map { s ->
                SavedShop(
                    id = s.id,
                    owner = s.owner.toString(),
                    type = s.type.name.lowercase(),
                    x = s.pos.method_10263(),
                    y = s.pos.method_10264(),
                    z = s.pos.method_10260(),
                    name = s.name,
                    isAdminShop = s.isAdminShop,
                    storageLevel = s.storageLevel,
                    offerLevel = s.offerLevel,
                    multiLevel = s.multiLevel,
                    offers = s.offers.map { o ->
                        SavedShopOffer(
                            sellItemId = o.sellItem?.let { class_7923.field_41178.method_10221(it.method_7909()).toString() },
                            sellCount = o.sellItem?.method_7947(),
                            buyItemId = o.buyItem?.let { class_7923.field_41178.method_10221(it.method_7909()).toString() },
                            buyCount = o.buyItem?.method_7947(),
                            sellItem = o.sellItem?.let { encodeStack(ops, it) },
                            buyItem = o.buyItem?.let { encodeStack(ops, it) }
                        )
                    },
                   itemStorage = (0 until s.itemStorage.method_5439()).map { i ->
    val st = s.itemStorage.method_5438(i)
    // Every slot index is written, with null for empty slots, so the list position equals the slot
    // number when loading.
    if (st.method_7960()) null
    else SavedStack(class_7923.field_41178.method_10221(st.method_7909()).toString(), st.method_7947(), encodeStack(ops, st))
},
coinStorage = (0 until s.coinStorage.method_5439()).map { i ->
    val st = s.coinStorage.method_5438(i)
    if (st.method_7960()) null
    else SavedStack(class_7923.field_41178.method_10221(st.method_7909()).toString(), st.method_7947(), encodeStack(ops, st))
}

                )
            }

            // Contains only balances and shops. The coin template and name icons are not part of
            // the file.
            val data = MotoCoinDataFile(balances = balCopy, shops = shopList)

            // The data file is overwritten in place with the new JSON.
            Files.newBufferedWriter(path).use { w ->
                gson.toJson(data, w)
            }

            println("[MotoCoin] Saved ${balances.size} balances and ${shops.size} shops to data.json.")
        } catch (e: Exception) {
            println("[MotoCoin] Failed to save data: ${e.message}")
        }
    }

    // A whole stack, components included, through the game's item codec
    private fun encodeStack(ops: DynamicOps<JsonElement>, stack: class_1799): JsonElement? =
        class_1799.field_24671.encodeStart(ops, stack).result().orElse(null)

    /**
     * Returns null when there is no JSON or the codec fails to parse it, and callers then rebuild
     * a plain stack from the saved id and count.
     */
    private fun decodeStack(ops: DynamicOps<JsonElement>, json: JsonElement?): class_1799? =
        json?.let { class_1799.field_24671.parse(ops, it).result().orElse(null) }

    /**
     * Runs with the invoking source, so the command has that source's permissions and position.
     */
    private fun executeCommand(source: class_2168, command: String): Int {
    // Run the command through the server's command manager
    val commands = source.method_9211().method_3734()
    // The dispatcher's result is returned. A Brigadier syntax error surfaces as
    // CommandSyntaxException to the caller.
    return commands.method_9235().execute(command, source)
}

    // -------------------------------------------------------------------------
    // HELPERS
    // -------------------------------------------------------------------------

    private fun isMotoCoin(stack: class_1799): Boolean {
    // Only paper-based coins
    if (!stack.method_31574(class_1802.field_8407)) return false

    // Must carry the coin's custom model data, which renaming cannot add
    if (stack.method_58694(class_9334.field_49637) != motoCoinModelData()) return false

    // The displayed name must contain the coin name
    val name = stack.method_7964().string

    // A substring match, so any displayed name containing the coin name passes, as long as the
    // item and model data checks above succeeded.
    return name.contains("Moto Coin")
}

    /**
     * The same value stamps new coins and is compared in isMotoCoin. The cointrader command writes
     * the same float into its coins, so all three must stay in step, or those coins stop counting
     * as currency.
     */
    private fun motoCoinModelData(): class_9280 =
        class_9280(listOf(1001f), emptyList(), emptyList(), emptyList())

    /**
     * Callers pass up to 64 at a time. With a template set, its copy, components included, gets
     * the requested count.
     */
    private fun createMotoCoin(amount: Int = 1): class_1799 {
        coinTemplate?.let { tpl ->
            val stack = tpl.method_7972()
            stack.method_7939(amount)
            return stack
        }

        // Built only when no template is set, with the same item and model data that isMotoCoin
        // checks.
        val coin = class_1799(class_1802.field_8407, amount)

        // Custom model data (floats: [1001.0])
        coin.method_57379(class_9334.field_49637, motoCoinModelData())

        // Item name: bold gold + NO ITALIC
        coin.method_57379(
            class_9334.field_49631,
            class_2561.method_43470("Moto Coin").method_27694 { style ->
                style
                    .method_36139(0xFFD700) // gold
                    .method_10982(true)
                    .method_10978(false)   // IMPORTANT: disable italic
            }
        )

        // Lore: gray / dark_gray / dark_purple (italic kept for last line)
        val lore = listOf(
            class_2561.method_43470("Official server currency.")
                .method_27694 { it.method_36139(0xA0A0A0) },           // gray
            class_2561.method_43470("Can be exchanged at special traders.")
                .method_27694 { it.method_36139(0x505050) },           // dark gray
            class_2561.method_43470("Quillmarsh77 is not responsible for market fluctuations.")
                .method_27694 { it.method_36139(0xAA00AA).method_10978(true) } // dark purple + italic
        )

        // Lore does not affect isMotoCoin, which checks only item, model data and name.
        coin.method_57379(class_9334.field_49632, class_9290(lore))

        return coin
    }

    /**
     * Every message goes through this prefix. The § codes give section-sign colouring, and §r
     * resets the style before the message text.
     */
    internal fun prefix(msg: String): class_2561 =
        class_2561.method_43470("§6[MCoin] §r$msg")

    /**
     * A player with no entry reads as 0, and no entry is created by reading.
     */
    private fun getBalance(player: class_3222): Int =
        balances[player.method_5667()] ?: 0

    private fun setBalance(player: class_3222, amount: Int) {
        // Floors at 0, so for example a balance of 5 with a delta of -8 is stored as 0 rather than
        // -3.
        balances[player.method_5667()] = amount.coerceAtLeast(0)
    }

    /**
     * Both the deposit and the /pay credit go through here.
     */
    private fun addBalance(player: class_3222, delta: Int) {
        val cur = getBalance(player)
        setBalance(player, cur + delta)
    }

    // -------------------------------------------------------------------------
    // CURRENCY DEPOSIT (right-click anywhere with held coin)
    // -------------------------------------------------------------------------

    private fun onUseItem(
        player: class_1657?,
        world: class_1937?,
        hand: class_1268?
    ): class_1269 {
        // Pass lets other handlers and vanilla use continue.
        if (player == null || world == null || hand == null) return class_1269.field_5811
        // The client side passes, so the balance is changed only on the server.
        if (world.method_8608()) return class_1269.field_5811
        if (player !is class_3222) return class_1269.field_5811

        val stack = player.method_5998(hand)
        if (!isMotoCoin(stack)) return class_1269.field_5811

        // Sneaking deposits the whole held stack and otherwise one coin. For example, sneaking
        // with 12 coins deposits 12.
        val toDeposit = if (player.method_5715()) stack.method_7947() else 1
        if (toDeposit <= 0) return class_1269.field_5811

        // The stack shrinks before the balance is credited, and both happen in the same call, so
        // one use cannot be counted twice.
        stack.method_7934(toDeposit)
        addBalance(player, toDeposit)

        player.method_7353(
            prefix("§a+$toDeposit Moto Coin(s) deposited."),
            true
        )

        // Returning success stops the item's own use action.
        return class_1269.field_5812
    }

    private fun onUseBlock(
        player: class_1657?,
        world: class_1937?,
        hand: class_1268?,
        hitResult: class_3965?
    ): class_1269 {
        // Any missing argument, the client side, or a non-server player all pass through to normal
        // block use.
        if (player == null || world == null || hand == null || hitResult == null) return class_1269.field_5811
        if (world.method_8608()) return class_1269.field_5811
        if (player !is class_3222) return class_1269.field_5811

        val pos = hitResult.method_17777()
        // Any block not registered as a shop keeps its normal behaviour.
        val shop = shops.values.firstOrNull { it.pos == pos } ?: return class_1269.field_5811

        // Shop GUI handling
        val isOwnerOrAdmin =
            if (shop.isAdminShop) {
                // An admin shop opens the editor only for a player passing
                // class_2170.field_31839's check. A player shop also opens it for its owner.
                // Everyone else gets the customer menu, owners of admin shops included.
                class_2170.field_31839.method_75022(player.method_75004())
            } else {
                player.method_5667() == shop.owner || class_2170.field_31839.method_75022(player.method_75004())
            }

        // Both branches return success, so the chest or barrel's own inventory is never shown
        // through a shop block.
        if (isOwnerOrAdmin) {
            openShopEditor(player, shop)
            return class_1269.field_5812
        } else {
            openCustomerGui(player, shop)
            return class_1269.field_5812
        }
    }

    // -------------------------------------------------------------------------
    // SHOP CREATION
    // -------------------------------------------------------------------------

    private fun parseShopType(input: String): ShopType? = when (input.lowercase()) {
        "chest" -> ShopType.CHEST
        "barrel" -> ShopType.BARREL
        else -> null
    }

    /**
     * Places a new chest or barrel one block in front of the player's feet in the direction they
     * face, then registers it. Returns null after messaging the player when that spot is taken.
     */
    private fun createShop(player: class_3222, type: ShopType, isAdminShop: Boolean): CoinShop? {
        val world = player.method_51469()
        val basePos = player.method_24515()
        val facing = player.method_5735()
        // For example, a player at 10 64 10 facing south gets the shop at 10 64 11.
        val posInFront = basePos.method_10093(facing)

        // Never replace a block or stack a shop on another one
        if (!world.method_8320(posInFront).method_26215() || shops.values.any { it.pos == posInFront }) {
            player.method_7353(prefix("§cThe block in front of you must be empty."), false)
            return null
        }

        when (type) {
    ShopType.CHEST -> {
        world.method_8501(
            posInFront,
            class_2246.field_10034.method_9564()
                .method_11657(class_2741.field_12481, facing.method_10153())
        )
    }

    ShopType.BARREL -> {
        world.method_8501(
            posInFront,
            class_2246.field_16328.method_9564()
                .method_11657(class_2741.field_12525, facing.method_10153())
        )
    }
}

        // The id is taken only after placement, so refused attempts do not use up ids.
        val id = nextShopId++
        val shop = CoinShop(
            id = id,
            owner = player.method_5667(),
            type = type,
            pos = posInFront,
            isAdminShop = isAdminShop
        ).apply {
            // Admin shops start at maximum levels because openUpgradeGui refuses them.
            if (isAdminShop) {
                storageLevel = MAX_STORAGE_LEVEL
                offerLevel = MAX_OFFER_LEVEL
                multiLevel = MAX_MULTI_LEVEL
            }
            editorInventory = ShopEditorInventory(this)
            itemStorage = class_1277(54)
            coinStorage = class_1277(54)
        }
        // Registered in memory only. It reaches disk in the next saveData.
        shops[id] = shop
        return shop
    }

    /**
     * 54 slots, matching the six-row editor menu that shows it.
     */
    private class ShopEditorInventory(private val shop: CoinShop) : class_1277(54)

    // -------------------------------------------------------------------------
    // INVENTORY HELPERS
    // -------------------------------------------------------------------------

    // Any valid Moto Coin matches a coin; other stacks match in item and components
    private fun matchesTemplate(stack: class_1799, template: class_1799): Boolean =
        if (isMotoCoin(template)) isMotoCoin(stack) else class_1799.method_31577(stack, template)

    /**
     * Sums the counts of all stacks matching the template under matchesTemplate, so any valid coin
     * counts toward a coin template.
     */
    private fun countInInventory(inv: class_1263, template: class_1799): Int {
        var total = 0
        for (i in 0 until inv.method_5439()) {
            val stack = inv.method_5438(i)
            if (stack.method_7960()) continue
            if (matchesTemplate(stack, template)) {
                total += stack.method_7947()
            }
        }
        return total
    }

    /**
     * Takes from matching stacks in slot order until the amount is met. On a shortfall it has
     * still taken everything it found before returning false.
     */
    private fun removeFromInventory(inv: class_1263, template: class_1799, amount: Int): Boolean {
        var remaining = amount
        for (i in 0 until inv.method_5439()) {
            val stack = inv.method_5438(i)
            if (stack.method_7960()) continue
            if (!matchesTemplate(stack, template)) continue
            val take = minOf(stack.method_7947(), remaining)
            stack.method_7934(take)
            remaining -= take
            if (remaining <= 0) break
        }
        // True also for an amount of zero or less, since the loop then removes nothing.
        return remaining <= 0
    }

    /**
     * First tops up matching stacks that are not full, then fills empty slots with template copies
     * of up to the template's max stack size. For example, with a max of 64, 70 added to an
     * inventory holding 60 goes as 4 onto that stack, then 64 into a new slot, then 2 into
     * another.
     */
    private fun addToInventory(inv: class_1263, template: class_1799, amount: Int) {
        var remaining = amount
        for (i in 0 until inv.method_5439()) {
            val stack = inv.method_5438(i)
            if (stack.method_7960()) continue
            if (matchesTemplate(stack, template) && stack.method_7947() < stack.method_7914()) {
                val space = stack.method_7914() - stack.method_7947()
                val toAdd = minOf(space, remaining)
                stack.method_7933(toAdd)
                remaining -= toAdd
                if (remaining <= 0) return
            }
        }
        // New stacks are copies of the template, so they carry its components rather than those of
        // stacks already present.
        for (i in 0 until inv.method_5439()) {
            val stack = inv.method_5438(i)
            if (!stack.method_7960()) continue
            val toPut = minOf(template.method_7914(), remaining)
            val newStack = template.method_7972()
            newStack.method_7939(toPut)
            inv.method_5447(i, newStack)
            remaining -= toPut
            if (remaining <= 0) return
        }
    }

    // -------------------------------------------------------------------------
    // BUY LOGIC
    // -------------------------------------------------------------------------

    private fun countMatching(player: class_3222, template: class_1799): Int {
        // Same count as countInInventory, but over the player's inventory.
        val inv = player.method_31548()
        var total = 0
        for (i in 0 until inv.method_5439()) {
            val stack = inv.method_5438(i)
            if (stack.method_7960()) continue
            if (matchesTemplate(stack, template)) {
                total += stack.method_7947()
            }
        }
        return total
    }

    /**
     * Counts first and removes only when the total covers the amount, so a failed payment takes
     * nothing. For example, 3 + 2 matching items and an amount of 4 takes 3 from the first stack
     * and 1 from the second.
     */
    private fun removeItemsForPayment(player: class_3222, template: class_1799, amount: Int): Boolean {
        val inv = player.method_31548()
        var total = 0
        for (i in 0 until inv.method_5439()) {
            val stack = inv.method_5438(i)
            if (stack.method_7960()) continue
            if (matchesTemplate(stack, template)) {
                total += stack.method_7947()
            }
        }
        // Returning here before the removal loop is what keeps a short payment from taking
        // anything.
        if (total < amount) return false

        var remaining = amount
        for (i in 0 until inv.method_5439()) {
            val stack = inv.method_5438(i)
            if (stack.method_7960()) continue
            if (!matchesTemplate(stack, template)) continue
            val take = minOf(stack.method_7947(), remaining)
            stack.method_7934(take)
            remaining -= take
            if (remaining <= 0) break
        }
        return true
    }

    /**
     * Runs one trade, or with multi as many as stock, currency and the multi-buy cap allow. It
     * takes payment, banks it, removes stock and hands the items over in that order. Every refusal
     * messages the player and returns false.
     */
    private fun performTrade(player: class_3222, shop: CoinShop, index: Int, multi: Boolean): Boolean {
        if (index !in 0 until MAX_OFFERS_PER_SHOP) return false
        // Offers beyond the unlocked count are refused even when they still hold templates from a
        // higher level.
        if (index >= shop.offerLevel) return false

        val offer = shop.offers[index]
        val sellTemplate = offer.sellItem ?: return false.also {
            player.method_7353(
                prefix("§cThis offer is not configured."),
                false
            )
        }
        val buyTemplate = offer.buyItem ?: return false.also {
           player.method_7353(
                prefix("§cThis offer is not configured."),
                false
            )
        }

        // The template counts are the price and the amount per trade. For example, a buy template
        // of 3 coins and a sell template of 16 items means 16 items for 3 coins.
        val pricePerTrade = buyTemplate.method_7947()
        val amountPerTrade = sellTemplate.method_7947()
        if (pricePerTrade <= 0 || amountPerTrade <= 0) {
            player.method_7353(
                prefix("§cThis offer has an invalid price or amount."),
                false
            )
            return false
        }

        val playerCurrency = countMatching(player, buyTemplate)
        // Admin shops count as holding unlimited stock, and their stock and bank are never touched
        // below.
        val storage = if (shop.isAdminShop) Int.MAX_VALUE else countInInventory(shop.itemStorage, sellTemplate)

        // Refused when the shop cannot cover even one trade.
        if (!shop.isAdminShop && storage < amountPerTrade) {
            player.method_7353(
                prefix("§cThis shop is out of stock for this offer."),
                false
            )
            return false
        }
        if (playerCurrency < pricePerTrade) {
            player.method_7353(
                prefix("§cYou don't have enough currency for this offer."),
                false
            )
            return false
        }

        // For example, with storage 50 and 5 per trade the shop allows 10 trades. With 30 currency
        // and price 4 the player allows 7. At multiLevel 1 the cap of 4 wins, so the player pays
        // 16 and receives 20.
        var trades = 1
        if (multi) {
            val maxByStorage = storage / amountPerTrade
            val maxByPlayer = playerCurrency / pricePerTrade
            trades = minOf(maxByStorage, maxByPlayer)
            // The level is clamped before the lookup, so any level from 3 up allows 16 trades.
            val cap = when (shop.multiLevel.coerceIn(1, MAX_MULTI_LEVEL)) {
                1 -> 4
                2 -> 8
                else -> 16
            }
            if (trades > cap) trades = cap
            if (trades <= 0) {
                player.method_7353(
                    prefix("§cYou cannot afford any trade."),
                    false
                )
                return false
            }
        }

        // For example, 4 trades at price 4 and amount 5 make a total price of 16 and a total
        // amount of 20.
        val totalPrice = pricePerTrade * trades
        val totalAmount = amountPerTrade * trades

        // Payment matches with matchesTemplate, so a coin template accepts any valid coin,
        // whatever its stack components.
        if (!removeItemsForPayment(player, buyTemplate, totalPrice)) {
            player.method_7353(
                prefix("§cPayment failed due to an inventory error."),
                false
            )
            return false
        }

        // The bank receives template copies of the buy item, not the customer's own stacks.
        if (!shop.isAdminShop) {
            addToInventory(shop.coinStorage, buyTemplate, totalPrice)
        }

        if (!shop.isAdminShop) {
            // storage was counted earlier in this same call, so this removal normally succeeds.
            if (!removeFromInventory(shop.itemStorage, sellTemplate, totalAmount)) {
                player.method_7353(
                    prefix("§cShop error: stock mismatch."),
                    false
                )
                return false
            }
        }

        // Handed over in stacks of at most the template's max size. For example, 20 items with a
        // max of 16 go as 16 and 4.
        val inv = player.method_31548()
        var remainingAmount = totalAmount
        while (remainingAmount > 0) {
            val stackCount = minOf(sellTemplate.method_7914(), remainingAmount)
            val stack = sellTemplate.method_7972()
            stack.method_7939(stackCount)
            // A stack that does not fit in the inventory is passed to method_7328 instead.
            if (!inv.method_7394(stack)) {
                player.method_7328(stack, false)
            }
            remainingAmount -= stackCount
        }
        // The trade count is shown only for more than one trade.
        val tradeText = if (trades == 1) "" else " (§e$trades§r trades)"
        player.method_7353(
            prefix("§aYou bought §e$totalAmount x ${sellTemplate.method_7964().string} §afor §e$totalPrice x ${buyTemplate.method_7964().string}.$tradeText"),
            false
        )
        println("[MotoCoin] ${player.method_5477().string} bought $totalAmount x ${sellTemplate.method_7964().string} for $totalPrice x ${buyTemplate.method_7964().string} in shop #${shop.id} (admin=${shop.isAdminShop})")
        return true
    }

    // -------------------------------------------------------------------------
    // GUI OPENERS
    // -------------------------------------------------------------------------

   private fun openShopEditor(player: class_3222, shop: CoinShop) {
    // Redraws the whole editor from shop state on every open. The offers live in shop.offers, and
    // the editor inventory is only a view of them, rebuilt each time.
    val editor = shop.editorInventory

    // Clear editor inventory
    for (i in 0 until 54) {
        editor.method_5447(i, class_1799.field_8037)
    }

    // Create glass pane decoration with NO italics
    val deco = class_1799(class_1802.field_8196).apply {
        // A one-space name with italics off gives the panes a blank tooltip.
        method_57379(class_9334.field_49631, class_2561.method_43470(" ").method_27694 {
            it.method_10978(false)
        })
    }

    // Fill full GUI with decoration
    for (i in 0 until 54) editor.method_5447(i, deco.method_7972())

    // Places a glass pane unless the slot is an offer slot or a button
    fun setPane(slot: Int) {
        if (
            slot in SLOT_SELL_TEMPLATE ||
            slot in SLOT_BUY_TEMPLATE ||
            slot == SLOT_STORAGE_BUTTON ||
            slot == SLOT_BANK_BUTTON ||
            slot == SLOT_NAME_BUTTON ||
            slot == SLOT_UPGRADE_BUTTON ||
            slot == SLOT_DELETE_BUTTON
        ) {
            // Leave buttons alone
            return
        }
        editor.method_5447(slot, deco.method_7972())
    }

    // ----------------------------------------
    // BORDER
    // ----------------------------------------

    // 1. Top border (row 0)
    for (i in 0..8) setPane(i)

    // 2. Left & right borders (rows 1-4)
    for (r in 1..4) {
        // Row r's left and right columns are r × 9 and r × 9 + 8. For example, row 2 gives 18 and
        // 26.
        setPane(r * 9)      // left column
        setPane(r * 9 + 8)  // right column
    }

    // 3. Bottom border (row 5)
    for (i in 45..53) setPane(i)

    // ----------------------------------------
    // INNER DESIGN
    // ----------------------------------------

    // Sell section
    for (i in 1..7) {
        // Covers rows 1 and 2, columns 1 to 7. Slots 10 to 16 are sell templates, so setPane
        // leaves them alone.
        setPane(9 + i)
        setPane(18 + i)
    }

    // Columns 1 and 7 of rows 1 to 3 are template slots 10, 16, 28 and 34, or label slots 19 and
    // 25, and are either skipped here or overwritten below.
    for (r in 1..3) {
        setPane(r * 9 + 1)
        setPane(r * 9 + 7)
    }

    // Buy section
    for (i in 1..7) {
        setPane(27 + i)
        setPane(36 + i)
    }

    // Slots 28 and 34 are buy templates and are skipped.
    for (r in 3..4) {
        setPane(r * 9 + 1)
        setPane(r * 9 + 7)
    }

    // Category labels
   // SELL label on the top row
val sellCategory = class_1799(class_1802.field_8085).apply {
    // Labels are written after the panes, so they replace them.
    method_57379(
        class_9334.field_49631,
        class_2561.method_43470("SELL (items you give)")
            .method_27694 {
                it.method_10978(false)
                    .method_36139(0x55FFFF)
            }
    )
}

for (x in 1..7) {
    // Row 0, slots 1 to 7, directly above the sell templates.
    editor.method_5447(0 * 9 + x, sellCategory.method_7972())
}

// BUY / CURRENCY label on row 2
val buyCategory = class_1799(class_1802.field_8581).apply {
    method_57379(
        class_9334.field_49631,
        class_2561.method_43470("BUY / CURRENCY (price)")
            .method_27694 {
                it.method_10978(false)
                    .method_36139(0x55FF55)
            }
    )
}

for (x in 1..7) {
    // Row 2, slots 19 to 25, directly above the buy templates.
    editor.method_5447(2 * 9 + x, buyCategory.method_7972())
}

    // ----------------------------------------
    // OFFER SLOTS
    // ----------------------------------------

    val activeOffers = shop.offerLevel.coerceIn(1, MAX_OFFER_LEVEL)

    // All seven pairs are drawn. Active pairs show copies of the templates, or nothing when unset,
    // and locked pairs get placeholders, which the click handler never turns into offers because
    // it loops only up to offerLevel.
    for (i in 0 until MAX_OFFERS_PER_SHOP) {
        val sellSlot = SLOT_SELL_TEMPLATE[i]
        val buySlot = SLOT_BUY_TEMPLATE[i]
        val offer = shop.offers[i]

        // For example, with offerLevel 2, pairs 0 and 1 are editable and pairs 2 to 6 are locked.
        if (i < activeOffers) {
            editor.method_5447(sellSlot, offer.sellItem?.method_7972() ?: class_1799.field_8037)
            editor.method_5447(buySlot, offer.buyItem?.method_7972() ?: class_1799.field_8037)
        } else {
            // Placeholders are built anew for each locked slot, so no two slots share a stack.
            val lockedSell = class_1799(class_1802.field_8879).apply {
                method_57379(class_9334.field_49631, class_2561.method_43470("Locked Offer (Sell Slot)").method_27694 { it.method_10978(false).method_36139(0xFF5555) })
                method_57379(
                    class_9334.field_49632,
                    class_9290(listOf(
                        class_2561.method_43470("Upgrade offer slots to unlock.").method_27694 { it.method_36139(0xA0A0A0) },
                        class_2561.method_43470("Sell item goes here.").method_27694 { it.method_36139(0x505050) },
                    ))
                )
            }
            val lockedBuy = class_1799(class_1802.field_8879).apply {
                method_57379(class_9334.field_49631, class_2561.method_43470("Locked Offer (Buy/Currency Slot)").method_27694 { it.method_10978(false).method_36139(0xFF5555) })
                method_57379(
                    class_9334.field_49632,
                    class_9290(listOf(
                        class_2561.method_43470("Upgrade offer slots to unlock.").method_27694 { it.method_36139(0xA0A0A0) },
                        class_2561.method_43470("Currency/price goes here.").method_27694 { it.method_36139(0x505050) },
                    ))
                )
            }
            editor.method_5447(sellSlot, lockedSell)
            editor.method_5447(buySlot, lockedBuy)
        }
    }

    // ----------------------------------------
    // BOTTOM BUTTONS
    // ----------------------------------------
    // Delete
    val delBtn = class_1799(class_1802.field_8077).apply {
        method_57379(class_9334.field_49631, class_2561.method_43470("Delete Shop").method_27694 { it.method_10978(false).method_36139(0xFF5555) })
    }
    // Drawn for every shop, admin shops included.
    editor.method_5447(SLOT_DELETE_BUTTON, delBtn)

    // Name icon
    val nameIcon = shop.nameIcon?.method_7972() ?: class_1799(class_1802.field_8448).apply {
        method_57379(class_9334.field_49631, class_2561.method_43470("Edit Shop Name").method_27694 { it.method_10978(false) })
    }
    // The copy keeps editor clicks from changing the stored icon.
    editor.method_5447(SLOT_NAME_BUTTON, nameIcon)

    // Upgrades/storage/bank (player shops only)
    if (!shop.isAdminShop) {
        // For admin shops these three buttons are not drawn, and slots 47, 48 and 50 keep the
        // decoration pane.
        val upgradeBtn = class_1799(class_1802.field_8137).apply {
            method_57379(class_9334.field_49631, class_2561.method_43470("Shop Upgrades").method_27694 { it.method_10978(false) })
        }
        editor.method_5447(SLOT_UPGRADE_BUTTON, upgradeBtn)

        val storageBtn = class_1799(class_1802.field_8106).apply {
            method_57379(class_9334.field_49631, class_2561.method_43470("Item Storage").method_27694 { it.method_10978(false) })
        }
        editor.method_5447(SLOT_STORAGE_BUTTON, storageBtn)

        val bankBtn = class_1799(class_1802.field_8695).apply {
           method_57379(class_9334.field_49631, class_2561.method_43470("Bank / Coins").method_27694 { it.method_10978(false) })
        }
        editor.method_5447(SLOT_BANK_BUTTON, bankBtn)
    }

    // ----------------------------------------
    // OPEN MENU
    // ----------------------------------------
    val factory = class_747(
        { syncId, _, _ -> ShopEditorScreenHandler(syncId, player, shop, editor) },
        class_2561.method_43470("${shop.name} #${shop.id}")
    )

    // The handler wraps the same editor inventory drawn here, and its title shows the name and id,
    // such as "Moto Coin Shop #3".
    player.method_17355(factory)
}
    private fun openCustomerGui(player: class_3222, shop: CoinShop) {
        // A new inventory on every open, so each viewer has a separate display that nothing writes
        // back to the shop.
        val inv = class_1277(27)

       val deco = class_1799(class_1802.field_8871).apply {
    method_57379(class_9334.field_49631, class_2561.method_43470(" ").method_27694 { it.method_10978(false) })
}
        for (i in 0 until inv.method_5439()) inv.method_5447(i, deco.method_7972())

        val activeOffers = shop.offerLevel.coerceIn(1, MAX_OFFER_LEVEL)

       // Offers missing either side are skipped, and their slot keeps the decoration.
       for (i in 0 until activeOffers) {

    val offer = shop.offers[i]
    val sell = offer.sellItem ?: continue
    val price = offer.buyItem ?: continue

    // The display shows the sell template's count as the amount per trade. The lore set here
    // replaces the copy's own lore, and the template itself is not changed.
    val display = sell.method_7972()

    val lines = mutableListOf<class_2561>()

    // line 1 — price info
    lines += class_2561.method_43470("Price: ${price.method_7947()}x ${price.method_7964().string}")
        .method_27694 { it.method_36139(0xA0A0A0) }

    // line 2 — multi-buy hint
    lines += class_2561.method_43470("Sneak + click = buy max")
        .method_27694 { it.method_36139(0x505050) }

    // apply lore
    display.method_57379(class_9334.field_49632, class_9290(lines))


    // Offer i goes to SLOT_CUSTOMER_OFFER[i], which is the same index performTrade gets from the
    // handler.
    val slot = SLOT_CUSTOMER_OFFER[i]
    inv.method_5447(slot, display)
}

        // The title is the bare shop name, with no id as in the editor.
        val factory = class_747(
            { syncId, _, _ -> ShopCustomerScreenHandler(syncId, player, shop, inv) },
            class_2561.method_43470(shop.name)
        )
        player.method_17355(factory)
    }

    private fun openNameEditor(player: class_3222, shop: CoinShop) {
    // MotoCoinNameEditorHandler gets this instance as mod along with the shop.
    val factory = class_747(
    { syncId, playerInv, _ ->
        MotoCoinNameEditorHandler(
            shop = shop,
            syncId = syncId,
            playerInv = playerInv,
            mod = this,
            context = class_3914.field_17304
        )
    },
    class_2561.method_43470("Rename Shop")
)

    player.method_17355(factory)
}
    private fun openItemStorage(player: class_3222, shop: CoinShop) {
        // Levels map to 3, 4 and 6 rows, so level 2 shows the first 36 of the 54 slots.
        val rows = when (shop.storageLevel.coerceIn(1, MAX_STORAGE_LEVEL)) {
            1 -> 3
            2 -> 4
            else -> 6
        }

        // The menu type has to match the row count passed to the handler below.
        val type = when (rows) {
            3 -> class_3917.field_17326
            4 -> class_3917.field_18666
            5 -> class_3917.field_18667
            else -> class_3917.field_17327
        }

        // Plain chest menu backed by the shop's item storage
        val factory = class_747(
            { syncId, playerInventory, _ ->
                class_1707(type, syncId, playerInventory, shop.itemStorage, rows)
            },
            class_2561.method_43470("Storage: ${shop.name} #${shop.id}")
        )
        // The menu is backed by shop.itemStorage itself, so moving items here changes the stock
        // that performTrade draws on right away.
        player.method_17355(factory)
    }

    /**
     * Same row mapping as openItemStorage, but over the coin bank, which performTrade fills with
     * payments.
     */
    private fun openCoinStorage(player: class_3222, shop: CoinShop) {
        val rows = when (shop.storageLevel.coerceIn(1, MAX_STORAGE_LEVEL)) {
            1 -> 3
            2 -> 4
            else -> 6
        }

        val type = when (rows) {
            3 -> class_3917.field_17326
            4 -> class_3917.field_18666
            5 -> class_3917.field_18667
            else -> class_3917.field_17327
        }

        // Backed by shop.coinStorage itself, so taking coins out here empties the bank directly.
        val factory = class_747(
            { syncId, playerInventory, _ ->
                class_1707(type, syncId, playerInventory, shop.coinStorage, rows)
            },
            class_2561.method_43470("Bank: ${shop.name} #${shop.id}")
        )

        player.method_17355(factory)
    }

    private fun deleteShop(player: class_3222, shop: CoinShop) {
        // Taken out of the map first, so a second delete of the same shop only reports not found.
        val removed = shops.remove(shop.id)
        if (removed != null) {
            val world = player.method_51469()
            // remove the storage block (chest/barrel), but NOT any other block if player rebuilt something
            if (shop.type == ShopType.CHEST || shop.type == ShopType.BARREL) {
    // The block is cleared only when it is still a chest or barrel, and it is set to
    // class_2246.field_10124's default state.
    val state = world.method_8320(shop.pos)
    if (state.method_26204() == class_2246.field_10034 || state.method_26204() == class_2246.field_16328) {
        world.method_8501(shop.pos, class_2246.field_10124.method_9564())
    }
}
            // the stock and the bank's coins go to the player who deletes the shop
            for (inv in listOf(shop.itemStorage, shop.coinStorage)) for (i in 0 until inv.method_5439()) {
                // method_5441 takes each stack out of its slot, so both storages end up empty.
                // Stacks that do not fit in the inventory go to method_7328.
                val st = inv.method_5441(i)
                if (!st.method_7960() && !player.method_31548().method_7394(st)) player.method_7328(st, false)
            }
            player.method_7353(
                prefix("§cShop #${shop.id} deleted."),
                false
            )
        } else {
            // Also reached when the shop was already removed, for example from another player's
            // open editor.
            player.method_7353(
                prefix("§cShop not found."),
                false
            )
        }

        // visually close any open shop menu
        player.method_7346()
    }
     /**
      * Redraws the whole upgrade menu from the shop's current levels. It runs on open and after
      * every successful upgrade, so each icon shows the new level and next cost.
      */
     private fun populateUpgradeInventory(inv: class_1263, shop: CoinShop) {
        // Background
        val deco = class_1799(class_1802.field_8871).apply {
           method_57379(class_9334.field_49631, class_2561.method_43470(" ").method_27694 { it.method_10978(false) })
        }
        // Every slot is reset first, so stale icons cannot remain.
        for (i in 0 until inv.method_5439()) inv.method_5447(i, deco.method_7972())

        // Storage upgrade
        run {
            val level = shop.storageLevel
            val item = class_1799(class_1802.field_8106).apply {
                val name = "Storage Upgrade (Level $level/$MAX_STORAGE_LEVEL)"
                method_57379(class_9334.field_49631, class_2561.method_43470(name).method_27694 { it.method_10978(false) })
            }
            val lore = mutableListOf<class_2561>()
            if (level < MAX_STORAGE_LEVEL) {
                // The cost comes from config, then the default array, then 0. For example, at
                // level 2 both arrays are read at index 1.
                val cost = storageUpgradeCostConfig.getOrNull(level - 1) ?: DEFAULT_STORAGE_UPGRADE_COST.getOrNull(level - 1) ?: 0
                lore.add(class_2561.method_43470("Increase storage rows for items & bank.").method_27694 { it.method_36139(0xA0A0A0) })
                lore.add(class_2561.method_43470("Cost: $cost Moto Coins").method_27694 { it.method_36139(0xFFD700) })
            } else {
               lore.add(class_2561.method_43470("Already at max level.").method_27694 { it.method_36139(0xA0A0A0) })
            }
            item.method_57379(class_9334.field_49632, class_9290(lore))
            inv.method_5447(SLOT_UPGRADE_STORAGE, item)
        }

        // Offer upgrade
        run {
            val level = shop.offerLevel
            val item = class_1799(class_1802.field_8143).apply {
                val name = "Offer Slots (Level $level/$MAX_OFFER_LEVEL)"
                method_57379( class_9334.field_49631,  class_2561.method_43470(name).method_27694 { it.method_10978(false) })
            }
            val lore = mutableListOf<class_2561>()
            if (level < MAX_OFFER_LEVEL) {
                // Same lookup as for storage, using the offer cost arrays.
                val cost = offerUpgradeCostConfig.getOrNull(level - 1) ?: DEFAULT_OFFER_UPGRADE_COST.getOrNull(level - 1) ?: 0
                lore.add(class_2561.method_43470("Unlock more sell offers.").method_27694 { it.method_36139(0xA0A0A0) })
                lore.add(class_2561.method_43470("Cost: $cost Moto Coins").method_27694 { it.method_36139(0xFFD700) })
            } else {
                 lore.add(class_2561.method_43470("Already at max level.").method_27694 { it.method_36139(0xA0A0A0) })
            }
            item.method_57379(class_9334.field_49632, class_9290(lore))
            inv.method_5447(SLOT_UPGRADE_OFFERS, item)
        }

        // Multi-buy upgrade
        run {
            val level = shop.multiLevel
            val item = class_1799(class_1802.field_8137).apply {
                val name = "Multi-Buy (Level $level/$MAX_MULTI_LEVEL)"
                method_57379( class_9334.field_49631,  class_2561.method_43470(name).method_27694 { it.method_10978(false) })
            }
            val lore = mutableListOf<class_2561>()
            if (level < MAX_MULTI_LEVEL) {
                // Same lookup, using the multi-buy cost arrays.
                val cost = multiUpgradeCostConfig.getOrNull(level - 1) ?: DEFAULT_MULTI_UPGRADE_COST.getOrNull(level - 1) ?: 0
                lore.add(class_2561.method_43470("More trades per shift-click.").method_27694 { it.method_36139(0xA0A0A0) })
                lore.add(class_2561.method_43470("Cost: $cost Moto Coins").method_27694 { it.method_36139(0xFFD700) })
            } else {
               lore.add(class_2561.method_43470("Already at max level.").method_27694 { it.method_36139(0xA0A0A0) })
            }
            item.method_57379(class_9334.field_49632, class_9290(lore))
            inv.method_5447(SLOT_UPGRADE_MULTI, item)
        }
    }

    private fun openUpgradeGui(player: class_3222, shop: CoinShop) {
        // Admin shops are also blocked by the editor, which draws no upgrade button and ignores
        // clicks on it for them. This check covers any other caller.
        if (shop.isAdminShop) {
            player.method_7353(
                prefix("§7Admin shops already have max upgrades."),
                false
            )
            return
        }

        // A new 27-slot inventory per open, filled by populateUpgradeInventory and handed to the
        // handler, which redraws it after upgrades.
        val inv = class_1277(27)
        populateUpgradeInventory(inv, shop)

        // The title shows the name and id, such as "Upgrades: Moto Coin Shop #3".
        val factory = class_747(
            { syncId, _, _ ->
                ShopUpgradeScreenHandler(syncId, player, shop, inv)
            },
            class_2561.method_43470("Upgrades: ${shop.name} #${shop.id}")
        )

        player.method_17355(factory)
    }

    /**
     * Three-row menu where the three upgrade slots each try one upgrade, paid from the clicking
     * player's balance.
     */
    private inner class ShopUpgradeScreenHandler(
        syncId: Int,
        private val player: class_3222,
        private val shop: CoinShop,
        private val inv: class_1263
    ) : class_1707(class_3917.field_17326, syncId, player.method_31548(), inv, 3) {

        /**
         * Shift-clicks move nothing, so icons cannot be taken and player items cannot be pushed
         * in.
         */
        override fun method_7601(player: class_1657, index: Int): class_1799 = class_1799.field_8037

        override fun method_7593(
            slotIndex: Int,
            button: Int,
            actionType: class_1713,
            player: class_1657
        ) {
            if (slotIndex < 0) {
                super.method_7593(slotIndex, button, actionType, player)
                return
            }
            if (slotIndex !in 0 until 27) {
                super.method_7593(slotIndex, button, actionType, player)
                return
            }

            // Upgrades charge a balance, which only server players have.
            if (player !is class_3222) return

            // Every other slot in the menu ignores clicks.
            when (slotIndex) {
                SLOT_UPGRADE_STORAGE -> tryStorageUpgrade(player)
                SLOT_UPGRADE_OFFERS  -> tryOfferUpgrade(player)
                SLOT_UPGRADE_MULTI   -> tryMultiUpgrade(player)
            }
        }

        /**
         * The checks run in order: at max level, then cost, then balance. The balance falls and
         * the level rises only when all of them pass.
         */
        private fun tryStorageUpgrade(p: class_3222) {
            val level = shop.storageLevel
            if (level >= MAX_STORAGE_LEVEL) {
                p.method_7353(
                    prefix("§cStorage is already at max level."),
                    false
                )
                return
            }
            // For example, at level 1 the cost is storageUpgradeCostConfig[0], or 0 if both arrays
            // lack that index.
            val cost = storageUpgradeCostConfig.getOrNull(level - 1) ?: DEFAULT_STORAGE_UPGRADE_COST.getOrNull(level - 1) ?: 0
            val bal = getBalance(p)
            if (bal < cost) {
                p.method_7353(
                    prefix("§cYou need $cost Moto Coins for this upgrade."),
                    false
                )
                return
            }
            // Charges the clicking player, who need not be the shop's owner.
            setBalance(p, bal - cost)
            shop.storageLevel = level + 1
            p.method_7353(
                prefix("§aStorage upgraded to level ${shop.storageLevel}."),
                false
            )
            // Redraws the open menu, so the next click sees the new level and cost.
            populateUpgradeInventory(inv, shop)
        }

        /**
         * Same flow as tryStorageUpgrade. The extra offer pair becomes editable the next time the
         * editor is opened.
         */
        private fun tryOfferUpgrade(p: class_3222) {
            val level = shop.offerLevel
            if (level >= MAX_OFFER_LEVEL) {
                p.method_7353(
                    prefix("§cOffer slots are already at max level."),
                    false
                )
                return
            }
            val cost = offerUpgradeCostConfig.getOrNull(level - 1) ?: DEFAULT_OFFER_UPGRADE_COST.getOrNull(level - 1) ?: 0
            val bal = getBalance(p)
            if (bal < cost) {
                p.method_7353(
                    prefix("§cYou need $cost Moto Coins for this upgrade."),
                    false
                )
                return
            }
            setBalance(p, bal - cost)
            // The customer menu and performTrade read offerLevel directly, so the new offer can be
            // traded at once once it is set.
            shop.offerLevel = level + 1
            p.method_7353(
                prefix("§aOffer slots upgraded to level ${shop.offerLevel}."),
                false
            )
            populateUpgradeInventory(inv, shop)
        }

        /**
         * Same flow. Each level raises the per-click trade cap in performTrade from 4 to 8 and
         * then 16.
         */
        private fun tryMultiUpgrade(p: class_3222) {
            val level = shop.multiLevel
            if (level >= MAX_MULTI_LEVEL) {
                p.method_7353(
                    prefix("§cMulti-Buy is already at max level."),
                    false
                )
                return
            }
            val cost = multiUpgradeCostConfig.getOrNull(level - 1) ?: DEFAULT_MULTI_UPGRADE_COST.getOrNull(level - 1) ?: 0
            val bal = getBalance(p)
            if (bal < cost) {
                p.method_7353(
                    prefix("§cYou need $cost Moto Coins for this upgrade."),
                    false
                )
                return
            }
            setBalance(p, bal - cost)
            // performTrade reads multiLevel on each trade, so the new cap applies at once.
            shop.multiLevel = level + 1
            p.method_7353(
                prefix("§aMulti-Buy upgraded to level ${shop.multiLevel}."),
                false
            )
            populateUpgradeInventory(inv, shop)
        }
    }

    // -------------------------------------------------------------------------
    // COMMANDS
    // -------------------------------------------------------------------------

    private fun registerCommands(
        dispatcher: CommandDispatcher<class_2168>,
        registryAccess: class_7157
    ) {
        // /bal
        dispatcher.register(
            class_2170.method_9247("bal")
                .executes { ctx ->
                    val player = ctx.source.method_44023() ?: return@executes 0
                    // Shows only the balance map, not coins carried in the inventory.
                    val bal = getBalance(player)
                    player.method_7353(
                        prefix("Your balance: §a$bal MC"),
                        false
                    )
                    1
                }
        )
        // /baltop
        dispatcher.register(
            class_2170.method_9247("baltop")
                .executes { ctx ->
                    val player = ctx.source.method_44023() ?: return@executes 0
                    // Empty only when no one has ever deposited or received balance, since zero
                    // balances stay in the map.
                    if (balances.isEmpty()) {
                        player.method_7353(
                            prefix("§7No balances recorded yet."),
                            false
                        )
                        return@executes 1
                    }

                    // Sorted by amount, highest first, and cut to ten entries.
                    val top = balances.entries
                        .sortedByDescending { it.value }
                        .take(10)

                    player.method_7353(
                        prefix("§6---- Balance Top 10 ----"),
                        false
                    )
                    var rank = 1
                    val server = ctx.source.method_9211()
                    top.forEach { (uuid, amount) ->
                        val pe = server.method_3760().method_14602(uuid)
                        // Names are looked up among the server's players, and the UUID string is
                        // shown when none is found.
                        val name = pe?.method_5477()?.string ?: uuid.toString()
                        player.method_7353(
                            class_2561.method_43470("§e#$rank §f$name: §a$amount MC"),
                            false
                        )
                        rank++
                    }
                    1
                }
        )
        // /withdraw <amount>
        dispatcher.register(
            class_2170.method_9247("withdraw")
                .then(
                    class_2170.method_9244("amount", IntegerArgumentType.integer(1))
                        .executes { ctx ->
                            val player = ctx.source.method_44023() ?: return@executes 0
                            // The integer(1) argument bound guarantees at least 1 here.
                            val amount = IntegerArgumentType.getInteger(ctx, "amount")
                            val bal = getBalance(player)
                            if (bal < amount) {
                                player.method_7353(
                                    prefix("§cNot enough balance."),
                                    false
                                )
                                return@executes 0
                            }
                            // The balance is deducted before the coins are created.
                            setBalance(player, bal - amount)

                            var remaining = amount
                            while (remaining > 0) {
                                // For example, 150 is given as coin stacks of 64, 64 and 22.
                                val toGive = minOf(remaining, 64)
                                val coin = createMotoCoin(toGive)
                                // A stack that does not fit in the inventory goes to method_7328.
                                if (!player.method_31548().method_7394(coin)) {
                                    player.method_7328(coin, false)
                                }
                                remaining -= toGive
                            }

                            player.method_7353(
                                prefix("You withdrew §e$amount §rMoto Coins."),
                                false
                            )
                            1
                        }
                )
        )
        // /pay <player> <amount>
        dispatcher.register(
            class_2170.method_9247("pay")
                .then(
                    class_2170.method_9244("target", StringArgumentType.word())
                        .then(
                            class_2170.method_9244("amount", IntegerArgumentType.integer(1))
                                .executes { ctx ->
                                    val from = ctx.source.method_44023() ?: return@executes 0
                                    val server = ctx.source.method_9211()
                                    val targetName = StringArgumentType.getString(ctx, "target")
                                    val amount = IntegerArgumentType.getInteger(ctx, "amount")

                                    // The target is found by name among the players the server
                                    // returns for method_14566, and the command fails if none is
                                    // found.
                                    val to = server.method_3760().method_14566(targetName)
                                    if (to == null) {
                                        from.method_7353(
                                            prefix("§cPlayer not online."),
                                            false
                                        )
                                        return@executes 0
                                    }

                                    // The check reads only the sender's balance. The target's
                                    // balance is not limited.
                                    val fromBal = getBalance(from)
                                    if (fromBal < amount) {
                                        from.method_7353(
                                            prefix("§cNot enough balance."),
                                            false
                                        )
                                        return@executes 0
                                    }

                                    // Paying yourself leaves the balance unchanged: with 10,
                                    // paying 4 sets 6 and then adds 4 back to 10.
                                    setBalance(from, fromBal - amount)
                                    addBalance(to, amount)

                                    from.method_7353(
                                        prefix("You sent §e${amount} MC §rto §f${targetName}§r."),
                                        false
                                    )
                                    to.method_7353(
                                        prefix("You received §e${amount} MC §rfrom §f${from.method_5477().string}§r."),
                                        false
                                    )
                                    1
                                }
                        )
                )
        )

    // /setcoin - must be a valid moto coin on main hand; op-only
dispatcher.register(
    class_2170.method_9247("setcoin")
        .requires(class_2170.method_71774(class_2170.field_31839))
        .executes { ctx ->
            val player = ctx.source.method_44023() ?: return@executes 0
            // Only the main hand is checked.
            val stack = player.method_6047()

            if (!isMotoCoin(stack)) {
                player.method_7353(
                    prefix("§cHold a valid Moto Coin in your main hand to set it as template."),
                    false
                )
                return@executes 0
            }

            // Stored with a count of 1. createMotoCoin sets its own count on each copy.
            val tpl = stack.method_7972()
            tpl.method_7939(1)
            // Replaces any earlier template for as long as the server runs.
            coinTemplate = tpl

            player.method_7353(
                prefix("§aMoto Coin template set. §7/withdraw §awill now create 1:1 copies."),
                false
            )

            1
        }
)

    // Restricted by the same class_2170.field_31839 check as /setcoin.
    dispatcher.register(
    class_2170.method_9247("cointrader")
        .requires(class_2170.method_71774(class_2170.field_31839))
        .executes { ctx ->
            val source = ctx.source
            // The villager spawns at the source's position, so a command block source works as
            // well.
            val pos = source.method_9222()
            val player = source.method_44023()

            // A non-player source faces rotation 0, 0.
            val yaw = player?.method_36454() ?: 0f
            val pitch = player?.method_36455() ?: 0f

            // Every sold coin carries the same model data float and the same item name as
            // createMotoCoin, so it passes isMotoCoin and can be deposited.
            val command =
                """
                        summon minecraft:villager ${pos.field_1352} ${pos.field_1351} ${pos.field_1350} {
                          NoAI:1b,
                          PersistenceRequired:1b,
                          Invulnerable:1b,
                          Rotation:[${yaw}f,${pitch}f],
                          CustomName:"\"⭐ Moto Coin Trader ⭐\"",
                          CustomNameVisible:1b,
                          VillagerData:{type:"minecraft:plains",profession:"minecraft:cleric",level:5},
                          Offers:{
                            Recipes:[
                              {
                                buy:{id:"minecraft:diamond",count:10},
                                sell:{id:"minecraft:paper",count:1,components:{
                                  "minecraft:custom_model_data":{floats:[1001.0]},
                                  "minecraft:item_name":{"text":"Moto Coin","color":"gold","bold":true},
                                  "minecraft:lore":[
                                    {"text":"Official server currency.","color":"gray"},
                                    {"text":"Can be exchanged at special traders.","color":"dark_gray"},
                                    {"text":"Quillmarsh77 is not responsible for market fluctuations.","color":"dark_purple","italic":true}
                                  ]
                                }},
                                maxUses:999999,
                                rewardExp:0b
                              },
                              {
                                buy:{id:"minecraft:emerald",count:20},
                                sell:{id:"minecraft:paper",count:1,components:{
                                  "minecraft:custom_model_data":{floats:[1001.0]},
                                  "minecraft:item_name":{"text":"Moto Coin","color":"gold","bold":true},
                                  "minecraft:lore":[
                                    {"text":"Official server currency.","color":"gray"},
                                    {"text":"Can be exchanged at special traders.","color":"dark_gray"},
                                    {"text":"Quillmarsh77 is not responsible for market fluctuations.","color":"dark_purple","italic":true}
                                  ]
                                }},
                                maxUses:999999,
                                rewardExp:0b
                              },
                              {
                                buy:{id:"minecraft:gold_ingot",count:32},
                                sell:{id:"minecraft:paper",count:1,components:{
                                  "minecraft:custom_model_data":{floats:[1001.0]},
                                  "minecraft:item_name":{"text":"Moto Coin","color":"gold","bold":true},
                                  "minecraft:lore":[
                                    {"text":"Official server currency.","color":"gray"},
                                    {"text":"Can be exchanged at special traders.","color":"dark_gray"},
                                    {"text":"Quillmarsh77 is not responsible for market fluctuations.","color":"dark_purple","italic":true}
                                  ]
                                }},
                                maxUses:999999,
                                rewardExp:0b
                              },
                              {
                                buy:{id:"minecraft:iron_ingot",count:64},
                                sell:{id:"minecraft:paper",count:1,components:{
                                  "minecraft:custom_model_data":{floats:[1001.0]},
                                  "minecraft:item_name":{"text":"Moto Coin","color":"gold","bold":true},
                                  "minecraft:lore":[
                                    {"text":"Official server currency.","color":"gray"},
                                    {"text":"Can be exchanged at special traders.","color":"dark_gray"},
                                    {"text":"Quillmarsh77 is not responsible for market fluctuations.","color":"dark_purple","italic":true}
                                  ]
                                }},
                                maxUses:999999,
                                rewardExp:0b
                              },
                              {
                                buy:{id:"minecraft:netherite_ingot",count:1},
                                sell:{id:"minecraft:paper",count:1,components:{
                                  "minecraft:custom_model_data":{floats:[1001.0]},
                                  "minecraft:item_name":{"text":"Moto Coin","color":"gold","bold":true},
                                  "minecraft:lore":[
                                    {"text":"Official server currency.","color":"gray"},
                                    {"text":"Can be exchanged at special traders.","color":"dark_gray"},
                                    {"text":"Quillmarsh77 is not responsible for market fluctuations.","color":"dark_purple","italic":true}
                                  ]
                                }},
                                maxUses:999999,
                                rewardExp:0b
                              },
                              {
                                buy:{id:"minecraft:diamond_block",count:3},
                                sell:{id:"minecraft:paper",count:1,components:{
                                  "minecraft:custom_model_data":{floats:[1001.0]},
                                  "minecraft:item_name":{"text":"Moto Coin","color":"gold","bold":true},
                                  "minecraft:lore":[
                                    {"text":"Official server currency.","color":"gray"},
                                    {"text":"Can be exchanged at special traders.","color":"dark_gray"},
                                    {"text":"Quillmarsh77 is not responsible for market fluctuations.","color":"dark_purple","italic":true}
                                  ]
                                }},
                                maxUses:999999,
                                rewardExp:0b
                              }
                            ]
                          }
                        }
                    """.trimIndent()

            // The result of executeCommand is ignored, and this command always reports 1.
            executeCommand(source, command)
            1
        }
)

    // -------------------------------
    // COIN SHOP COMMANDS
    // -------------------------------

    dispatcher.register(
        class_2170.method_9247("coinshop")

            // ========================= ADMIN NAMESPACE =========================
            .then(
                class_2170.method_9247("admin")
                    .requires(class_2170.method_71774(class_2170.field_31839))

                    // create admin shop
                    .then(
                        class_2170.method_9247("create")
                            .then(
                                class_2170.method_9244("type", StringArgumentType.word())
                                    .executes { ctx ->
                                        val player = ctx.source.method_44023() ?: return@executes 0
                                        // Shop types are matched without regard to case, so
                                        // "Chest" works as well.
                                        val typeStr = StringArgumentType.getString(ctx, "type")
                                        val type = parseShopType(typeStr)
                                        if (type == null) {
                                            player.method_7353(
                                                prefix("§cInvalid shop type. Use: chest, barrel."),
                                                false
                                            )
                                            return@executes 0
                                        }
                                        // createShop has already messaged the player when it
                                        // returns null.
                                        val shop = createShop(player, type, isAdminShop = true) ?: return@executes 0
                                        player.method_7353(
                                            prefix(
                                                "§aCreated ADMIN shop #${shop.id} of type ${shop.type} at " +
                                                "${shop.pos.method_10263()} ${shop.pos.method_10264()} ${shop.pos.method_10260()}."
                                            ),
                                            false
                                        )
                                        // Opens the editor at once so the new shop can be filled.
                                        openShopEditor(player, shop)
                                        1
                                    }
                            )
                    )

                    // open admin shop storage
                    .then(
                        class_2170.method_9247("storage")
                            .then(
                                class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                    .executes { ctx ->
                                        val player = ctx.source.method_44023() ?: return@executes 0
                                        val id = IntegerArgumentType.getInteger(ctx, "id")
                                        val shop = shops[id]
                                        if (shop == null) {
                                            player.method_7353(
                                                prefix("§cShop with id $id does not exist."),
                                                false
                                            )
                                            return@executes 0
                                        }
                                        // Admin shops are refused here even though they have
                                        // inventories, matching the editor, which hides their
                                        // storage and bank buttons.
                                        if (shop.isAdminShop) {
                                            player.method_7353(
                                                prefix("§7Admin shops have no storage."),
                                                false
                                            )
                                        } else {
                                            openItemStorage(player, shop)
                                        }
                                        1
                                    }
                            )
                    )

                    // open admin shop bank
                    .then(
                        class_2170.method_9247("bank")
                            .then(
                                class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                    .executes { ctx ->
                                        val player = ctx.source.method_44023() ?: return@executes 0
                                        val id = IntegerArgumentType.getInteger(ctx, "id")
                                        val shop = shops[id]
                                        if (shop == null) {
                                            player.method_7353(
                                                prefix("§cShop with id $id does not exist."),
                                                false
                                            )
                                            return@executes 0
                                        }
                                        // Same refusal as the storage subcommand.
                                        if (shop.isAdminShop) {
                                            player.method_7353(
                                                prefix("§7Admin shops have no bank."),
                                                false
                                            )
                                        } else {
                                            openCoinStorage(player, shop)
                                        }
                                        1
                                    }
                            )
                    )
            )

            // ========================= PLAYER NAMESPACE ====================
            .then(
                class_2170.method_9247("player")

                    // create player shop
                    .then(
                        class_2170.method_9247("create")
                            .then(
                                class_2170.method_9244("type", StringArgumentType.word())
                                    .executes { ctx ->
                                        val player = ctx.source.method_44023() ?: return@executes 0
                                        val typeStr = StringArgumentType.getString(ctx, "type")
                                        val type = parseShopType(typeStr)
                                        if (type == null) {
                                            player.method_7353(
                                                prefix("§cInvalid shop type. Use: chest, barrel."),
                                                false
                                            )
                                            return@executes 0
                                        }

                                        // Admin shops do not count toward a player's limit.
                                        val owned = shops.values.count {
                                            !it.isAdminShop && it.owner == player.method_5667()
                                        }
                                        // For example, with a limit of 3, a player who owns 3
                                        // player shops is refused the fourth.
                                        if (owned >= maxPlayerShopsPerPlayerConfig) {
                                            player.method_7353(
                                                prefix("§cYou already own the maximum number of player shops ($maxPlayerShopsPerPlayerConfig)."),
                                                false
                                            )
                                            return@executes 0
                                        }

                                        val shop = createShop(player, type, isAdminShop = false) ?: return@executes 0
                                        player.method_7353(
                                            prefix(
                                                "§aCreated player shop #${shop.id} of type ${shop.type} at " +
                                                "${shop.pos.method_10263()} ${shop.pos.method_10264()} ${shop.pos.method_10260()}."
                                            ),
                                            false
                                        )
                                        openShopEditor(player, shop)
                                        1
                                    }
                            )
                    )

                    // open player shop storage
                    .then(
                        class_2170.method_9247("storage")
                            .then(
                                class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                    .executes { ctx ->
                                        val player = ctx.source.method_44023() ?: return@executes 0
                                        val id = IntegerArgumentType.getInteger(ctx, "id")
                                        val shop = shops[id]
                                        if (shop == null) {
                                            player.method_7353(
                                                prefix("§cShop with id $id does not exist."),
                                                false
                                            )
                                            return@executes 0
                                        }
                                        // Admin shops are always refused here. Player shops open
                                        // for their owner or for a player passing
                                        // class_2170.field_31839's check.
                                        val ok = !shop.isAdminShop &&
                                                (player.method_5667() == shop.owner ||
                                                class_2170.field_31839.method_75022(player.method_75004()))

                                        if (!ok) {
                                            player.method_7353(
                                                prefix("§cYou are not the owner of this shop."),
                                                false
                                            )
                                            return@executes 0
                                        }
                                        openItemStorage(player, shop)
                                        1
                                    }
                            )
                    )

                    // open player shop bank
                    .then(
                        class_2170.method_9247("bank")
                            .then(
                                class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                    .executes { ctx ->
                                        val player = ctx.source.method_44023() ?: return@executes 0
                                        val id = IntegerArgumentType.getInteger(ctx, "id")
                                        val shop = shops[id]
                                        if (shop == null) {
                                            player.method_7353(
                                                prefix("§cShop with id $id does not exist."),
                                                false
                                            )
                                            return@executes 0
                                        }
                                        // Same rule as the storage subcommand.
                                        val ok = !shop.isAdminShop &&
                                                (player.method_5667() == shop.owner ||
                                                class_2170.field_31839.method_75022(player.method_75004()))

                                        if (!ok) {
                                            player.method_7353(
                                                prefix("§cYou are not the owner of this shop."),
                                                false
                                            )
                                            return@executes 0
                                        }
                                        openCoinStorage(player, shop)
                                        1
                                    }
                            )
                    )
            )

            // list shops (your shops, or all shops if admin)
            .then(
                class_2170.method_9247("list")
                    .executes { ctx ->
                        val player = ctx.source.method_44023() ?: return@executes 0
                        val server = ctx.source.method_9211()
                        // Players passing the check see every shop, admin shops included. Others
                        // see only player shops they own.
                        val isAdmin = class_2170.field_31839.method_75022(player.method_75004())

                        // Sorted by id either way.
                        val listToShow =
                            if (isAdmin) shops.values.sortedBy { it.id }
                            else shops.values.filter { !it.isAdminShop && it.owner == player.method_5667() }.sortedBy { it.id }

                        if (listToShow.isEmpty()) {
                            player.method_7353(
                                if (isAdmin)
                                    prefix("§7No shops are registered.")
                                else
                                    prefix("§7You don't own any player shops yet."), false
                            )
                            return@executes 1
                        }

                        player.method_7353(
                            prefix(if (isAdmin) "§6---- All Coin Shops ----" else "§6---- Your Coin Shops ----"), false
                        )

                        listToShow.forEach { shop ->
                            val ownerName = server.method_3760().method_14602(shop.owner)?.method_5477()?.string
                                ?: shop.owner.toString()
                            // The type appears as it is saved, in lowercase.
                            val typeName = shop.type.name.lowercase()
                            // The admin tag appears only in listings that include admin shops.
                            val adminTag = if (shop.isAdminShop) "§c[ADMIN] " else ""
                            val line =
                                "§e#${shop.id} " +
                                        adminTag +
                                        "§7$typeName §f@ ${shop.pos.method_10263()} ${shop.pos.method_10264()} ${shop.pos.method_10260()} §7(owner: $ownerName)"
                            player.method_7353(
                                class_2561.method_43470(line),
                                false
                            )
                        }

                        1
                    }
            )
    )
}
}
