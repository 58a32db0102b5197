/*
 * Holds the contents returned by the callback request, starting empty.
 */
package com.calveria.core;

import java.util.ArrayList;
import java.util.List;

final class CallbackResult {
    protected List<Content> contents = new ArrayList<Content>();
}
