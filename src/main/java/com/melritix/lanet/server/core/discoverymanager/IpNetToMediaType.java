/*
 * Lists the four mapping types an IpNetToMediaEntry can hold, each with a fixed numeric position
 * from 1 to 4 and a lowercase description.
 */
package com.melritix.lanet.server.core.discoverymanager;

public enum IpNetToMediaType {
   OTHER(1, "other"),
   INVALID(2, "invalid"),
   DYNAMIC(3, "dynamic"),
   STATIC(4, "static");

   private final int position;
   private final String description;

   IpNetToMediaType(final int position, final String description) {
      this.position = position;
      this.description = description;
   }

   public int position() {
      return this.position;
   }

   public String description() {
      return this.description;
   }
}
