/*
 * Pairs the tag id sent to add_tags with the id the cloud assigned to that tag.
 */
package com.ls.iris.apps.recorder.sync;

public final class TagIdPair {
    public final String requestTagId;
    public final String cloudTagId;
    TagIdPair(String requestTagId, String cloudTagId) {
        this.requestTagId = requestTagId;
        this.cloudTagId = cloudTagId;
    }
}
