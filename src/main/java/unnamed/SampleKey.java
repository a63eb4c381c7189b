/*
 * Immutable composite key over an object key, a tag, a MediaEntry and six numbers. equals and
 * hashCode cover all nine fields, so equal keys collide as hash map keys should.
 */
package unnamed;

import java.util.Arrays;

public final class SampleKey{
    public final Object key, tag;
    public final MediaEntry factory;
    public final int type, index, flags, count;
    public final long positionUs, durationUs;

    static {
        ErrorLog.toMaxRadixAll(0, 1, 2, 3, 4);
        RadixStrings.toMaxRadix(5);
        RadixStrings.toMaxRadix(6);
    }
    
    public SampleKey(Object key, int type,MediaEntry factory,
            Object tag,int index,long positionUs, long durationUs,int flags,int count){
        this.key = key;
        this.type = type;
        this.factory = factory;
        this.tag = tag;
        this.index = index;
        this.positionUs = positionUs;
        this.durationUs = durationUs;
        this.flags = flags;
        this.count = count;
    }
    
    @Override
    public final boolean equals(Object other){
        if (this == other)
            return true;
        // Requires exactly the same class; null gives false.
        if (!(other == null) && SampleKey.class == other.getClass()){
            final SampleKey y = (SampleKey) other;
            // The six primitive fields are compared first, and the three object fields last
            // through DeviceAdmin.areEqual.
            return this.type == y.type && this.index == y.index && this.positionUs == y.positionUs &&
                    this.durationUs == y.durationUs && this.flags == y.flags && this.count == y.count &&  DeviceAdmin.areEqual
                    (this.factory, y.factory) && DeviceAdmin.areEqual(this.key, y.key) && DeviceAdmin.areEqual(this.tag, y.tag);
        }
        else
            return false;
    }
    
    @Override
    public final int hashCode(){
        // Hashes the same nine fields that equals compares, so equal keys hash alike. type and
        // index are autoboxed, and the long fields hash as Long.
        return Arrays.hashCode(new Object[]{this.key, this.type, this.factory, this.tag, this.index,
                                                Long.valueOf(this.positionUs), Long.valueOf(this.durationUs),
                                                Integer.valueOf(this.flags), Integer.valueOf(this.count)});
    }
}
