/*
 * Request listing promotions to check, serialized as the base JSON plus a "valid" array holding
 * each promotion's offer id and token.
 */
package com.renbetix.core.request;

import android.content.Context;

import com.renbetix.core.request.response.Promotion;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ValidationRequest
   extends Request
{
   private List<Promotion> promotions = new ArrayList<Promotion>();

   public ValidationRequest(Context context, final List<Promotion> promotions)
   {
      super(context, RequestType.VALIDATION);

      // An empty list is refused as well, reported as NullPointerException, so the sent array
      // always has at least one entry.
      if (promotions == null || promotions.isEmpty())
         throw new NullPointerException("promotions==null or is empty");

      // Copying into its own list means later changes to the caller's list do not change what is
      // sent.
      this.promotions.addAll(promotions);
   }

   @Override
   public final JSONObject toJson()
      throws JSONException
   {
      final JSONObject jObj = super.toJson();

      final JSONArray jArray = new JSONArray();

      // Only offer id and token are sent; reference and parameters stay on the client.
      for (final Promotion promotion : this.promotions)
      {
         final JSONObject sub = new JSONObject();
         sub.put(
            "offId",
            promotion.getOfferId());
         sub.put(
            "tok",
            promotion.getToken());

         jArray.put(sub);
      }

      jObj.put(
         "valid",
         jArray);

      return jObj;
   }
}
