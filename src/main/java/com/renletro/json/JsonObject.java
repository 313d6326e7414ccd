package com.renletro.json;

import com.google.gson.JsonElement;

/**
 * A parsed JSON object whose fields are read by name; a missing or null field reads as null.
 */
public class JsonObject {
    private final com.google.gson.JsonObject json;

    JsonObject(com.google.gson.JsonObject json) {
        this.json = json;
    }

    public String getString(String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    public Integer getInteger(String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsInt();
    }
}
