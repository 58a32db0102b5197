/*
 * Requests are answered on the calling thread before the call returns. save stamps updatedAt but
 * not createdAt, which Parse's backend also sets on creation. push ignores expirationSeconds,
 * which Parse honours.
 */
package com.parse;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the hosted Parse backend (it can't be reached here): keeps the saved objects
 * (installations, tags) in memory for the process, sends pushes to the matching installations and
 * runs the app's tag cloud functions (add_tags, get_tags, get_tags_for_recordings, update_tags,
 * delete_tags) on its own tag store. Result codes: 0 success, 1 not found.
 */
final class LocalParseServer {
    private static final Map<String, Map<String, Map<String, Object>>> classes = new HashMap<>();

    private LocalParseServer() {
    }

    private static Map<String, Map<String, Object>> objects(String className) {
        Map<String, Map<String, Object>> objects = classes.get(className);
        if (objects == null) {
            objects = new LinkedHashMap<>();
            classes.put(className, objects);
        }
        return objects;
    }

    static synchronized String save(String className, String objectId, Map<String, Object> data) {
        String id = objectId != null ? objectId : UUID.randomUUID().toString().substring(0, 10);
        Map<String, Object> stored = new HashMap<>(data);
        stored.put("updatedAt", new Date());
        objects(className).put(id, stored);
        return id;
    }

    static void push(String channel, ParseQuery<ParseInstallation> query, JSONObject data, long expirationSeconds)
            throws ParseException {
        Context context = Parse.applicationContext;
        if (context == null) {
            throw new ParseException(-1, "Parse.initialize() has not been called");
        }
        List<String> targets = new ArrayList<>();
        synchronized (LocalParseServer.class) {
            for (Map.Entry<String, Map<String, Object>> installation : objects("_Installation").entrySet()) {
                Object channels = installation.getValue().get("channels");
                if (query != null ? query.matches(installation.getValue())
                        : channel == null || (channels instanceof Collection && ((Collection<?>) channels).contains(channel))) {
                    targets.add(installation.getKey());
                }
            }
        }
        ParseInstallation current = ParseInstallation.current;
        String action = data.optString("action", null);
        // Only this process's current installation can get the push, as a broadcast; other
        // matching installations receive nothing, where Parse delivers to every targeted device.
        if (current != null && targets.contains(current.objectId) && action != null) {
            Intent intent = new Intent(action).setPackage(context.getPackageName());
            intent.putExtra("com.parse.Data", data.toString());
            intent.putExtra("com.parse.Channel", channel);
            context.sendBroadcast(intent);
        }
    }

    static synchronized Object callFunction(String name, Map<String, ?> params) throws ParseException {
        Map<String, Map<String, Object>> tags = objects("Tag");
        Map<String, Object> result = new HashMap<>();
        List<Object> resultTags = new ArrayList<>();
        int rows = 0;
        switch (name) {
        case "add_tags":
            for (Object value : (List<?>) params.get("tags")) {
                Map<?, ?> tag = (Map<?, ?>) value;
                Map<String, Object> stored = new HashMap<>();
                for (String key : new String[]{"recording_cloud_id", "data", "position", "type"}) {
                    stored.put(key, tag.get(key));
                }
                String id = save("Tag", null, stored);
                Map<String, Object> pair = new HashMap<>();
                pair.put("RequestTagId", tag.get("id"));
                pair.put("CloudTagId", id);
                resultTags.add(pair);
                rows++;
            }
            break;
        case "get_tags":
        case "get_tags_for_recordings":
            Collection<?> wanted = (Collection<?>) params.get(name.equals("get_tags") ? "tags" : "recording_ids");
            for (Map.Entry<String, Map<String, Object>> tag : tags.entrySet()) {
                if (wanted.contains(name.equals("get_tags") ? tag.getKey() : tag.getValue().get("recording_cloud_id"))) {
                    Map<String, Object> out = new HashMap<>(tag.getValue());
                    out.put("id", tag.getKey());
                    out.put("type", "null".equals(out.get("type")) ? null : out.get("type"));
                    resultTags.add(out);
                    rows++;
                }
            }
            break;
        case "update_tags":
            for (Object value : (List<?>) params.get("tags")) {
                Map<?, ?> change = (Map<?, ?>) value;
                Map<String, Object> tag = tags.get((String) change.get("id"));
                if (tag != null) {
                    for (Map.Entry<?, ?> field : change.entrySet()) {
                        if (!field.getKey().equals("id")) {
                            tag.put((String) field.getKey(), field.getValue());
                        }
                    }
                    tag.put("updatedAt", new Date());
                    resultTags.add(change.get("id"));
                    rows++;
                }
            }
            break;
        case "delete_tags":
            for (Object id : (List<?>) params.get("tags")) {
                if (tags.remove((String) id) != null) {
                    rows++;
                }
            }
            break;
        default:
            throw new ParseException(ParseException.SCRIPT_ERROR, "Invalid function: " + name);
        }
        Collection<?> asked = (Collection<?>) (params.containsKey("tags") ? params.get("tags") : params.get("recording_ids"));
        result.put("code", name.startsWith("get") || rows == asked.size() ? 0 : 1);
        result.put("rows", rows);
        result.put("tags", resultTags);
        return result;
    }
}
