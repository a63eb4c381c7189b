// Compile-only stand-in for media3's AppInfoTableDecoder as the copy in MediaSupport.java creates it.
package unnamed;

public class AitMetadataDecoder extends FontProviderRegistry {
}
