/*
 * Keeps a fixed-capacity stack of reusable objects: release pushes onto the top, and acquire pops
 * the most recently released object or returns null when the pool is empty.
 */
package unnamed

open class ObjectPool {
    @JvmField val pool: Array<Any?>
    @JvmField var poolSize = 0

    constructor() {
        this.pool = arrayOfNulls(256)
    }

    constructor(maxPoolSize: Int) {
        if (maxPoolSize <= 0) {
            throw IllegalArgumentException("The max pool size must be > 0")
        }
        this.pool = arrayOfNulls(maxPoolSize)
    }

    open fun acquire(): Any? {
        if (poolSize > 0) {
            val lastIndex = poolSize - 1
            val obj = pool[lastIndex] as Any
            pool[lastIndex] = null
            poolSize--
            return obj
        }
        return null
    }

    open fun release(instance: Poolable?) {
        // A full pool silently drops the instance, and duplicates are not checked here.
        if (poolSize < pool.size) {
            pool[poolSize] = instance
            poolSize++
        }
    }

    /**
     * Scans by identity first, so releasing the same object twice throws. A full pool returns
     * false instead of storing the instance.
     */
    open fun releaseIfAbsent(instance: Any): Boolean {
        for (i in 0 until poolSize) {
            if (pool[i] === instance) {
                throw IllegalStateException("Already in the pool!")
            }
        }
        if (poolSize < pool.size) {
            pool[poolSize] = instance
            poolSize++
            return true
        }
        return false
    }
}
