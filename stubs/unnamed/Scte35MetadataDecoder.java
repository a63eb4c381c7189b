// Compile-only stand-in for media3's SpliceInfoDecoder as the copy in MediaSupport.java creates it.
package unnamed;

public class Scte35MetadataDecoder extends FontProviderRegistry {
}
