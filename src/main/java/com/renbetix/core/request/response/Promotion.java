/*
 * Serializable value for one promotion: offer id, reference, token and a parameter map. The three
 * strings are required at construction. Equality and hash use only reference and token, so two
 * promotions with different offer ids but the same reference and token are equal.
 */
package com.renbetix.core.request.response;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class Promotion
   implements Serializable
{
   private static final long serialVersionUID = 1L;

   private String offerId;
   private String reference;
   private String token;
   /**
    * Initialized at declaration so getParameters never returns null; a null argument leaves it
    * empty.
    */
   private Map<String, String> parameters = new HashMap<String, String>();

   protected Promotion(
      String id, String reference, String token, Map<String, String> parameters)
   {
      if (id == null)
         throw new NullPointerException("id==null");

      if (reference == null)
         throw new NullPointerException("reference==null");

      if (token == null)
         throw new NullPointerException("token==null");

      this.offerId = id;
      this.reference = reference;
      this.token = token;

      // The entries are copied, so later changes to the caller's map do not reach this promotion.
      if (parameters != null)
         this.parameters.putAll(parameters);
   }

   /// ACCESSORS
   // GETTERS
   public final String getOfferId()
   {
      return this.offerId;
   }

   public final String getReference()
   {
      return this.reference;
   }

   public final String getToken()
   {
      return this.token;
   }

   public final Map<String, String> getParameters()
   {
      // Returns the internal map itself, so changes made through it alter this promotion.
      return this.parameters;
   }

   @Override
   public final boolean equals(Object o)
   {
      if (o == null)
         return false;

      boolean equal = false;

      if (o instanceof Promotion)
      {
         final Promotion promotion = (Promotion) o;

         // Offer id and parameters are ignored; the null checks in the constructor keep these
         // calls from failing on null fields.
         equal = promotion.reference.equals(this.reference)
            && promotion.token.equals(this.token);
      }

      return equal;
   }

   @Override
   public final int hashCode()
   {
      // Example: reference hash 2 and token hash 5 give 31*2+5 = 67; it uses the same two fields
      // as equals, so equal promotions share a hash.
      return 31 * this.reference.hashCode() + this.token.hashCode();
   }
}
