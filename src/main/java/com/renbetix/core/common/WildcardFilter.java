/*
 * Orders a map's keys against a comma-separated list of allowed names. filterKeys copies the keys
 * into a set and hands it to applyOrder, which moves matching names into the result in list order
 * and then may append whatever is left. An empty or null filter string leaves the list empty, and
 * then every key is returned in set order.
 */
package com.renbetix.core.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class WildcardFilter
{
   private final List<String> allowed;

   protected WildcardFilter()
   {
      this.allowed = new ArrayList<String>();
   }

   protected WildcardFilter(final String filter)
   {
      this.allowed = new ArrayList<String>();

      if (filter != null && filter.length() > 0)
      {
         // Splitting does not trim, so "a, b" yields " b" with a leading space, which will not
         // match a key "b".
         this.allowed.addAll(Arrays.asList(filter.split(",")));
      }
   }

   // Listed elements come first, in list order; the others follow when a "*"
   // is listed or when nothing listed was found.
   private List<String> applyOrder(final Collection<String> elements)
   {
      List<String> ordered = null;

      // No listed names means no ordering at all: all elements are returned as they come.
      if (this.allowed == null || this.allowed.size() == 0)
         ordered = new ArrayList<String>(elements);
      else
      {
         ordered = new ArrayList<String>();

         boolean starFound = false;

         for (String filter : this.allowed)
         {
            if (filter.equals("*"))
            {
               // keep going: elements listed after the star still come first
               starFound = true;
            }
            else if (elements.contains(filter))
            {
               ordered.add(filter);
               // Removing the matched name stops it from being appended again in the trailing
               // pass; a name listed twice is added only once.
               elements.remove(filter);
            }
         }

         // Example: allowed "b,*" over keys {a,b,c} gives b first, then a and c in set order;
         // allowed "x" matches nothing, so all three keys are returned.
         if (starFound || ordered.size() <= 0)
         {
            for (String value : elements)
            {
               ordered.add(value);
            }
         }
      }

      return ordered;
   }

   public final List<String> filterKeys(final Map<String, ?> map)
   {
      // The copy lets applyOrder remove entries without touching the caller's map; leftover keys
      // come out in hash order, not map order.
      final Set<String> keySet = new HashSet<String>(map.keySet());

      return this.applyOrder(keySet);
   }
}
