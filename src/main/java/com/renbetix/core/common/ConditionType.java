package com.renbetix.core.common;

/**
 * Kinds of device condition; toString gives the wire value.
 */
public enum ConditionType {
   /** fulfilled when the package named by the condition is installed */
   INSTALLED_APP("app");

   private final String value;

   ConditionType(String value) {
      this.value = value;
   }

   public static ConditionType fromValue(String value) {
      for (ConditionType type : values()) {
         if (type.value.equals(value)) {
            return type;
         }
      }
      return null;
   }

   @Override
   public String toString() {
      return value;
   }
}
