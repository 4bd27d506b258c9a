/*
 * Serves token and cookie requests for accounts as a process-wide singleton, answering each
 * request through a future-backed callback. Each public request method wraps the caller's callback
 * in a ResponseCallback, returns it at once, and does the real work on a shared background
 * executor. That work starts with a version check. It then either asks a new TokenFetcher for a
 * token, or resolves cookies from the CookieFetcher cache and contacts the server only when the
 * cache cannot answer. The cookie paths read a per-account, per-domain invalidation flag from a
 * "token_storage" key-value store, save fresh server cookies, and clear the flag after a
 * successful fetch.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;

/**
 * Implements BundleRequestApi, so every request method returns a Future<Bundle>; success and
 * AuthException failures both arrive through that future and the wrapped callback.
 */
public class MapCookieManager implements BundleRequestApi {

    /**
     * Shared instance; it is replaced whenever initialize runs, so callers holding an older
     * reference keep using the old stores.
     */
    private static MapCookieManager instance;

    /**
     * Log tag used by the token and typed request paths; the cookie paths log under
     * "MAPCookieManager" instead.
     */
    static final String TAG = "wm";

    /**
     * The collaborators below are built once in the constructor and shared by every request,
     * including concurrent background tasks.
     */
    final MapVersionSource startupChecker;
    final RegistrationStore cookieCache;
    final RegistrationCheckThrottle cacheManager;
    final CookieFetcher cookieManager;
    final AppContext accountStore;
    final AuthTypes sessionStore;
    final TokenStorage tokenStore;
    private volatile boolean closed;
    /**
     * Tracks token requests by a "directedId#tokenKey" key; see executeRequest.
     */
    private final CallbackRegistry pendingRequests;
    /**
     * Every request body runs on this executor, never on the caller's thread.
     */
    private final Executor executor;

    /**
     * Synchronized so two first callers cannot both build an instance here. A new instance is also
     * built when ProcessState.isStale() reports true, which replaces the existing one.
     */
    public static synchronized MapCookieManager getInstance(final Context context) {
        if (instance == null || ProcessState.isStale()) {
            initialize(context);
        }

        return instance;
    }

    /**
     * Uses the application context, so the singleton does not keep a shorter-lived Context such as
     * an Activity reachable. This method is not synchronized, so it can race with getInstance if
     * called directly.
     */
    public static void initialize(final Context context) {
        instance = new MapCookieManager(context.getApplicationContext());
    }

    /**
     * Order matters: accountStore is created first because CookieStorage, RegistrationStore and
     * RegistrationCheckThrottle all take it. The throttle also receives the same RegistrationStore
     * that is kept in cookieCache.
     */
    private MapCookieManager(Context context) {
        accountStore = AppContext.getInstance(context);
        final CookieStorage cookieStore = new CookieStorage(accountStore);
        final RegistrationStore cookieCache = new RegistrationStore(accountStore, cookieStore);
        this.cookieCache = cookieCache;
        this.sessionStore = new AuthTypes(context);
        this.tokenStore = new TokenStorage(context);
        this.cookieManager = new CookieFetcher(context);
        this.pendingRequests = new CallbackRegistry();
        this.cacheManager = new RegistrationCheckThrottle(accountStore, cookieCache);
        this.executor = BackgroundExecutor.EXECUTOR;
        this.startupChecker = new MapVersionSource(context);
    }

