/*
 * Holds an interface's name, tag and description, each set once in the constructor and never
 * changed. toString renders them as "interfaceName:…, tag:…, description:…", and plain string
 * concatenation writes any null field as "null".
 */
package com.melritix.lanet.server.core.tech.alerts.task;

public class NxDeviceStatusAggregationInterface {
   private final String interfaceName;
   private final String tag;
   private final String description;

   public NxDeviceStatusAggregationInterface(final String interfaceName, final String tag, final String description) {
      this.interfaceName = interfaceName;
      this.tag = tag;
      this.description = description;
   }

   public String getInterfaceName() {
      return this.interfaceName;
   }

   public String getTag() {
      return this.tag;
   }

   public String getDescription() {
      return description;
   }

   @Override
   public String toString() {
      return "interfaceName:" + interfaceName + ", tag:" + tag + ", description:" + description;
   }
}
