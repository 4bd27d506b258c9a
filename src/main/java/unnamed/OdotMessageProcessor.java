package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

/**
 * Installs a processor to batch and post messages to the ODOT server.  The processor
 * runs periodically to read stored messages and attempt to post them to the
 * ODOT server.  The calling client is also responsible for providing a Context
 * and a storage location for the SQLite database.
 *
 * Additionally, the client is responsible for providing a mode value, either
 * {@link Mode#TYPE_ONLINE} or {@link Mode#TYPE_OFFLINE}.
 *
 * The caller is required to keep an instance of the OdotMessageProcessor for
 * it to be effective. Use {@link #create(Context, String, int)} to configure
 * the processor and get an instance.
 */
public class OdotMessageProcessor {
  /**
   * Log tag built from the class.
   */
  private static final String TAG = OdotLog.tagFor(OdotMessageProcessor.class);

  /**
   * Defines the method for transport that should be used to deliver the
   * message to the ODOT server.
   *
   */
  public static enum Transport {
    /** The message should be delivered over wifi. */
    WIFI,
    /** The message should be delivered over the WAN. */
    WAN;
  }

  /**
   * Defines the modes where OdotMessageProcessor can be used.
   */
  public static final class Mode {
    public static final int TYPE_ONLINE = 1;

    public static final int TYPE_OFFLINE = 2;

    // all valid types
    private static final int[] TYPES = {TYPE_ONLINE, TYPE_OFFLINE};

    /**
     * Only holds constants.
     */
    protected Mode() {}
  }

  /**
   * Maximum payload size allowed, in bytes.
   */
  public static final int MAX_PAYLOAD_SIZE = 6 * 1024;

  /**
   * Contains the application's {@link Context}.
   */
  private final Context context;

  /**
   * Used to read and write messages from storage.
   */
  private final OdotMessageStore messageDao;

  /**
   * Provides the registered MAP account the messages are signed for.
   */
  private final MapAuthClient accountProvider;

  /**
   * Computes checksum and generates UUID for each ODOT message
   */
  private final CorpusBuilder idGenerator;

  /**
   * Signs messages for authenticity to be validated on backend
   */
  private final MessageSigner signer;

  /**
   * Private constructor to ensure that the processor is set up correctly.
   *
   * @param context - the Context object belonging to the parent application
   * @param type - the mode type, must be supplied
   * @param messageStore - the data access object for reading and writing events to
   * storage
   * @param accountProvider - provides the registered account
   * @param poller - posts stored messages periodically
   * @param purger - purges stored messages periodically
   */
  private OdotMessageProcessor(final Context context, final int type,
      final SqliteOdotMessageStore messageStore, final MapAuthClient accountProvider,
      final CorpusBuilder idGenerator, final OdotMessagePoller poller, final OdotMessagePurger purger,
      final MessageSigner signer) {
    if (context == null) {
      throw new IllegalArgumentException("context is null");
    }

    // 0 is treated as no mode; other values are not checked against TYPES here.
    if (type == 0) {
      throw new IllegalArgumentException("mode is null");
    }

    this.context = context;
    this.messageDao = messageStore;
    this.accountProvider = accountProvider;
    this.idGenerator = idGenerator;
    this.signer = signer;

    // Three background threads are started: signed-in polling, anonymous polling and purging. They
    // reschedule themselves for as long as the process lives.
    HandlerThread thread = new HandlerThread("OdotMessageProcessor", Process.THREAD_PRIORITY_BACKGROUND);
    thread.start();
    Handler handler = new Handler(thread.getLooper());
    // The first poll runs after POLL_DELAY_MS; later polls use the delay the server last returned.
    handler.postDelayed(new MessagePollRunnable(poller, handler), OdotMessagePoller.POLL_DELAY_MS);

    HandlerThread anonymousShutdown = new HandlerThread("AnonymousOdotMessageProcessor",
        Process.THREAD_PRIORITY_BACKGROUND);
    anonymousShutdown.start();
    Handler anonymousHandler = new Handler(anonymousShutdown.getLooper());
    anonymousHandler.postDelayed(new AnonymousMessagePollRunnable(poller, anonymousHandler),
        OdotMessagePoller.POLL_DELAY_MS);

    HandlerThread shutdown = new HandlerThread("OdotMessagePurger", Process.THREAD_PRIORITY_BACKGROUND);
    shutdown.start();
    Handler handlerShutdown = new Handler(shutdown.getLooper());
    // The first purge, and each later one, runs after PURGE_AGE_MS.
    handlerShutdown.postDelayed(new MessagePurgeRunnable(purger, handlerShutdown), OdotMessagePurger.PURGE_AGE_MS);
  }

