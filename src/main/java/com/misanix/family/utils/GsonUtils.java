/*
 * Lazily creates one shared GsonUtils and one Gson, then parses JSON into a given class, returning
 * null when parsing fails.
 */
package com.misanix.family.utils;

import com.google.gson.Gson;

public class GsonUtils {

    static GsonUtils gsonUtils = null;
    static Gson gson;

    public static GsonUtils getInstance() {
        if (gsonUtils == null) {
            gsonUtils = new GsonUtils();
        }
        if (gson == null) {
            gson = new Gson();
        }
        return gsonUtils;
    }

    /**
     * If getInstance never ran, gson is null; the resulting NullPointerException is also caught,
     * and null is returned.
     */
    public Object analysis(String json, Class type) {
        Object object = null;
        try {
            object = gson.fromJson(json, type);
        } catch (Exception e) {
        }
        return object;
    }
}
