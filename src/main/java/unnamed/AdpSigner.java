package unnamed;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

/**
 * Implementation of {@link MessageSigner} that uses MAP to create the message signature.
 */
class AdpSigner implements MessageSigner {
  /**
   * Log tag is the fully qualified class name with the client prefix, as built by OdotLog.tagFor.
   */
  private static final String tag = OdotLog.tagFor(AdpSigner.class);

  /**
   * Shared singleton; set once under the class lock in getInstance and never replaced, so later
   * contexts are ignored.
   */
  private static MessageSigner instance;

  /**
   * The key for fetching the adp token from the bundle.
   */
  private static final String ADP_SIGNATURE_TOKEN_KEY = "adp_token";

  /**
   * The key for fetching the adp signature from the bundle.
   */
  private static final String ADP_SIGNATURE_KEY = "adp_signature";

  /**
   * A one-byte array, not a zero-length one; this is the message sent for the first,
   * token-fetching request.
   */
  private static final byte[] emptyBytes = new byte[1];
  private final Context context;
  private final CorpusBuilder corpusBuilder;

  private AdpSigner(Context context, CorpusBuilder corpusBuilder) {
    this.context = context;

    this.corpusBuilder = corpusBuilder;
  }

  /**
   * Returns the default instance.
   */
  static synchronized MessageSigner getInstance(Context context) {
    if (AdpSigner.instance == null) {
      AdpSigner.instance = new AdpSigner(context, new CorpusBuilder());
    }
    return AdpSigner.instance;
  }

  /**
   * Synchronously blocks to get a bundle from the request sender, or rethrows the failure after
   * logging it.
   *
   * @param message to send
   * @param requestSender requesting sender
   * @return bundle result
   * @throws AuthException if the request failed
   * @throws InterruptedException if the wait was interrupted
   * @throws ExecutionException if the request could not be executed
   */
  private static Bundle awaitBundle(byte[] message, RequestSender requestSender)
      throws AuthException, InterruptedException, ExecutionException {
    ResultFuture<Bundle> result = requestSender.sendRequest(message, new Bundle());
    try {
      return result.getResult();
    } catch (AuthException e1) {
      // The error bundle fields are read only for logging; the original exception is rethrown
      // unchanged.
      int errorCode = e1.getErrorBundle().getInt("error_code_key");
      String errorMessage = e1.getErrorBundle().getString("error_message_key");
      OdotLog.error(tag, "Exception when trying to generate signature via MAP: ", e1);
      OdotLog.error(tag, "Error code: " + errorCode + ", " + "Error message: " + errorMessage);
      throw e1;
    } catch (InterruptedException e2) {
      OdotLog.error(tag, "Exception when trying to generate signature via MAP: ", e2);
      throw e2;
    } catch (ExecutionException e3) {
      OdotLog.error(tag, "Exception when trying to generate signature via MAP", e3);
      throw e3;
    }
  }

  @Override
  public final Bundle signMessage(String messageId, String topic, byte[] payload, long crc,
      String deviceName) throws MessageException, IOException, AuthException, InterruptedException,
      ExecutionException {

    AuthenticatorBuilder authBuilder = new AuthenticatorBuilder(context, deviceName);
    RequestSender requestSender =
        (RequestSender) authBuilder.getAuthenticator(AuthenticatorType.ADPAuthenticator);

    // First round trip fetches the token that must be folded into the corpus before the real
    // signature can be requested.
    Bundle bundle = awaitBundle(AdpSigner.emptyBytes, requestSender);

    String adpToken = bundle.getString(ADP_SIGNATURE_TOKEN_KEY);
    // A blank token would give a corpus that ends in nothing, so signing stops here.
    if (ObjectUtils.isBlank(adpToken)) {
      throw new MessageException("ADP token is null or empty");
    }

    byte[] corpus;
    try {
      corpus = corpusBuilder.buildCorpus(messageId, topic, payload, crc, adpToken);
    } catch (IOException e) {
      OdotLog.error(tag, "Corpus generation failed!", e);
      throw e;
    }

    // sign the corpus
    bundle = awaitBundle(corpus, requestSender);

    // The second response carries the token the signature was made with; it must match the one put
    // into the corpus.
    String newToken = bundle.getString(ADP_SIGNATURE_TOKEN_KEY);

    // A token rotated between the two requests would make the signature cover a stale token, so
    // the message is rejected rather than sent.
    if (!ObjectUtils.equal(adpToken, newToken)) {
      throw new MessageException("ADP token changed while signing message");
    }

    return bundle;
  }

  @Override
  public final String getSignature(Bundle signature) {
    // Returns the token value, not the signature, despite the method name; the header method
    // returns the signature.
    return signature.getString(ADP_SIGNATURE_TOKEN_KEY);
  }

  @Override
  public final String getSignatureHeader(Bundle signature) {
    return signature.getString(ADP_SIGNATURE_KEY);
  }
}
