/*
 * Orders cards by their sortKey, with compareValues placing a null key before any non-null key.
 */
package com.dorbedex.dorbedex

import app.card.Card

class ItemComparator : Comparator<Card> {
    override fun compare(value1: Card, value2: Card): Int {

        val k1: Comparable<*>? = value1.sortKey
        val k2: Comparable<*>? = value2.sortKey

        return compareValues(k1, k2)
    }
}
