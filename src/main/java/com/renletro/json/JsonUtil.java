package com.renletro.json;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

/**
 * Parses the readers' JSON answers, into a JsonObject or into a bean of the given class.
 */
public class JsonUtil {
    private static final Gson GSON = new Gson();

    public static JsonObject parseJson(String text) {
        return new JsonObject(JsonParser.parseString(text).getAsJsonObject());
    }

    public static <T> T parseObject(String text, Class<T> type) {
        return GSON.fromJson(text, type);
    }
}
