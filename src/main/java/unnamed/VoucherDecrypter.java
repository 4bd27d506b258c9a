/*
 * Recognizes voucher protected book files by their leading bytes and refuses to decrypt them.
 * decrypt ignores all its arguments and always throws DecryptionException, so callers must treat
 * that exception as the outcome.
 */
package unnamed;

import java.io.File;
import java.util.List;

/**
 * Decryption of voucher protected book files. Opening such a book is a licence check that this
 * build cannot pass, so decryption always refuses; books delivered without a voucher are plain or
 * compressed files and open without it.
 */
public final class VoucherDecrypter {
    /**
     * The leading bytes of a voucher protected book file.
     */
    static final byte[] MAGIC = new byte[]{(byte) 0xEA, 'D', 'R', 'M', 'I', 'O', 'N', (byte) 0xEE};

    public final byte[] decrypt(File bookFile, File voucherFile, String deviceKey, List<String> secrets) throws DecryptionException {
        throw new DecryptionException("Decrypting voucher protected books is not supported");
    }
}
