package kotlin.text

import unnamed.SequenceSource

/**
 * Splits the input into the ranges between matches. For "a,b" with a one-char comma matcher it
 * yields 0..0, then 2..2.
 */
class a(val p: SequenceSource) : Iterator<IntRange> {
    // range handed out by the next call to next(), null until computed
    var g: IntRange? = null
    // -1 for unknown, 0 for done, 1 for continue
    var c_2: Int = -1
    // start of the range being built
    var d: Int
    // where the next delimiter search begins, -1 once the input is exhausted
    var f: Int

    init {
        d = 0.coerceIn(0, (p.source as CharSequence).length)
        f = d
    }

    override fun hasNext(): Boolean {
        if (c_2 == -1)
            a()
        return c_2 == 1
    }

    override fun next(): IntRange {
        if (c_2 == -1)
            a()
        if (c_2 == 0)
            throw NoSuchElementException()
        val result = g as IntRange
        g = null
        // Resetting to unknown makes the following call compute the next range.
        c_2 = -1
        return result
    }

    fun a() {
        if (f < 0) {
            c_2 = 0
            g = null
        } else {
            val input = p.source as CharSequence
            // Once the search start has passed the end, the remaining tail from d is emitted as
            // the last range.
            if (f > input.length) {
                g = d..input.lastIndex
                f = -1
            } else {
                @Suppress("UNCHECKED_CAST")
                val getNextMatch = p.finder as (CharSequence, Int) -> Pair<Int, Int>?
                val match = getNextMatch(input, f)
                if (match == null) {
                    g = d..input.lastIndex
                    f = -1
                } else {
                    val (index, length) = match
                    g = d until index
                    d = index + length
                    // A zero-length match would be found again at the same spot, so the search
                    // moves one char ahead to make progress.
                    f = d + if (length == 0) 1 else 0
                }
            }
            c_2 = 1
        }
    }
}
