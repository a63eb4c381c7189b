/*
 * Int helpers that move values between int arrays, lists and longs; a and e pair up, since e
 * copies straight out of the array-backed list that a creates.
 */
package com.google.common.primitives;

import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import unnamed.Ints$IntArrayAsList;
import unnamed.Bm;
import unnamed.DeviceAdmin;

public abstract class a {
    public static List a(int... iArr) {
        if (iArr.length == 0) {
            return Collections.EMPTY_LIST;
        }
        return new Ints$IntArrayAsList(0, iArr.length, iArr);
    }

    public static int b(long j) {
        int i = (int) j;
        // Narrowing is checked by widening back: 2^31 becomes −2^31, which no longer equals the
        // input, so the argument check fails.
        DeviceAdmin.checkArgument(((long) i) == j, "Out of range: %s", j);
        return i;
    }

    public static int c(int i, int i2) {
        // Clamps i into [i2, 1073741823], so c(5, 16) gives 16; an i2 above the upper bound is
        // rejected.
        if (i2 <= 1073741823) {
            return Math.min(Math.max(i, i2), 1073741823);
        }
        throw new IllegalArgumentException(Bm.I("min (%s) must be less than or equal to max (%s)", Integer.valueOf(i2), (Integer) 1073741823));
    }

    public static int d(long j) {
        if (j > 2147483647L) {
            return Integer.MAX_VALUE;
        }
        if (j < -2147483648L) {
            return Integer.MIN_VALUE;
        }
        return (int) j;
    }

    public static int[] e(AbstractCollection abstractCollection) {
        if (abstractCollection instanceof Ints$IntArrayAsList) {
            Ints$IntArrayAsList ints$IntArrayAsList = (Ints$IntArrayAsList) abstractCollection;
            return Arrays.copyOfRange(ints$IntArrayAsList.array, ints$IntArrayAsList.start, ints$IntArrayAsList.end);
        }
        Object[] array = abstractCollection.toArray();
        int length = array.length;
        int[] iArr = new int[length];
        for (int i = 0; i < length; i++) {
            Object obj = array[i];
            // getClass throws on a null element before unboxing, and each element must be a
            // Number.
            obj.getClass();
            iArr[i] = ((Number) obj).intValue();
        }
        return iArr;
    }
}