    /**
     * Fetches a token for one account and key. The inputs are checked synchronously, then the
     * server fetch runs on the executor.
     */
    @Override
    public final Future<Bundle> executeRequest(final String directedId, final String tokenKey, final Bundle options, final BundleCallback callback, final ServiceRequest request) {
        Logger.validateTag(TAG);

        // This same response object is returned on every path, including the input errors below,
        // which complete it before it is returned.
        final ResponseCallback response = new ResponseCallback(callback);

        closed = false;

        if (closed) {
            return response;
        }


        // TextUtils.isEmpty treats both null and "" as empty. Such input is rejected with
        // INVALID_INPUT and code 8 without touching the executor.
        if (TextUtils.isEmpty(directedId)) {
            Logger.error(TAG, "Directed Id used in getToken is null or empty");
            ResponseHelper.reject(response, ErrorInfo.Code.INVALID_INPUT, "Directed Id used in getToken is null or empty",
                    8, "Directed Id used in getToken is null or empty");
            return response;
        }

        if (TextUtils.isEmpty(tokenKey)) {
            Logger.error(TAG, "Token key used in getToken is null or empty.");
            ResponseHelper.reject(response, ErrorInfo.Code.INVALID_INPUT, "Token key used in getToken is null or empty.",
                    8, "Token key used in getToken is null or empty.");
            return response;
        }

        // Builds the registry key from both inputs; for example, directedId "acct1" and tokenKey
        // "tk" give "acct1#tk". Locale.ENGLISH keeps the format independent of the device locale.
        final BundleCallback pendingCallback = this.pendingRequests.registerCallback(String.format(Locale.ENGLISH, "%s#%s",
                directedId, tokenKey), response);

        // When the registry returns null, this call starts no background fetch of its own and only
        // hands back its response.
        if (pendingCallback == null) {
            Logger.validateTag(TAG);
            return response;
        }

        // The outcome goes to pendingCallback, the callback the registry returned, rather than
        // directly to response.
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    MapCookieManager.this.startupChecker.checkVersion();
                    // A fresh TokenFetcher is built for each request over the shared token,
                    // auth-type and account stores.
                    final TokenFetcher token_manager =
                            new TokenFetcher(CookieManagerDataStores.getTokenStorage(MapCookieManager.this.tokenStore),
                                    CookieManagerDataStores.getAuthTypes(MapCookieManager.this.sessionStore),
                                    MapCookieManager.this.accountStore);
                    final Bundle token = token_manager.fetchFromServer(directedId, tokenKey, options, request);
                    Logger.validateTag(MapCookieManager.TAG);
                    pendingCallback.onSuccess(token);
                } catch (AuthException ex) {
                    // AuthException is the only failure caught. It is turned into an error Bundle
                    // so the future completes instead of hanging.
                    pendingCallback.onError(ex.toBundle());
                }
            }
        });

        return response;
    }

    /**
     * Fetches merged account and actor cookies. This method does no input checks of its own;
     * retrieveActorCustomerCookies rejects an empty directedId on the executor thread.
     */
    @Override
    public final Future<Bundle> executeTypedRequest(final String directedId, final String actorId, final String domain, final Bundle options, final BundleCallback callback, final ServiceRequest request) {
        Logger.validateTag(MapCookieManager.TAG);
        final ResponseCallback response = new ResponseCallback(callback);

        closed = false;

        if (closed) {
            return response;
        }

        // Unlike executeRequest, no request registry is used here, so identical concurrent calls
        // each run their own fetch.
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bundle actorCustomerCookies = MapCookieManager.this.retrieveActorCustomerCookies(directedId, actorId, domain, options, request);
                    response.onSuccess(actorCustomerCookies);
                } catch (AuthException ex) {
                    response.onError(ex.toBundle());
                }

            }
        });

        return response;
    }

    /**
     * Returns cookies for an account, or for a domain alone when directedId is empty. The cache is
     * preferred and the server is used as a fallback.
     */
    @Override
    public final Future<Bundle> executeAsyncRequest(final String directedId, final String domain, final Bundle options, final BundleCallback callback, final ServiceRequest request) {
        Logger.validateTag(MapCookieManager.TAG);
        final ResponseCallback response = new ResponseCallback(callback);

        closed = false;

        if (closed) {
            return response;
        }

        // A missing options Bundle becomes an empty one, so the option lookups below read their
        // defaults instead of failing.
        final Bundle optionsBundle = (options == null) ? new Bundle() : options;

        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    MapCookieManager.this.startupChecker.checkVersion();
                    final CookieFetcher cookieFetcher = MapCookieManager.this.cookieManager;
                    // The registration check runs only for a non-empty directedId. An unregistered
                    // account fails with NOT_FOUND and the NO_ACCOUNT error code.
                    if (!TextUtils.isEmpty(directedId) && !cookieFetcher.accountStore.isRegistered(directedId)) {
                        Logger.info("MAPCookieManager", "Account not registered");
                        throw new AuthException(ResponseHelper.buildError(ErrorInfo.Category.NOT_FOUND, "Given account is not registered or directedId is empty", MapAuthClient.ErrorCodes.NO_ACCOUNT.value, "Given Account is currently not registered."));
                    }
                    final Bundle requestOptions = (optionsBundle == null) ? new Bundle() : optionsBundle;
                    final String assocHandle = requestOptions.getString("com.amazon.identity.auth.device.api.cookiekeys.assoc_handle");
                    Logger.validateTag("MAPCookieManager");
                    Bundle result;
                    // The ignorefresh option returns whatever the account cache holds, even
                    // expired cookies, and never contacts the server. An empty cache result
                    // becomes an empty list in the Bundle.
                    if (requestOptions.getBoolean("com.amazon.identity.auth.device.internal.cookiekeys.options.ignorefresh", false)) {
                        final List<Cookie> cachedCookies = cookieFetcher.getCachedCookies(directedId, domain, assocHandle);
                        result = cookieFetcher.toBundle(ListUtils.isEmpty(cachedCookies) ? new ArrayList() : cachedCookies, directedId, domain);
                    } else {
                        final boolean hasSignInUrl = requestOptions.containsKey("com.amazon.identity.auth.device.api.cookiekeys.options.SignInUrl");
                        final KeyValueStore keyValueStore = new KeyValueStore(cookieFetcher.context, "token_storage");
                        // The key concatenates its parts with no separator. For example, package
                        // "com.example.app", directedId "acct1" and domain ".example.com" give
                        // "invalidate-cookiescom.example.appacct1.example.com".
                        final String invalidateKey = "invalidate-cookies" + cookieFetcher.context.getPackageName() + directedId + domain;
                        final boolean cookiesInvalidated = keyValueStore.getBoolean(invalidateKey);
                        new StringBuilder("InvalidateCookiesKey and value: [").append(invalidateKey).append(", ").append(cookiesInvalidated).append("]");
                        Logger.validateTag("MAPCookieManager");
                        // A refresh is forced by the explicit option, by any sign-in URL option,
                        // or by a set invalidation flag.
                        final boolean forceRefresh = requestOptions.getBoolean("com.amazon.identity.auth.device.api.cookiekeys.options.forcerefresh", false) || hasSignInUrl || cookiesInvalidated;
                        final String signInUrl = requestOptions.getString("com.amazon.identity.auth.device.api.cookiekeys.options.SignInUrl");
                        Logger.validateTag("MAPCookieManager");
                        List<Cookie> list;
                        boolean useCache;
                        // With an account, its own cached cookies are tried first. If they are
                        // empty, domain-level cookies are used with useCache false, so the server
                        // is always contacted while still receiving those cookies. Without an
                        // account, domain-level cookies are reused unless a refresh is forced.
                        if (directedId != null) {
                            Logger.validateTag("MAPCookieManager");
                            list = cookieFetcher.getCachedCookies(directedId, domain, assocHandle);
                            if (ListUtils.isEmpty(list)) {
                                list = cookieFetcher.getCachedCookies(domain, assocHandle);
                                useCache = false;
                            } else {
                                Logger.validateTag("MAPCookieManager");
                                useCache = !forceRefresh;
                            }
                        } else {
                            Logger.validateTag("MAPCookieManager");
                            list = cookieFetcher.getCachedCookies(domain, assocHandle);
                            useCache = !forceRefresh;
                        }
                        final CookieFetcher.CookieResult cookieResult = new CookieFetcher.CookieResult(list, useCache);
                        final List<Cookie> cookies = cookieResult.getCookies();
                        final boolean returnCachedCookies = cookieResult.returnCachedCookies;
                        Logger.validateTag("MAPCookieManager");
                        final boolean expired = CookieFetcher.isExpired(cookies);
                        // Cached cookies are returned only when all three conditions hold;
                        // otherwise the cookies found so far go to the server along with the
                        // request.
                        if (!ListUtils.isEmpty(cookies) && !expired && returnCachedCookies) {
                            Logger.validateTag("MAPCookieManager");
                            result = cookieFetcher.toBundle(cookies, directedId, domain);
                        } else {
                            Logger.info("MAPCookieManager", "Fetching cookies from server due to " + request.describe(cookieFetcher.context) + ", for domain " + domain + " and associate handle " + assocHandle + " with options forceRefresh=" + forceRefresh + " and with isCookiesInvalid=" + cookiesInvalidated + " haveCookiesExpired=" + expired + " returnCachedCookies=" + returnCachedCookies);
                            if (requestOptions.getBoolean("com.amazon.identity.auth.device.api.cookiekeys.options.forcerefresh", false)) {
                                CallbackFactory.incrementCounter("getCookiesFromServerWithForceRefresh", new String[0]);
                            }
                            if (cookiesInvalidated) {
                                CallbackFactory.incrementCounter("getCookiesFromServerWithCookiesInvalidated", new String[0]);
                            }
                            // A null actorId requests plain account cookies. The cached list,
                            // possibly expired or empty, is passed as input to the server call.
                            final CookieFetcher.CookieResponse serverResponse = cookieFetcher.fetchFromServer(requestOptions, directedId, null, domain, assocHandle, signInUrl, cookies, request);
                            final List<Cookie> fetchedCookies = serverResponse.cookies;
                            final String responseUrl = serverResponse.responseUrl;
                            // A sign-in URL request must return a responseUrl. Any other request
                            // must return cookies. Either failure throws REQUEST_FAILED before
                            // anything is stored.
                            if (hasSignInUrl && TextUtils.isEmpty(responseUrl)) {
                                Logger.error("MAPCookieManager", "Expected url, but did not receive one from getCookies request. Cannot proceed.");
                                CallbackFactory.incrementCounter("fetchCookiesFromServerFailure:MissingExpectedResponseUrl", new String[0]);
                                throw new AuthException(ResponseHelper.buildError(ErrorInfo.Code.REQUEST_FAILED, "Expected a URL, but did not receive one from the getCookies request", MapAuthClient.ErrorCodes.UNRECOGNIZED.value, "Expected url, but did not receive one from getCookies request"));
                            }
                            if (!hasSignInUrl && ListUtils.isEmpty(fetchedCookies)) {
                                Logger.error("MAPCookieManager", "Expected cookies, but did not receive them from getCookies request");
                                CallbackFactory.incrementCounter("fetchCookiesFromServerFailure:MissingExpectedCookies", new String[0]);
                                throw new AuthException(ResponseHelper.buildError(ErrorInfo.Code.REQUEST_FAILED, "Expected cookies, but did not receive them from the getCookies request", MapAuthClient.ErrorCodes.UNRECOGNIZED.value, "Expected cookies, but did not receive them from getCookies request"));
                            }
                            CallbackFactory.incrementCounter("fetchCookiesFromServerSuccess", new String[0]);
                            // Storage is skipped when the response carries no cookies, which can
                            // only happen on a sign-in URL request that passed the check above.
                            if (!ListUtils.isEmpty(fetchedCookies)) {
                                Logger.validateTag("MAPCookieManager");
                                cookieFetcher.storeCookies(directedId, domain, assocHandle, forceRefresh, fetchedCookies);
                            }
                            // The invalidation flag is cleared only after a successful fetch. If
                            // an exception is thrown above, it stays set and forces a refresh on
                            // the next call.
                            keyValueStore.remove(invalidateKey);
                            result = cookieFetcher.toBundle(fetchedCookies, directedId, domain, responseUrl);
                        }
                    }
                    response.onSuccess(result);
                } catch (AuthException ex) {
                    response.onError(ex.toBundle());
                }
            }
        });

        return response;
    }

    /**
     * Runs on the executor thread. It returns merged account and actor cookies from cache when
     * both sets are valid, and otherwise fetches both from the server and stores them.
     */
    private Bundle retrieveActorCustomerCookies(final String directedId, final String actorId,
                                                final String domain, final Bundle options,
                                                final ServiceRequest request) throws AuthException {

        this.startupChecker.checkVersion();
        final CookieFetcher cookieFetcher = this.cookieManager;
        cookieFetcher.refreshCache(directedId, actorId);

        final Bundle requestOptions = (options == null) ? new Bundle() : options;
        final String assocHandle = requestOptions.getString("com.amazon.identity.auth.device.api.cookiekeys.assoc_handle");
        Logger.validateTag("MAPCookieManager");
        final boolean hasSignInUrl = requestOptions.containsKey("com.amazon.identity.auth.device.api.cookiekeys.options.SignInUrl");
        final KeyValueStore keyValueStore = new KeyValueStore(cookieFetcher.context, "token_storage");
        // This key differs from the account key by the appended actorId. For example, "acct1",
        // ".example.com" and actor "actorA" end in "acct1.example.comactorA", so actor and account
        // flags are kept separately.
        final String invalidateKey = "invalidate-cookies" + cookieFetcher.context.getPackageName() + directedId + domain + actorId;
        final boolean cookiesInvalidated = keyValueStore.getBoolean(invalidateKey);
        new StringBuilder("InvalidateCookiesKey and value: [").append(invalidateKey).append(", ").append(cookiesInvalidated).append("] for getCookiesForActor");
        Logger.validateTag("MAPCookieManager");
        final boolean forceRefresh = requestOptions.getBoolean("com.amazon.identity.auth.device.api.cookiekeys.options.forcerefresh", false) || hasSignInUrl || cookiesInvalidated;
        final String signInUrl = requestOptions.getString("com.amazon.identity.auth.device.api.cookiekeys.options.SignInUrl");
        Logger.validateTag("MAPCookieManager");
        // The empty-directedId check comes after the options are read but before any cache lookup,
        // and fails with INVALID_INPUT and BAD_REQUEST.
        if (TextUtils.isEmpty(directedId)) {
            throw new AuthException(ResponseHelper.buildError(ErrorInfo.Code.INVALID_INPUT,
                    "directId in getValidCookieCacheResponseFromDataStore is null!",
                    MapAuthClient.ErrorCodes.BAD_REQUEST.value,
                    "directId in getValidCookieCacheResponseFromDataStore is null!"));
        }
        // Cached cookies are reused only when no refresh is requested and they are present and unexpired
        final List<Cookie> cachedAccountCookies = cookieFetcher.getCachedCookies(directedId, domain, assocHandle);
        final CookieFetcher.CookieResult accountCacheResult = new CookieFetcher.CookieResult(cachedAccountCookies,
                !forceRefresh && !ListUtils.isEmpty(cachedAccountCookies) && !CookieFetcher.isExpired(cachedAccountCookies));
        final List<Cookie> accountCookies = accountCacheResult.getCookies();
        cookieFetcher.refreshCache(directedId, actorId);
        // Actor cookies are read from the fetcher's cookieCache, keyed by both the account and the
        // actor.
        final List<Cookie> cachedActorCookies = cookieFetcher.cookieCache.getCachedCookies(directedId, actorId, domain, assocHandle);
        final CookieFetcher.CookieResult actorCacheResult = new CookieFetcher.CookieResult(cachedActorCookies,
                !forceRefresh && !ListUtils.isEmpty(cachedActorCookies) && !CookieFetcher.isExpired(cachedActorCookies));
        final List<Cookie> actorCookies = actorCacheResult.getCookies();
        // The cache is used only if both the account and the actor halves pass; one stale or
        // missing half sends the whole request to the server.
        final boolean bothCookiesValid = accountCacheResult.returnCachedCookies && actorCacheResult.returnCachedCookies;
        Logger.info("MAPCookieManager", "areBothCookiesValid from cache responses: " + String.valueOf(bothCookiesValid));
        if (bothCookiesValid) {
            final List<Cookie> merge = CookieFetcher.merge(accountCookies, actorCookies);
            Logger.validateTag("MAPCookieManager");
            return cookieFetcher.toBundle(merge, directedId, domain);
        }

        Logger.info("MAPCookieManager", "Fetching actor cookies from server due to " + request.describe(cookieFetcher.context) + ", for domain " + domain
                + " and associate handle " + assocHandle + " with options forceRefresh=" + forceRefresh + " and with isCookiesInvalid=" + cookiesInvalidated
                + " , should return from cache: " + bothCookiesValid);
        if (requestOptions.getBoolean("com.amazon.identity.auth.device.api.cookiekeys.options.forcerefresh", false)) {
            CallbackFactory.incrementMetric("getActorCookiesFromServerWithForceRefresh");
        }
        if (cookiesInvalidated) {
            CallbackFactory.incrementMetric("getActorCookiesFromServerWithCookiesInvalidated");
        }

        // The seed list for the server call is chosen as follows: both sets present gives their
        // merge; only account cookies gives those alone; otherwise domain-level cookies are used.
        // For example, account cookies with an empty actor set send only the account cookies.
        List<Cookie> list = null;

        if (ListUtils.isEmpty(accountCookies) || ListUtils.isEmpty(actorCookies)) {
            if (!ListUtils.isEmpty(accountCookies)) {
                list = accountCookies;
            } else {
                list = cookieFetcher.getCachedCookies(domain, assocHandle);
            }
        } else {
            list = CookieFetcher.merge(accountCookies, actorCookies);
        }

        // Passing actorId makes the response carry account and actor cookies separately, in
        // cookies and actorCookies.
        final CookieFetcher.CookieResponse serverResponse = cookieFetcher.fetchFromServer(requestOptions, directedId, actorId, domain, assocHandle, signInUrl, list, request);
        final List<Cookie> fetchedAccountCookies = serverResponse.cookies;
        final List<Cookie> fetchedActorCookies = serverResponse.actorCookies;
        final String responseUrl = serverResponse.responseUrl;
        if(hasSignInUrl && TextUtils.isEmpty(responseUrl)) {
            Logger.error("MAPCookieManager", "Expected url, but did not receive one from getActorCookies request. Cannot proceed.");
            CallbackFactory.incrementMetric("fetchActorCookiesFromServerFailure:MissingExpectedResponseUrl");
            throw new AuthException(ResponseHelper.buildError(ErrorInfo.Code.UNEXPECTED_RESPONSE, "Expected url, but did not receive one from getActorCookies request. Cannot proceed.", MapAuthClient.ErrorCodes.UNRECOGNIZED.value, "Expected url, but did not receive one from getActorCookies request. Cannot proceed."));
        }

        // Only the actor cookies are checked here; empty account cookies are caught by the storage
        // step below.
        if (!hasSignInUrl && ListUtils.isEmpty(fetchedActorCookies)) {
            Logger.error("MAPCookieManager", "Expected cookies, but did not receive them from getActorCookies request");
            CallbackFactory.incrementMetric("fetchActorCookiesFromServerFailure:MissingExpectedCookies");
            throw new AuthException(ResponseHelper.buildError(ErrorInfo.Code.UNEXPECTED_RESPONSE, "Expected cookies, but did not receive them from getActorCookies request", MapAuthClient.ErrorCodes.UNRECOGNIZED.value, "Expected cookies, but did not receive them from getActorCookies request"));
        }

        CallbackFactory.incrementMetric("fetchActorCookiesFromServerSuccess");

        // Both sets are stored only when both are non-empty. One empty set fails with
        // PARSE_FAILURE unless a sign-in URL was requested, in which case nothing is stored and
        // the URL is still returned.
        if (!ListUtils.isEmpty(fetchedActorCookies) && !ListUtils.isEmpty(fetchedAccountCookies)) {
            Logger.validateTag("MAPCookieManager");
            cookieFetcher.storeCookies(directedId, domain, assocHandle, forceRefresh, fetchedAccountCookies);
            cookieFetcher.cookieCache.putCachedCookies(directedId, actorId, domain, assocHandle, fetchedActorCookies);
        } else if (!hasSignInUrl) {
            throw new AuthException(ResponseHelper.buildError(ErrorInfo.Code.PARSE_FAILURE,
                    "Account cookies or actor cookies from server is empty.",
                    MapAuthClient.ErrorCodes.PARSE_ERROR.value,
                    "Account cookies or actor cookies from server is empty."));
        }

        // Reached only after a successful fetch, so a failed fetch leaves the actor invalidation
        // flag set.
        keyValueStore.remove(invalidateKey);

        // The returned Bundle holds the merged account and actor cookies together with the
        // responseUrl, which may be empty.
        return cookieFetcher.toBundle(CookieFetcher.merge(fetchedAccountCookies, fetchedActorCookies), directedId, domain, responseUrl);
    }

}
