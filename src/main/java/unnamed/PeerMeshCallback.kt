package unnamed

/** Supplies a value each time the peer mesh or the clock-sync server asks for it. */
typealias PeerMeshCallback = () -> Any?
