/*
 * Request that sends a code together with conditions, serialized as the base JSON plus "code",
 * "ext" and a "conds" array. Conditions are evaluated against the device only when toJson runs,
 * not when the request is built.
 */
package com.renbetix.core.request;

import android.content.Context;

import com.renbetix.core.common.Condition;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConditionalCodeRequest
   extends Request
{
   private List<Condition> conditions;
   private String code;
   private boolean extended;

   public ConditionalCodeRequest(
      Context context,
      List<Condition> conditions,
      String code,
      boolean extended)
   {
      super(context, RequestType.CONDITIONAL_CODE);

      // Both the list and the code are required here, because toJson iterates the list and writes
      // the code.
      if (conditions == null)
         throw new NullPointerException("conditions==null");

      if (code == null)
         throw new NullPointerException("code==null");

      this.conditions = conditions;
      this.code = code;
      this.extended = extended;
   }

   @Override
   public final JSONObject toJson()
      throws JSONException
   {
      JSONObject jObj = super.toJson();

      jObj.put(
         "code",
         this.code);
      jObj.put(
         "ext",
         this.extended);
      // Each entry holds the condition's name, type and a fresh evaluation result, built by the
      // base class's toJsonArray.
      jObj.put(
         "conds",
         super.toJsonArray(this.conditions));

      return jObj;
   }
}
