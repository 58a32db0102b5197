/*
 * Wraps a JSON object as a body whose bytes come from the object's string form and whose content
 * type is always JSON.
 */
package com.renbetix.core.body;

import com.renbetix.core.common.ErrorCode;

import org.json.JSONObject;

public final class JsonBody
   implements Body
{
   private JSONObject data;

   public JsonBody()
   {
      this(new JSONObject());
   }

   public JsonBody(JSONObject data)
   {
      // A null object is refused here, so toBytes and getBody can rely on data being set.
      if (data == null)
         throw new NullPointerException("Null data");

      this.data = data;
   }

   @Override
   public final byte[] toBytes()
   {
      return ErrorCode.toBytes(this.data.toString());
   }

   @Override
   public final String getContentType()
   {
      return "application/json";
   }

   @Override
   public final Object getBody()
   {
      return this.data;
   }
}
