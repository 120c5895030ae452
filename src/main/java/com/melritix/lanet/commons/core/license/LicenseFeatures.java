package com.melritix.lanet.commons.core.license;

import java.io.Serializable;

/**
 * Read-only view of what a license permits: module switches, device, agent and cloud-entity
 * limits, and an optional database purge age. It extends Serializable, so every implementation
 * must be serializable. equalsTechnologyModules compares only the technology modules, so two
 * licenses can match on modules while their limits or purge age differ.
 */
public interface LicenseFeatures
   extends Serializable
{
   /**
    * Returns true if this is a single-user license.
    */
   boolean isSingleUserLicense();

   /**
    * Maximum number of devices for this license.
    */
   int getMaxNumberOfDevices();

   /**
    * Returns true if the NetFlow module is enabled.
    */
   boolean isNetFlowEnabled();

   /**
    * Returns true if support of historical flows is enabled.
    */
   boolean isHistoricalFlowSupported();

   /**
    * Returns true if monitoring of the QoS module is enabled.
    */
   boolean isQosMonitoringEnabled();

   /**
    * Returns true if configuration of the QoS module is enabled.
    */
   boolean isQosConfigurationEnabled();

   /**
    * Returns true if the Routing module is enabled.
    */
   boolean isRoutingEnabled();

   /**
    * Returns true if the IP SLA module is enabled.
    */
   boolean isIpSlaEnabled();

   /**
    * Returns true if the LAN module is enabled.
    */
   boolean isLanEnabled();

   /**
    * Returns true if the Portal module is enabled.
    */
   boolean isPortalEnabled();

   /**
    * Returns true if this instance is the DeveloperEdition
    */
   boolean isDeveloperEdition();

   /**
    * Returns true if a database purge age is set.
    */
   boolean hasDatabasePurgeAge();

   /**
    * Returns the database purge age, or null if none is set.
    */
   Long getDatabasePurgeAge();

   /**
    * Returns true if LiveUX is supported by this license.
    */
   boolean isLiveUxSupported();

   /**
    * LiveUX max number of agents for this license.
    */
   int getMaxNumberOfAgents();

   /**
    * Cloud entity count for this license.
    */
   int getCloudEntityCount();

   /**
    * Compare only license technology modules.
    *
    * @return true if the technology modules for the parameter object are the same as the current object
    */
   boolean equalsTechnologyModules(Object obj);
}
