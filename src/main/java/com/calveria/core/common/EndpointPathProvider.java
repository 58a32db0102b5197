/*
 * Declares one method that gives a web service's endpoint path as a string.
 */
package com.calveria.core.common;

public interface EndpointPathProvider {
    String getEndpointPath();
}
