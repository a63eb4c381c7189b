// Compile-only stand-in for the Unit result the copies in AbstractSharedFlow.kt and DistinctFlow.kt pass on.
package unnamed

object UnitValue {
    val INSTANCE: Result<Unit> get() = TODO()
}
