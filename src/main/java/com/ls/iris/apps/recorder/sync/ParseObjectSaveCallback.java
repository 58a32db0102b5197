/*
 * Completion callback for saveInBackground: on any error, the object is queued with
 * saveEventually; success needs no action.
 */
package com.ls.iris.apps.recorder.sync;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

final class ParseObjectSaveCallback implements SaveCallback {
    private final ParseObject object;

    ParseObjectSaveCallback(ParseObject object) {
        this.object = object;
    }

    @Override
    public void done(ParseException e) {
        if (e != null) {
            object.saveEventually();
        }
    }
}
