/*
 * Declares an empty final class with no fields or methods.
 */
package com.ls.iris.common;

public final class UnusedResources {
}