  /**
   * Create an instance of the processor, with the requirements to begin polling for messages.
   *
   * @param context - the parent application's Context object, must be supplied
   * @param name - the name for the location of the database, must be supplied
   * @param type - the type of server the processor is connecting to, must be
   * supplied
   * @return - an instance of the message processor
   */
  public static OdotMessageProcessor create(final Context context, final String name,
      final int type) {
    SqliteOdotMessageStore messageStore = SqliteOdotMessageStore.create(context, name);
    OdotMessagePoller poller = OdotMessagePoller.create(context, messageStore, type);
    OdotMessagePurger purger = OdotMessagePurger.create(messageStore);

    MessageSigner signer = AdpSigner.getInstance(context);
    return new OdotMessageProcessor(context, type, messageStore, new MapAuthClient(
        context), new CorpusBuilder(), poller, purger, signer);
  }

  private String enqueueMessage(String topic, byte[] payload, Transport transport,
      String account) throws MessageException {
    // Signing and storage may block, so enqueue is refused on the main thread.
    if (Looper.getMainLooper() == Looper.myLooper()) {
      throw new IllegalArgumentException("Cannot call enqueue on the main thread");
    }

    if (topic == null) {
      throw new IllegalArgumentException("topic is null");
    }

    if (payload == null) {
      throw new IllegalArgumentException("payload is null");
    }

    if (transport == null) {
      throw new IllegalArgumentException("transport is null");
    }

    if (payload.length > MAX_PAYLOAD_SIZE) {
      throw new IllegalArgumentException("payload exceeds MAX_PAYLOAD_SIZE: " + payload.length);
    }

    // A blank account throws MessageException, while the other bad arguments throw
    // IllegalArgumentException.
    if(ObjectUtils.isBlank(account)) {
      throw new MessageException("account is null or empty");
    }

    String messageId = CorpusBuilder.generateUuid();

    MessageStatus status = MessageStatus.NOT_PROCESSED;

    // The sequence number is the wall-clock time, so two messages in the same millisecond get the
    // same number.
    long sequenceNumber = System.currentTimeMillis();
    long crc = CorpusBuilder.computeCrc(topic, payload);

    Bundle signedMessageBundle;
    try {
      // Any signer failure, including an interrupt, is wrapped as MessageException.
      signedMessageBundle = signer.signMessage(messageId, topic, payload, crc, account);
    } catch (Exception e) {
      OdotLog.error(TAG, e.getMessage(), e);
      throw new MessageException("Error generating message signature:" + e.getMessage(), e);
    }

    // A null header fails the enqueue; a null signature token is stored as is.
    String signatureHeader = signer.getSignatureHeader(signedMessageBundle);
    if (signatureHeader == null) {
      OdotLog.error(TAG, "Message signer generated null signature");
      throw new MessageException("Error generating message signature");
    }

    String signatureToken = signer.getSignature(signedMessageBundle);

    OdotMessageImpl odotMessage = new OdotMessageImpl(messageId, payload, topic,
            status, sequenceNumber, crc, signatureHeader, signatureToken, transport.name());

    if (!messageDao.insert(odotMessage)) {
      throw new MessageException("Error inserting message");
    }

    if (OdotLog.isLoggable(Log.DEBUG)) {
      OdotLog.debug(TAG, String.format("Inserted message with ID [%s]", messageId));
    }

    return messageId;
  }

  /**
   * Creates a message and persists it to storage for shipping to the odot server.
   * This does not immediately ship the message; stored messages are posted by the
   * periodic poller.
   *
   * This method should not be called on the UI thread.
   *
   * @param topic the topic for this message to be routed to, required
   * @param payload the content of the message as a byte[], required
   * @param transport - indicates if the transport for the message should
   * be wifi or the WAN
   * @return the UUID of the message
   */
  public final String enqueue(String topic, byte[] payload, Transport transport) throws MessageException{
    // Called on every enqueue; no account throws before any checks or signing.
    String app = accountProvider.getAccount();
    if (app == null) {
      throw new MessageException("MAP did not return a registered account");
    }
    return enqueueMessage(topic, payload, transport, app);
  }
}
