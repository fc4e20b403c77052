/*
 * Sorts map entries by Int value, largest first; null values sort last.
 */
package moto.coin

import kotlin.comparisons.compareValues

class MotoCoinDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((b as Map.Entry<*, *>).value as Int?, (a as Map.Entry<*, *>).value as Int?)
    }
}
