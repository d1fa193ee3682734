/*
 * Sends HTTP requests through one shared instance that adds stored user credentials, can answer
 * from an in-memory result cache after a delay, and can store successful fetched results in that
 * cache. The cache maps a URL to its last result and a timestamp in seconds. It is loaded from
 * storage when the instance is created, with entries older than 90 days purged, and is written
 * back only by that purge or by flushCache. request hops to the UI thread, where
 * requestOnMainThread reads the policy, schedules any cache answer, sends the call and turns each
 * failure into a result map with success false plus a type and reason. An INVALID_TOKEN reply
 * triggers requestTokenRenewal, which fetches a new token, saves it and reissues the original
 * request; optimizedRequest splits a cache-plus-store GET into two requests that share a one-shot
 * handler.
 */
package com.solvefen.lib.fuelsdk.fuelimpl;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.AsyncHttpClient;
import com.turbomanage.httpclient.HttpRequestException;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class fuelwebproxy {
    /**
     * Created on the first sharedInstance call; every method below reaches the cache and the other
     * methods through this one instance.
     */
    static private fuelwebproxy sInstance = null;
    static public fuelwebproxy sharedInstance() {
        if (sInstance == null) {
            sInstance = new fuelwebproxy();
        }
        return sInstance;
    }

    /**
     * Maps a URL string to an entry map holding "result" (the response map) and "timestamp"
     * (seconds since the epoch as a double, or whatever numeric type the stored JSON decoded to).
     */
    Map<String, Object> lastResultCache;


    /**
     * Runs once, on first use of sharedInstance, so the stored cache is read and purged at most
     * once per process.
     */
    private fuelwebproxy() {
        // retrieve cache from disk
        String cachedResultString = fuelstorage.sharedInstance().loadWebProxyCache();
        if (!TextUtils.isEmpty(cachedResultString)) {
            JSONObject cachedResultInfo;
            try {
                // A parsed cache goes through cleanCache with 90*24*3600 = 7,776,000 seconds, so
                // only entries stored within the last 90 days survive.
                cachedResultInfo = new JSONObject(cachedResultString);
                // clean up cache
                lastResultCache = cleanCache(fueljsonhelper.sharedInstance().toMap(cachedResultInfo), 90*24*3600);
            } catch (JSONException ex) {
                // Stored text that is not valid JSON discards the whole stored cache and starts
                // empty.
                lastResultCache = new HashMap<>();
            }
        } else {
            lastResultCache = new HashMap<>();
        }
    }

    /**
     * Builds a new map holding only entries whose timestamp is later than now minus purgeSeconds;
     * entries that are null, lack a timestamp or are too old are left out.
     */
    private Map<String, Object> cleanCache(Map<String, Object> cache, int purgeSeconds) {
        double purgeStamp = System.currentTimeMillis() / 1000.0 - purgeSeconds;

        Map<String, Object> newCache = new HashMap<>();
        for (Map.Entry<String, Object> item : cache.entrySet()) {
            // Each cache value must be a map; any other value type makes this cast throw.
            Map<String, Object> entry = (Map<String, Object>) item.getValue();
            if (entry != null) {
                Object storeStamp = entry.get("timestamp");
                if (storeStamp != null) {
                    // A timestamp of any type other than Double, Integer or Long stays 0.0 and,
                    // with the 90-day window used here, is always dropped.
                    double storeStampAsDouble = 0.0;
                    if (storeStamp instanceof Double) {
                        storeStampAsDouble = (double)storeStamp;
                    } else if (storeStamp instanceof Integer) {
                        storeStampAsDouble = (double)(int)storeStamp;
                    } else if (storeStamp instanceof Long) {
                        storeStampAsDouble = (double)(long)storeStamp;
                    }
                    // Example: now 1,000,000,000 s and purgeSeconds 7,776,000 give purgeStamp
                    // 992,224,000; an entry stamped 995,000,000 is kept and one stamped
                    // 990,000,000 is dropped.
                    if (storeStampAsDouble > purgeStamp) {
                        newCache.put(item.getKey(), entry);
                    }
                }
            }
        }

        // store purged cache back in storage
        if (newCache.size() != cache.size()) {
            // Writes back only when something was dropped, so an unchanged cache costs no storage
            // write.
            try {
                JSONObject cachedResultInfo = fueljsonhelper.sharedInstance().toJSONObject(newCache);
                fuelstorage.sharedInstance().storeWebProxyCache(cachedResultInfo.toString());
            } catch (JSONException ex) {
                // On a serialization failure the stored copy stays as it was, but the purged map
                // is still returned and used in memory.
                Log.d("FuelWebProxy", "Could not cache");
            }
        }

        return newCache;
    }

    /**
     * Adds the credentials to the same map that is later sent, so they travel as ordinary request
     * parameters together with the game ID.
     */
    private void addAuthentication(ParameterMap params, String userID, String userToken) {
        params.add("authuser", userID);
        params.add("authtoken", userToken);
        params.add("authgame", fuelimpl.globalFuelCore().gameID());
    }

    /**
     * Only a GET whose policy asks for cacheRespond and fetchStore without fetchRespond is split
     * in two; every other call passes straight through to request.
     */
    public void optimizedRequest(String method, final String url, ParameterMap requestParams, Map<String, Object> policy,
                                 final fuelwebproxyhandler handler) {
        boolean optimizing = false;
        if (method.equals("GET")) {
            if (policy != null) {
                boolean cacheRespond = false;
                boolean fetchRespond = false;
                boolean fetchStore = false;

                if (policy != null) {
                    Object pCacheRespond = policy.get("cacheRespond");
                    if (pCacheRespond != null) {
                        cacheRespond = (boolean)pCacheRespond;
                    }

                    Object pFetchRespond = policy.get("fetchRespond");
                    if (pFetchRespond != null) {
                        fetchRespond = (boolean)pFetchRespond;
                    }

                    Object pFetchStore = policy.get("fetchStore");
                    if (pFetchStore != null) {
                        fetchStore = (boolean)pFetchStore;
                    }
                }

                // With fetchRespond false a single request would store the fresh result without
                // ever telling the caller about it; the split lets the network result also reach
                // the caller if the cache answer has not yet been given.
                if (cacheRespond && fetchStore && !fetchRespond) {
                    optimizing = true;
                }
            }
        }
        if (optimizing) {
            // One-shot wrapper: whichever of the cache timeout or a successful fetch calls first
            // reaches the caller, and every later call is ignored. A cache miss also counts as
            // that first answer.
            final fuelwebproxyhandler cacheOptimizedHandler = new fuelwebproxyhandler() {
                boolean hasResponded = false;
                @Override
                public void onHandled(Map<String, Object> responseResult) {
                    if (!hasResponded) {
                        hasResponded = true;
                        handler.onHandled(responseResult);
                    }
                }
            };
            // Forwards only fetched results whose "success" is true, so network and service
            // failures never reach the caller; the cache answer, hit or miss, always comes through
            // the timeout path.
            fuelwebproxyhandler fetchOptimizedHandler = new fuelwebproxyhandler() {
                @Override
                public void onHandled(Map<String, Object> responseResult) {
                    if (responseResult != null) {
                        // Requires "success" to be present as a Boolean; a missing key makes the
                        // unboxing throw.
                        boolean success = (boolean)responseResult.get("success");
                        if (success) {
                            cacheOptimizedHandler.onHandled(responseResult);
                        }
                    }
                }
            };
            // Cache-only policy: with fetchRespond and fetchStore both false, requestOnMainThread
            // sends nothing over the network.
            Map<String, Object> cachePolicy = new HashMap<>();
            cachePolicy.put("cacheRespond", true);
            // A missing cacheRespondTime is stored as null, which requestOnMainThread treats as a
            // delay of 0 ms.
            cachePolicy.put("cacheRespondTime", policy.get("cacheRespondTime"));
            cachePolicy.put("fetchRespond", false);
            cachePolicy.put("fetchStore", false);
            // Network-only policy that both stores the result and reports it to
            // fetchOptimizedHandler.
            Map<String, Object> fetchPolicy = new HashMap<>();
            fetchPolicy.put("cacheRespond", false);
            fetchPolicy.put("fetchRespond", true);
            fetchPolicy.put("fetchStore", true);

            // Both requests are posted to the UI thread in this order, so the cache timer is
            // scheduled before the network call is started.
            sharedInstance().request(method, url, requestParams, cachePolicy, cacheOptimizedHandler);
            sharedInstance().request(method, url, requestParams, fetchPolicy, fetchOptimizedHandler);
        } else {
            // perform current request
            sharedInstance().request(method, url, requestParams, policy, handler);
        }
    }

    // policy can contain cacheRespond (boolean), cacheRespondTime (integer, in ms), fetchRespond (boolean), fetchStore (boolean)
    // response handler takes a dictionary: success (boolean)
    // if success=false, type (cachemiss,network,service,request), reason
    public void request(final String method, final String url, final ParameterMap requestParams, final Map<String, Object> policy,
                        final fuelwebproxyhandler handler) {
        // Defers all work to the UI thread, so requestOnMainThread, the delay Handler it creates
        // and the cache reads run there, whatever thread calls this.
        fuelimpl.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                requestOnMainThread(method, url, requestParams, policy, handler);
            }
        });
    }
    /**
     * With a null policy the defaults apply: no cache answer, one network fetch that is reported
     * and not stored.
     */
    public void requestOnMainThread(String method, final String url, ParameterMap requestParams, Map<String, Object> policy,
                                    final fuelwebproxyhandler handler) {
        boolean cacheRespond = false;
        int cacheRespondTime = 0;
        boolean fetchRespond = true;
        boolean fetchStore = false;

        if (policy != null) {
            Object pCacheRespond = policy.get("cacheRespond");
            if (pCacheRespond != null) {
                cacheRespond = (boolean)pCacheRespond;
                if (cacheRespond) {
                    Object pCacheRespondTime = policy.get("cacheRespondTime");
                    if (pCacheRespondTime != null) {
                        // The value must be an Integer; other numeric types make this cast throw.
                        cacheRespondTime = (int)pCacheRespondTime;
                    }
                }
            }

            Object pFetchRespond = policy.get("fetchRespond");
            if (pFetchRespond != null) {
                fetchRespond = (boolean) pFetchRespond;
            }

            Object pFetchStore = policy.get("fetchStore");
            if (pFetchStore != null) {
                fetchStore = (boolean)pFetchStore;
            }
        }

        // Copies the caller's parameters so that the credentials added below do not change the
        // caller's map, which requestTokenRenewal reuses for a retry.
        ParameterMap params = new ParameterMap();

        if (requestParams != null) {
            params.putAll(requestParams);
        }

        final String cacheUrl = url;
        // The same object as params, so it also carries the credentials; it is only handed to the
        // cache methods, which key entries by URL alone.
        final ParameterMap cacheUrlParams = params;

        String userID = null;
        String userToken = null;
        Bundle currentUserInfo = fuelstorage.sharedInstance().loadUserDetails();
        if (currentUserInfo != null) {
            userID = currentUserInfo.getString("userID");
            userToken = currentUserInfo.getString("userToken");
        }
        // Credentials are added only when both user ID and token are stored and non-empty;
        // otherwise the request goes out unauthenticated.
        if (!TextUtils.isEmpty(userID) && !TextUtils.isEmpty(userToken)) {
            addAuthentication(params, userID, userToken);
        }

        Uri uri = Uri.parse(url);
        String baseUrl = fuelutil.sharedInstance().getBaseUrl(uri);
        String urlPath = fuelutil.sharedInstance().getUrlPath(uri);

        // A negative cacheRespondTime turns off the cache answer. Example: 500 makes the handler
        // receive the cached result or a cache miss 500 ms later, whether or not the fetch has
        // finished.
        if (cacheRespond && cacheRespondTime >= 0) {
            Handler delayHandler = new Handler();
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    respondToCacheTimeout(cacheUrl, cacheUrlParams, handler);
                }
            }, (long)cacheRespondTime);

        }
        // When both flags are false no HTTP call is made and only the cache timer, if any, will
        // answer.
        if (fetchRespond || fetchStore) {
            AsyncHttpClient httpClient = fuelutil.sharedInstance().getHttpClient(fuelimpl.getActivity(), baseUrl);
            // Final copies so the anonymous callback below can read the policy flags.
            final boolean softFetchRespond = fetchRespond;
            final boolean softFetchStore = fetchStore;
            AsyncCallback httpCallback = new AsyncCallback() {
                @Override
                public void onComplete(HttpResponse response) {
                    boolean fetchRespond = softFetchRespond;
                    boolean fetchStore = softFetchStore;

                    int httpStatus = response.getStatus();
                    if (httpStatus != HttpURLConnection.HTTP_OK) {
                        fuelserverapimonitor.sharedInstance().update(fuelimpl.getActivity(), url, false, "Server responded with HTTP status code: " + httpStatus);

                        // Only statuses 400–599 and 204–206 are sent to analytics; other non-200
                        // statuses such as 301 are reported to the monitor and the caller but not
                        // to analytics.
                        boolean isServerError = (httpStatus <= 599 && httpStatus >= 400) || (httpStatus <= 206 && httpStatus >= 204);
                        if (isServerError) {
                            Map<String, Object> errorData = new HashMap<>();
                            errorData.put("code", httpStatus);
                            errorData.put("url", url);
                            fuelanalytics.sharedInstance().sendErrorAnalytics("Fuel Web Proxy", "HTTP request error", errorData);
                        }

                        // failed HTTP status code
                        if (fetchRespond) {
                            Map<String, Object> missResult = new HashMap<>();
                            missResult.put("success", false);
                            missResult.put("reason", "bad status");
                            // Only 503 and 504 count as network failures; any other bad status,
                            // for example 502 or 404, is reported as a service failure.
                            if (httpStatus >= HttpURLConnection.HTTP_UNAVAILABLE && httpStatus <= HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {
                                missResult.put("type", "network");
                            } else {
                                missResult.put("type", "service");
                            }
                            handler.onHandled(missResult);
                        }
                    } else {
                        fuelserverapimonitor.sharedInstance().update(fuelimpl.getActivity(), url, true, "Server responded with HTTP status code: " + httpStatus);

                        Map<String, Object> responseResult = null;
                        String responseString = response.getBodyAsString();
                        // A 200 with an empty body is a service failure with reason "no response".
                        if (TextUtils.isEmpty(responseString)) {
                            // no payload error
                            Map<String, Object> errorData = new HashMap<>();
                            errorData.put("url", url);
                            fuelanalytics.sharedInstance().sendErrorAnalytics("Fuel Web Proxy", "Missing payload", errorData);

                            if (fetchRespond) {
                                Map<String, Object> missResult = new HashMap<>();
                                missResult.put("success", false);
                                missResult.put("type", "service");
                                missResult.put("reason", "no response");
                                handler.onHandled(missResult);
                            }
                        } else {
                            // process result
                            JSONObject responseInfo;
                            try {
                                responseInfo = new JSONObject(responseString);
                                responseResult = fueljsonhelper.sharedInstance().toMap(responseInfo);
                            } catch (JSONException ex) {
                                Log.d("FuelWebProxy", "HTTP AsyncCallback JSON result parsing error");
                                String errorMessage = ex.getClass().getSimpleName() + ": " + ex.getMessage();

                                Map<String, Object> errorData = new HashMap<>();
                                errorData.put("url", url);
                                fuelanalytics.sharedInstance().sendErrorAnalytics("Fuel Web Proxy", errorMessage, errorData);
                            }

                            // Reached when JSON parsing failed, in which case analytics receive
                            // both the exception text and "Data parse error".
                            if (responseResult == null) {
                                if (fetchRespond) {
                                    Map<String, Object> missResult = new HashMap<>();
                                    missResult.put("success", false);
                                    missResult.put("type", "service");
                                    missResult.put("reason", "no data");
                                    handler.onHandled(missResult);
                                }

                                Map<String, Object> errorData = new HashMap<>();
                                errorData.put("url", url);
                                fuelanalytics.sharedInstance().sendErrorAnalytics("Fuel Web Proxy", "Data parse error", errorData);
                            } else {
                                // The parsed body must contain a Boolean "success"; a missing key
                                // makes this unboxing throw inside the callback.
                                boolean success = (boolean)responseResult.get("success");
                                if (!success) {
                                    // fail result - check specific failure condition
                                    String errorCode = (String)responseResult.get("errorcode");
                                    if (TextUtils.isEmpty(errorCode)) {
                                        errorCode = "unknown";
                                    }

                                    // Only the exact code INVALID_TOKEN triggers renewal; any
                                    // other code, or "unknown" when none is given, is passed back
                                    // as the failure reason.
                                    boolean isTokenExpired = errorCode.equals("INVALID_TOKEN");

                                    if (isTokenExpired) {
                                        // refresh user token
                                        requestTokenRenewal(method, url, requestParams, policy, handler);
                                    } else {
                                        if (fetchRespond) {
                                            Map<String, Object> missResult = new HashMap<>();
                                            missResult.put("success", false);
                                            missResult.put("type", "service");
                                            missResult.put("reason", errorCode);
                                            handler.onHandled(missResult);
                                        }

                                        Map<String, Object> errorData = new HashMap<>();
                                        errorData.put("url", url);
                                        errorData.put("errorCode", errorCode);
                                        fuelanalytics.sharedInstance().sendErrorAnalytics("Fuel Web Proxy", "Failed success", errorData);
                                    }
                                } else {
                                    // The store is posted to the UI thread so that writes to the
                                    // cache happen on the same thread as the reads in
                                    // respondToCacheTimeout.
                                    if (fetchStore) {
                                        final Map<String, Object> cacheResponseResult = responseResult;
                                        fuelimpl.getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                cacheResultOnMainThread(cacheUrl, cacheUrlParams, cacheResponseResult);
                                            }
                                        });
                                    }

                                    // The caller is answered right away; the posted store runs
                                    // later, so a cache read made from this handler does not yet
                                    // see the new result.
                                    if (fetchRespond) {
                                        handler.onHandled(responseResult);
                                    }
                                }
                            }
                        }
                    }
                }

                @Override
                public void onError(Exception e) {
                    // Every transport-level failure is reported to the caller as type "network",
                    // whatever the exception.
                    boolean fetchRespond = softFetchRespond;

                    Log.d("FuelWebProxy", "HTTP AsyncCallback error");
                    String errDesc = e.getClass().getSimpleName() + ": " + e.getMessage();

                    String updateServerAPIMonitorDescription = "An unknown error occurred connecting to the server";
                    // Only an HttpRequestException that carries a response with a positive status
                    // changes the monitor text; any other exception keeps the generic message.
                    if (e instanceof HttpRequestException) {
                        HttpResponse httpResponse = ((HttpRequestException)e).getHttpResponse();
                        if (httpResponse != null) {
                            int httpStatus = httpResponse.getStatus();
                            if (httpStatus > 0) {
                                updateServerAPIMonitorDescription = "Server responded with HTTP status code: " + httpStatus;
                            }
                        }
                    }
                    fuelserverapimonitor.sharedInstance().update(fuelimpl.getActivity(), url, false, updateServerAPIMonitorDescription);

                    // report network failure
                    if (fetchRespond) {
                        Map<String, Object> missResult = new HashMap<>();
                        missResult.put("success", false);
                        missResult.put("type", "network");
                        missResult.put("reason", "network error");
                        handler.onHandled(missResult);
                    }
                }
            };

            // A method string other than the five checked here sends nothing and never calls the
            // handler.
            if (method.equals("GET")) {
                httpClient.get(urlPath, params, httpCallback);
            } else if (method.equals("POST_RAW")) {
                // Only the "raw" parameter is sent as the JSON body, so the credentials added to
                // params are not included; a missing "raw" entry makes getBytes throw.
                String paramsString = params.get("raw");
                byte[] data = paramsString.getBytes();
                httpClient.post(urlPath, "application/json", data, httpCallback);
            } else if (method.equals("POST")) {
                httpClient.post(urlPath, params, httpCallback);
            } else if (method.equals("DELETE")) {
                httpClient.delete(urlPath, params, httpCallback);
            } else if (method.equals("PUT")) {
                // PUT is not supported by the HTTP client
                Map<String, Object> errorData = new HashMap<>();
                errorData.put("url", url);
                fuelanalytics.sharedInstance().sendErrorAnalytics("Fuel Web Proxy", "Failed Put Method on Android", errorData);

                // PUT is answered at once with type "request", even when the policy has
                // fetchRespond set to false.
                Map<String, Object> missResult = new HashMap<>();
                missResult.put("success", false);
                missResult.put("type", "request");
                missResult.put("reason", "PUT not supported on Android");
                handler.onHandled(missResult);
            }
        }
    }

    /**
     * Reads only the fetch flags from the policy, with the same defaults as requestOnMainThread,
     * since the retry never answers from cache.
     */
    private void requestTokenRenewal(final String method, final String url, final ParameterMap params,
                                     final Map<String, Object> policy, final fuelwebproxyhandler handler) {
        boolean softFetchRespond = true;
        boolean softFetchStore = false;

        if (policy != null) {
            Object pFetchRespond = policy.get("fetchRespond");
            if (pFetchRespond != null) {
                softFetchRespond = (boolean) pFetchRespond;
            }

            Object pFetchStore = policy.get("fetchStore");
            if (pFetchStore != null) {
                softFetchStore = (boolean)pFetchStore;
            }
        }

        final boolean fetchRespond = softFetchRespond;
        final boolean fetchStore = softFetchStore;

        // user token is invalid: request new user token
        Map<String, Object> environmentData = fuelimpl.globalFuelCore().getEnvironmentData();
        // The token endpoint is built from the environment's "fuelApiUrl"; the request is
        // authenticated by game ID and secret instead of the user token.
        String fuelApiUrl = (String)environmentData.get("fuelApiUrl");

        final String tokenUrl = fuelApiUrl + "/games/";
        ParameterMap tokenParams = new ParameterMap();
        tokenParams.add("gid", fuelimpl.globalFuelCore().gameID());
        tokenParams.add("secret", fuelimpl.globalFuelCore().gameSecret());

        String userID = null;
        // get old token info
        Bundle currentUserInfo = fuelstorage.sharedInstance().loadUserDetails();
        if (currentUserInfo != null) {
            userID = currentUserInfo.getString("userID");
            String userToken = currentUserInfo.getString("userToken");

            // Stored details that lack an ID or token end the renewal here with a "user not set
            // yet" failure.
            if (TextUtils.isEmpty(userID) || TextUtils.isEmpty(userToken)) {
                if (fetchRespond) {
                    Map<String, Object> missResult = new HashMap<>();
                    missResult.put("success", false);
                    missResult.put("type", "service");
                    missResult.put("reason", "user not set yet");
                    handler.onHandled(missResult);
                }

                Map<String, Object> errorData = new HashMap<>();
                errorData.put("url", url);
                errorData.put("tokenUrl", tokenUrl);
                fuelanalytics.sharedInstance().sendErrorAnalytics("Fuel Web Proxy", "Undefined user ID and/or user token", errorData);
                return;
            }

            tokenParams.add("pid", userID);
            tokenParams.add("oldToken", userToken);
        }

        // Only reached with an empty ID when no user details are stored at all, because a stored
        // but empty ID already returned above.
        if (TextUtils.isEmpty(userID)) {
            // we do not have a user id at this time
            if (fetchRespond) {
                Map<String, Object> missResult = new HashMap<>();
                missResult.put("success", false);
                missResult.put("type", "service");
                missResult.put("reason", "user not set yet");
                handler.onHandled(missResult);
            }

            Map<String, Object> errorData = new HashMap<>();
            errorData.put("url", url);
            fuelanalytics.sharedInstance().sendErrorAnalytics("Fuel Web Proxy", "No User in Token Renewal", errorData);
        } else {
            // Handles the token endpoint's reply; it either fails the original request or saves
            // the new token and reissues that request.
            fuelwebproxyhandler tokenHandler = new fuelwebproxyhandler() {
                @Override
                public void onHandled(Map<String, Object> responseResult) {
                    if (responseResult == null) {
                        if (fetchRespond) {
                            Map<String, Object> missResult = new HashMap<>();
                            missResult.put("success", false);
                            missResult.put("type", "service");
                            missResult.put("reason", "token renewal failed");
                            handler.onHandled(missResult);
                        }

                        Map<String, Object> errorData = new HashMap<>();
                        errorData.put("tokenUrl", tokenUrl);
                        fuelanalytics.sharedInstance().sendErrorAnalytics("Fuel Web Proxy", "No result in Token Renewal", errorData);
                    } else {
                        // As above, a missing "success" makes this unboxing throw.
                        boolean success = (boolean)responseResult.get("success");
                        Map<String, Object> result = (Map<String, Object>)responseResult.get("result");
                        // A failed renewal or one without a result map also clears all stored user
                        // details, so later requests go out without credentials.
                        if (!success || result == null) {
                            if (fetchRespond) {
                                Map<String, Object> missResult = new HashMap<>();
                                missResult.put("success", false);
                                missResult.put("type", "service");
                                missResult.put("reason", "token renewal no result");
                                handler.onHandled(missResult);
                            }

                            Map<String, Object> errorData = new HashMap<>();
                            errorData.put("tokenUrl", tokenUrl);
                            fuelanalytics.sharedInstance().sendErrorAnalytics("Fuel Web Proxy", "Failed result in Token Renewal", errorData);

                            // full reset of user details
                            fuelstorage.sharedInstance().storeUserDetails(null);
                        } else {
                            // store new token
                            String userToken = (String)result.get("token");

                            // A result without a "token" likewise clears the stored user details.
                            if (userToken == null) {
                                if (fetchRespond) {
                                    Map<String, Object> missResult = new HashMap<>();
                                    missResult.put("success", false);
                                    missResult.put("type", "service");
                                    missResult.put("reason", "user token missing");
                                    handler.onHandled(missResult);
                                }

                                Map<String, Object> errorData = new HashMap<>();
                                errorData.put("tokenUrl", tokenUrl);
                                fuelanalytics.sharedInstance().sendErrorAnalytics("Fuel Web Proxy", "No token in Token Renewal", errorData);

                                // full reset of user details
                                fuelstorage.sharedInstance().storeUserDetails(null);
                            } else {
                                // The details are read again rather than reused from before the
                                // renewal; the new token is saved only if details are still
                                // stored.
                                Bundle currentUserInfo = fuelstorage.sharedInstance().loadUserDetails();
                                if (currentUserInfo != null) {
                                    currentUserInfo.putString("userToken", userToken);
                                    fuelstorage.sharedInstance().storeUserDetails(currentUserInfo);
                                }

                                // retry request
                                if (policy != null) {
                                    // The retry never answers from cache, so the cache timer
                                    // scheduled by the first attempt is the only cache answer the
                                    // caller receives.
                                    Map<String, Object> newPolicy = new HashMap<>();
                                    newPolicy.put("cacheRespond", false);
                                    newPolicy.put("fetchRespond", fetchRespond);
                                    newPolicy.put("fetchStore", fetchStore);
                                    request(method, url, params, newPolicy, handler);
                                } else {
                                    // A null policy is reissued as null, which again means fetch
                                    // and report without storing.
                                    request(method, url, params, null, handler);
                                }

                            }
                        }
                    }
                }
            };
            // Goes through request with a null policy, so the reply is always passed to
            // tokenHandler; any credentials still stored are added to this call as well.
            request("POST", tokenUrl, tokenParams, null, tokenHandler);
        }
    }

    /**
     * Always calls the handler once: with the cached result on a hit, or a cachemiss failure map
     * on a miss.
     */
    private void respondToCacheTimeout(String url, ParameterMap urlParams, fuelwebproxyhandler handler) {
        // called on the UI thread after the cache respond delay
        Map<String, Object> cacheResult = retrieveResult(url, urlParams);
        handler.onHandled(cacheResult);
    }

    /**
     * Replaces any earlier entry for the URL, so two GETs to the same URL with different
     * parameters share one entry.
     */
    private void cacheResult(String url, ParameterMap urlParams, Map<String, Object> result) {
        // Seconds with a fractional part, the same unit that cleanCache compares against.
        double storeStamp = System.currentTimeMillis() / 1000.0;

        Map<String, Object> entry = new HashMap<>();
        entry.put("result", result);
        entry.put("timestamp", storeStamp);

        lastResultCache.put(url, entry);
    }

    /**
     * Persists the whole in-memory cache, including new entries; without a call to this they are
     * not written to storage.
     */
    public void flushCache() {
        if (lastResultCache == null) {
            return;
        }

        try {
            Log.d("FuelWebProxy", "Flushed cache");
            JSONObject cachedResultInfo = fueljsonhelper.sharedInstance().toJSONObject(lastResultCache);
            fuelstorage.sharedInstance().storeWebProxyCache(cachedResultInfo.toString());
        } catch (JSONException ex) {
            Log.d("FuelWebProxy", "Could not flush cache");
        }
    }

    /**
     * Runs on the UI thread through runOnUiThread in the fetch callback.
     */
    private void cacheResultOnMainThread(String url, ParameterMap urlParams, Map<String, Object> result) {
        cacheResult(url, urlParams, result);
    }

    /**
     * Looks up by URL only; a missing entry or an entry without a "result" map yields the
     * cachemiss failure map.
     */
    private Map<String, Object> retrieveResult(String url, ParameterMap urlParams) {
        Map<String, Object> cacheEntry = (Map<String, Object>)lastResultCache.get(url);
        Map<String, Object> cacheResult = null;

        if (cacheEntry != null) {
            cacheResult = (Map<String, Object>)cacheEntry.get("result");
        }

        if (cacheResult == null) {
            Map<String, Object> missResult = new HashMap<>();
            missResult.put("success", false);
            missResult.put("type", "cachemiss");
            missResult.put("reason", "cachemiss");
            return missResult;
        } else {
            // Marks the stored map itself, so "cached" stays in the cache entry and is written out
            // by later flushes.
            cacheResult.put("cached", true);
            Object storeStamp = cacheEntry.get("timestamp");
            if (storeStamp != null) {
                // Holds the store timestamp in seconds since the epoch, for example 995000000.0,
                // not an elapsed time.
                cacheResult.put("cachedAge", storeStamp);
            }

            return cacheResult;
        }
    }

    /**
     * Callers subclass this and override onHandled; the base method does nothing. It receives
     * either a parsed response map or a failure map with success false, type and reason.
     */
    abstract static public class fuelwebproxyhandler {
        public void onHandled(Map<String, Object> responseResult) {

        }
    }

}
