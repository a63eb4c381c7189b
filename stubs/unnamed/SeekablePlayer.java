// Compile-only stand-in for Guava's TypeVisitor (reflect/b.java) and media3's BasePlayer (PlayerControlListener.java) as those copies call them.
package unnamed;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;

public class SeekablePlayer {
    public SeekablePlayer() {
    }

    public SeekablePlayer(int kind) {
    }

    public void r(Type[] types) {
        throw new UnsupportedOperationException();
    }

    public void s(Class<?> type) {
        throw new UnsupportedOperationException();
    }

    public void t(GenericArrayType type) {
        throw new UnsupportedOperationException();
    }

    public void u(ParameterizedType type) {
        throw new UnsupportedOperationException();
    }

    public void v(TypeVariable<?> type) {
        throw new UnsupportedOperationException();
    }

    public void w(WildcardType type) {
        throw new UnsupportedOperationException();
    }

    /**
     * From here on every method throws UnsupportedOperationException, while media3's BasePlayer
     * answers whether a command is available and carries out each seek.
     */
    public boolean isCommandAvailable(int command) {
        throw new UnsupportedOperationException();
    }

    public void seekTo(int windowIndex, long positionMs, boolean isRepeatingCurrentItem) {
        throw new UnsupportedOperationException();
    }

    public void seekToPosition(int command, long positionMs) {
        throw new UnsupportedOperationException();
    }

    public void seekToNext() {
        throw new UnsupportedOperationException();
    }

    public void seekToPrevious() {
        throw new UnsupportedOperationException();
    }

    public void seekForward() {
        throw new UnsupportedOperationException();
    }

    public void seekBack() {
        throw new UnsupportedOperationException();
    }
}
