package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

// Stand-in for Google Play services' instance ID: tokens are made on the device from an install id
// (kept in SharedPreferences), the sender id and the package.
public class InstanceID {
    private static final String PREFS = "gms.iid";
    private final Context mContext;

    private InstanceID(Context context) {
        mContext = context.getApplicationContext();
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private String getId() {
        String id = prefs().getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 11);
            prefs().edit().putString("id", id).commit();
        }
        return id;
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        return getToken(authorizedEntity, scope, null);
    }

    public synchronized String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty() || scope == null) {
            throw new IOException("INVALID_PARAMETERS");
        }
        String key = "token|" + authorizedEntity + "|" + scope;
        String token = prefs().getString(key, null);
        if (token == null) {
            String seed = mContext.getPackageName() + "|" + authorizedEntity + "|" + scope;
            // The token is built on the device with no network call, so only bad parameters fail
            // here, unlike Play services, whose getToken asks Google's servers and may throw
            // IOException.
            token = getId() + ":" + UUID.nameUUIDFromBytes(seed.getBytes()).toString().replace("-", "");
            prefs().edit().putString(key, token).commit();
        }
        return token;
    }

    public synchronized void deleteToken(String authorizedEntity, String scope) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty() || scope == null) {
            throw new IOException("INVALID_PARAMETERS");
        }
        prefs().edit().remove("token|" + authorizedEntity + "|" + scope).commit();
    }
}
