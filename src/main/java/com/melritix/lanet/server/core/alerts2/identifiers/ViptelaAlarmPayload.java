/*
 * Turns a Viptela alarm into an event payload that the BSON POJO codec can write and read back.
 * There are two ways to build one. The first takes the API model and copies each field, turning
 * its consumed-event, value and device lists into the nested payload classes declared here. The
 * second is the @BsonCreator constructor, which the codec calls with stored properties and which
 * keeps them exactly as given. Each nested class follows the same pattern on a smaller scale.
 * Fields are private and only getters are declared, so nothing in these classes changes a value
 * after construction.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.viptela.apiModel.ViptelaApiAlarmDeviceModel;
import com.melritix.lanet.server.viptela.apiModel.ViptelaApiAlarmModel;
import com.melritix.lanet.server.viptela.apiModel.ViptelaApiAlarmValueModel;
import com.melritix.lanet.server.viptela.apiModel.ViptelaApiEventModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.bson.codecs.pojo.annotations.BsonCreator;
import org.bson.codecs.pojo.annotations.BsonDiscriminator;
import org.bson.codecs.pojo.annotations.BsonProperty;

@BsonDiscriminator
public class ViptelaAlarmPayload implements EventPayload {
  /**
   * This is the only final field. The stored-form constructor passes it to
   * ValidationUtils.checkNull, while the API constructor checks only the model it reads it from.
   */
  private final String component;
  private String type;
  private String severity;
  private Integer severityNumber;

  private String rulename;
  private String ruleNameDisplay;
  private String eventname;
  private String message;
  private List<String> possibleCauses;

  /**
   * These times are boxed Longs, so a time missing from the source stays null rather than becoming
   * 0.
   */
  private Long entryTime;
  private Long statCycleTime;
  private Long receiveTime;
  private Long clearedTime;

  private String id;
  private String uuid;
  private Boolean active;
  private Boolean acknowledged;

  private List<String> clearedEvents;
  private String clearedBy;

  /**
   * The nested lists hold this file's own payload classes rather than the API models. Stored
   * documents therefore depend only on the shapes declared below.
   */
  private List<ViptelaApiEventPayload> consumedEvents;
  private List<ViptelaApiAlarmValuePayload> values;
  private List<ViptelaApiDevicePayload> devices;

  /**
   * Builds from the API model by reading one getter per field. The model must be non-null because
   * every later line dereferences it. Scalars and the two string lists are assigned as the model
   * returns them; only the three nested lists are converted.
   */
  public ViptelaAlarmPayload(ViptelaApiAlarmModel viptelaApiAlarmModel) {
    ValidationUtils.checkNull(viptelaApiAlarmModel);
    component = viptelaApiAlarmModel.getComponent();
    type = viptelaApiAlarmModel.getType();

    severity = viptelaApiAlarmModel.getSeverity();
    severityNumber = viptelaApiAlarmModel.getSeverityNumber();
    rulename = viptelaApiAlarmModel.getRulename();
    ruleNameDisplay = viptelaApiAlarmModel.getRuleNameDisplay();
    eventname = viptelaApiAlarmModel.getEventname();
    message = viptelaApiAlarmModel.getMessage();
    possibleCauses = viptelaApiAlarmModel.getPossibleCauses();

    entryTime = viptelaApiAlarmModel.getEntryTime();
    statCycleTime = viptelaApiAlarmModel.getStatCycleTime();
    receiveTime = viptelaApiAlarmModel.getReceiveTime();
    clearedTime = viptelaApiAlarmModel.getClearedTime();

    id = viptelaApiAlarmModel.getId();
    uuid = viptelaApiAlarmModel.getUuid();
    active = viptelaApiAlarmModel.getActive();
    acknowledged = viptelaApiAlarmModel.getAcknowledged();

    clearedEvents = viptelaApiAlarmModel.getClearedEvents();
    clearedBy = viptelaApiAlarmModel.getClearedBy();

    // Each nested list is handled the same way. A null source list becomes
    // Collections.emptyList(), which is immutable. A non-null one is mapped element by element
    // into a new list, so a model with 3 consumed events yields 3 ViptelaApiEventPayload objects
    // in the same order. The source getter is called twice, once for the null test and once to
    // stream.
    consumedEvents = viptelaApiAlarmModel.getConsumedEvents() != null ? viptelaApiAlarmModel.getConsumedEvents().stream().map(ViptelaApiEventPayload::new).collect(Collectors.toList()) : Collections.emptyList();
    values = viptelaApiAlarmModel.getValues() != null ? viptelaApiAlarmModel.getValues().stream().map(ViptelaApiAlarmValuePayload::new).collect(Collectors.toList()) : Collections.emptyList();
    devices = viptelaApiAlarmModel.getDevices() != null ? viptelaApiAlarmModel.getDevices().stream().map(ViptelaApiDevicePayload::new).collect(Collectors.toList()) : Collections.emptyList();
  }

  @BsonCreator
  public ViptelaAlarmPayload(
          @BsonProperty("component") String component,
          @BsonProperty("type") String type,
          @BsonProperty("severity") String severity,
          @BsonProperty("severityNumber") Integer severityNumber,
          @BsonProperty("rulename") String rulename,
          @BsonProperty("ruleNameDisplay") String ruleNameDisplay,
          @BsonProperty("eventname") String eventname,
          @BsonProperty("message") String message,
          @BsonProperty("possibleCauses") ArrayList<String> possibleCauses,
          @BsonProperty("entryTime") Long entryTime,
          @BsonProperty("statCycleTime") Long statCycleTime,
          @BsonProperty("receiveTime") Long receiveTime,
          @BsonProperty("clearedTime") Long clearedTime,
          @BsonProperty("id") String id,
          @BsonProperty("uuid") String uuid,
          @BsonProperty("active") Boolean active,
          @BsonProperty("acknowledged") Boolean acknowledged,
          @BsonProperty("clearedEvents") ArrayList<String> clearedEvents,
          @BsonProperty("clearedBy") String clearedBy,
          @BsonProperty("consumedEvents") ArrayList<ViptelaApiEventPayload> consumedEvents,
          @BsonProperty("values") ArrayList<ViptelaApiAlarmValuePayload> values,
          @BsonProperty("devices") ArrayList<ViptelaApiDevicePayload> devices

  ) {
    // component is checked before assignment, so a document lacking it fails here rather than
    // producing a payload without a component.
    ValidationUtils.checkNull(component);
    this.component = component;
    this.type = type;
    this.severityNumber = severityNumber;
    this.severity = severity;
    this.rulename = rulename;
    this.ruleNameDisplay = ruleNameDisplay;
    this.eventname = eventname;
    this.message = message;
    this.possibleCauses = possibleCauses;
    this.entryTime = entryTime;
    this.statCycleTime = statCycleTime;
    this.receiveTime = receiveTime;
    this.clearedTime = clearedTime;
    this.id = id;
    this.uuid = uuid;
    this.active = active;
    this.acknowledged = acknowledged;
    this.clearedEvents = clearedEvents;
    this.clearedBy = clearedBy;
    // Nested lists decoded by the codec are kept as they are, with no copying and no null-to-empty
    // substitution.
    this.consumedEvents = consumedEvents;
    this.values = values;
    this.devices = devices;
  }

  public String getComponent() {
    return component;
  }

  public String getType() {
    return type;
  }

  public String getSeverity() {
    return severity;
  }

  public Integer getSeverityNumber() {
    return severityNumber;
  }

  public String getRulename() {
    return rulename;
  }

  public String getRuleNameDisplay() {
    return ruleNameDisplay;
  }

  public String getEventname() {
    return eventname;
  }

  public String getMessage() {
    return message;
  }

  /**
   * List getters return the held list itself, so a caller that changes the list changes this
   * payload. For lists built from an absent source in the API constructor, adding to them throws
   * UnsupportedOperationException because they are immutable empty lists.
   */
  public List<String> getPossibleCauses() {
    return possibleCauses;
  }

  public Long getEntryTime() {
    return entryTime;
  }

  public Long getStatCycleTime() {
    return statCycleTime;
  }

  public Long getReceiveTime() {
    return receiveTime;
  }

  public Long getClearedTime() {
    return clearedTime;
  }

  public String getId() {
    return id;
  }

  public String getUuid() {
    return uuid;
  }

  public Boolean getActive() {
    return active;
  }

  public Boolean getAcknowledged() {
    return acknowledged;
  }

  public List<String> getClearedEvents() {
    return clearedEvents;
  }

  public String getClearedBy() {
    return clearedBy;
  }

  public List<ViptelaApiEventPayload> getConsumedEvents() {
    return consumedEvents;
  }

  public List<ViptelaApiAlarmValuePayload> getValues() {
    return values;
  }

  public List<ViptelaApiDevicePayload> getDevices() {
    return devices;
  }

  @BsonDiscriminator
  public final static class ViptelaApiEventPayload {
    private String systemIp;
    private Long entryTime;
    private String eventname;
    private Boolean linkupdate;

    private String component;
    private String severityLevel;
    private String hostName;

    private String srcIp;
    private String dstIp;
    private String protocol;
    private Integer srcPort;
    private Integer dstPort;

    private String localSystemIp;
    private String remoteSystemIp;
    private String localColor;
    private String remoteColor;
    private String newState;

    private Boolean deleted;
    private Long receiveTime;

    /**
     * Filled from the model's getVmanageSystemIp() and from the stored property spelled
     * vmanageSystemIp. The getter keeps the field's own spelling, getvManageSystemIp.
     */
    private String vManageSystemIp;

    /**
     * vpnId is an Integer in this class, unlike the String vpnId in ViptelaApiAlarmValuePayload.
     */
    private Integer vpnId;

    private String localRouterId;


    private String peerType;
    private String peerSystemIp;
    private String peerVmanageSystemIp;

    private String peerRouterId;

    /**
     * There is no null check on the model. A null element in the source list reaches this
     * constructor through the stream map and throws NullPointerException on the first getter call.
     */
    ViptelaApiEventPayload(ViptelaApiEventModel viptelaApiEventModel) {
      this.systemIp = viptelaApiEventModel.getSystemIp();
      this.entryTime = viptelaApiEventModel.getEntryTime();
      eventname = viptelaApiEventModel.getEventname();
      linkupdate = viptelaApiEventModel.getLinkupdate();

      component = viptelaApiEventModel.getComponent();
      severityLevel = viptelaApiEventModel.getSeverityLevel();
      hostName = viptelaApiEventModel.getHostName();

      srcIp = viptelaApiEventModel.getSrcIp();
      dstIp = viptelaApiEventModel.getDstIp();
      protocol = viptelaApiEventModel.getProtocol();
      srcPort = viptelaApiEventModel.getSrcPort();
      dstPort = viptelaApiEventModel.getDstPort();

      localSystemIp = viptelaApiEventModel.getLocalSystemIp();
      remoteSystemIp = viptelaApiEventModel.getRemoteSystemIp();
      localColor = viptelaApiEventModel.getLocalColor();
      remoteColor = viptelaApiEventModel.getRemoteColor();
      newState = viptelaApiEventModel.getNewState();

      deleted = viptelaApiEventModel.getDeleted();
      receiveTime = viptelaApiEventModel.getReceiveTime();
      // The model getter uses a lowercase m, while the field uses an uppercase M.
      vManageSystemIp = viptelaApiEventModel.getVmanageSystemIp();

      vpnId = viptelaApiEventModel.getVpnId();
      localRouterId = viptelaApiEventModel.getLocalRouterId();
      peerType = viptelaApiEventModel.getPeerType();
      peerSystemIp = viptelaApiEventModel.getPeerSystemIp();
      peerVmanageSystemIp = viptelaApiEventModel.getPeerVmanageSystemIp();
      peerRouterId = viptelaApiEventModel.getPeerRouterId();
    }

    /**
     * Parameters here come in a different order from the fields and the API constructor, with the
     * peer fields before vpnId. That order is harmless because the codec matches arguments by
     * property name, not by position.
     */
    @BsonCreator
    public ViptelaApiEventPayload(
            @BsonProperty("systemIp") String systemIp,
            @BsonProperty("entryTime") Long entryTime,
            @BsonProperty("eventname") String eventname,
            @BsonProperty("linkupdate") Boolean linkupdate,

            @BsonProperty("component") String component,
            @BsonProperty("severityLevel") String severityLevel,
            @BsonProperty("hostName") String hostName,

            @BsonProperty("srcIp") String srcIp,
            @BsonProperty("dstIp") String dstIp,
            @BsonProperty("protocol") String protocol,
            @BsonProperty("srcPort") Integer srcPort,
            @BsonProperty("dstPort") Integer dstPort,

            @BsonProperty("localSystemIp") String localSystemIp,
            @BsonProperty("remoteSystemIp") String remoteSystemIp,
            @BsonProperty("localColor") String localColor,
            @BsonProperty("remoteColor") String remoteColor,
            @BsonProperty("newState") String newState,

            @BsonProperty("deleted") Boolean deleted,
            @BsonProperty("receiveTime") Long receiveTime,
            @BsonProperty("vmanageSystemIp") String vmanageSystemIp,

            @BsonProperty("peerType") String peerType,
            @BsonProperty("peerSystemIp") String peerSystemIp,
            @BsonProperty("peerVmanageSystemIp") String peerVmanageSystemIp,

            @BsonProperty("vpnId") Integer vpnId,
            @BsonProperty("localRouterId") String localRouterId,
            @BsonProperty("peerRouterId") String peerRouterId
    ) {
      this.systemIp = systemIp;
      this.entryTime = entryTime;
      this.eventname = eventname;
      this.linkupdate = linkupdate;

      this.component = component;
      this.severityLevel = severityLevel;
      this.hostName = hostName;

      this.srcIp = srcIp;
      this.dstIp = dstIp;
      this.protocol = protocol;
      this.srcPort = srcPort;
      this.dstPort = dstPort;

      this.localSystemIp = localSystemIp;
      this.localColor = localColor;
      this.remoteSystemIp = remoteSystemIp;
      this.remoteColor = remoteColor;
      this.newState = newState;

      this.deleted = deleted;
      this.receiveTime = receiveTime;
      // The vmanageSystemIp parameter is stored into the differently cased vManageSystemIp field.
      this.vManageSystemIp = vmanageSystemIp;

      this.vpnId = vpnId;
      this.localRouterId = localRouterId;
      this.peerType = peerType;
      this.peerRouterId = peerRouterId;
      this.peerSystemIp = peerSystemIp;
      this.peerVmanageSystemIp = peerVmanageSystemIp;
        }

        public String getSystemIp() {
      return systemIp;
        }

        public Long getEntryTime() {
      return entryTime;
        }

        public String getEventname() {
      return eventname;
        }

        public Boolean getLinkupdate() {
      return linkupdate;
        }

        public String getComponent() {
      return component;
        }

        public String getSeverityLevel() {
      return severityLevel;
        }

        public String getHostName() {
      return hostName;
        }

        public String getSrcIp() {
      return srcIp;
        }

        public String getDstIp() {
      return dstIp;
        }

        public String getProtocol() {
      return protocol;
        }

        public Integer getSrcPort() {
      return srcPort;
        }

        public Integer getDstPort() {
      return dstPort;
        }

        public String getLocalSystemIp() {
      return localSystemIp;
        }

        public String getRemoteSystemIp() {
      return remoteSystemIp;
        }

        public String getLocalColor() {
      return localColor;
        }

        public String getRemoteColor() {
      return remoteColor;
        }

        public String getNewState() {
      return newState;
        }

        public Boolean getDeleted() {
      return deleted;
        }

        public Long getReceiveTime() {
      return receiveTime;
        }

        /**
         * The getter's name follows the field's casing rather than the vmanageSystemIp property
         * name used by the creator.
         */
        public String getvManageSystemIp() {
      return vManageSystemIp;
        }

        public Integer getVpnId() {
      return vpnId;
    }

    public String getLocalRouterId() {
      return localRouterId;
    }

    public String getPeerType() {
      return peerType;
    }

    public String getPeerSystemIp() {
      return peerSystemIp;
    }

    public String getPeerVmanageSystemIp() {
      return peerVmanageSystemIp;
    }

    public String getPeerRouterId() {
      return peerRouterId;
    }
  }

  /**
   * One entry of the alarm's values list. Every field here, including siteId and vpnId, is held as
   * a String.
   */
  @BsonDiscriminator
  public final static class ViptelaApiAlarmValuePayload {
    private String color;
        private String systemIp;
        private String hostName;
        private String siteId;
        private String routerId;
        /**
         * vpnId is a String here. Comparing it with ViptelaApiEventPayload.getVpnId(), which is an
         * Integer, needs a conversion first.
         */
        private String vpnId;

        private String rebootReason;
        private String ifName;
        private String newState;

        private String warning;

        /**
         * Copies the ten value fields from the API model one to one. Like the event payload, it
         * assumes a non-null element coming from the outer constructor's stream.
         */
        ViptelaApiAlarmValuePayload(ViptelaApiAlarmValueModel viptelaApiAlarmValueModel) {
          this.color = viptelaApiAlarmValueModel.getColor();
          this.systemIp = viptelaApiAlarmValueModel.getSystemIp();
          this.hostName = viptelaApiAlarmValueModel.getHostName();
          this.siteId = viptelaApiAlarmValueModel.getSiteId();
          this.routerId = viptelaApiAlarmValueModel.getRouterId();
          this.vpnId = viptelaApiAlarmValueModel.getVpnId();

          this.rebootReason = viptelaApiAlarmValueModel.getRebootReason();
          this.ifName = viptelaApiAlarmValueModel.getIfName();
          this.newState = viptelaApiAlarmValueModel.getNewState();

          this.warning = viptelaApiAlarmValueModel.getWarning();
        }

        /**
         * Decoding counterpart of the model constructor. Absent properties leave the matching
         * fields null, and nothing is validated.
         */
        @BsonCreator
        public ViptelaApiAlarmValuePayload(
                @BsonProperty("color") String color,
                @BsonProperty("systemIp") String systemIp,
                @BsonProperty("hostName") String hostName,
                @BsonProperty("siteId") String siteId,
                @BsonProperty("routerId") String routerId,
                @BsonProperty("vpnId") String vpnId,

                @BsonProperty("rebootReason") String rebootReason,
                @BsonProperty("ifName") String ifName,
                @BsonProperty("newState") String newState,

                @BsonProperty("warning") String warning
        ) {
          this.color = color;
          this.systemIp = systemIp;
          this.hostName = hostName;
          this.siteId = siteId;
          this.routerId = routerId;
          this.vpnId = vpnId;

          this.rebootReason = rebootReason;
          this.ifName = ifName;
          this.newState = newState;

          this.warning = warning;
        }

        public String getColor() {
          return color;
        }

        public String getSystemIp() {
          return systemIp;
        }

        public String getHostName() {
          return hostName;
        }

        public String getSiteId() {
          return siteId;
        }

        public String getRouterId() {
          return routerId;
        }

        public String getVpnId() {
          return vpnId;
        }

        public String getRebootReason() {
          return rebootReason;
        }

        public String getIfName() {
          return ifName;
        }

        public String getNewState() {
          return newState;
        }

        public String getWarning() {
          return warning;
        }
  }

  /**
   * One entry of the alarm's devices list. It holds only a color and a system IP.
   */
  @BsonDiscriminator
  public final static class ViptelaApiDevicePayload {
    private String color;
    private String systemIp;

    /**
     * Reached only through the outer API constructor's method reference over a non-null device
     * list.
     */
    ViptelaApiDevicePayload(ViptelaApiAlarmDeviceModel viptelaApiAlarmDeviceModel) {
      this.color = viptelaApiAlarmDeviceModel.getColor();
      this.systemIp = viptelaApiAlarmDeviceModel.getSystemIp();
    }

    /**
     * The codec rebuilds the device from its two stored properties, and either one may be null.
     */
    @BsonCreator
    public ViptelaApiDevicePayload(
            @BsonProperty("color") String color,
            @BsonProperty("systemIp") String systemIp
    ) {
      this.color = color;
      this.systemIp = systemIp;
    }

    public String getColor() {
      return color;
    }

    public String getSystemIp() {
      return systemIp;
    }
  }
}
