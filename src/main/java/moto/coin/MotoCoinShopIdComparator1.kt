/*
 * Sorts shops by id, smallest first, after casting both arguments to CoinShop.
 */
package moto.coin

import kotlin.comparisons.compareValues

class MotoCoinShopIdComparator1<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((a as MotoCoin.CoinShop).id, (b as MotoCoin.CoinShop).id)
    }
}
