/*
 * Base for parsing server replies. The public constructor reads the required "id" and stores it
 * with the application context and the request type; subclasses then call the protected helpers
 * from their own constructors. parsePromotion builds a Content from a Promotion plus its features,
 * resources and bundle references, merging each bundle's own features and resources into the same
 * lists tagged with that bundle's reference. parsePromotions repeats this over an array,
 * parseInfos reads optional error details, and parseConditions reads type/value pairs.
 */
package com.renbetix.core.request.response;

import android.content.Context;

import com.calveria.core.Content;
import com.calveria.core.ErrorDetails;
import com.calveria.core.Feature;
import com.calveria.core.InfosType;
import com.calveria.core.Resource;
import com.renbetix.core.common.Condition;
import com.renbetix.core.common.ConditionType;
import com.renbetix.core.request.RequestType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Query
{
   private Context context;
   private String queryId;
   private RequestType type;

   /**
    * Checks run context first, then id, then type, so a reply with several problems reports the
    * first of these.
    */
   private Query(Context context, RequestType type, String queryId)
   {
      if (context == null)
         throw new NullPointerException("context==null");

      if (queryId == null)
         throw new NullPointerException("queryID==null");

      if (type == null)
         throw new NullPointerException("queryType==null");

      this.context = context.getApplicationContext();
      this.queryId = queryId;
      this.type = type;
   }

   public Query(Context context, RequestType type, JSONObject jObj)
      throws JSONException
   {
      // getString throws JSONException when "id" is absent, before any subclass field is parsed.
      this(context, type, jObj.getString("id"));
   }

   /**
    * Each element must be an object with string "t" and "v"; the "t" text goes through
    * ConditionType.fromValue. Any missing key throws and aborts the whole list; a null array
    * throws NullPointerException.
    */
   protected static List<Condition> parseConditions(JSONArray jArray)
      throws JSONException
   {
      if (jArray == null)
         throw new NullPointerException("Null json");

      List<Condition> conditions =
         new ArrayList<Condition>(jArray.length());

      for (int i = 0; i < jArray.length(); ++i)
      {
         final JSONObject jCond = jArray.getJSONObject(i);
         conditions.add(
            new Condition(
               ConditionType.fromValue(jCond.getString("t")),
               jCond.getString("v")));
      }

      return conditions;
   }

   /**
    * Each element needs a string "r" and an integer "val"; every resource gets the same entityRef,
    * null for top-level resources and the bundle reference for bundle ones.
    */
   private List<Resource> parseResourcesFor(
      JSONArray ressourcesArray, String entityRef)
      throws JSONException
   {
      if (ressourcesArray == null)
         throw new NullPointerException("ressourcesArray==null");

      List<Resource> resources;

      // An empty array yields an empty list; otherwise the list is sized to the array length.
      if (ressourcesArray.length() == 0)
         resources = new ArrayList<Resource>(0);
      else
      {
         resources = new ArrayList<Resource>(ressourcesArray.length());

         for (int i = 0; i < ressourcesArray.length(); ++i)
         {
            final JSONObject jResource = ressourcesArray.getJSONObject(i);

            final String resourceReference = jResource.getString("r");
            final int value = jResource.getInt("val");

            resources.add(
               new Resource(resourceReference, entityRef, value));
         }
      }

      return resources;
   }

   /**
    * Only "r" is required; "val" and "ttl" are optional, and every feature gets the given
    * entityRef.
    */
   private List<Feature> parseFeaturesFor(
      JSONArray featuresArray, String entityRef)
      throws JSONException
   {
      if (featuresArray == null)
         throw new NullPointerException("Null featureArray");

      List<Feature> features;

      if (featuresArray.length() == 0)
         features = new ArrayList<Feature>(0);
      else
      {
         features = new ArrayList<Feature>(featuresArray.length());

         for (int i = 0; i < featuresArray.length(); ++i)
         {
            final JSONObject jFeature = featuresArray.getJSONObject(i);

            final String featureReference = jFeature.getString("r");

            String value = null;
            // Absent or JSON-null "val" and "ttl" leave these at null and 0.
            long ttl = 0;

            if (jFeature.has("val") && !jFeature.isNull("val"))
               value = jFeature.getString("val");

            if (jFeature.has("ttl") && !jFeature.isNull("ttl"))
               ttl = jFeature.getLong("ttl");

            features.add(
               new Feature(featureReference, entityRef, value, ttl));
         }
      }

      return features;
   }

   /// UTILITY
   private static Map<String, String> parseData(JSONArray jDatas)
      throws JSONException
   {
      final Map<String, String> data = new HashMap<String, String>();

      if (jDatas.length() > 0)
      {
         for (int i = 0; i < jDatas.length(); ++i)
         {
            final JSONObject jd = jDatas.getJSONObject(i);

            data.put(
               jd.getString("n"),
               jd.getString("v"));
         }
      }

      return data;
   }

   /**
    * Requires "id", "r", "tok", "feat" and "res"; "data" and "bundles" are optional.
    */
   protected final Content parsePromotion(JSONObject jPromotion)
      throws JSONException
   {
      String promotionId = jPromotion.getString("id");
      String promotionRef = jPromotion.getString("r");

      Map<String, String> parameters = new HashMap<String, String>();

      if (jPromotion.has("data") && !jPromotion.isNull("data"))
         parameters.putAll(
            Query.parseData(jPromotion.getJSONArray("data")));

      String promotionToken = jPromotion.getString("tok");

      Promotion promotion = new Promotion(
         promotionId,
         promotionRef,
         promotionToken,
         parameters);

      // Top-level features and resources carry a null entity reference; these same lists are
      // extended below with bundle entries.
      List<Feature> features = this.parseFeatures(jPromotion
         .getJSONArray("feat"));

      List<Resource> resources = this
         .parseResources(jPromotion.getJSONArray("res"));

      List<String> bundles = new ArrayList<String>();

      // Without bundles the content has an empty bundle list and only the top-level features and
      // resources.
      if (jPromotion.has("bundles") && !jPromotion.isNull("bundles"))
      {
         final JSONArray bundleArray = jPromotion.getJSONArray("bundles");

         // Example: bundles [{r:"b1", feat:[f]}] adds "b1" to bundles and appends f, tagged "b1",
         // after the promotion's own features.
         for (int i = 0; i < bundleArray.length(); i++)
         {
            JSONObject obj = bundleArray.getJSONObject(i);

            //Checking if reference attached to bndl
            if (!obj.has("r") || obj.isNull("r"))
               throw new JSONException("Missing r(reference) propertie for bundle");

            bundles.add(obj.getString("r"));

            JSONArray feat = null;
            JSONArray res = null;

            // Unlike the top-level arrays, a bundle's "feat" and "res" are optional; missing or
            // null ones add nothing.
            if (obj.has("feat") && !obj.isNull("feat"))
               feat = obj.getJSONArray("feat");

            List<Feature> newFeatures = null;

            if (feat != null)
               newFeatures = parseFeaturesFor(feat, obj.getString("r"));

            if (newFeatures != null)
               features.addAll(newFeatures);

            if (obj.has("res") && !obj.isNull("res"))
               res = obj.getJSONArray("res");

            List<Resource> newResources = null;

            if (res != null)
               newResources = parseResourcesFor(res, obj.getString("r"));

            if (newResources != null)
            {
               resources.addAll(newResources);
            }
         }
      }

      final Content content =
         new Content(promotion, features, resources, bundles);

      return content;
   }

   /**
    * Returns null when "infos" is absent or JSON null. Otherwise "type" is required and must map
    * to a non-null InfosType, and the conditions stay null unless "conds" is present.
    */
   protected final ErrorDetails parseInfos(JSONObject jRoot)
      throws JSONException
   {
      ErrorDetails infos = null;

      if (jRoot.has("infos") && !jRoot.isNull("infos"))
      {
         List<Condition> conditions = null;

         final JSONObject jInfos = jRoot.getJSONObject("infos");
         final InfosType infoType = InfosType.fromValue(jInfos.getString("type"));

         // The message repeats the raw type text to show which value failed.
         if (infoType == null)
         {
            throw new JSONException(
               "Unknown infos type : "
                  + jInfos.getString("type"));
         }

         if (jInfos.has("conds") && !jInfos.isNull("conds"))
         {
            final JSONArray condArray = jInfos.getJSONArray("conds");
            conditions = Query.parseConditions(condArray);
         }

         infos = new ErrorDetails(infoType, conditions);
      }

      return infos;
   }

   /**
    * A null array throws NullPointerException, an empty one gives an empty list, and any bad
    * element aborts the whole parse.
    */
   protected final List<Content> parsePromotions(JSONArray promotionArray)
      throws JSONException
   {
      if (promotionArray == null)
         throw new NullPointerException("Null promotionArray");

      List<Content> promotions;

      if (promotionArray.length() <= 0)
         promotions = new ArrayList<Content>(0);
      else
      {
         promotions = new ArrayList<Content>(promotionArray.length());

         for (int i = 0; i < promotionArray.length(); ++i)
         {
            final Content promotion;

            promotion = this.parsePromotion(promotionArray.getJSONObject(i));

            promotions.add(promotion);
         }
      }

      return promotions;
   }

   /**
    * Top-level resources have no owning bundle, so the entity reference is null.
    */
   protected final List<Resource> parseResources(JSONArray ressourcesArray)
      throws JSONException
   {
      return this.parseResourcesFor(ressourcesArray, null);
   }

   /**
    * Same as parseResources: top-level features get a null entity reference.
    */
   protected final List<Feature> parseFeatures(JSONArray featuresArray)
      throws JSONException
   {
      return this.parseFeaturesFor(featuresArray, null);
   }

   /// ACCESSORS
   // GETTERS
   public final RequestType getType()
   {
      return this.type;
   }
}
