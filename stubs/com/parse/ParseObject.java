/*
 * saveInBackground and saveEventually save synchronously before returning; the SDK saves in the
 * background and queues saveEventually until online.
 */
package com.parse;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Parse SDK's object: a keyed record of one class that is saved to
 * {@link LocalParseServer}. Called members only.
 */
public class ParseObject {
    final String className;
    final Map<String, Object> data = new HashMap<>();
    String objectId;

    ParseObject(String className) {
        this.className = className;
    }

    public void put(String key, Object value) {
        if (value == null) {
            throw new IllegalArgumentException("value may not be null.");
        }
        synchronized (data) {
            data.put(key, value);
        }
    }

    public Object get(String key) {
        synchronized (data) {
            return data.get(key);
        }
    }

    public void save() throws ParseException {
        if (Parse.applicationContext == null) {
            throw new ParseException(-1, "Parse.initialize() has not been called");
        }
        synchronized (data) {
            objectId = LocalParseServer.save(className, objectId, data);
        }
    }

    public void saveInBackground(SaveCallback callback) {
        ParseException error = null;
        try {
            save();
        } catch (ParseException e) {
            error = e;
        }
        if (callback != null) {
            callback.done(error);
        }
    }

    public void saveEventually() {
        saveInBackground(null);
    }
}
