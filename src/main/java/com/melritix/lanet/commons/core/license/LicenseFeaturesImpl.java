/*
 * Holds the feature entitlements of a license as an immutable value: device, agent and
 * cloud-entity limits, per-module flags and an optional database purge age. An instance is built
 * either from explicit values or by copying any LicenseFeatures through its getters. The getters
 * return the stored fields, except that LiveUX support is derived from the agent count rather than
 * stored. Two equality notions exist: equals and hashCode cover every field, while
 * equalsTechnologyModules compares only a subset of the module flags.
 */
package com.melritix.lanet.commons.core.license;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Immutable
public class LicenseFeaturesImpl
   implements LicenseFeatures, Serializable
{
   private static final Logger LOGGER = LogManager.getLogger();

   private static boolean DEBUG = false;

   //////////////////////////////////////////////////
   // Fields
   //////////////////////////////////////////////////

   private final boolean developerEdition;
   private final boolean isSingleUserLicense;
   private final int maxNumberOfDevices;
   private final int maxNumberOfAgents;
   private final int cloudEntityCount;

   private final boolean qosMonitoringEnabled;
   private final boolean qosConfigurationEnabled;
   private final boolean historicalFlowSupported;
   private final boolean netFlowEnabled;
   private final boolean routingEnabled;
   private final boolean ipSlaEnabled;
   private final boolean lanEnabled;
   private final boolean portalEnabled;
   /**
    * A null purge age means that no purge age is set, and hasDatabasePurgeAge reports exactly
    * that.
    */
   private final Long databasePurgeAge;


   //////////////////////////////////////////////////
   // Constructors
   //////////////////////////////////////////////////

   public LicenseFeaturesImpl(boolean isDeveloperEdition,
                              boolean   isSingleUserLicense,
                              int      maxNumberOfDevices,
                              int      maxNumberOfAgents,
                              int      cloudEntityCount,

                              boolean qosMonitoringEnabled,
                              boolean qosConfigurationEnabled,
                              boolean historicalFlowSupported,
                              boolean netFlowEnabled,
                              boolean routingEnabled,
                              boolean ipSlaEnabled,
                              boolean lanEnabled,
                              boolean portalEnabled,

                              Long    databasePurgeAge)
   {
      this.developerEdition = isDeveloperEdition;
      this.isSingleUserLicense = isSingleUserLicense;
      this.maxNumberOfDevices = maxNumberOfDevices;
      this.maxNumberOfAgents = maxNumberOfAgents;
      this.cloudEntityCount = cloudEntityCount;

      this.qosMonitoringEnabled = qosMonitoringEnabled;
      this.qosConfigurationEnabled = qosConfigurationEnabled;
      this.historicalFlowSupported = historicalFlowSupported;
      this.netFlowEnabled = netFlowEnabled;
      this.routingEnabled = routingEnabled;
      this.ipSlaEnabled = ipSlaEnabled;
      this.lanEnabled = lanEnabled;
      this.portalEnabled = portalEnabled;

      this.databasePurgeAge = databasePurgeAge;
   }

   /**
    * Copy constructor.
    */
   public LicenseFeaturesImpl(LicenseFeatures features)
   {
      // Every getter of the source is read once, and a null source throws NullPointerException on
      // the first call. isLiveUxSupported is not copied because it is recomputed from the copied
      // agent count, so a source whose flag disagrees with "agents > 0" is not reproduced exactly.
      this(features.isDeveloperEdition(),
            features.isSingleUserLicense(),
            features.getMaxNumberOfDevices(),
            features.getMaxNumberOfAgents(),
            features.getCloudEntityCount(),

            features.isQosMonitoringEnabled(),
            features.isQosConfigurationEnabled(),
            features.isHistoricalFlowSupported(),
            features.isNetFlowEnabled(),
            features.isRoutingEnabled(),
            features.isIpSlaEnabled(),
            features.isLanEnabled(),
            features.isPortalEnabled(),

            features.getDatabasePurgeAge());
   }


   //////////////////////////////////////////////////
   // Getters
   //////////////////////////////////////////////////

   @Override
   public boolean isDeveloperEdition()
   {
      return developerEdition;
   }

   @Override
   public boolean isSingleUserLicense()
   {
      return isSingleUserLicense;
   }

   /**
    * This getter is final, unlike the others. equals compares through the getters while hashCode
    * reads the fields directly, so the getters must keep returning their fields unchanged for the
    * two to agree.
    */
   @Override
   public final int getMaxNumberOfDevices()
   {
      return maxNumberOfDevices;
   }

   @Override
   public boolean isNetFlowEnabled()
   {
      return netFlowEnabled;
   }

   @Override
   public boolean isHistoricalFlowSupported()
   {
      return historicalFlowSupported;
   }

   @Override
   public boolean isQosMonitoringEnabled()
   {
      return qosMonitoringEnabled;
   }

   @Override
   public boolean isQosConfigurationEnabled()
   {
      return qosConfigurationEnabled;
   }

   @Override
   public boolean isRoutingEnabled()
   {
      return routingEnabled;
   }

   @Override
   public boolean isIpSlaEnabled()
   {
      return ipSlaEnabled;
   }

   @Override
   public boolean isLanEnabled()
   {
      return lanEnabled;
   }

   @Override
   public boolean isPortalEnabled()
   {
      return portalEnabled;
   }

   @Override
   public boolean hasDatabasePurgeAge()
   {
      // A purge age of 0 still counts as set; only null means none.
      return databasePurgeAge != null;
   }

   @Override
   public Long getDatabasePurgeAge()
   {
      return databasePurgeAge;
   }

   @Override
   public boolean isLiveUxSupported()
   {
      // Support is derived from the agent limit: 0 or a negative count gives false, and 1 or more
      // gives true.
      return maxNumberOfAgents > 0;
   }

   @Override
   public int getMaxNumberOfAgents()
   {
      return maxNumberOfAgents;
   }

   @Override
   public int getCloudEntityCount()
   {
      return cloudEntityCount;
   }


   //////////////////////////////////////////////////
   // Public API
   //////////////////////////////////////////////////

   @Override
   public boolean equalsTechnologyModules(Object obj)
   {
      // The exact runtime classes must match, so a subclass instance never matches a base-class
      // instance here.
      if (obj == null) return false;
      if (getClass().equals(obj.getClass()) == false) return false;
      LicenseFeaturesImpl other = (LicenseFeaturesImpl) obj;

      // Only six flags are compared: QoS monitoring, QoS configuration, NetFlow, routing, IP SLA
      // and LAN. Historical flow, portal, developer edition, all limits and the purge age are
      // ignored. For example, two instances that differ only in device limit, 10 versus 50, are
      // treated as equal here.
      return isQosMonitoringEnabled() == other.isQosMonitoringEnabled() &&
            isQosConfigurationEnabled() == other.isQosConfigurationEnabled() &&
            isNetFlowEnabled() == other.isNetFlowEnabled() &&
            isRoutingEnabled() == other.isRoutingEnabled() &&
            isIpSlaEnabled() == other.isIpSlaEnabled() &&
            isLanEnabled() == other.isLanEnabled();
   }

   @Override
   public boolean equals(Object obj)
   {
      if (this == obj) return true;
      // Comparing getClass rather than using instanceof keeps equals symmetric when subclasses
      // exist, since a subclass and its base class never compare as equal.
      if ((obj == null) || (obj.getClass().equals(getClass()) == false)) return false;
      LicenseFeaturesImpl other = (LicenseFeaturesImpl) obj;

      // All fourteen values are compared, the same fourteen that hashCode hashes, so equal objects
      // always produce equal hash codes.
      return isDeveloperEdition() == other.isDeveloperEdition() &&
            isSingleUserLicense() == other.isSingleUserLicense() &&
            getMaxNumberOfDevices() == other.getMaxNumberOfDevices() &&
            getMaxNumberOfAgents() == other.getMaxNumberOfAgents() &&
            getCloudEntityCount() == other.getCloudEntityCount() &&

            isQosMonitoringEnabled() == other.isQosMonitoringEnabled() &&
            isQosConfigurationEnabled() == other.isQosConfigurationEnabled() &&
            isHistoricalFlowSupported() == other.isHistoricalFlowSupported() &&
            isNetFlowEnabled() == other.isNetFlowEnabled() &&
            isRoutingEnabled() == other.isRoutingEnabled() &&
            isIpSlaEnabled() == other.isIpSlaEnabled() &&
            isLanEnabled() == other.isLanEnabled() &&
            isPortalEnabled() == other.isPortalEnabled() &&

            Objects.equals(getDatabasePurgeAge(), other.getDatabasePurgeAge());
   }

   @Override
   public int hashCode()
   {
      // The primitives are boxed into the varargs array. The field list must stay in step with
      // equals.
      return Objects.hash(developerEdition,
                          isSingleUserLicense,
                          maxNumberOfDevices,
                          maxNumberOfAgents,
                          cloudEntityCount,

                          qosMonitoringEnabled,
                          qosConfigurationEnabled,
                          historicalFlowSupported,
                          netFlowEnabled,
                          routingEnabled,
                          ipSlaEnabled,
                          lanEnabled,
                          portalEnabled,

                          databasePurgeAge);
   }

   @Override
   public String toString()
   {
      // The realtime line is derived rather than stored: it is true only when NetFlow is enabled
      // and historical flow is not supported. For example, NetFlow true with historical true
      // prints false.
      return "Is Developer Edition? " + developerEdition +
            "\nIs Single User License? " + isSingleUserLicense +
            "\nMaximum Number of Devices: " + maxNumberOfDevices +
            "\nMaximum Number of Agents: " + maxNumberOfAgents +
            "\nCloud Entity Count:" + cloudEntityCount +

            "\nQoS Monitoring Module: " + qosMonitoringEnabled +
            "\nQoS Configuration Module: " + qosConfigurationEnabled +
            "\nHistorical Flow Supported: " + historicalFlowSupported +
            "\nFlow Module: " + netFlowEnabled +
            "\nRealtime Flow Module: " + (netFlowEnabled && !historicalFlowSupported) +
            "\nRouting Module: " + routingEnabled +
            "\nIP SLA Module: " + ipSlaEnabled +
            "\nLAN Module: " + lanEnabled +
            "\nPortal Module: " + portalEnabled +

            "\nDatabase Purge Age: " + databasePurgeAge;
   }
}
