/*
 * Parses the reply to a validation request. A "toks" array is required, and each entry must carry
 * "tok". Entries with an "offer" count as valid: the token is recorded and the offer is parsed
 * into a Content; the other entries are recorded as invalid tokens.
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

public final class ValidationQuery
   extends Query
{
   private List<Content> promotions = new ArrayList<Content>();
   /**
    * Kept apart from promotions; validTokens holds the tokens of entries that came with an offer,
    * in reply order.
    */
   private List<String> validTokens = new ArrayList<String>();
   private List<String> invalidTokens = new ArrayList<String>();

   public ValidationQuery(Context context, JSONObject jRoot)
      throws JSONException
   {
      super(context, RequestType.VALIDATION, jRoot);

      this.parseTokens(jRoot);
   }

   private void parseTokens(JSONObject jRoot)
      throws JSONException
   {
      // A missing or null array fails the whole reply; an empty array is accepted and gives empty
      // lists.
      if (!jRoot.has("toks") || jRoot.isNull("toks"))
         throw new JSONException("No tokens provided for a validation query");

      final JSONArray tokenArray = jRoot.getJSONArray("toks");

      for (int i = 0; i < tokenArray.length(); i++)
      {
         final JSONObject token = tokenArray.getJSONObject(i);

         if (!token.has("tok") || token.isNull("tok"))
            throw new JSONException("Missing tok in validation response");

         final String tok = token.getString("tok");

         // Example: toks [{tok:"a",offer:{...}},{tok:"b"}] gives validTokens [a], invalidTokens
         // [b] and one promotion; promotions and validTokens stay index-aligned, since a failed
         // offer parse aborts the constructor.
         if (token.has("offer") && !token.isNull("offer"))
         {
            this.validTokens.add(tok);
            this.promotions.add(this.parsePromotion(token.getJSONObject("offer")));
         }
         else
         {
            this.invalidTokens.add(tok);
         }
      }
   }

   /// ACCESSORS
   // GETTERS
   public final List<Content> getPromotions()
   {
      return this.promotions;
   }
}
