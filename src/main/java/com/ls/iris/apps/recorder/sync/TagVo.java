/*
 * Holds one tag row, either read from a cursor laid out like TagsQuery.projection or built from
 * separate values, and defines equality on the tag's content only.
 */
package com.ls.iris.apps.recorder.sync;

import android.database.Cursor;

public final class TagVo {
    public final String tagId;
    public final String cloudId;
    public final String recordingCloudId;
    public final String data;
    public final String type;
    public final int position;
    public final long updatedOn;

    /**
     * Reads columns by index in projection order: 0 tag_id, 1 tag_cloud_id, 2 tag_data, 3
     * tag_type, 4 recording_cloud_id, 5 position, 6 tag_updated_on. Throws
     * IllegalArgumentException when the recording cloud id or the data is null.
     */
    TagVo(Cursor cursor) {
        this.tagId = cursor.getString(0);
        this.cloudId = cursor.getString(1);
        String recordingCId = cursor.getString(4);
        if (recordingCId == null) {
            throw new IllegalArgumentException("TagVO init: recordingCloudId is null");
        }
        this.recordingCloudId = recordingCId;
        String tagData = cursor.getString(2);
        if (tagData == null) {
            throw new IllegalArgumentException("TagVO init: data is null");
        }
        this.data = tagData;
        this.type = cursor.getString(3);
        this.position = cursor.getInt(5);
        this.updatedOn = cursor.getLong(6);
    }

    /**
     * Requires at least one of the two ids; no other argument is checked.
     */
    TagVo(String localId, String cloudId, String recordingCloudId, String data, String type, int position, long updatedOn) {
        if (localId == null && cloudId == null) {
            throw new IllegalArgumentException("One of cloudId or localId must not be null");
        }
        this.tagId = localId;
        this.cloudId = cloudId;
        this.recordingCloudId = recordingCloudId;
        this.data = data;
        this.type = type;
        this.position = position;
        this.updatedOn = updatedOn;
    }

    /**
     * Compares data, position, recordingCloudId and type, with two null types counting as equal.
     * Ids and updatedOn are ignored, so in a HashSet two rows with the same content but different
     * ids count as one.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;
        TagVo tagVO = (TagVo) o;
        if (!data.equals(tagVO.data)) return false;
        if (position != tagVO.position) return false;
        if (!recordingCloudId.equals(tagVO.recordingCloudId)) return false;
        if (type == null && tagVO.type == null) {
            return true;
        } else if (type != null && tagVO.type != null) {
            return type.equals(tagVO.type);
        } else {
            return false;
        }
    }

    /**
     * Uses the same four fields as equals, with a null type hashing as 0, so equal tags always get
     * equal hashes.
     */
    @Override
    public int hashCode() {
        int result = 31 + data.hashCode();
        result = 31 * result + position;
        result = 31 * result + recordingCloudId.hashCode();
        result = 31 * result + (type == null ? 0 : type.hashCode());
        return result;
    }

}
