package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.amazon.klite.R;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class TodoManager
{
    /**
     * Returns null on IOException; callers treat null and an empty list alike through
     * CollectionUtils.isEmpty.
     */
    static List<TodoItem> parseTodoItems(String todoResponse)
    {
        try
        {
            return TodoItemParser.parse(todoResponse).items;
        } catch (IOException e) {
            Log.e("TodoManager", "Unable to parse Todo response", e);
        }
        return null;
    }

    private static void acknowledgeItem(Context applicationContext, TodoItem item, String completeStatus)
    {
        // encodedAuthority takes the resource string as it stands, so that resource must already
        // be an encoded authority, not a full URL.
        Uri.Builder appendQueryParameter = new Uri.Builder()
            .scheme("https")
            .encodedAuthority(applicationContext.getString(R.string.todo_remove_url))
            .appendQueryParameter("type", item.type)
            .appendQueryParameter("action", item.action)
            .appendQueryParameter("key", item.key)
            .appendQueryParameter("complete_status", completeStatus);

        String url = appendQueryParameter.build().toString();
        HttpRequest request = new AuthenticatedGetRequest(item.type + " TODO Acknowledgment", url, null, applicationContext);
        request.execute(new HttpRequest.ResponseListener()
        {
            @Override
            public final void onRequestComplete(RequestResult aRequestResult)
            {
                if (aRequestResult.success)
                {
                    if (StringUtils2.areEqual(new String(aRequestResult.response.body, StandardCharsets.UTF_8), "success"))
                    {
                        Log.i("TodoManager", "Successfully acknowledged Todo item: " + item.type);
                        return;
                    }
                }
                Log.e("TodoManager", "Unable to acknowledge Todo item: " + item.type);
            }
        });
        // The listener is attached before NetworkManager.execute submits the request.
        NetworkManager.getInstance().execute(request);
    }

    public static void fetchTodos(final Context appContext, String reason, final Callback callback)
    {
        // Unregistered accounts send no request, but the callback still runs so the caller learns
        // the fetch ended.
        if (!MapAccountHelper.isRegistered(appContext))
        {
            if (callback != null) {
                callback.onComplete();
            }
            return;
        }
        // The count of 20 must match the 20 tested after the items are handled, which decides
        // whether to fetch another page.
        Uri.Builder builder = new Uri.Builder()
            .scheme("https")
            .encodedAuthority(appContext.getString(R.string.todo_get_url))
            .appendQueryParameter("count", "20")
            .appendQueryParameter("reason", reason);

        String url = builder.build().toString();
        HttpRequest request = new AuthenticatedGetRequest("TODO Download", url, null, appContext);
        request.execute(new HttpRequest.ResponseListener()
        {
            @Override
            public final void onRequestComplete(RequestResult response)
            {
                // On a failed request the callback is still called.
                if (!response.success)
                {
                    Log.e("TodoManager", "Todo Request failed.", response.exception);
                    if (callback != null) {
                        callback.onComplete();
                    }
                    return;
                }
                // The body is decoded as UTF-8 before parsing.
                List<TodoItem> items = TodoManager.parseTodoItems(new String(response.response.body, StandardCharsets.UTF_8));
                if (CollectionUtils.isEmpty(items))
                {
                    Log.i("TodoManager", "Todo list is empty");
                    if (callback != null) {
                        callback.onComplete();
                    }
                    return;
                }
                for (TodoItem aTodo : items)
                {
                    /*
                NAMS - deregister through SyncDisabler
                ACSR - store the account secrets locally and in MAP
                EBOK, EBSP - update the library entry for the item's key
                     */
                    switch (aTodo.type)
                    {
                        case "NAMS":
                            // Deregistration runs through AppUtils.post rather than inside this
                            // callback, and the NAMS item is not acknowledged.
                            AppUtils.post(new SyncDisabler(appContext));
                            break;
                        case "ACSR": {
                            TodoItem acknowledgeTodo = null;
                            String accountSecret = aTodo.value;
                            // An empty or missing value skips storage and leads to a FAILED
                            // acknowledgment.
                            if (!StringUtils2.isEmpty(accountSecret))

                            {
                                // Existing secrets are cleared first, so the server's list
                                // replaces the old one instead of merging with it.
                                AccountSecretManager.clearSecrets(appContext);
                                List<String> accountSecrets = new ArrayList();
                                // Duplicates are dropped while first order is kept; "a,b,a" is
                                // stored as "a,b".
                                for (String s : accountSecret.split(","))
                                {
                                    if (accountSecrets.contains(s))
                                    {
                                        Log.e("AccountSecretManager", "We tried to add the same secret twice.  This isn't the end of the world.");
                                    }
                                    else
                                    {
                                        accountSecrets.add(s);
                                    }
                                }
                                String serversAccountSecret = AccountSecretManager.joinSecrets(accountSecrets);

                                // The local copy is written before the remote one, so getSecrets
                                // sees the new secrets even if the attribute-store write later
                                // fails.
                                AccountSecretManager.saveSecret(appContext, serversAccountSecret);

                                String mapKey = AttributeKeys.forPackage(appContext.getPackageName(), "kindle_lite_account_secret");
                                String sdaMapHelperCustomerId = MapAccountHelper.newAuthClient(appContext).getCustomerId();
                                // Without a customer id only the local copy is written, yet the
                                // item is still acknowledged as COMPLETED.
                                if (!StringUtils2.isEmpty(sdaMapHelperCustomerId))
                                {
                                    PfmManager pfm = PfmManager.getInstance(appContext);
                                    SecretStoreCallback storeCallback = new SecretStoreCallback();
                                    // The timer spans only the argument check; its result goes
                                    // with storeCallback to TimedCallback.wrap for the
                                    // asynchronous setAttribute.
                                    MetricsTimer timer = MetricsTimer.start("CustomerAttributeStore:setAttribute");
                                    PfmManager.validateArguments(sdaMapHelperCustomerId, mapKey);
                                    TimerResult timerResult = timer.stop();
                                    pfm.attributeStore().setAttribute(sdaMapHelperCustomerId, mapKey, serversAccountSecret, TimedCallback.wrap(timerResult, storeCallback));
                                }
                                acknowledgeTodo = aTodo;
                            }

                            acknowledgeItem(appContext, aTodo, acknowledgeTodo != null ? "COMPLETED" : "FAILED");
                            break;
                        }
                        case "EBSP":
                        case "EBOK":
                        {
                            LibraryDatabase db = LibraryDatabase.getInstance(appContext);
                            String key = aTodo.key;
                            // contentOnly, true for EBSP, applies to the annotation and
                            // removed-from-device updates but not to position updates.
                            boolean contentOnly = aTodo.type.equals("EBSP");
                            switch (aTodo.action)
                            {
                                case "UPD_ANOT":
                                    db.setUpdateAnnotations(key, contentOnly, true);
                                    break;
                                case "UPD_LPRD":
                                    db.setUpdatePositionFromWhispersync(key, true);
                                    break;
                                // GET clears the removed flag for the key and sends a
                                // LibrarySyncServiceBroadcast with SomeBooksUpdated set through
                                // LocalBroadcastManager, which reaches only receivers in this app
                                // process.
                                case "GET":
                                    db.setRemovedFromDevice(key, contentOnly, false);
                                    Intent broadcast = new Intent("LibrarySyncServiceBroadcast");
                                    broadcast.putExtra("SomeBooksUpdated", true);
                                    LocalBroadcastManager.getInstance(appContext).sendBroadcast(broadcast);
                                    break;
                            }
                            // An action other than the three listed changes nothing but is still
                            // acknowledged as COMPLETED.
                            acknowledgeItem(appContext, aTodo, "COMPLETED");
                            break;
                        }
                        default:
                            acknowledgeItem(appContext, aTodo, "UNRECOGNIZED");
                            break;
                    }
                }

                if (!CollectionUtils.isEmpty(items))
                {
                    // A page of exactly 20 means more items may wait, so fetchTodos recurses with
                    // the same reason and callback; a shorter page ends paging and runs the
                    // callback.
                    if (items.size() != 20) {
                        if (callback != null) {
                            callback.onComplete();
                        }
                    }
                    else
                    {
                        TodoManager.fetchTodos(appContext, reason, callback);
                    }
                }
                else if (callback != null) {
                    callback.onComplete();
                }
            }
        });
        NetworkManager.getInstance().execute(request);
    }

    /**
     * Called when a fetch chain ends, whether by a short page, an empty list, a failed request or
     * an unregistered account.
     */
    public static abstract interface Callback
    {
        public abstract void onComplete();
    }
}
