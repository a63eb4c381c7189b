package unnamed

class GeneratorIterator<T : Any>(val generator: Bd) : Iterator<T> {
    /**
     * -2: nothing produced yet, -1: next value not computed yet,
     *  0: no more values, 1: [value_] holds the next value.
     */
    var state: Int = -2

    var value_: Any? = null

    override fun hasNext(): Boolean {
        // Repeated hasNext calls do not advance again, because advance leaves state at 0 or 1.
        if (state < 0) advance()
        return state == 1
    }

    override fun next(): T {
        if (state < 0) advance()
        if (state == 0) throw NoSuchElementException()
        val result = value_ as T
        // Setting -1 makes the next call derive the following value from this one.
        state = -1
        return result
    }

    @Suppress("UNCHECKED_CAST")
    fun advance() {
        // The first value comes from b with no argument. Each later value is c applied to the
        // previous value.
        val next = if (state == -2) {
            (generator.b as () -> Any?)()
        } else {
            (generator.c as (Any) -> Any?)(value_!!)
        }
        value_ = next
        // A null result ends the sequence, so null can never be an element.
        state = if (next == null) 0 else 1
    }
}
