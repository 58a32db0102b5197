/*
 * HTTP verbs for the web services; POST is the only one.
 */
package com.calveria.core.common;

public enum HttpMethod {
    POST
}
