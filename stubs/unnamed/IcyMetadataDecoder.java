// Compile-only stand-in for media3's IcyDecoder as the copy in MediaSupport.java creates it.
package unnamed;

public class IcyMetadataDecoder extends FontProviderRegistry {
}
