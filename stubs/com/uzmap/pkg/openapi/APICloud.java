package com.uzmap.pkg.openapi;

import android.content.Context;

/**
 * Stand-in for the APICloud H5 engine's entry point (not served by any registry). The engine is not
 * rebuilt: initialize only keeps the application context the pages run in.
 */
public class APICloud {

    private static Context context;

    public static void initialize(Context context) {
        APICloud.context = context;
    }
}
