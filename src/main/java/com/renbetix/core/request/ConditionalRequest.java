/*
 * Request that sends only conditions, serialized as the base JSON plus a "conds" array evaluated
 * at serialization time.
 */
package com.renbetix.core.request;

import android.content.Context;

import com.renbetix.core.common.Condition;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConditionalRequest
   extends Request
{
   private List<Condition> conditions;

   public ConditionalRequest(Context context, List<Condition> conditions)
   {
      super(context, RequestType.CONDITIONAL);

      // No null check here; a null list surfaces as a NullPointerException from toJson.
      this.conditions = conditions;
   }

   @Override
   public final JSONObject toJson()
      throws JSONException
   {
      JSONObject jObj = super.toJson();

      jObj.put(
         "conds",
         super.toJsonArray(this.conditions));

      return jObj;
   }
}
