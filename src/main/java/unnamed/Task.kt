package unnamed

/** A deferred action or query that callers run with invoke(). */
interface Task : () -> Any?
