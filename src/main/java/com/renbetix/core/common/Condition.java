package com.renbetix.core.common;

import java.io.Serializable;

/**
 * A condition the server asks the device to evaluate: its type and the name it applies to.
 */
public final class Condition implements Serializable {
   private static final long serialVersionUID = 1L;

   public final ConditionType type;
   public final String name;

   public Condition(ConditionType type, String name) {
      this.type = type;
      this.name = name;
   }
}
