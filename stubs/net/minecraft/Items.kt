// Stand-in for Minecraft (the host program, not rebuilt): items, item stacks with their data
// components, identifiers and the item registry, under the intermediary names the mod calls.
package net.minecraft

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.mojang.serialization.Codec
import com.mojang.serialization.DataResult
import com.mojang.serialization.DynamicOps

/**
 * The name is built here from the id path, for example gold_ingot gives "Gold Ingot", while the
 * game's item name is translated text from the item's translation key.
 */
class Item(val id: class_2960, val maxCount: Int = 64) {
    /** The item's plain name, from its id: minecraft:gold_ingot is "Gold Ingot". */
    val name: class_2561
        get() = class_2561.method_43470(id.path.split('_').joinToString(" ") { it.replaceFirstChar(Char::uppercase) })
}

/** Item stack. */
class class_1799(private val item: Item, private var count: Int = 1) {
    /**
     * This map holds only the components set on this stack, so reading an item's default component
     * gives null here, unlike the game, where a stack also carries its item's default components.
     */
    private val components = HashMap<ComponentType<*>, Any>()

    fun method_7960() = this === field_8037 || item === class_1802.field_8162 || count <= 0
    fun method_7972(): class_1799 =
        if (method_7960()) field_8037 else class_1799(item, count).also { it.components.putAll(components) }
    fun method_7947() = if (method_7960()) 0 else count
    fun method_7939(count: Int) { this.count = count }
    fun method_7934(amount: Int) { count -= amount }
    fun method_7933(amount: Int) { count += amount }
    fun method_7909() = if (method_7960()) class_1802.field_8162 else item
    fun method_7914() = item.maxCount
    fun method_7964(): class_2561 = method_58694(class_9334.field_49631) ?: item.name
    fun method_31574(item: Item) = method_7909() === item
    fun <T : Any> method_57379(type: ComponentType<T>, value: T) { components[type] = value }
    @Suppress("UNCHECKED_CAST")
    fun <T> method_58694(type: ComponentType<T>): T? = components[type] as T?

    fun remove(type: ComponentType<*>) { components.remove(type) }

    /** Same item and same components, so the two may merge into one stack. */
    fun canStackWith(other: class_1799) = method_7909() === other.method_7909() && components == other.components

    /** Moves as much of [other] into this stack as its max count allows. */
    fun mergeFrom(other: class_1799) {
        val moved = minOf(other.method_7947(), method_7914() - method_7947())
        method_7933(moved)
        other.method_7934(moved)
    }

    companion object {
        val field_8037 = class_1799(class_1802.field_8162, 0)

        fun method_31577(a: class_1799, b: class_1799) = a.canStackWith(b)

        /** Codec: a stack as {id, count, components}, in JSON, the stand-in's only format. */
        @Suppress("UNCHECKED_CAST")
        val field_24671 = object : Codec<class_1799> {
            private val gson = Gson()

            // This ignores ops and always returns a JsonObject cast to T, unlike the game's codec,
            // which encodes through the given ops.
            override fun <T> encodeStart(ops: DynamicOps<T>, input: class_1799): DataResult<T> {
                if (input.method_7960()) return DataResult.error("Empty stack")
                val components = JsonObject()
                input.components.forEach { (type, value) -> components.add(type.id, gson.toJsonTree(value)) }
                val json = JsonObject()
                json.addProperty("id", input.item.id.toString())
                json.addProperty("count", input.count)
                json.add("components", components)
                return DataResult.success(json as T)
            }

            // This reads the input only as a JsonElement, whatever the ops. A missing count or
            // components throws, and any count is accepted. The game's codec instead goes through
            // the ops, defaults count to 1, allows only 1 to 99, and makes components optional.
            override fun <T> parse(ops: DynamicOps<T>, input: T): DataResult<class_1799> {
                val json = (input as JsonElement).asJsonObject
                val stack = class_1799(class_1802.byId[json.get("id").asString] ?: return DataResult.error("Unknown item"), json.get("count").asInt)
                for ((id, value) in json.getAsJsonObject("components").entrySet()) {
                    val type = class_9334.all.firstOrNull { it.id == id } ?: return DataResult.error("Unknown component $id")
                    stack.components[type] = gson.fromJson(value, type.valueClass)!!
                }
                return DataResult.success(stack)
            }
        }
    }
}

/** Items. */
object class_1802 {
    internal val byId = LinkedHashMap<String, Item>()

    private fun register(path: String) = Item(class_2960("minecraft", path)).also { byId[it.id.toString()] = it }

    val field_8162 = register("air")
    val field_8407 = register("paper")
    val field_8448 = register("name_tag")
    val field_8196 = register("gray_stained_glass_pane")
    val field_8085 = register("cyan_stained_glass_pane")
    val field_8581 = register("lime_stained_glass_pane")
    val field_8879 = register("red_stained_glass_pane")
    val field_8871 = register("black_stained_glass_pane")
    val field_8077 = register("barrier")
    val field_8106 = register("chest")
    val field_8695 = register("gold_ingot")
    val field_8137 = register("anvil")
    val field_8143 = register("writable_book")

    init {
        listOf("diamond", "emerald", "iron_ingot", "netherite_ingot", "diamond_block", "cobblestone", "bread").forEach(::register)
    }
}

/** Registries: field_41178 is the item registry. */
object class_7923 {
    val field_41178 = ItemRegistry()

    class ItemRegistry {
        fun method_63535(id: class_2960): Item = class_1802.byId[id.toString()] ?: class_1802.field_8162
        fun method_10221(item: Item): class_2960 = item.id
    }
}

/** Identifier, namespace:path. */
data class class_2960(val namespace: String, val path: String) {
    override fun toString() = "$namespace:$path"

    companion object {
        fun method_12829(id: String): class_2960? {
            val namespace = if (':' in id) id.substringBefore(':') else "minecraft"
            val path = id.substringAfter(':')
            val valid = namespace.matches(Regex("[a-z0-9_.-]+")) && path.matches(Regex("[a-z0-9_./-]+"))
            return if (valid) class_2960(namespace, path) else null
        }
    }
}

class ComponentType<T>(val id: String, val valueClass: Class<T>)

/** Data component types. */
object class_9334 {
    val field_49631 = ComponentType("minecraft:custom_name", class_2561::class.java)
    val field_49632 = ComponentType("minecraft:lore", class_9290::class.java)
    val field_49637 = ComponentType("minecraft:custom_model_data", class_9280::class.java)
    val all = listOf(field_49631, field_49632, field_49637)
}

/** Lore component. */
data class class_9290(val lines: List<class_2561>)

/** Custom model data component. */
data class class_9280(val floats: List<Float>, val flags: List<Boolean>, val strings: List<String>, val colors: List<Int>)
