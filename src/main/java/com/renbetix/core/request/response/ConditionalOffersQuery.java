/*
 * Parses the reply to a conditional request into a list of offers, each built by parsePromotion
 * from the optional "offers" array.
 */
package com.renbetix.core.request.response;

import android.content.Context;

import com.calveria.core.Content;
import com.renbetix.core.request.RequestType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConditionalOffersQuery
   extends Query
{
   /**
    * Initialized at declaration so getOffers returns an empty list when no offers are sent.
    */
   private List<Content> offers = new ArrayList<Content>();

   public ConditionalOffersQuery(Context context, JSONObject jRoot)
      throws JSONException
   {
      super(context, RequestType.CONDITIONAL, jRoot);

      // A missing or JSON-null "offers" leaves the list empty; any malformed offer aborts the
      // whole parse.
      if (jRoot.has("offers") && !jRoot.isNull("offers"))
      {
         JSONArray promotionArray = jRoot.getJSONArray("offers");

         this.offers.addAll(super.parsePromotions(promotionArray));
      }
   }

   public final List<Content> getOffers()
   {
      return this.offers;
   }
}
