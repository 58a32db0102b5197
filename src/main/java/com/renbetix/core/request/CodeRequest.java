/*
 * Request that sends a code and an extended flag, serialized as the base request JSON plus "code"
 * and "ext" fields.
 */
package com.renbetix.core.request;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public final class CodeRequest
   extends Request
{
   private String code;
   private boolean extended;

   public CodeRequest(Context context, String code, boolean extended)
   {
      super(context, RequestType.CODE);

      // The code is required, since org.json drops a key whose value is null and the request would
      // then go out without it.
      if (code == null)
         throw new NullPointerException("code==null");

      this.code = code;
      this.extended = extended;
   }

   @Override
   public final JSONObject toJson()
      throws JSONException
   {
      // The base object already holds the id and type; this only adds fields to it.
      JSONObject jObj = super.toJson();

      jObj.put(
         "code",
         this.code);
      jObj.put(
         "ext",
         this.extended);

      return jObj;
   }
}
