/*
 * Kinds of storage a volume can report; USB changes Environment's read-only rule.
 */
package com.ls.iris.common;

public enum  StorageType
{
  INTERNAL, EXTERNAL,
  USB
}
