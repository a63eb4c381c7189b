// Compile-only stand-in for media3's MetadataDecoderFactory as the copy in MediaSupport.java implements it.
package unnamed;

public interface MetadataDecoderSource {
}
