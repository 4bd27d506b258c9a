/*
 * Keeps a comma-separated account secret string in Preferences under "account_secret". On a miss
 * it fills that entry from a customer attribute read through PfmManager for the customer id that
 * MapAccountHelper reports. getSecrets reads the preference first, falls back to
 * fetchSecretFromMap, writes any value found back with saveSecret, and splits the result on
 * commas. hasSecrets only tests that list, and joinSecrets builds the same comma format that
 * getSecrets splits. getSecrets and clearSecrets are synchronized on the class, so a clear cannot
 * interleave with a read-and-fill.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

public final class AccountSecretManager
{
    /**
     * Joins with commas and no trailing separator, so [a, b, c] gives "a,b,c" and an empty list
     * gives an empty string; the initial capacity is only a size hint.
     */
    public static String joinSecrets(List<String> secrets)
    {
        StringBuilder sb = new StringBuilder(secrets.size() * 42);
        for (int i = 0; i < secrets.size(); i++)
        {
            sb.append(secrets.get(i));
            if (i < secrets.size() - 1) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    public static synchronized List<String> getSecrets(Context context)
    {
        String mAccountSecret = Preferences.getInstance(context).getString("account_secret", null);
        if (StringUtils2.isEmpty(mAccountSecret))
        {
            Log.i("AccountSecretManager", "Account secret not in Shared Preferences");
            mAccountSecret = fetchSecretFromMap(context);
            if (!StringUtils2.isEmpty(mAccountSecret))
            {
                Log.i("AccountSecretManager", "Account secret found in MAP");
                // Caching the fetched value means later calls are answered from Preferences
                // without the blocking remote read.
                saveSecret(context, mAccountSecret);
            }
            else
            {
                Log.e("AccountSecretManager", "Account secret not found in MAP");
            }
        }
        // Returns a new mutable list, but returns null rather than an empty list when no secret
        // exists, so callers must handle null.
        if (!StringUtils2.isEmpty(mAccountSecret)) {
            return new ArrayList(Arrays.asList(mAccountSecret.split(",")));
        }
        Log.e("AccountSecretManager", "Error retrieving account secrets from MAP");
        return null;
    }

    public static void saveSecret(Context context, String secret)
    {
        Preferences.getInstance(context).setString("account_secret", secret);
    }

    public static boolean hasSecrets(Context context)
    {
        return !CollectionUtils.isEmpty(getSecrets(context));
    }

    public static synchronized void clearSecrets(Context context)
    {
        Log.i("AccountSecretManager", "Clearing account secrets from secure storage.");
        Preferences.getInstance(context).remove(new String[] { "account_secret" });
    }

    private static String fetchSecretFromMap(Context context)
    {
        String mapAccountSecretKey = AttributeKeys.forPackage(context.getPackageName(), "kindle_lite_account_secret");
        String sdaMapHelperCustomerId = MapAccountHelper.newAuthClient(context).getCustomerId();
        // Without a customer id there is no attribute to read, so null goes back and getSecrets
        // logs the miss.
        if (StringUtils2.isEmpty(sdaMapHelperCustomerId))
        {
            return null;
        }
        PfmManager pfm = PfmManager.getInstance(context);
        ResultFuture<Bundle> attributeFuture = pfm.getAttribute(sdaMapHelperCustomerId, mapAccountSecretKey, null);
        Bundle result;
        try
        {
            // Blocks the calling thread until the attribute read completes, while getSecrets still
            // holds the class lock; any of the three failures is logged and becomes null.
            result = attributeFuture.getResult();
        }
        catch (AuthException | InterruptedException | ExecutionException e)
        {
            Log.e("AccountSecretManager", "Failed to get account secret from MAP", e);
            return null;
        }
        return PfmManager.readValue(result);
    }
}
