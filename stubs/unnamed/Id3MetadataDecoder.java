// Compile-only stand-in for media3's Id3Decoder as the copy in MediaSupport.java creates it.
package unnamed;

public class Id3MetadataDecoder extends FontProviderRegistry {
    public Id3MetadataDecoder(Object framePredicate) {
    }
}
