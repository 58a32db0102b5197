/*
 * Parses the reply to a restore request. Besides the base id it reads optional top-level "feat"
 * and "res" arrays into features and resources that carry no entity reference.
 */
package com.renbetix.core.request.response;

import android.content.Context;

import com.calveria.core.Feature;
import com.calveria.core.Resource;
import com.renbetix.core.request.RequestType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RestoreQuery
   extends Query
{
   /**
    * Initialized at declaration so both getters return empty lists when the arrays are absent.
    */
   private List<Feature> features = new ArrayList<Feature>();
   private List<Resource> resources = new ArrayList<Resource>();

   public RestoreQuery(Context context, JSONObject jRoot)
      throws JSONException
   {
      super(context, RequestType.RESTORE, jRoot);

      // A missing or JSON-null array is skipped; a present one must parse fully or the constructor
      // throws.
      if (jRoot.has("feat") && !jRoot.isNull("feat"))
      {
         JSONArray jFeatArray = jRoot.getJSONArray("feat");
         this.features.addAll(super.parseFeatures(jFeatArray));
      }

      if (jRoot.has("res") && !jRoot.isNull("res"))
      {
         JSONArray jResArray = jRoot.getJSONArray("res");
         this.resources.addAll(super.parseResources(jResArray));
      }
   }

   /// ACCESSORS
   // GETTERS
   public final List<Feature> getFeatures()
   {
      return this.features;
   }

   public final List<Resource> getResources()
   {
      return this.resources;
   }
}
