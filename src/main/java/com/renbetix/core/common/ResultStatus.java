package com.renbetix.core.common;

/**
 * Status of a code answer; toString gives the wire value.
 */
public enum ResultStatus {
   SUCCESS, CONDITIONAL, INVALID, ERROR;

   public static ResultStatus fromValue(String value) {
      for (ResultStatus status : values()) {
         if (status.toString().equals(value)) {
            return status;
         }
      }
      return null;
   }

   @Override
   public String toString() {
      return name().toLowerCase(java.util.Locale.US);
   }
}
