/*
 * Signs a message's id, topic, payload and checksum for an account; the signature and its header
 * are then read from the returned Bundle.
 */
package unnamed;

import android.os.Bundle;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

interface MessageSigner {

  Bundle signMessage(String messageId, String topic, byte[] payload, long crc, String account)
      throws MessageException, IOException, AuthException, InterruptedException,
      ExecutionException;

  String getSignature(Bundle bundle);

  String getSignatureHeader(Bundle bundle);
}
