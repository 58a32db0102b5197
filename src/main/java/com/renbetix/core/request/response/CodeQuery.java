/*
 * Parses the server reply to a code request. After the base constructor reads "id", it requires a
 * non-null "code", maps "status" to a result status and reads optional error details. A SUCCESS
 * status then requires an "offer" object and a CONDITIONAL status requires a "conds" array; other
 * statuses leave the offer null and the condition list empty, which hasOffer and hasConditions
 * report.
 */
package com.renbetix.core.request.response;

import android.content.Context;

import com.calveria.core.Content;
import com.calveria.core.ErrorDetails;
import com.renbetix.core.common.Condition;
import com.renbetix.core.common.ResultStatus;
import com.renbetix.core.request.RequestType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CodeQuery
   extends Query
{
   private String code;
   private ResultStatus status;
   private ErrorDetails infos;
   private Content offer;
   private List<Condition> conditions;

   public CodeQuery(Context context, JSONObject jRoot)
      throws JSONException
   {
      super(context, RequestType.CODE, jRoot);

      // Created before any check so getConditions never returns null, even when no conditions are
      // parsed.
      this.conditions = new ArrayList<Condition>(0);

      if (!jRoot.has("code") || jRoot.isNull("code"))
         throw new JSONException("code is missing");

      this.code = jRoot.getString("code");

      // getString throws if "status" is absent; a null from fromValue is rejected further down.
      this.status = ResultStatus.fromValue(jRoot.getString("status"));

      // Infos are parsed before the status check, so malformed infos fail first even when the
      // status is also bad.
      this.infos = super.parseInfos(jRoot);

      if (this.status == null)
         throw new JSONException("Unable to retrieve status value from json");

      // Only SUCCESS and CONDITIONAL read further fields; any other status falls through with no
      // offer and no conditions.
      switch (this.status)
      {
         case SUCCESS:
            // getJSONObject throws if "offer" is absent, so a success reply without an offer fails
            // the whole parse.
            this.offer = super.parsePromotion(jRoot.getJSONObject("offer"));
            break;

         case CONDITIONAL:
            // A conditional reply must carry "conds"; getJSONArray throws otherwise.
            JSONArray condArray = jRoot.getJSONArray("conds");
            this.conditions.addAll(super.parseConditions(condArray));
            break;
      }
   }

   /// ACCESSORS
   // GETTERS
   public final ResultStatus getStatus()
   {
      return this.status;
   }

   public final ErrorDetails getInfos()
   {
      return this.infos;
   }

   public final Content getOffer()
   {
      return this.offer;
   }

   public final boolean hasOffer()
   {
      return this.offer != null;
   }

   public final List<Condition> getConditions()
   {
      return this.conditions;
   }

   public final boolean hasConditions()
   {
      return !this.conditions.isEmpty();
   }
}
