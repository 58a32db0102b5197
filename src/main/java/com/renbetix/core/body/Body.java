/*
 * Contract for a payload that turns itself into bytes and reports its content type.
 */
package com.renbetix.core.body;

public interface Body<T>
{
   public byte[] toBytes();

   public String getContentType();

   public T getBody();
}
