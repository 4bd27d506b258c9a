// Stand-in for the push messaging SDK's listener service base. The SDK starts it with an intent
// for each event; this stand-in reads the event from the intent's action and extras and calls the
// matching method: a received message (its parts as extras), a send error, a sent
// acknowledgement, or deleted messages.
package unnamed;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class PushMessageListenerService extends Service {
    public static final String ACTION_MESSAGE_RECEIVED = "unnamed.push.MESSAGE_RECEIVED";
    public static final String ACTION_SEND_ERROR = "unnamed.push.SEND_ERROR";
    public static final String ACTION_MESSAGE_SENT = "unnamed.push.MESSAGE_SENT";
    public static final String ACTION_DELETED_MESSAGES = "unnamed.push.DELETED_MESSAGES";
    public static final String EXTRA_MESSAGE_ID = "message_id";
    public static final String EXTRA_ERROR = "error";

    public abstract void onMessageReceived(String messageId, Bundle bundle);

    public abstract void onSendError(String messageId, String errorMessage);

    public abstract void onMessageSent(String messageId);

    public abstract void onDeletedMessages();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            final String messageId = intent.getStringExtra(EXTRA_MESSAGE_ID);
            switch (intent.getAction()) {
                case ACTION_MESSAGE_RECEIVED:
                    final Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
                    extras.remove(EXTRA_MESSAGE_ID);
                    onMessageReceived(messageId, extras);
                    break;
                case ACTION_SEND_ERROR:
                    onSendError(messageId, intent.getStringExtra(EXTRA_ERROR));
                    break;
                case ACTION_MESSAGE_SENT:
                    onMessageSent(messageId);
                    break;
                case ACTION_DELETED_MESSAGES:
                    onDeletedMessages();
                    break;
                default:
                    break;
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
