package com.uzmap.pkg.uzkit.request;

import android.content.Context;

/**
 * Stand-in for the APICloud engine's HTTP client (not served by any registry). The pages' own
 * requests are not rebuilt: createInstance makes the one client the engine keeps.
 */
public class APICloudHttpClient {

    private static APICloudHttpClient instance;
    private final Context context;

    private APICloudHttpClient(Context context) {
        this.context = context;
    }

    public static synchronized APICloudHttpClient createInstance(Context context) {
        if (instance == null) {
            instance = new APICloudHttpClient(context);
        }
        return instance;
    }
}
