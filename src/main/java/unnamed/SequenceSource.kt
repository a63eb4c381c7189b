/*
 * Sequence over one of three sources picked by the constructor used; kind records which, and
 * iterator() gives the matching iterator this object, which reads source and finder back through
 * casts.
 */
package unnamed

import kotlin.text.a

class SequenceSource : Sequence<Any?> {
    // selects the iterator: 0 delimited ranges, 1 generator, 2 source sequence
    val kind: Int
    val source: Any?
    val finder: Any?

    constructor(block: () -> Any?, finder: (Any?) -> Any?) {
        kind = 1
        source = block
        this.finder = finder
    }

    constructor(source: Sequence<Any?>, transformer: (Any?) -> Any?) {
        kind = 2
        this.source = source
        finder = transformer
    }

    constructor(input: CharSequence, getNextMatch: (CharSequence, Int) -> Pair<Int, Int>?) {
        kind = 0
        source = input
        finder = getNextMatch
    }

    override fun iterator(): Iterator<Any?> {
        return when (kind) {
            // Each call builds a new iterator.
            0 -> a(this)
            1 -> GeneratorIterator(this)
            else -> SourceIterator(this)
        }
    }
}
