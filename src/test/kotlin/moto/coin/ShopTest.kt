/*
 * Exercises coin shops through player console lines. It covers player and admin creation, the
 * owner's editor with its offer, storage, bank, rename, upgrade and delete buttons, and customer
 * trades with single and multi-buy. It also covers permissions, persistence across a restart, and
 * limits and costs read from config.json. Screens are checked through the text that the screen,
 * inv and chat lines print. config must run before game is first touched, because the lazily built
 * Game creates the server on first use and the file has to exist by then.
 */
package moto.coin

import com.google.gson.Gson
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ShopTest {
    @TempDir
    lateinit var dir: Path

    private val game by lazy { Game(dir) }

    /**
     * Writes the whole MotoCoinConfigFile as JSON under the game directory; settings not passed to
     * the constructor keep its defaults.
     */
    private fun config(config: MotoCoinConfigFile) {
        Files.createDirectories(dir.resolve("config/moto-coin"))
        Files.writeString(dir.resolve("config/moto-coin/config.json"), Gson().toJson(config))
    }

    /**
     * Checks each part on its own, so a failure names the missing text together with the full
     * output.
     */
    private fun assertHas(out: String, vararg parts: String) = parts.forEach { assertTrue(it in out, "'$it' in:\n$out") }

    @Test
    fun `a restart keeps balances, shops, offers, levels, storage slots and bank, coins staying coins`() {
        // bob's offer sells 4 bread for 1 coin. The 8 bread given stack on the 4 left by offer,
        // and those 12 go to storage slot 5. bob buys a Multi-Buy upgrade, and carol trades once,
        // putting her coin in the bank.
        game.run(
            "join bob", "join carol 5 64 5", "bob /coinshop player create chest", *offer("bob", "minecraft:bread 4", "$COIN 1"),
            "bob give minecraft:bread 8", "bob click 48", "bob click 27", "bob click 5",
            *fund("bob", 20, 1), "bob useblock 0 64 -1", "bob click 47", "bob click 16",
            "carol give $COIN 1", "carol useblock 0 64 -1", "carol click 10",
        )
        // Everything checked below must come from what the stopped server saved.
        game.restart()
        // The bank coin is moved to the inventory and still deposits. The offer, the Multi-Buy
        // level and the stock all survive. A new shop where the first one stands is refused, and
        // from 3 64 3 it gets #2, so the id counter survived as well.
        val out = game.run(
            "join bob", "join carol 5 64 5", "bob /bal", "bob /coinshop player storage 1", "bob screen", "bob /coinshop player bank 1", "bob screen",
            "bob click 0", "bob click 27", "bob close", "bob use", "bob useblock 0 64 -1", "bob click 47", "bob screen", "carol useblock 0 64 -1",
            "carol screen", "bob /coinshop player create barrel", "bob tp 3 64 3", "bob /coinshop player create barrel",
        )
        assertHas(out, "Your balance: 13 MC", "[bob]   5: 8 minecraft:bread", "[bob]   0: 1 minecraft:paper \"Moto Coin\"", "+1 Moto Coin(s) deposited.",
            "Multi-Buy (Level 2/3)", "[carol]   10: 4 minecraft:bread \"Bread\" [Price: 1x Moto Coin", "[bob] [MCoin] The block in front of you must be empty.",
            "Created player shop #2")
        // The remaining 12 - 4 = 8 bread stay in slot 5 rather than moving to slot 0.
        assertFalse("[bob]   0: 8 minecraft:bread" in out, out)
    }

    @Test
    fun `admin create places the block facing the player, only where there is none, and opens the editor at max levels`() {
        // At alice's join spot the barrel goes to 0 64 -1. After tp 5 63 5 the block in front is
        // occupied. pot is no shop type, and bob is no operator.
        val out = game.run("join alice op", "join bob", "alice /coinshop admin create barrel", "alice screen", "block 0 64 -1", "alice tp 5 63 5",
            "alice /coinshop admin create chest", "alice /coinshop admin create pot", "bob /coinshop admin create chest")
        assertHas(out, "Created ADMIN shop #1 of type BARREL at 0 64 -1.", "[alice] opens \"Moto Coin Shop #1\"", "The block in front of you must be empty.",
            "block 0 64 -1: minecraft:barrel facing=south", "Invalid shop type. Use: chest, barrel.", "[bob] Unknown or incomplete command")
        // The admin editor shows neither locked offer panes nor the upgrades anvil, and none of
        // the failed attempts produced a shop #2.
        assertFalse("Locked Offer" in out || "Shop Upgrades" in out || "shop #2" in out, out)
    }

    @Test
    fun `player create is limited by maxPlayerShopsPerPlayer from config json, admin shops aside`() {
        // Only the cap is set; every other setting keeps its default.
        config(MotoCoinConfigFile(maxPlayerShopsPerPlayer = 1))
        // bob's second player shop is refused at the cap of 1. alice's admin shop #2 does not
        // count, so her player shop is allowed and takes #3, because both kinds share one id
        // sequence.
        val out = game.run("join alice op 9 64 9", "join bob", "bob /coinshop player create chest", "bob screen", "bob /coinshop player create barrel",
            "alice /coinshop admin create chest", "alice tp 9 64 5", "alice /coinshop player create chest")
        assertHas(out, "Created player shop #1 of type CHEST at 0 64 -1.", "11: 1 minecraft:red_stained_glass_pane \"Locked Offer (Sell Slot)\"",
            "47: 1 minecraft:anvil \"Shop Upgrades\"", "[bob] [MCoin] You already own the maximum number of player shops (1).", "Created player shop #3")
    }

    @Test
    fun `storage and bank open for the owner and operators, and not for others, unknown ids or admin shops`() {
        // carol is neither owner nor operator, and id 9 was never created. Shop 2 is alice's admin
        // shop, which has neither storage nor bank, and bob cannot open it as a player shop. bob
        // does not see the admin subcommand, while the owner and operator alice can open bob's
        // screens.
        val out = game.run(
            "join alice op 9 64 9", "join bob", "join carol", "bob /coinshop player create chest", "alice /coinshop admin create chest",
            "carol /coinshop player storage 1", "carol /coinshop player bank 9", "alice /coinshop admin storage 2", "alice /coinshop admin bank 2",
            "bob /coinshop player bank 2", "bob /coinshop admin storage 1", "bob /coinshop player storage 1", "alice /coinshop player bank 1",
        )
        assertHas(out, "[carol] [MCoin] You are not the owner of this shop.", "Shop with id 9 does not exist.", "Admin shops have no storage.",
            "Admin shops have no bank.", "[bob] [MCoin] You are not the owner of this shop.", "[bob] Unknown or incomplete command",
            "[bob] opens \"Storage: Moto Coin Shop #1\"", "[alice] opens \"Bank: Moto Coin Shop #1\"")
    }

    @Test
    fun `list shows a player's own shops, and every shop to operators`() {
        // Joining at 9 64 9 puts alice's admin chest one block toward negative z, at 9 64 8.
        val out = game.run("join alice op 9 64 9", "join bob", "join carol", "bob /coinshop player create chest", "alice /coinshop admin create chest",
            "bob /coinshop list", "carol /coinshop list", "alice /coinshop list")
        assertHas(out, "[bob] #1 chest @ 0 64 -1 (owner: bob)", "You don't own any player shops yet.", "All Coin Shops",
            "[alice] #1 chest @ 0 64 -1 (owner: bob)", "[alice] #2 [ADMIN] chest @ 9 64 8 (owner: alice)")
        // bob's own list leaves out the admin shop.
        assertFalse("[bob] #2" in out, out)
    }

    @Test
    fun `using a shop block opens the editor for its owner and operators, the customer screen for others`() {
        // Player create already opened bob's editor once, so with his useblock he gets two editor
        // openings. On alice's admin shop he gets the customer screen, and at 3 64 3, where there
        // is no shop, nothing opens.
        val out = game.run("join alice op 9 64 9", "join bob", "join carol", "bob /coinshop player create chest", "alice /coinshop admin create chest",
            "bob useblock 0 64 -1", "carol useblock 0 64 -1", "alice useblock 0 64 -1", "bob useblock 9 64 8", "bob useblock 3 64 3")
        assertHas(out, "[carol] opens \"Moto Coin Shop\"", "[alice] opens \"Moto Coin Shop #1\"", "[bob] opens \"Moto Coin Shop\"")
        assertEquals(2, out.lines().count { "[bob] opens \"Moto Coin Shop #1\"" in it }, out)
    }

    @Test
    fun `the editor copies the cursor into unlocked offer slots, clears with an empty cursor, and has working buttons`() {
        // After the offer is set, the cursor never holds 8 bread after the double-click, and a
        // diamond on the cursor stays out of locked slot 11. Clicking buy slot 28 with an empty
        // cursor clears it, so carol's trade finds the offer not configured. Buttons 48 and 50
        // open storage and bank.
        val out = game.run("join bob", "join carol", "bob /coinshop player create chest", *offer("bob", "minecraft:bread 4", "minecraft:diamond 1"),
            "bob click 54", "bob click 54 double", "bob screen", "bob click 54", "bob click 55", "bob click 11", "bob screen", "bob click 55", "bob click 28", "carol useblock 0 64 -1", "carol click 10",
            "bob click 48", "bob useblock 0 64 -1", "bob click 50", "bob useblock 0 64 -1", "bob screen")
        assertHas(out, "[bob]   10: 4 minecraft:bread", "[bob]   28: 1 minecraft:diamond", "[bob]   54: 4 minecraft:bread",
            "[bob]   11: 1 minecraft:red_stained_glass_pane \"Locked Offer (Sell Slot)\"", "[bob]   cursor: 1 minecraft:diamond",
            "This offer is not configured.", "opens \"Storage: Moto Coin Shop #1\"", "opens \"Bank: Moto Coin Shop #1\"", "[bob]   cursor: 4 minecraft:bread")
        assertFalse("cursor: 8" in out, out)
        // Only the last editor opening is checked: the sell item survives and the cleared buy slot
        // stays empty.
        val reopened = out.substringAfterLast("opens")
        assertTrue("10: 4 minecraft:bread" in reopened && "28:" !in reopened, reopened)
    }

    @Test
    fun `a trade pays from the inventory into the bank and takes from stock, with out of stock and too little currency`() {
        // carol's first try meets an empty stock. bob then stocks 12 bread (the offer's 4 plus 8),
        // and carol, holding no diamonds, is refused. With 5 diamonds she buys once (8 bread left)
        // and shift-buys twice (0 left), keeping 5 - 1 - 2 = 2 diamonds. Her next try is out of
        // stock again, and the bank holds the 3 diamonds paid.
        val out = game.run("join bob", "join carol", "bob /coinshop player create chest", *offer("bob", "minecraft:bread 4", "minecraft:diamond 1"),
            "carol useblock 0 64 -1", "carol click 10", "bob give minecraft:bread 8", "bob click 48", "bob click 27", "bob click 0",
            "carol click 10", "carol give minecraft:diamond 5", "carol click 10", "carol click 10 shift", "carol click 10", "carol inv",
            "bob /coinshop player bank 1", "bob screen")
        assertHas(out, "You don't have enough currency for this offer.", "You bought 4 x Bread for 1 x Diamond.",
            "You bought 8 x Bread for 2 x Diamond. (2 trades)", "inventory 0: 2 minecraft:diamond", "inventory 1: 12 minecraft:bread",
            "[bob]   0: 3 minecraft:diamond")
        assertEquals(2, out.lines().count { "out of stock" in it }, out)
    }

    @Test
    fun `payment and stock match the offer's items with their data, and any Moto Coin pays a coin price`() {
        val gem = "minecraft:diamond[custom_name=\"Gem\"]"
        // bob's offer sells 4 bread for his withdrawn coin. dave's 3 plain paper do not pay, while
        // a COIN with model data does. carol sells a coin for a named Gem but stocks plain paper,
        // so she is out of stock until the real coin is stored. dave then pays with the Gem and
        // keeps his plain diamond.
        val out = game.run("join bob", "join carol 5 64 5", "join dave", *fund("bob", 1), "bob /withdraw 1", "bob give minecraft:bread 4",
            "bob /coinshop player create chest", "bob click 55", "bob click 10", "bob click 55", "bob click 54", "bob click 28", "bob click 54",
            "bob click 48", "bob click 28", "bob click 0", "dave give minecraft:paper 3", "dave useblock 0 64 -1", "dave click 10",
            "dave give $COIN 1", "dave click 10", "carol /coinshop player create chest", *offer("carol", "$COIN 1", "$gem 1"),
            "carol give minecraft:paper 1", "carol click 48", "carol click 29", "carol click 0", "dave give minecraft:diamond 1", "dave give $gem 1",
            "dave useblock 5 64 4", "dave click 10", "carol click 27", "carol click 1", "dave click 10", "dave inv")
        assertHas(out, "You don't have enough currency for this offer.", "You bought 4 x Bread for 1 x Moto Coin.",
            "This shop is out of stock for this offer.", "You bought 1 x Moto Coin for 1 x Gem.", "inventory 2: 1 minecraft:diamond \"Diamond\"")
    }

    @Test
    fun `multi-buy takes as many trades as the multi level's cap and the money allow, with endless admin stock`() {
        // The admin shop is at max level, capping a sneaking buy at 16 trades, and it never runs
        // out: carol's 20 diamonds buy 16, then 4. bob's shop at Multi-Buy level 1 caps at 4
        // though carol could pay more; after the upgrade to level 2 the cap is 8.
        val out = game.run("join alice op 9 64 9", "join bob", "join carol 5 64 5",
            "alice /coinshop admin create chest", *offer("alice", "minecraft:bread 1", "minecraft:diamond 1"),
            "bob /coinshop player create chest", *offer("bob", "minecraft:cobblestone 1", "minecraft:emerald 1"),
            "bob give minecraft:cobblestone 63", "bob click 48", "bob click 27", "bob click 0",
            "carol give minecraft:diamond 20", "carol give minecraft:emerald 64", "carol sneak on",
            "carol useblock 9 64 8", "carol click 10", "carol click 10", "carol useblock 0 64 -1", "carol click 10",
            *fund("bob", 8), "bob useblock 0 64 -1", "bob click 47", "bob click 16", "carol click 10")
        assertHas(out, "You bought 16 x Bread for 16 x Diamond. (16 trades)", "You bought 4 x Bread for 4 x Diamond. (4 trades)",
            "You bought 4 x Cobblestone for 4 x Emerald. (4 trades)", "Multi-Buy upgraded to level 2.", "You bought 8 x Cobblestone for 8 x Emerald. (8 trades)")
    }

    @Test
    fun `upgrades cost what config json says, raise the levels, and stop at max or too few coins`() {
        // 11 coins are funded. Level 2 costs 5, leaving 6; level 3 needs 7 and is refused. 2 more
        // coins make 8, and level 3 then leaves 1. A further click is past max, and the offer
        // upgrade costs 1, leaving 0.
        config(MotoCoinConfigFile(storageUpgradeCost = listOf(5, 7), offerUpgradeCost = listOf(1)))
        val out = game.run("join bob", "bob /coinshop player create chest", *fund("bob", 11), "bob click 47", "bob screen",
            "bob click 10", "bob click 10", *fund("bob", 2), "bob click 10", "bob click 10", "bob click 13", "bob /bal",
            "bob /coinshop player storage 1", "bob give minecraft:bread 1", "bob screen", "bob useblock 0 64 -1", "bob screen")
        assertHas(out, "Storage Upgrade (Level 1/3)\" [Increase storage rows for items & bank. | Cost: 5 Moto Coins]", "Storage upgraded to level 2.",
            "You need 7 Moto Coins for this upgrade.", "Storage upgraded to level 3.", "Storage is already at max level.",
            "Offer slots upgraded to level 2.", "Your balance: 0 MC", "[bob]   54: 1 minecraft:bread")
        val editor = out.substringAfterLast("opens")
        // The first offer upgrade unlocks sell slot 11 while slot 12 stays locked.
        assertTrue("11: 1 minecraft:red" !in editor && "12: 1 minecraft:red" in editor, editor)
    }

    @Test
    fun `the anvil names the shop on taking the result or on closing, and a blank name keeps the old one`() {
        // Taking anvil slot 2 sets the name. A blank rename keeps Bread Corner, so carol sees it
        // twice. Renaming to Rolls and closing without taking the result still applies it. The
        // owner's editor title adds the id.
        val out = game.run("join bob", "join carol", "bob /coinshop player create chest", "bob click 49", "bob screen",
            "bob rename Bread Corner", "bob click 2", "carol useblock 0 64 -1", "bob useblock 0 64 -1", "bob click 49", "bob rename", "bob click 2",
            "carol useblock 0 64 -1", "bob useblock 0 64 -1", "bob screen", "bob click 49", "bob rename Rolls", "bob close", "carol useblock 0 64 -1")
        assertHas(out, "[bob] opens \"Rename Shop\"", "[bob]   0: 1 minecraft:name_tag \"Moto Coin Shop\"", "Shop name set to \"Bread Corner\".",
            "[bob] opens \"Bread Corner #1\"", "[bob]   49: 1 minecraft:name_tag \"Bread Corner\"", "[carol] opens \"Rolls\"")
        assertEquals(2, out.lines().count { "[carol] opens \"Bread Corner\"" in it }, out)
    }

    @Test
    fun `delete removes the shop and its block, and hands its stock to the player`() {
        // Deleting through button 46 returns the 8 stored bread to inventory slot 0 and turns the
        // barrel into air.
        val out = game.run("join bob", "bob /coinshop player create barrel", "bob give minecraft:bread 8", "bob click 48", "bob click 27", "bob click 0",
            "bob useblock 0 64 -1", "bob click 46", "block 0 64 -1", "bob /coinshop list", "bob useblock 0 64 -1", "bob inv")
        assertHas(out, "Shop #1 deleted.", "block 0 64 -1: minecraft:air", "You don't own any player shops yet.", "inventory 0: 8 minecraft:bread")
        // Using the old position after deletion opens no screen.
        assertFalse("opens" in out.substringAfter("deleted"), out)
    }

    @Test
    fun `shop blocks cannot be broken, other blocks can`() {
        // carol is refused at the shop chest, which stays in place, but she breaks ordinary stone.
        val out = game.run("join bob", "join carol", "bob /coinshop player create chest", "carol break 0 64 -1", "block 0 64 -1", "carol break 2 63 2", "block 2 63 2")
        assertHas(out, "[carol] [MCoin] You cannot break this shop block.", "block 0 64 -1: minecraft:chest facing=south",
            "[carol] breaks minecraft:stone at 2 63 2", "block 2 63 2: minecraft:air")
    }
}
