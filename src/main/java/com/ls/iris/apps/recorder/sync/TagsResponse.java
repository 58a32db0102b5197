/*
 * Holds a cloud function's raw result map together with its numeric code, mapped to a ResultCode,
 * and its row count.
 */
package com.ls.iris.apps.recorder.sync;

import java.util.Map;

public final class TagsResponse {
    public final ResultCode code;
    public final int rows;
    public final Map<String, ?> data;
    
    TagsResponse(Map<String, ?> data) {
        this.code = ResultCode.fromCode((Integer)data.get("code"));
        this.rows = (Integer)data.get("rows");
        this.data = data;
    }
}
