package com.solvefen.lib.fuelsdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;

import com.solvefen.lib.fuelsdk.fuelimpl.fuelimpl;
import com.solvefen.lib.fuelsdk.fuelimpl.fuelproduct;
import com.solvefen.lib.fuelsdk.fuelimpl.fuelstorage;
import com.solvefen.lib.fuelsdk.fuelimpl.fuelwebjsconnector;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Starts Fuel as the game does (statics live on between tests: setup only counts once). */
public final class FuelTestSupport {

    public static final String GAME_ID = "oddbods";
    public static final String GAME_SECRET = "oddbods-secret";
    private static final String[] PRODUCTS = {"dynamics", "ignite"};

    private FuelTestSupport() {
    }

    public static Activity start() {
        gameserver.GameServer.start();
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        fuel.onCreate(activity);
        fuel.setup(GAME_ID, GAME_SECRET, true, true, true);
        fuelignite.setup();
        for (String name : PRODUCTS) {
            if (!(Boolean) field(product(name), "engineLoaded")) {
                // the looper is new for each test and dropped the polling of a fetch begun before: start again
                reflect(product(name), "initProduct", null);
            } else if ((Boolean) field(product(name), "engineReadying")) {
                // an init left unanswered by an earlier test fails, so the next user gets one
                host(name).engineReady("{\"success\":false}");
            }
            // the engine page finishes loading (no JavaScript runs here)
            shadowOf(engineView(name)).performSuccessfulPageLoadClientCallbacks();
        }
        waitFor("engines", () -> (Boolean) field(product("dynamics"), "engineLoaded") && (Boolean) field(product("ignite"), "engineLoaded"));
        fuel.onResume(activity);
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (its clock too) until the condition holds; at most 10 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Collects the local broadcasts with the given actions. */
    public static List<Intent> listen(Context context, String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Logs a player in through the game's answer to a login request; returns the stored user. */
    public static Bundle login(String socialId) {
        Map<String, Object> info = new HashMap<>();
        info.put("provider", "test");
        info.put("id", socialId);
        fuelstorage.sharedInstance().storeUserDetails(null);
        assertTrue(fuel.instance().sdkSocialLoginCompleted(info));
        waitFor("login and user values", () -> fuelstorage.sharedInstance().loadDynamicsUserValues().containsKey("logins"));
        Bundle user = fuelstorage.sharedInstance().loadUserDetails();
        for (String name : PRODUCTS) {
            // each engine is initialised for the new user and says it is ready, as its script would
            waitFor(name + " InitEngine", () -> (Boolean) field(product(name), "engineReadying"));
            host(name).engineReady("{\"success\":true,\"uuid\":\"" + user.getString("userID") + "\"}");
        }
        idle();
        return user;
    }

    /** GET from the game-server stand-in, as the answer's text. */
    public static String httpGet(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(gameserver.GameServer.baseUrl() + path).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    public interface Call<T> {
        T run() throws Exception;
    }

    public static <T> T call(Call<T> call) {
        try {
            return call.run();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static fuelproduct product(String name) {
        for (fuelproduct product : fuelimpl.getProducts()) {
            if (product.getProductName().equals(name)) {
                return product;
            }
        }
        return null;
    }

    /** The hidden WebView that runs a product's engine script. */
    public static WebView engineView(String productName) {
        return (WebView) field(product(productName), "jsEngine");
    }

    /** The interface the engine script calls ("fuelhost"). */
    public static fuelwebjsconnector host(String productName) {
        return (fuelwebjsconnector) shadowOf(engineView(productName)).getJavascriptInterface("fuelhost");
    }

    private static Object field(Object product, String name) {
        return reflect(product, null, name);
    }

    private static Object reflect(Object product, String method, String field) {
        try {
            Class<?> type = Class.forName("com.solvefen.lib.fuelsdk.fuelimpl.fuelproductimpl");
            AccessibleObject member = method != null ? type.getDeclaredMethod(method) : type.getDeclaredField(field);
            member.setAccessible(true);
            return method != null ? ((Method) member).invoke(product) : ((Field) member).get(product);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
