package unnamed;

/**
 * A KARAMEL_VOUCHER manifest entry: the book's decryption voucher, with no metadata.
 */
public final class PlainResource extends ManifestResource {
}
