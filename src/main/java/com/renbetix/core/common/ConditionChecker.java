/*
 * Decides whether a server-sent condition holds on this device; only the installed-app type is
 * checked, by asking the package manager for the named package.
 */
package com.renbetix.core.common;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Evaluates a condition on this device.
 */
public final class ConditionChecker {
   private ConditionChecker() {
   }

   public static boolean isFulfilled(Condition condition, Context context) {
      if (condition.type == ConditionType.INSTALLED_APP) {
         try {
            context.getPackageManager().getPackageInfo(condition.name, 0);
            return true;
         } catch (PackageManager.NameNotFoundException e) {
            return false;
         }
      }
      // Any other condition type counts as not fulfilled, as does a package the manager does not
      // know.
      return false;
   }
}
