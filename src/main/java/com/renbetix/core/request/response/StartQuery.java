/*
 * Parses the reply to a start request. An optional "offers" array becomes a list of Content
 * through parsePromotions and an optional "conds" array becomes a list of conditions. Both lists
 * start empty, so hasPromotions and hasConditions report whether anything was parsed.
 */
package com.renbetix.core.request.response;

import android.content.Context;

import com.calveria.core.Content;
import com.renbetix.core.common.Condition;
import com.renbetix.core.request.RequestType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StartQuery
   extends Query
{
   private List<Condition> conditions;
   private List<Content> promotions;

   public StartQuery(Context context, JSONObject jRoot)
      throws JSONException
   {
      super(context, RequestType.START, jRoot);

      // Created before parsing so the getters never return null.
      this.conditions = new ArrayList<Condition>();
      this.promotions = new ArrayList<Content>();

      if (jRoot.has("offers") && !jRoot.isNull("offers"))
      {
         JSONArray promotionArray = jRoot.getJSONArray("offers");

         // A malformed offer aborts the whole reply rather than being skipped.
         this.promotions.addAll(super.parsePromotions(promotionArray));
      }

      if (jRoot.has("conds") && !jRoot.isNull("conds"))
      {
         JSONArray condArray = jRoot.getJSONArray("conds");
         List<Condition> cond = super.parseConditions(condArray);

         // An empty "conds" array leaves the list empty, so hasConditions stays false.
         if (cond != null && cond.size() > 0)
            this.conditions.addAll(cond);
      }
   }

   /// ACCESSORS
   // GETTERS
   public final boolean hasConditions()
   {
      return !this.conditions.isEmpty();
   }

   public final List<Condition> getConditions()
   {
      return this.conditions;
   }

   public final boolean hasPromotions()
   {
      return !this.promotions.isEmpty();
   }

   public final List<Content> getPromotions()
   {
      return this.promotions;
   }
}
