/*
 * Abstract base for one device's poll data. It holds the latest PollStats and the device info, and
 * it gathers alerts, options records and flow-store notification flags. Consumers drain these
 * three collections with the getAndClear methods. Each collection is locked by synchronizing on
 * the collection itself, and each drain copies and clears under one lock, so an item added
 * meanwhile lands either in the returned copy or in the next drain. Subclasses supply the type,
 * the refresh rule, equality and hashing, and may override the flow-struct hooks, which do nothing
 * by default.
 */
package com.melritix.lanet.server.poller.data;

import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.epic.Path;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.alerts.alert.AlertData;
import com.melritix.lanet.commons.core.alerts.alert.AlertDataImpl;
import com.melritix.lanet.commons.core.alerts.alert.AlertDirection;
import com.melritix.lanet.commons.core.alerts.alert.ContextualAlertData;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerId;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.FlowStruct;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.device.vendor.Vendor;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreInsertionEvent;
import com.melritix.lanet.server.poller.domain.PollStats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class DataObject {
  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * A set, so adding the same flag twice before a drain reports it once.
   */
  private final Set<FlowStoreInsertionEvent.Type> notificationFlags = new HashSet<>();

  /**
   * Starts as an empty PollStats rather than null, so hasError and getErrorMessage work before the
   * first setStatistics.
   */
  protected PollStats stats = new PollStats();
  /**
   * Volatile so that a replacement from setDeviceInfo is seen by other threads reading the
   * getters.
   */
  private volatile DeviceInfo deviceInfo;
  /**
   * Built once from the constructor's serial; setDeviceInfo does not rebuild it.
   */
  private final BandPath<String, ExporterId> bandPath;

  /**
   * Starts disabled; a plain field with no locking or volatile.
   */
  private boolean enabled = false;
  @GuardedBy("itself")
  private final List<AlertData> alerts = new ArrayList<>();
  @GuardedBy("itself")
  private final List<DataRecord> optionsRecords = new ArrayList<>();

  public DataObject(DeviceInfo deviceInfo) {
    ValidationUtils.checkNull(deviceInfo);

    this.deviceInfo = deviceInfo;
    this.bandPath = new BandPath(Path.root(), ExporterId.fromDeviceSerial(deviceInfo.getSerial()));
  }

  public void setDeviceInfo(DeviceInfo deviceInfo) {
    this.deviceInfo = deviceInfo;
  }

  public String getDeviceSystemName() {
    return deviceInfo.getSystemName();
  }

  public String getDeviceHostName() {
    return deviceInfo.getHostName();
  }

  public Ipv4Address getDeviceAddress() {
    return deviceInfo.getAddress();
  }

  public PollStats getStats() {
    return stats;
  }

  /**
   * The default gives a new empty mutable map on each call; subclasses that make structs override
   * it.
   */
  public Map<Path<String>, List<FlowStruct>> makeNodeFlowStructs() {
    return new HashMap<>();
  }

  public List<AlertData> getAndClearAlerts() {
    final List<AlertData> alertsCopy;
    // Copy and clear happen under the same lock. clearAlerts takes the same monitor again, which
    // Java allows for the holding thread.
    synchronized (alerts) {
      alertsCopy = new ArrayList<>(alerts);
      clearAlerts();
    }
    return alertsCopy;
  }

  public List<DataRecord> getAndClearOptionsRecords() {
    final List<DataRecord> optionsCopy;
    synchronized (optionsRecords) {
      optionsCopy = new ArrayList<>(optionsRecords);
      clearOptionsRecords();
    }
    return optionsCopy;
  }

  /**
   * Private, so options records are only cleared through getAndClearOptionsRecords.
   */
  private void clearOptionsRecords() {
    synchronized (optionsRecords) {
      optionsRecords.clear();
    }
  }

  protected void clearAlerts() {
    synchronized (alerts) {
      alerts.clear();
    }
  }

  public abstract boolean needsRefreshing();

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * The start and stop hooks do nothing by default; subclasses add their structs to the given map.
   */
  public void createStartPoll(Map<Path<String>, List<FlowStruct>> nodeStructsMap) {

  }

  public void createStopPoll(Map<Path<String>, List<FlowStruct>> nodeStructsMap) {
  }

  /**
   * Returns the list already stored for the path, or stores and returns a new empty one. The
   * returned list is the stored one, so callers add to it directly. A null map or path throws
   * IllegalArgumentException.
   */
  protected static List<FlowStruct> getOrCreate(Map<Path<String>, List<FlowStruct>> nodeStructsMap, Path<String> nodePath) {
    if (nodeStructsMap == null) {
      throw new IllegalArgumentException("nodeStructsMap is null");
    }
    if (nodePath == null) {
      throw new IllegalArgumentException("nodePath is null");
    }
    List<FlowStruct> structs = nodeStructsMap.get(nodePath);
    if (structs == null) {
      structs = new ArrayList<>();
      nodeStructsMap.put(nodePath, structs);
    }
    return structs;
  }

  public void setStatistics(PollStats stats) {
    if (stats == null) {
      throw new IllegalArgumentException("stats is null");
    }

    // The null check above keeps stats non-null, which hasError and getErrorMessage rely on.
    this.stats = stats;
  }

  public boolean hasError() {
    return stats.hasError();
  }

  /**
   * Falls back to a generic message with a warning when the stats report no message.
   */
  public String getErrorMessage() {
    String errorMessage = stats.getErrorMessage();
    if (errorMessage != null) {
      return errorMessage;
    }
    LOGGER.warn("DataObject should have an error message.");
    return "Unknown Error From Polling.";
  }

  protected void addAlert(TriggerId triggerId,
                          AlertDirection direction,
                          long date,
                          DataRecord alertRecord,
                          Object... fieldValues) {
    // A null record is only logged; the alert is still added.
    if (alertRecord == null) {
      LOGGER.warn("Alert data record is null");
    }

    synchronized (alerts) {
      // The two null arguments are left unset for this alert. Arrays.asList gives a fixed-size
      // list backed by the varargs array.
      alerts.add(new AlertDataImpl(triggerId, direction, null, null, date, alertRecord, Arrays.asList(fieldValues)));
    }
  }

  protected void addContextualAlertIfNonNull(ContextualAlertData alertData) {
    if (alertData != null) {
      synchronized (alerts) {
        // The cast throws ClassCastException if the given implementation is not also an AlertData.
        alerts.add((AlertData) alertData);
      }
    }
  }

  protected void addOptionsRecord(DataRecord optionsRecord) {
    synchronized (optionsRecords) {
      optionsRecords.add(optionsRecord);
    }
  }

  public abstract Type getType();

  /**
   * Each kind of poll data, with the display name returned through Labeled.
   */
  public enum Type implements Labeled {
    ROUTER("Router Stats"),
    INTERFACE("Interface Stats"),
    QOS("QoS Stats"),
    NBAR("Nbar Stats"),
    IPSLA("IpSla"),
    ROUTING_PROCESS_EIGRP("Routing Process"),
    ROUTING_PROCESS_OSPF("OSPF Routing Process"),
    ROUTING_PROCESS_ISIS("ISIS Routing Process"),
    MISCELLANEOUS("Miscellaneous Stats"),
    ALL_INTERFACE("All Interface Stats"),
    STP("Spanning Tree"),
    BGP_PEER_TABLE("Bgp Peer Table");

    private final String displayName;

    Type(String displayName) {
      this.displayName = displayName;
    }

    @Override
    public String getDisplayName() {
      return displayName;
    }
  }

  public DeviceSerial getDeviceSerial() {
    return deviceInfo.getSerial();
  }

  public BandPath<String,ExporterId> getBandPath() {
    return bandPath;
  }

  public Vendor getVendor() {
    return deviceInfo.getVendorProduct().getVendor();
  }

  public void addNotificationFlag(FlowStoreInsertionEvent.Type type) {
    synchronized (notificationFlags) {
      notificationFlags.add(type);
    }
  }

  /**
   * Copies then clears under one lock, like the alert and options drains.
   */
  public Set<FlowStoreInsertionEvent.Type> getAndClearNotificationFlags() {
    Set<FlowStoreInsertionEvent.Type> notificationFlagsCopy;
    synchronized (notificationFlags) {
      notificationFlagsCopy = new HashSet<>(notificationFlags);
      notificationFlags.clear();
    }
    return notificationFlagsCopy;
  }

  /**
   * Declared abstract so every subclass must define its own equality and hashing.
   */
  @Override
  public abstract boolean equals(Object o);

  @Override
  public abstract int hashCode();
}
