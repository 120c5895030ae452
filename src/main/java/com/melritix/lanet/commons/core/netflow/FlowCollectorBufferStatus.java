package com.melritix.lanet.commons.core.netflow;

public enum FlowCollectorBufferStatus {

   /**
    * NORMAL displays as "Ok", not as its name.
    */
   NORMAL("Ok"), OVERFLOW("Overflow"), DOWN("Down");

   private final String displayName;

   private FlowCollectorBufferStatus(String displayName) {
      this.displayName = displayName;
   }

   public String getDisplayName() {
      return displayName;
   }
}
