/*
 * Runs a product's JavaScript engine inside a hidden WebView and forwards native calls into it.
 * initProduct builds the WebView and a connector whose callbacks route engine replies back here.
 * It then polls prepForExecution until three things have happened: the engine script is fetched
 * through the web proxy, it is loaded as a page, and it is initialised for the stored user.
 * Readiness is tracked by shared flags: engineLoading/engineLoaded for the script,
 * engineReadying/engineReady for user init, with userID holding the id the engine reported. Each
 * exec, init, update and respond call serialises its arguments to a JSON array and hands the call
 * to the UI thread, so a true result means queued, not run.
 */
package com.solvefen.lib.fuelsdk.fuelimpl;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply the engine URL, the per-user init and update configs, and the hooks called
 * when the engine is ready or exports data.
 */
abstract public class fuelproductimpl implements fuelproduct {

    private WebView jsEngine;
    private fuelwebjsconnector mWebViewConnector;
    private fuelwebjsconnector.fuelwebjsconnectorhandler mWebViewConnectorHandler;
    /**
     * engineLoading stops a second fetch from starting while one is in flight; engineLoaded turns
     * true only in onPageFinished and false again on a load error; engineReady means InitEngine
     * succeeded for the current stored user.
     */
    private boolean engineLoading, engineLoaded, engineReady;
    private String userID = null;
    /**
     * True between queuing InitEngine and the engine's ready callback, so newUserTestAndReset does
     * not start a second init in the meantime.
     */
    private boolean engineReadying;
    /**
     * Counts delayed retries of prepForExecution, which stop after 20.
     */
    private int prepCount;


    abstract Map<String, Object> getUserInitConfig(String userID);

    abstract Map<String, Object> getUserUpdateConfig();

    abstract String getEngineUrl();

    abstract boolean onEngineLoaded();

    abstract boolean exportProductData(String productName, Map<String, Object> data);

    /**
     * Creates jsEngine and the connector that every other method relies on, so it must be called
     * first; the flags are cleared so loading starts from scratch.
     */
    protected void initProduct() {
        engineLoaded = false;
        engineLoading = false;
        engineReady = false;
        engineReadying = false;
        userID = null;

        mWebViewConnectorHandler = new fuelwebjsconnector.fuelwebjsconnectorhandler() {
            public void onRequestHandled(String requestID, Map<String, Object> response) {
                // The engine asked the native side for something; the answer goes back through
                // RespondToRequest.
                fuelproductimpl.this.respondToRequest(requestID, response);
            }

            public void onDataExported(String name, Map<String, Object> data) {
                fuelproductimpl.this.exportProductData(name, data);
            }

            public void onEngineReady(String statusString) {
                // Cleared first, whatever the status, so a later readiness test may start init
                // again unless engineReady gets set below.
                engineReadying = false;
                try {
                    JSONObject engineStatus = fueljsonhelper.sharedInstance().parseJSONObject(statusString);
                    boolean success = engineStatus.getBoolean("success");
                    if (success) {
                        engineReady = true;
                        // userID takes the engine's uuid, which newUserTestAndReset later compares
                        // with the stored user id; optString does not throw when the key is
                        // missing.
                        userID = engineStatus.optString("uuid");
                        onEngineLoaded();
                    } else {
                        // A failed init leaves engineReady false and userID null, so the next
                        // readiness test re-inits for the stored user.
                        userID = null;
                    }
                } catch (JSONException e) {
                    userID = null;
                    Map<String, Object> extra = new HashMap<String, Object>();
                    extra.put("method", "OnEngineReady");
                    extra.put("param", "statusString");
                    fuelanalytics.sharedInstance().sendErrorAnalytics("Fuel Exception", e.getMessage(), extra);
                }
            }

            public String requestProductName() {
                return fuelproductimpl.this.getProductName();
            }
        };

        // The WebView is flagged not to draw; it only hosts the engine script, with JavaScript
        // enabled and UTF-8 as default encoding.
        jsEngine = new WebView(fuelimpl.getActivity());
        if (jsEngine != null) {
            jsEngine.setWillNotDraw(true);
            WebSettings engineSettings = jsEngine.getSettings();
            engineSettings.setJavaScriptEnabled(true);
            engineSettings.setDefaultTextEncodingName("utf-8");

            // create the connector to the web view
            mWebViewConnector = new fuelwebjsconnector(jsEngine, mWebViewConnectorHandler);

            // Starts the fetch and the polling; the engine load itself completes asynchronously.
            prepCount = 0;
            prepForExecution();
        }
    }

