package com.renbetix.core.request;

/**
 * Kind of a request part and of its answer; toString gives the wire "type".
 */
public enum RequestType {
   CODE, CONDITIONAL_CODE, CONDITIONAL, RESTORE, START, VALIDATION;

   public static RequestType fromValue(String value) {
      for (RequestType type : values()) {
         if (type.toString().equals(value)) {
            return type;
         }
      }
      return null;
   }

   @Override
   public String toString() {
      return name().toLowerCase(java.util.Locale.US);
   }
}
