/*
 * Stand-in for the LeanCloud SDK's AVObject: one object of a cloud class, read through getters.
 */
package com.avos.avoscloud;

import org.json.JSONObject;

/**
 * Wraps the object's JSON as the cloud sent it (objectId, createdAt, updatedAt and its fields).
 * A missing field reads as null, false or 0.
 */
public class AVObject {

    final JSONObject data;

    AVObject(JSONObject data) {
        this.data = data;
    }

    public String getString(String key) {
        return data.isNull(key) ? null : data.optString(key);
    }

    public boolean getBoolean(String key) {
        return data.optBoolean(key);
    }

    public int getInt(String key) {
        return data.optInt(key);
    }

    public double getDouble(String key) {
        return data.optDouble(key, 0);
    }
}
