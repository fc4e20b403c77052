/*
 * Checks the coin economy end to end by sending player lines through Game and searching the
 * printed text. It covers deposits, /bal, /baltop, /withdraw, /pay, the operator-only /setcoin and
 * /cointrader, and the comparator classes. Each test has its own temporary directory. State
 * carries across run calls within a test and, through restart, across a server restart.
 */
package moto.coin

import java.nio.file.Path
import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class EconomyTest {
    @TempDir
    lateinit var dir: Path

    private val game by lazy { Game(dir) }

    @Test
    fun `a coin deposits one, a sneak the whole stack, and renamed paper and other items are no coins`() {
        // Renamed paper without model data (slot 0) and a diamond (slot 1) deposit nothing. Of the
        // 5 coins in slot 2, a plain use deposits 1 and a sneaking use the other 4, giving a
        // balance of 5.
        val out = game.run(
            "join alice", "alice give minecraft:paper[custom_name=\"Moto Coin\"] 1", "alice use",
            "alice give minecraft:diamond 1", "alice select 1", "alice use",
            "alice give $COIN 5", "alice select 2", "alice use", "alice sneak on", "alice use", "alice /bal", "alice inv",
        )
        assertEquals(2, out.lines().count { "deposited" in it }, out)
        assertTrue("+1 Moto Coin(s) deposited" in out && "+4 Moto Coin(s) deposited" in out, out)
        assertTrue("Your balance: 5 MC" in out, out)
        assertTrue("inventory 0: 1 minecraft:paper" in out && "inventory 1: 1 minecraft:diamond" in out, out)
        assertFalse("inventory 2" in out, out)
    }

    @Test
    fun `bal shows each player's own balance`() {
        val out = game.run("join alice", "join bob", *fund("alice", 3), "alice /bal", "bob /bal")
        assertTrue("[alice] [MCoin] Your balance: 3 MC" in out && "[bob] [MCoin] Your balance: 0 MC" in out, out)
    }

    @Test
    fun `baltop ranks by balance, with online names and offline UUIDs`() {
        assertTrue("No balances recorded yet" in game.run("join alice", "alice /baltop"))
        // alice is still online from the earlier run call, so only bob joins; 3 and 7 MC put bob
        // first.
        val out = game.run("join bob", *fund("alice", 3), *fund("bob", 7), "alice /baltop")
        assertTrue("#1 bob: 7 MC\n[alice] #2 alice: 3 MC" in out, out)
        game.restart()
        val bob = UUID.nameUUIDFromBytes("OfflinePlayer:bob".toByteArray())
        // Only alice rejoins, so bob's saved 7 MC is listed under the name-based UUID built from
        // "OfflinePlayer:bob" instead of his name.
        assertTrue("#1 $bob: 7 MC\n[alice] #2 alice: 3 MC" in game.run("join alice", "alice /baltop"))
    }

    @Test
    fun `withdraw gives coins in stacks of 64 that deposit again, and refuses more than the balance`() {
        // 64 + 36 = 100 coins are deposited. Withdrawing 70 leaves 30, so the 31 is refused, and
        // the 70 come out as 64 in slot 0 and 6 in slot 1.
        val out = game.run("join alice", *fund("alice", 64), *fund("alice", 36), "alice /withdraw 70", "alice /withdraw 31", "alice inv", "alice /bal")
        assertTrue("You withdrew 70 Moto Coins" in out && "Not enough balance" in out, out)
        assertTrue("inventory 0: 64 minecraft:paper \"Moto Coin\" [Official server currency." in out, out)
        assertTrue("inventory 1: 6 minecraft:paper" in out && "Your balance: 30 MC" in out, out)
        // A sneaking use of the 64 stack in selected slot 0 puts it back: 30 + 64 = 94.
        assertTrue("Your balance: 94 MC" in game.run("alice sneak on", "alice use", "alice /bal"))
        // The integer argument's minimum of 1 stops 0 before the command itself runs.
        assertTrue("Integer must not be less than 1" in game.run("alice /withdraw 0"))
    }

    @Test
    fun `pay moves balance to an online player only, within the balance`() {
        // carol never joined and 11 exceeds alice's 10, so only the 4 MC transfer happens, leaving
        // 6 and 4.
        val out = game.run("join alice", "join bob", *fund("alice", 10), "alice /pay carol 4", "alice /pay bob 11", "alice /pay bob 4", "alice /bal", "bob /bal")
        assertTrue("Player not online" in out && "Not enough balance" in out, out)
        assertTrue("[bob] [MCoin] You received 4 MC from alice." in out, out)
        assertTrue("[alice] [MCoin] Your balance: 6 MC" in out && "[bob] [MCoin] Your balance: 4 MC" in out, out)
    }

    @Test
    fun `setcoin makes the held coin the withdraw template, for operators only`() {
        // bob is no operator. The diamond is refused as template and the Gold Moto Coin in slot 1
        // is accepted; funding then goes through free slot 2.
        val out = game.run(
            "join alice op", "join bob", "bob /setcoin", "alice give minecraft:diamond 1", "alice /setcoin",
            "alice give minecraft:paper[custom_name=\"Gold Moto Coin\",custom_model_data={floats:[1001.0]}] 1",
            "alice select 1", "alice /setcoin", *fund("alice", 2, 2), "alice /withdraw 2", "alice inv",
        )
        assertTrue("[bob] Unknown or incomplete command" in out, out)
        assertTrue("Hold a valid Moto Coin in your main hand" in out && "Moto Coin template set" in out, out)
        // The 2 withdrawn coins stack onto the template coin still held in slot 1: 1 + 2 = 3,
        // keeping its name.
        assertTrue("inventory 1: 3 minecraft:paper \"Gold Moto Coin\"" in out, out)
    }

    @Test
    fun `cointrader summons the trader villager at the player through the server's summon`() {
        val out = game.run("join alice op 3 70 -2", "join bob", "alice /cointrader", "bob /cointrader")
        // From the join position 3 70 -2, x and z each gain 0.5 while y stays.
        assertTrue("[alice] Summoned minecraft:villager at 3.5 70.0 -1.5 with data {NoAI:1b," in out, out)
        assertTrue("CustomName:\"\\\"⭐ Moto Coin Trader ⭐\\\"\"" in out, out)
        assertTrue("[bob] Unknown or incomplete command" in out, out)
    }

    @Test
    fun `the public comparators order balances descending and shops by id`() {
        val balances = mapOf("a" to 1, "b" to 3, "c" to null, "d" to 2).entries
        // Highest balance first; the null balance sorts after every number.
        assertEquals(listOf("b", "d", "a", "c"), balances.sortedWith(MotoCoinDescendingComparator()).map { it.key })
        val owner = UUID.randomUUID()
        val shops = listOf(3, 1, 2).map { MotoCoin.CoinShop(it, owner, MotoCoin.ShopType.CHEST, net.minecraft.class_2338(it, 0, 0)) }
        assertEquals(listOf(1, 2, 3), shops.sortedWith(MotoCoinShopIdComparator1()).map { it.id })
        assertEquals(listOf(1, 2, 3), shops.sortedWith(MotoCoinShopIdComparator2()).map { it.id })
    }
}
