/*
 * Wraps the Parse cloud functions that add, update, fetch and delete tags. Each method builds a
 * params map and calls ParseCloud.callFunction synchronously. It then turns the map result into
 * TagsResponse, TagIdPair or TagVo values. A ParseException, or a RuntimeException caused by
 * InterruptedException, is logged and gives null, while other RuntimeExceptions propagate. A null
 * return therefore covers empty input, server failure, interruption and malformed data alike.
 */
package com.ls.iris.apps.recorder.sync;

import com.ls.iris.common.util.LogUtils;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class TagsCloudUtils {
    
    /**
     * tags must be a list of already-built tag maps; an empty list returns null without calling
     * the server.
     */
    public static TagsResponse updateTags(ArrayList<Map<String, Object>> tags) {
        if (!tags.isEmpty()) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("tags", tags);
            try {
                @SuppressWarnings("unchecked")
                Map<String, ?> result = (Map<String, ?>)ParseCloud.callFunction("update_tags", params);
                // A null result is turned into a ParseException so that it takes the same logged,
                // null-returning path as a server error.
                if (result == null)
                    throw new ParseException(new Exception("Result is null, but no exception was thrown"));
                // TagsResponse reads code and rows when it is built. A result missing either
                // field, or carrying an unknown code, throws out of this method instead of
                // returning null.
                return new TagsResponse(result);
            } catch (ParseException e) {
                LogUtils.logWarning("TagsCloudUtils", "updateTags(): " + e);
                return null;
            } catch (RuntimeException e) {
                // Interruption of the blocking call arrives as a RuntimeException wrapping
                // InterruptedException. Only that case is swallowed, and any other runtime failure
                // is rethrown to the caller.
                if (e.getCause() instanceof InterruptedException) {
                    LogUtils.logWarning("TagsCloudUtils", "updateTags() Interrupted: " + e);
                    return null;
                }
                throw e;
            }
        }
        return null;
    }
    
    /**
     * Fetches the tags attached to the given recording cloud ids, copied into an ArrayList for the
     * call. Unlike the write methods, a null result goes to parseTagsResponse, which logs it and
     * returns null.
     */
    public static Set<TagVo> getTagsForRecordings(Collection<String> cloudIds) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("recording_ids", new ArrayList<String>(cloudIds));

        Map<String, ?> result;

        try {
            @SuppressWarnings("unchecked")
            Map<String, ?> result1 = (Map<String, ?>) ParseCloud.callFunction("get_tags_for_recordings", params);
            result = result1;
        } catch (ParseException e) {
            LogUtils.logWarning("TagsCloudUtils", "getTagsForRecordings(): " + e);
            return null;
        } catch (RuntimeException e) {
            if (e.getCause() instanceof InterruptedException) {
                LogUtils.logWarning("TagsCloudUtils", "getTagsForRecordings() Interrupted: " + e);
                return null;
            } else {
                throw e;
            }
        }

        return parseTagsResponse(result);
    }

    /**
     * Expects a tags list whose entries carry id, recording_cloud_id, data, type, position and
     * updatedAt. A single entry missing any field except type makes the whole result null, not a
     * partial set.
     */
    public static Set<TagVo> parseTagsResponse(Map<String, ?> tagsResponse) {
        if (tagsResponse == null) {
            LogUtils.logWarning("TagsCloudUtils", "getTagsFromResponse(): tagsResponse is null");
            return null;
        }

        // The list and each field are cast without checks, so a field of another type fails with
        // ClassCastException.
        ArrayList<Map<String, Object>> tags = (ArrayList<Map<String, Object>>)tagsResponse.get("tags");

        Set<TagVo> tagVoList = new HashSet<TagVo>();

        for (Map<String, Object> tag : tags) {
            String cloudId = (String)tag.get("id");
            String cloudRecordingId = (String)tag.get("recording_cloud_id");
            String name = (String)tag.get("data");
            String typeStr = (String)tag.get("type");
            Integer position = (Integer)tag.get("position");
            // updatedAt must arrive as a Date and is stored as epoch milliseconds through
            // getTime().
            Date updateAt = (Date)tag.get("updatedAt");

            if (cloudId == null || cloudRecordingId == null || name == null || position == null || updateAt == null) {
                LogUtils.logWarning("TagsCloudUtils", "getTagsFromResponse(): Server returned invalid data: " + tags);
                return null;
            }

            TagVo tagVo = new TagVo(null, cloudId, cloudRecordingId, name, typeStr, position, updateAt.getTime());
            tagVoList.add(tagVo);
        }

        return tagVoList;
    }
    
    /**
     * Follows the same flow as getTagsForRecordings but looks tags up by their own cloud ids,
     * under the tags key, through get_tags.
     */
    public static Set<TagVo> getTags(Set<String> cloudIds) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("tags", new ArrayList<String>(cloudIds));

        Map<String,?> result;
        
        try {
            @SuppressWarnings("unchecked")
            Map<String,?> result1 = (Map<String,?>) ParseCloud.callFunction("get_tags", params);
            result = result1;
        } catch (ParseException e) {
            LogUtils.logWarning("TagsCloudUtils", "getTags(): " + e);
            return null;
        } catch (RuntimeException e) {
            if (e.getCause() instanceof InterruptedException) {
                LogUtils.logWarning("TagsCloudUtils", "getTags() Interrupted: " + e);
                return null;
            } else {
                throw e;
            }
        }
        
        return parseTagsResponse(result);
    }

    /**
     * Sends each TagVo with its tagId as id, and a null type is sent as the string "null". Returns
     * one TagIdPair per entry in the server's tags list, linking the id that was sent to the cloud
     * id. An empty input returns null without a call.
     */
    public static Set<TagIdPair> addTags(Set<TagVo> tagVoList) {
        if (!tagVoList.isEmpty()) {
            ArrayList<Map<String,Object>> tags = new ArrayList<Map<String,Object>>();
            for (TagVo tagVo : tagVoList) {
                Map<String, Object> parseTag = new HashMap<String, Object>();
                if (tagVo.tagId != null) {
                    parseTag.put("id", tagVo.tagId);
                } else {
                    // One TagVo without a tagId aborts the whole batch with a RuntimeException
                    // before any request is sent.
                    throw new RuntimeException("TagVO localId must not be null");
                }
                parseTag.put("recording_cloud_id", tagVo.recordingCloudId);
                parseTag.put("data", tagVo.data);
                parseTag.put("position", tagVo.position);
                parseTag.put("type", (tagVo.type == null) ? "null" : tagVo.type);
                tags.add(parseTag);
            }
            
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("tags", tags);
            
            Map<String, ?> result;
            
            try {
                @SuppressWarnings("unchecked")
                Map<String, ?> result1 = (Map<String, ?>)ParseCloud.callFunction("add_tags", params);
                if (result1 == null) {
                    throw new ParseException(new Exception("Result is null, but no exception was thrown"));
                }
                result = result1;
            } catch (ParseException e) {
                LogUtils.logWarning("TagsCloudUtils", "updateTags(): " + e);
                return null;
            } catch (RuntimeException e) {
                if (e.getCause() instanceof InterruptedException) {
                    LogUtils.logWarning("TagsCloudUtils", "uploadTags() Interrupted: " + e);
                    return null;
                } else {
                    throw e;
                }
            }
            
            ArrayList<Map<String, Object>> cloudTags = (ArrayList<Map<String, Object>>)result.get("tags");
            
            Set<TagIdPair> response = new HashSet<TagIdPair>();
            for (Map<String, Object> tag : cloudTags) {
                String requestTagId = (String)tag.get("RequestTagId");
                String cloudTagId = (String)tag.get("CloudTagId");

                // Any entry lacking either id discards every pair and returns null, so callers get
                // all pairs or none.
                if (requestTagId == null || cloudTagId == null) {
                    LogUtils.logWarning("TagsCloudUtils", "addTags(): Server returned invalid data: " + tagVoList.toString());
                    return null;
                }

                response.add(new TagIdPair(requestTagId, cloudTagId));
            }
            
            return response;
        }
        return null;
    }
    
    /**
     * An empty set returns null without a call. A null server result is handled the same way as in
     * updateTags.
     */
    public static TagsResponse deleteTags(Set<String> cloudIds) {
        if (!cloudIds.isEmpty()) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("tags", new ArrayList<String>(cloudIds));
            
            try {
                @SuppressWarnings("unchecked")
                Map<String, ?> result = (Map<String, ?>)ParseCloud.callFunction("delete_tags", params);
                if (result == null) {
                    throw new ParseException(new Exception("Result is null, but no exception was thrown"));
                }
                return new TagsResponse(result);
            } catch (ParseException e) {
                LogUtils.logWarning("TagsCloudUtils", "deleteTags(): " + e.toString());
                return null;
            } catch (RuntimeException e) {
                if (e.getCause() instanceof InterruptedException) {
                    LogUtils.logWarning("TagsCloudUtils", "deleteTags() Interrupted: " + e);
                    return null;
                }
                throw e;
            }
        }
        return null;
    }

}
