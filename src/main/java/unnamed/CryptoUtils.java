/*
 * Thin wrappers over the Java crypto API: one decrypts a buffer in a single call with a key and
 * IV, the other computes a keyed MAC; every provider, key and padding error propagates to the
 * caller.
 */
package unnamed;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoUtils {
    public static byte[] decrypt(String keyAlgorithm, String transformation, byte[] key, byte[] iv, byte[] data)
        throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException,
        InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        Cipher cipher = Cipher.getInstance(transformation);
        SecretKeySpec keySpec = new SecretKeySpec(key, keyAlgorithm);
        // The transformation must name a mode that accepts an IvParameterSpec, such as CBC;
        // otherwise init rejects the parameters.
        cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));

        return cipher.doFinal(data);
    }

    public static byte[] computeMac(String algorithm, byte[] key, byte[] data) throws NoSuchAlgorithmException, InvalidKeyException {
        Mac mac = Mac.getInstance(algorithm);

        // The MAC algorithm name also serves as the key algorithm, e.g. HmacSHA256 for both.
        SecretKeySpec keySpec = new SecretKeySpec(key, algorithm);
        mac.init(keySpec);

        return mac.doFinal(data);
    }
};
