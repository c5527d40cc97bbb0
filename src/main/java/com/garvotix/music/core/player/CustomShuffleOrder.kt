/*
 * Gives ExoPlayer a random play order that can keep one chosen track in first place. The shuffled
 * array holds track indices in play order, and indexInShuffled is its inverse for constant-time
 * next and previous lookups. Insert and remove return new orders that call makeTrackFirst with the
 * shared companion value firstTrackNumber. The no-argument constructor and cloneAndClear build an
 * empty order seeded from the shared randomSeed, so both companion values should be set before the
 * player asks for these orders.
 */
package com.garvotix.music.core.player

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.source.ShuffleOrder
import java.util.Random

class CustomShuffleOrder(
    private val shuffled: IntArray,
    private val random: Random
) : ShuffleOrder  {

    companion object {
        var randomSeed = -1
        var firstTrackNumber = -1

        /**
         * Builds the permutation inside out: each new i goes to a random slot up to i, and the
         * value there moves to slot i, so the result holds every value from 0 to length - 1 once.
         */
        private fun createShuffledList(length: Int, random: Random): IntArray {
            val shuffled = IntArray(length)
            var i = 0
            while (i < length) {
                val swapIndex = random.nextInt(i + 1)
                shuffled[i] = shuffled[swapIndex]
                shuffled[swapIndex] = i
                i++
            }
            return shuffled
        }
    }

    /**
     * For each track index, its position in shuffled. For example, shuffled [2,0,1] gives [1,2,0].
     */
    private val indexInShuffled: IntArray = IntArray(shuffled.size)

    init {
        for (i in shuffled.indices) {
            indexInShuffled[shuffled[i]] = i
        }
    }

    constructor() : this(0, Random(randomSeed.toLong()))

    constructor(length: Int, random: Random) : this(createShuffledList(length, random), random)

    override fun getLength(): Int { return shuffled.size }

    override fun getNextIndex(index: Int): Int {
        val shuffledIndex = indexInShuffled[index] + 1
        return if (shuffledIndex < shuffled.size) shuffled[shuffledIndex] else C.INDEX_UNSET
    }

    override fun getPreviousIndex(index: Int): Int {
        val shuffledIndex = indexInShuffled[index] - 1
        return if (shuffledIndex >= 0) shuffled[shuffledIndex] else C.INDEX_UNSET
    }

    override fun getLastIndex(): Int {
        return if (shuffled.size > 0) shuffled[shuffled.size - 1] else C.INDEX_UNSET
    }

    override fun getFirstIndex(): Int { return if (shuffled.size > 0) shuffled[0] else C.INDEX_UNSET }

    override fun cloneAndInsert(insertionIndex: Int, insertionCount: Int): ShuffleOrder {
        val insertionPoints = IntArray(insertionCount)
        val insertionValues = IntArray(insertionCount)
        // Random slots are picked among the size + 1 gaps, and the new indices insertionIndex
        // until insertionIndex + insertionCount are shuffled the same way as createShuffledList.
        for (i in 0 until insertionCount) {
            insertionPoints[i] = random.nextInt(shuffled.size + 1)
            val swapIndex = random.nextInt(i + 1)
            insertionValues[i] = insertionValues[swapIndex]
            insertionValues[swapIndex] = i + insertionIndex
        }
        insertionPoints.sort()
        val newShuffled = IntArray(shuffled.size + insertionCount)
        var foundInsertions = 0
        var foundOriginals = 0
        for (i in newShuffled.indices) {
            // Equal points are consumed one after another, because foundOriginals stays the same,
            // so they land side by side.
            if (foundInsertions < insertionCount && foundOriginals == insertionPoints[foundInsertions]) {
                newShuffled[i] = insertionValues[foundInsertions++]
            } else {
                newShuffled[i] = shuffled[foundOriginals++]
                // Old indices at or past the insert shift up. For example, [1,0] with one insert
                // at index 1 and slot 1 becomes [2,1,0].
                if (newShuffled[i] >= insertionIndex) {
                    newShuffled[i] += insertionCount
                }
            }
        }
        makeTrackFirst(newShuffled, firstTrackNumber)
        return CustomShuffleOrder(newShuffled, random)
    }

    override fun cloneAndRemove(indexFrom: Int, indexToExclusive: Int): ShuffleOrder {
        val numberOfElementsToRemove = indexToExclusive - indexFrom
        val newShuffled = IntArray(shuffled.size - numberOfElementsToRemove)
        var foundElementsSinceFrom = 0
        for (i in shuffled.indices) {
            // Indices in the removed range are dropped, and higher ones shift down. For example,
            // [2,0,3,1] with 1 until 3 removed becomes [0,1].
            if (shuffled[i] >= indexFrom && shuffled[i] < indexToExclusive) {
                foundElementsSinceFrom++
            } else {
                newShuffled[i - foundElementsSinceFrom] =
                    if (shuffled[i] >= indexFrom) shuffled[i] - numberOfElementsToRemove else shuffled[i]
            }
        }

        makeTrackFirst(newShuffled, firstTrackNumber)

        return CustomShuffleOrder(newShuffled, random)
    }

    override fun cloneAndClear(): ShuffleOrder { return CustomShuffleOrder() }

    /**
     * Nothing changes unless firstTrackNumber is a valid index, and then the order is a
     * permutation that contains it. The entries before it shift right by one and it goes to slot
     * 0. For example, [2,0,1] with track 1 becomes [1,2,0].
     */
    private fun makeTrackFirst(newShuffled: IntArray, trackNumber: Int) {
        if (firstTrackNumber >= 0 && firstTrackNumber < newShuffled.size) {
            var index = newShuffled.indexOf(trackNumber)
            while (index >= 0) {
                if (index > 0)
                    newShuffled[index] = newShuffled[index - 1]
                index--
            }
            newShuffled[0] = trackNumber
        }
    }

}
