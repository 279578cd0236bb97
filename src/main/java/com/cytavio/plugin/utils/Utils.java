/*
 * Serialises any object to a JSON string through one shared Gson instance.
 */
package com.cytavio.plugin.utils;

import com.google.gson.Gson;

public class Utils {

    private static final Gson GSON = new Gson();

    public static String toJSON(Object object) {
        return GSON.toJson(object);
    }
}
