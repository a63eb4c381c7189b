// Compile-only stand-in for SequenceSource under its obfuscated name Bd, with the fields b and c as GeneratorIterator.kt reads them.
package unnamed

typealias Bd = SequenceSource

val Bd.b: Any? get() = TODO()

val Bd.c: Any? get() = TODO()