    /**
     * Both readiness tests run on every call, so a call made too early nudges loading or user init
     * along, but the call itself is dropped and false is returned. A null method or a missing
     * WebView also gives false.
     */
    protected boolean execProductMethod(final String method, List<Object> params) {
        boolean success = false;
        String paramsAsStringIntermediate;
        if (jsEngine != null && method != null) {
            // Short-circuit: the user test runs only once the engine page has finished loading.
            if (newEngineTestAndReset() && newUserTestAndReset()) {
                if (params != null) {
                    try {
                        // Parameters become one JSON array string, e.g. params 1 and "a" give
                        // [1,"a"].
                        paramsAsStringIntermediate = fueljsonhelper.sharedInstance().toJSONArray(params).toString();
                    } catch (JSONException e) {
                        Log.e("FuelEngine", "execMethodOnMainThread Fail, exception = " + e.getMessage());
                        Map<String, Object> extra = new HashMap<String, Object>();
                        extra.put("method", "execMethodOnMainThread");
                        extra.put("subMethod", method);
                        fuelanalytics.sharedInstance().sendErrorAnalytics("Fuel Exception", e.getMessage(), extra);
                        // A serialisation failure drops the call and returns false.
                        return success;
                    }
                } else {
                    // Null params select the connector's no-argument execMethod.
                    paramsAsStringIntermediate = null;
                }

                final String paramsAsString = paramsAsStringIntermediate;
                // WebView methods must be called on the UI thread, so the call is posted there.
                fuelimpl.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fuelproductimpl.this.execProductMethodOnMainThread(method, paramsAsString);
                    }
                });
                // True only means the call was posted, not that the engine ran it.
                success = true;
            }
        }
        return success;
    }

    private void execProductMethodOnMainThread(final String method, String paramsAsString) {
        if (paramsAsString != null) {
            mWebViewConnector.execMethod(method, paramsAsString);
        } else {
            mWebViewConnector.execMethod(method);
        }
    }

    /**
     * Forces a fresh comparison of the stored user with userID: a match restores engineReady at
     * once, otherwise InitEngine is queued for the new user. Before the engine is loaded it only
     * clears engineReady.
     */
    protected void testForNewUser() {
        engineReady = false;
        newUserTestAndReset();
    }

    protected String getUserID() {
        return userID;
    }

    /**
     * Retries every 200 ms until both tests pass, at most 20 retries after the first attempt
     * (about four seconds). After that, readiness is re-checked only when an exec call, a page
     * load or testForNewUser triggers it.
     */
    private void prepForExecution() {
        if (!newEngineTestAndReset() || !newUserTestAndReset()) {
            ++prepCount;
            if (prepCount <= 20) {
                // new Handler() binds to the calling thread's Looper, so retries run on the thread
                // that called initProduct.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        fuelproductimpl.this.prepForExecution();
                    }
                }, 200);
            }
        }
    }

    /**
     * Starts at most one engine fetch at a time and reports whether the page is loaded; it returns
     * false throughout the fetch and page load, which finish asynchronously.
     */
    private boolean newEngineTestAndReset() {
        if (!engineLoaded) {
            if (!engineLoading) {
                engineLoading = true;
                fuelwebproxy.fuelwebproxyhandler handler = new fuelwebproxy.fuelwebproxyhandler() {
                    public void onHandled(Map<String, Object> response) {
                        if (response != null) {
                            String responseStr = (String) response.get("result");
                            // A non-null result string is the script source and moves on to
                            // loading; engineLoading stays true until the page finishes or fails.
                            if (responseStr != null) {
                                loadEngineCode(responseStr);
                                return;
                            }
                        }
                        // Without a result, engineLoading is cleared so the next test starts a new
                        // fetch.
                        engineLoading = false;
                    }
                };

                String engineUrl = getEngineUrl();
                Map<String, Object> options = new HashMap<String, Object>();
                options.put("cacheRespond", true);
                options.put("cacheRespondTime", 100);
                options.put("fetchRespond", false);
                options.put("fetchStore", true);
                fuelwebproxy.sharedInstance().optimizedRequest("GET", engineUrl, null, options, handler);
            }
        }
        return engineLoaded;
    }

    /**
     * Loading a new page discards the previous script's state, so userID and engineReady are
     * cleared first and the user must be initialised again.
     */
    private void loadEngineCode(String engineCode) {
        userID = null;
        engineReady = false;
        jsEngine.setWebViewClient(new WebViewClient() {
            // Error callbacks reset both load flags so the next newEngineTestAndReset refetches
            // the script; this overload serves API 23 and later, the next one earlier versions.
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                engineLoading = false;
                engineLoaded = false;
                Log.d("FuelEngine", "Error loading JS " + error.getDescription());
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                engineLoading = false;
                engineLoaded = false;
                Log.d("FuelEngine", "Error loading JS " + description);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Once the page is up, user init starts right away rather than waiting for the
                // next poll.
                engineLoading = false;
                engineLoaded = true;
                newUserTestAndReset();
            }
        });
        // The engine code is inlined as a head script, so it runs while the page loads.
        String html = "<html><head><script>" + engineCode + "</script></head><body></body></html>";
        // Loaded with a base URL so the script is taken as it is, not URL-decoded ("#" and "%").
        jsEngine.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }


    //----------------------------------------------------------------------------------------------------
    // Engine Management Methods
    //

    private void newUser(String userID) {
        // this.userID is not set here; it is filled only from the engine's uuid in onEngineReady.
        engineReady = false;
        Map<String, Object> initConfig = getUserInitConfig(userID);
        // If there is no init config or the engine is not loaded, readying is abandoned so the
        // next test tries again.
        if (initConfig == null || !initEngine(initConfig)) {
            engineReadying = false;
            this.userID = null;
        }
    }

    /**
     * Reads the stored user each time the engine is loaded but neither ready nor readying. A
     * matching id marks ready without re-init; a new id starts InitEngine and the result stays
     * false until onEngineReady. No stored user or id leaves it false.
     */
    private boolean newUserTestAndReset() {
        if (engineLoaded) {
            if (!engineReady && !engineReadying) {
                Bundle user = fuelstorage.sharedInstance().loadUserDetails();
                if (user != null) {
                    String userID = user.getString("userID");
                    if (userID != null) {
                        if (!userID.equals(this.userID)) {
                            engineReadying = true;
                            newUser(userID);
                        } else {
                            engineReady = true;
                        }
                    }
                }
            }
        }
        return engineReady;
    }

    /**
     * Wraps the config as a one-element JSON array, e.g. {"k":1} becomes [{"k":1}]; returns false
     * only when the engine is not loaded.
     */
    private boolean initEngine(Map<String, Object> initConfig) {
        boolean success = false;
        String paramsAsStringIntermediate;
        if (engineLoaded) {
            List<Object> paramList = new ArrayList();
            paramList.add(initConfig);
            try {
                paramsAsStringIntermediate = fueljsonhelper.sharedInstance().toJSONArray(paramList).toString();
            } catch (JSONException e) {
                // The error is reported, yet InitEngine is still queued, with no arguments.
                paramsAsStringIntermediate = null;
                Log.e("Fuel Engine", "InitEngine Fail, exception = " + e.getMessage());
                Map<String, Object> extra = new HashMap<String, Object>();
                extra.put("method", "initEngine");
                extra.put("param", initConfig);
                fuelanalytics.sharedInstance().sendErrorAnalytics("Fuel Exception", e.getMessage(), extra);
            }

            final String paramsAsString = paramsAsStringIntermediate;
            fuelimpl.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fuelproductimpl.this.execProductMethodOnMainThread("InitEngine", paramsAsString);
                }
            });
            success = true;
        }
        return success;
    }

    /**
     * Sends the subclass's update config as UpdateEngine; unlike execProductMethod it checks only
     * that the page is loaded, not that the user is ready.
     */
    protected boolean updateProduct() {
        boolean success = false;
        if (engineLoaded) {
            List<Object> paramList = new ArrayList();
            Map<String, Object> config = getUserUpdateConfig();
            paramList.add(config);
            String paramsAsStringIntermediate;
            try {
                paramsAsStringIntermediate = fueljsonhelper.sharedInstance().toJSONArray(paramList).toString();
            } catch (JSONException e) {
                // As in initEngine, a failure still queues UpdateEngine without arguments.
                paramsAsStringIntermediate = null;
                Log.e("Fuel Engine", "UpdateEngine Fail, exception = " + e.getMessage());
                Map<String, Object> extra = new HashMap<String, Object>();
                extra.put("method", "updateEngine");
                extra.put("param", config);
                fuelanalytics.sharedInstance().sendErrorAnalytics("Fuel Exception", e.getMessage(), extra);
            }

            final String paramsAsString = paramsAsStringIntermediate;
            fuelimpl.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fuelproductimpl.this.execProductMethodOnMainThread("UpdateEngine", paramsAsString);
                }
            });
            success = true;
        }
        return success;
    }

    /**
     * Answers an engine request with the two-element array [requestID, response], e.g.
     * ["r1",{"ok":true}]; called from the connector's onRequestHandled.
     */
    private boolean respondToRequest(String requestID, Map<String, Object> response) {
        boolean success = false;
        if (engineLoaded) {
            List<Object> paramList = new ArrayList();
            paramList.add(requestID);
            paramList.add(response);
            String paramsAsStringIntermediate;
            try {
                paramsAsStringIntermediate = fueljsonhelper.sharedInstance().toJSONArray(paramList).toString();
            } catch (JSONException e) {
                paramsAsStringIntermediate = null;
                Log.e("Fuel Engine", "RespondToRequest Fail, exception = " + e.getMessage());
                Map<String, Object> extra = new HashMap<String, Object>();
                extra.put("method", "respondToRequest");
                extra.put("param", response);
                fuelanalytics.sharedInstance().sendErrorAnalytics("Fuel Exception", e.getMessage(), extra);
            }

            final String paramsAsString = paramsAsStringIntermediate;
            fuelimpl.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fuelproductimpl.this.execProductMethodOnMainThread("RespondToRequest", paramsAsString);
                }
            });

            success = true;
        }
        return success;
    }
}
