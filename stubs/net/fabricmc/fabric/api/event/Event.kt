// Stand-in for Fabric API's events (the program that loads this mod, not rebuilt): an event keeps
// its listeners, and its invoker calls them.
package net.fabricmc.fabric.api.event

class Event<T>(private val invokerFactory: (List<T>) -> T) {
    private val listeners = mutableListOf<T>()

    init {
        all += this
    }

    fun register(listener: T) {
        listeners += listener
    }

    fun invoker(): T = invokerFactory(listeners.toList())

    companion object {
        private val all = mutableListOf<Event<*>>()

        /** A new server in the same process starts with no listeners. */
        fun clearAll() = all.forEach { it.listeners.clear() }
    }
}
