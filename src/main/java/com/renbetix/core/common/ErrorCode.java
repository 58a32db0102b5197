package com.renbetix.core.common;

import java.nio.charset.Charset;

/**
 * Encodes request text for the wire.
 */
public final class ErrorCode {
   private ErrorCode() {
   }

   public static byte[] toBytes(String text) {
      return text.getBytes(Charset.forName("UTF-8"));
   }
}
