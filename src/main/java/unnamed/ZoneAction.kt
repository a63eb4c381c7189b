/*
 * Declared as a fun interface, so an action can be a lambda as well as a class such as
 * PlaybackErrorAction.
 */
package unnamed

/** An action PlaybackZone.runOnce() runs at most once per flag. */
fun interface ZoneAction {
    fun invoke()
}
