/*
 * Lists the AVC report measures, each paired with a readable label that is returned through the
 * Labeled interface's getDisplayName.
 */
package com.melritix.lanet.commons.core.netflow.avc;

import com.melritix.commons.util.Labeled;

public enum AvcReportEnums implements Labeled {
   CLIENT_DELAY("Client Network Delay"),
   SERVER_DELAY("Server Network Delay"),
   NETWORK_DELAY("Network Delay"),
   SESSIONS("Number of Sessions"),
   APR("Application Performance Rate"),
   VOLUME("Volume"),
   RETRANSMISSIONS("Number of Retransmissions");

   private final String displayName;

   private AvcReportEnums(String displayName) {
      this.displayName = displayName;
   }

   @Override
   public String getDisplayName() {
      return displayName;
   }
}
