package com.calveria.core;

import java.util.List;

/**
 * Outcome of a restore, delivered on the UI thread.
 */
public interface RestoreCallback {
    void onRestored(List<Feature> features, List<Resource> resources);

    void onRestoreFailed(ErrorType error);
}
