/*
 * Parses the reply to a conditional code request: the base id, a required non-null "code", a
 * mapped "status" and optional error details. Only a SUCCESS status reads an "offer"; every other
 * status leaves the offer null, which hasOffer reports.
 */
package com.renbetix.core.request.response;

import android.content.Context;

import com.calveria.core.Content;
import com.calveria.core.ErrorDetails;
import com.renbetix.core.common.ResultStatus;
import com.renbetix.core.request.RequestType;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConditionalCodeQuery
   extends Query
{
   private String code;
   private ResultStatus status;
   private ErrorDetails infos;
   private Content offer;

   public ConditionalCodeQuery(Context context, JSONObject jRoot)
      throws JSONException
   {
      super(context, RequestType.CONDITIONAL_CODE, jRoot);

      // Missing and JSON-null "code" are both rejected before anything else is read.
      if (!jRoot.has("code") || jRoot.isNull("code"))
         throw new JSONException("code is missing");

      this.code = jRoot.getString("code");

      this.status = ResultStatus.fromValue(jRoot.getString("status"));

      this.infos = super.parseInfos(jRoot);

      // A status that fromValue turns into null fails here, after infos were already parsed.
      if (this.status == null)
         throw new JSONException("Unable to retrieve status value from json");

      // Unlike the plain code reply, a CONDITIONAL status reads no condition list here; it simply
      // ends with no offer.
      switch (this.status)
      {
         case SUCCESS:
            this.offer = super.parsePromotion(jRoot.getJSONObject("offer"));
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

   public final boolean hasOffer()
   {
      return this.offer != null;
   }

   public final Content getOffer()
   {
      return this.offer;
   }
}
