package unnamed

abstract class AbstractSharedFlow<S : AbstractSharedFlowSlot<*>> {
    private var slots: Array<S?>? = null // allocated when needed

    private var nSubscriptions = 0

    private var nextIndex = 0 // oracle for the next free slot index

    private var _subscriptionCount: SubscriptionCounter? = null // init on first need

    /**
     * The counter is created lazily and seeded with the current count under the same lock as
     * allocateSlot and freeSlot, so no change is missed.
     */
    val subscriptionCount: SubscriptionCounter
        get() = synchronized(this) { // synchronized to avoid race condition with allocateSlot & freeSlot
            _subscriptionCount ?: SubscriptionCounter().also {
                it.tryEmit(nSubscriptions)
                _subscriptionCount = it
            }
        }

    abstract fun createSlot(): S
    abstract fun createSlotArray(): Array<S?>

    fun allocateSlot(): S {
        // Actually create slot under lock
        val subscriptionCount: SubscriptionCounter?
        val slot = synchronized(this) {
            // Allocate a slot
            var curSlots = slots
            if (curSlots == null) {
                curSlots = createSlotArray()
                slots = curSlots
            } else if (nSubscriptions >= curSlots.size) {
                // When every slot is taken the array doubles, for example 4 to 8, and the new
                // positions start as null.
                slots = curSlots.copyOf(2 * curSlots.size)
                curSlots = slots!!
            }
            var index = nextIndex // search starting from the oracle's position
            var slot: S
            // The search wraps to index 0. It always ends because growth above guarantees fewer
            // subscriptions than slots.
            do {
                slot = curSlots[index] ?: createSlot().also { curSlots[index] = it }
                index++
                if (index >= curSlots.size) index = 0
            } while (!slot.allocateLocked(this)) // Take this one or continue search if it is not available
            nextIndex = index // move oracle to the next position
            // Update the number of allocated slots
            nSubscriptions++
            subscriptionCount = _subscriptionCount
            slot
        }
        // The counter is updated after the lock is released.
        subscriptionCount?.increment(1)
        return slot
    }

    @Suppress("UNCHECKED_CAST")
    fun freeSlot(slot: S) {
        // Release slot under lock
        val subscriptionCount: SubscriptionCounter?
        val emitters = synchronized(this) {
            // Update the number of subscribers
            val isEmpty = --nSubscriptions == 0
            subscriptionCount = _subscriptionCount
            if (isEmpty) nextIndex = 0 // reset search position to zero on empty
            (slot as AbstractSharedFlowSlot<Any>).freeLocked(this) // returns list of continuations to resume after we release the lock
        }
        // Outside of the lock register resume for all emitters
        for (emitter in emitters) emitter?.resumeWith(Result.success(Unit))
        // decrement the number of active collectors
        subscriptionCount?.increment(-1)
    }
}
