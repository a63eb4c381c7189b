// Compile-only stand-in for media3's EventMessageDecoder as the copy in MediaSupport.java creates it.
package unnamed;

public class EmsgMetadataDecoder extends FontProviderRegistry {
}
