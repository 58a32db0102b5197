/*
 * Base of all outgoing requests. Each instance gets a random UUID id when built and serializes to
 * a JSON object with "id" and "type"; subclasses call super.toJson and add their own fields.
 * toJsonArray serves the condition-carrying subclasses, evaluating each condition against the
 * stored application context.
 */
package com.renbetix.core.request;

import android.content.Context;

import com.renbetix.core.common.ConditionChecker;
import com.renbetix.core.common.Condition;

import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Request
{
   private Context context;
   private String requestId;
   private RequestType type;

   public Request(Context context, RequestType type)
   {
      if (context == null)
         throw new NullPointerException("context==null");

      if (type == null)
         throw new NullPointerException("type==null");

      // Keeping the application context instead of the caller's context avoids holding on to a
      // short-lived one such as an activity.
      this.context = context.getApplicationContext();
      // The id is fixed per instance, so repeated toJson calls report the same id.
      this.requestId = UUID.randomUUID().toString();
      this.type = type;
   }

   protected final JSONArray toJsonArray(List<Condition> conditions)
      throws JSONException
   {
      final JSONArray jArray = new JSONArray();

      // A null list throws NullPointerException; an empty one yields an empty array.
      for (final Condition condition : conditions)
      {
         final JSONObject sub = new JSONObject();

         // The condition is checked now; "v" carries the boolean outcome, while "n" and "t" carry
         // its name and type text.
         final boolean eligible =
            ConditionChecker.isFulfilled(condition, this.context);

         sub.put(
            "n",
            condition.name);
         sub.put(
            "v",
            eligible);
         sub.put(
            "t",
            condition.type.toString());

         jArray.put(sub);
      }

      return jArray;
   }

   public JSONObject toJson()
      throws JSONException
   {
      JSONObject jObj = new JSONObject();
      jObj.put(
         "id",
         this.requestId);
      jObj.put(
         "type",
         this.type.toString());

      return jObj;
   }

   /// ACCESSORS
   // GETTERS
   public final String getRequestId()
   {
      return this.requestId;
   }

   public final RequestType getType()
   {
      return this.type;
   }
}
