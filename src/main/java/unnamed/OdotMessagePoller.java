package unnamed;

import android.content.Context;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OdotMessagePoller {

  /**
   * 10 seconds; also the backoff after a failed request.
   */
  public static long POLL_DELAY_MS = 10 * 1000;

  /**
   * A full batch of 100 marks more messages as waiting and triggers another pass right away.
   */
  public static int BATCH_SIZE = 100;

  static String TAG = OdotLog.tagFor(OdotMessagePoller.class);


  /**
   * Contains the application's {@link Context}.
   */
  final Context context;

  /**
   * Used to read and write messages from storage.
   */
  final OdotMessageStore messageDao;

  /**
   * Retrieves the MAP account
   */
  final MapAuthClient accountManager;

  /**
   * Indicates server type, offline or online
   */
  final int mode;

  /**
   * Flag indicating that there's another processMesages loop to be run
   * ASAP.
   */
  boolean hasMoreMessages;

  /**
   * Flag indicating that there's another processAnonymousMessages loop to be
   * run ASAP.
   */
  boolean hasMoreAnonymousMessages;

  /**
   * The amount of time to wait before the next run of processMessages.
   */
  long nextDelayMs;

  /**
   * The amount of time to wait before the next run of
   * processAnonymousMessages.
   */
  long nextAnonymousDelayMs;

  private OdotMessagePoller(final Context context,
      final OdotMessageStore messageDao, final int mode,
      final MapAuthClient accountManager) {
    if (context == null) {
      throw new IllegalArgumentException("context is null");
    }

    if (messageDao == null) {
      throw new IllegalArgumentException("odotClientDAO is null");
    }

    if (mode == 0) {
      throw new IllegalArgumentException("mode is null");
    }

    this.context = context;
    this.messageDao = messageDao;
    this.mode = mode;
    this.hasMoreMessages = false;
    this.hasMoreAnonymousMessages = false;
    this.nextDelayMs = POLL_DELAY_MS;
    this.nextAnonymousDelayMs = POLL_DELAY_MS;
    this.accountManager = accountManager;
  }

  /**
   * Call when something went wrong with server, schedule to try again after a period of time
   */
  final int onRequestFailed(MessageResponseHandler handler) {
    // Pushes the failed batch back by POLL_DELAY_MS and stops the current loop; the anonymous flag
    // is left as it is.
    handler.backOffMessages(POLL_DELAY_MS);
    this.hasMoreMessages = false;
    return 0;
  }

  public static OdotMessagePoller create(final Context context,
      final OdotMessageStore dao, final int type) {
    final MapAuthClient authClient = new MapAuthClient(context);
    return new OdotMessagePoller(context, dao, type, authClient);
  }

  /**
   * Returns only the IDs that the request accepted; rejected messages are logged and left in
   * storage.
   */
  final Set<String> collectMessages(PostMessagesRequest request, boolean isAnonymous) {
    List<OdotMessage> messageList = isAnonymous ? messageDao.getAnonymous(BATCH_SIZE) :
        messageDao.getNonAnonymous(BATCH_SIZE);
    Set<String> idSet = new HashSet<String>();

    for (OdotMessage event : messageList) {
      Message message = event.toMessage();
      OdotLog.debug(TAG, "Adding message with ID [" + message.messageId + "] to the request");
      boolean added = request.addMessage(message);
      if (added) {
        idSet.add(message.messageId);
      } else {
        OdotLog.error(TAG, "addMessagesToRequest failed - " + event);
      }
    }

    return idSet;
  }

  int processMessages() {
    PostMessagesRequest request = new PostMessagesRequest(mode);
    Set<String> idSet = collectMessages(request, false);

    OdotLog.debug(TAG, "processMessages - processing [" + idSet.size() + "] messages");

    if (idSet.isEmpty()) {
      this.hasMoreMessages = false;
      return 0;
    }

    MessageResponseHandler handler = new MessageResponseHandler(messageDao, idSet);
    if (request.isValid()) {
      WebRequest webRequest = request.getWebRequest();
      if (webRequest == null) {
        OdotLog.error(TAG, "processMessages - PostMessagesRequest indicated as valid" +
            " but returned null WebRequest object");
        return onRequestFailed(handler);
      }

      // processMessages is not in an anonymous flow
      WebRequestSender sender = new WebRequestSender(context, webRequest,
          new PostMessagesResponseParser(), handler,
          new AuthInfo(accountManager.getAccount(), AuthType.ADPAuthenticator), false);
      sender.execute();
      // Loops again only after a success with exactly BATCH_SIZE messages; a partial batch means
      // the store is drained.
      this.hasMoreMessages = (handler.successful && idSet.size() == BATCH_SIZE);
      // The next poll delay comes from the response handler, so the server can change it.
      this.nextDelayMs = handler.retryAfterMillis;

      OdotLog.debug(TAG, "processMessages - left over [" + idSet.size() + "] messages");
      return idSet.size();
    }

    OdotLog.error(TAG, "processMessages - PostMessagesRequest is invalid");
    return onRequestFailed(handler);
  }

  int processAnonymousMessages() {
    PostAnonymousMessagesRequest request = new PostAnonymousMessagesRequest(mode);
    Set<String> idSet = collectMessages(request, true);

    OdotLog.debug(TAG, "processAnonymousMessages - processing [" + idSet.size() + "] messages");

    if (idSet.isEmpty()) {
      this.hasMoreAnonymousMessages = false;
      return 0;
    }

    MessageResponseHandler handler = new MessageResponseHandler(messageDao, idSet);
    if (request.isValid()) {
      WebRequest webRequest = request.getWebRequest();
      if (webRequest == null) {
        OdotLog.error(TAG, "processAnonymousMessages - PostAnonymousMessagesRequest indicated as" +
            " valid but returned null WebRequest object");
        return onRequestFailed(handler);
      }

      // processAnonymousMessages is in an anonymous flow
      WebRequestSender sender = new WebRequestSender(context, webRequest,
          new PostMessagesResponseParser(), handler, null, true);
      // no authentication is applied since this is the anonymous flow.
      sender.execute();
      this.hasMoreAnonymousMessages = (handler.successful && idSet.size() == BATCH_SIZE);
      this.nextAnonymousDelayMs = handler.retryAfterMillis;

      OdotLog.debug(TAG, "processAnonymousMessages - left over [" + idSet.size() + "] messages");
      return idSet.size();
    }

    OdotLog.error(TAG, "processAnonymousMessages - PostAnonymousMessagesRequest is invalid");
    return onRequestFailed(handler);
  }

}
