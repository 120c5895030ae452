package com.melritix.lanet.commons.core.epic.serializer;

import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.CursorByteBuffer;
import com.melritix.commons.io.serializer.AbstractSerializer;
import com.melritix.commons.io.serializer.SerializationException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.alerts.alert.Alert;
import com.melritix.lanet.commons.core.alerts.alert.AlertField;
import com.melritix.lanet.commons.core.alerts.trigger.ContextTriggerId;
import com.melritix.lanet.commons.core.alerts.trigger.DeviceInterfaceDirectionTriggerContext;
import com.melritix.lanet.commons.core.alerts.trigger.InterfaceDirectionTriggerContext;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerContext;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerDescriptor;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerId;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerIdImpl;
import com.melritix.lanet.commons.core.alerts.trigger.Triggers;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;
import com.melritix.lanet.commons.syslog.SyslogSeverity;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jfree.util.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This is used to serialize an Alert to and from bytes. Some important things to remember:
 * <ul>
 * <li>Even ONE tiny change can be detrimental to the validity of persisted alerts through upgrades.</li>
 * <li>The trigger definition and its associated property definition CANNOT change at any point in the future.</li>
 * </ul>
 */
public class AlertSerializerV2 extends AbstractSerializer<Alert> {

  /** Logger for this class. */
  private static final Logger LOGGER = LogManager.getLogger();

  /** Used to obtain references to alert types. */
  private AlertsManager alertsManager;

  /** Used to map the alert type to the ordered list of types that it will write. */
  private final Map<String, List<SupportedType>> triggerMap;

  /** Charset used for strings. */
  private static final Charset UTF_CHARSET = Charset.forName("UTF-8");

  /** The version document for this serializer. */
  private static final String VERSION_TAG = "LiveAction3_0_MSI.xml";

  /**
   * This constructor will initialise the supported types for this serializer. It is important that this only ever be
   * instantiated when an alert serializer is REALLY intended.
   *
   * @param alertsManager We use this to obtain references to triggers that have previously been defined.
   */
  public AlertSerializerV2(final AlertsManager alertsManager) {
    ValidationUtils.checkNull(alertsManager);
    this.alertsManager = alertsManager;
    this.triggerMap = new HashMap<>();
    // Parse triggers and their field types, then check them against the trigger templates.
    parseSupportedTypes();
    verifySerializer();
  }

  /**
   * Always returns 0.
   */
  public int getSerializedSize() {
    return 0;
  }

  /**
   * {@inheritDoc}.
   */
  @Override
  public void toBytes(final CursorByteBuffer buffer, final Alert alert) {
    if (alert == null) {
      throw new IllegalArgumentException("object is null");
    }

    final long time = alert.getTime();
    final String triggerIdString = alert.getTriggerDescriptor().getId().getIdString();
    final byte[] idString = triggerIdString.getBytes(UTF_CHARSET);
    final boolean isDynamicTrigger = alert.getTriggerDescriptor().getId() instanceof ContextTriggerId;
    final List<AlertField> fields = alert.getFields();
    // Values are keyed by field name, so two fields with the same name both write the last value
    // stored under that name.
    final Map<String,Object> fieldValues = new HashMap<>();
    for (AlertField field : fields) {
      final String name = field.getName();
      fieldValues.put(name, alert.getFieldValue(name));
    }
    final boolean isNegative = alert.isNegativeAlert();

    // Wire layout, which fromBytes reads back in exactly this order: id length as an int, the
    // UTF-8 id bytes, the dynamic flag, an optional context, the negative flag, the time, then one
    // value per field. For example, the id "abc" is written as the int 3 followed by three bytes.
    // Reordering any write here breaks every persisted alert.
    buffer.putInt(idString.length);
    buffer.put(idString);
    buffer.putBoolean(isDynamicTrigger);
    if (isDynamicTrigger) {
      final ContextTriggerId id = (ContextTriggerId) alert.getTriggerDescriptor().getId();
      final TriggerContext context = id.getContext();
      if (context instanceof InterfaceDirectionTriggerContext) {
        buffer.putInt(SupportedTriggerContexts.INTERFACE.getUniqueId());
        byte[] value = ((InterfaceDirectionTriggerContext) context).getIdentifier().getBytes(UTF_CHARSET);
        buffer.putInt(value.length);
        buffer.put(value);
        // The direction is stored as its unique id, and fromBytes decodes it with
        // InterfaceDirection.getEnumFromId.
        buffer.putInt(((InterfaceDirectionTriggerContext) context).getIntDirection().getUniqueId());
      }
      else if (context instanceof DeviceInterfaceDirectionTriggerContext){
        buffer.putInt(SupportedTriggerContexts.DEVICE_INTERFACE.getUniqueId());
        byte[] value = ((DeviceInterfaceDirectionTriggerContext) context).getIdentifier().getBytes(UTF_CHARSET);
        buffer.putInt(value.length);
        buffer.put(value);
        value = ((DeviceInterfaceDirectionTriggerContext) context).getHostname().getBytes(UTF_CHARSET);
        buffer.putInt(value.length);
        buffer.put(value);
        buffer.putInt(((DeviceInterfaceDirectionTriggerContext) context).getIntDirection().getUniqueId());        
      }
    }
    buffer.putBoolean(isNegative);
    buffer.putLong(time);

    for (int i = 0; i < fields.size(); i++) {
      final AlertField alertField = fields.get(i);
      // The type list is positional: entry i describes field i. The trigger id must have an entry
      // in the types document, and the list must cover every field of the alert.
      final List<SupportedType> list = this.triggerMap.get(triggerIdString);
      if (list == null) {
        throw new IllegalArgumentException("Unsupported trigger for this serializer: " + triggerIdString);
      }
      if (list.get(i) == null) {
        Log.warn("Skipped a field: " + triggerIdString);
      } else {
        switch (list.get(i)) {
          case BYTE:
            // Each cast must match the type recorded for this position. A field value of any other
            // class throws ClassCastException, and a null value throws NullPointerException on
            // unboxing.
            buffer.putByte((Byte)fieldValues.get(alertField.getName()));
            break;
          case CHAR:
            buffer.putChar((Character)fieldValues.get(alertField.getName()));
            break;
          case DOUBLE:
            buffer.putDouble((Double)fieldValues.get(alertField.getName()));
            break;
          case FLOAT:
            buffer.putFloat((Float)fieldValues.get(alertField.getName()));
            break;
          case INTEGER:
            buffer.putInt((Integer)fieldValues.get(alertField.getName()));
            break;
          case LONG:
            buffer.putLong((Long)fieldValues.get(alertField.getName()));
            break;
          case SHORT:
            buffer.putShort((Short)fieldValues.get(alertField.getName()));
            break;
          case STRING:
            // Strings are written as an int byte count followed by the UTF-8 bytes, so the count
            // is bytes, not characters.
            final byte[] value = ((String) fieldValues.get(alertField.getName())).getBytes(UTF_CHARSET);
            buffer.putInt(value.length);
            buffer.put(value);
            break;
          case SYSLOG_SEVERITY:
            // The severity is stored as its unique id and decoded with
            // SyslogSeverity.getEnumFromId.
            buffer.putInt(((SyslogSeverity)fieldValues.get(alertField.getName())).getUniqueId());
            break;
          case IP_ADDRESS:
            final IpAddress address = (IpAddress)fieldValues.get(alertField.getName());
            // A flag marks the form: IPv4 is written as one int, anything else as the raw IPv6
            // bytes. fromBytes reads exactly 16 bytes in that case.
            final boolean isIpv4 = address.isIpv4Compatible();
            buffer.putBoolean(isIpv4);
            if (isIpv4) {
              buffer.putInt(address.getIpv4Address().getValue());
            } else {
              buffer.put(((Ipv6Address) address).getValue());
            }
            break;
          case INTERFACE_DIRECTION:
            buffer.putInt(((InterfaceDirection)fieldValues.get(alertField.getName())).getUniqueId());
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Open the resource file that contains this alert types definition. This will be used during reads.
   */
  private void parseSupportedTypes() {
    try (final InputStream stream = AlertSerializerV2.class.getResourceAsStream("types/" + VERSION_TAG)) {
      final DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
      // Do not resolve external entities.
      dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      dbFactory.setExpandEntityReferences(false);
      final DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
      final Document doc = dBuilder.parse(stream);
      // Normalising merges adjacent text nodes, so the first child below holds the whole number.
      doc.getDocumentElement().normalize();
      final Node root = doc.getDocumentElement();
      final NodeList triggers = root.getChildNodes();
      for (int i = 0; i < triggers.getLength(); i++) {
        final Node item = triggers.item(i);
        // Whitespace text between elements is skipped, and only element children count as triggers
        // or fields.
        if (item.getNodeType() == Node.ELEMENT_NODE) {
          final List<SupportedType> supportedTypes = new ArrayList<>();
          final Element triggerNode = (Element) item;
          final NodeList fieldNodes = triggerNode.getChildNodes();
          for (int j = 0; j < fieldNodes.getLength(); j++) {
            final Node item2 = fieldNodes.item(j);
            if (item2.getNodeType() == Node.ELEMENT_NODE) {
              final Element field = (Element) item2;
              // Each field element must contain text with a decimal SupportedType ordinal. An
              // empty element throws and ends the whole load.
              final int fieldValue = Integer.parseInt(field.getFirstChild().getNodeValue());
              final SupportedType type = SupportedType.getEnumFromOrdinal(fieldValue);
              supportedTypes.add(type);
            }
          }
          // The element name is used directly as the trigger id string, so it must equal
          // getIdString of the trigger.
          this.triggerMap.put(item.getNodeName(), supportedTypes);
        }
      }
    } catch (final Exception e) {
      Log.error("Unable to load AlertSerializerV2 supported types", e);
      throw new IllegalStateException("Unable to load AlertSerializerV2 supported types", e);
    }
  }

  /**
   * {@inheritDoc}.
   */
  @Override
  public Alert fromBytes(final ByteBuffer buffer) throws SerializationException {
    if (buffer == null) {
      throw new IllegalArgumentException("buffer is null");
    }
    final CursorByteBuffer buff = buffer.cursor();

    final int idLength = buff.getInt();
    final byte[] triggerIdArray = new byte[idLength];
    buff.get(triggerIdArray);
    final String triggerIdString = new String(triggerIdArray, UTF_CHARSET);
    final boolean isDynamicTrigger = buff.getBoolean();
    TriggerId triggerId = null;
    if (isDynamicTrigger) {
      TriggerContext triggerContext = null;
      // These ids must match SupportedTriggerContexts. Any other id leaves the context null, and
      // it is still passed on to getContextTriggerId.
      switch (buff.getInt()) {
        case 0:
          // Interface direction context.
          int length = buff.getInt();
          byte[] stringValue = new byte[length];
          buff.get(stringValue);
          final String identifier = new String(stringValue, UTF_CHARSET);
          final InterfaceDirection interfaceDirection = InterfaceDirection.getEnumFromId(buff.getInt());
          triggerContext = new InterfaceDirectionTriggerContext(identifier, interfaceDirection);
          break;
        case 1:
          // Device interface direction context.
          length = buff.getInt();
          stringValue = new byte[length];
          buff.get(stringValue);
          final String ifIdentifier = new String(stringValue, UTF_CHARSET);
          
          length = buff.getInt();
          stringValue = new byte[length];
          buff.get(stringValue);
          final String hostName = new String(stringValue, UTF_CHARSET);

          final InterfaceDirection intDirection = InterfaceDirection.getEnumFromId(buff.getInt());
          triggerContext = new DeviceInterfaceDirectionTriggerContext(hostName, ifIdentifier, intDirection);
          break;
      }
      triggerId = ContextTriggerId.getContextTriggerId(new TriggerIdImpl(triggerIdString), "", triggerContext);
    } else {
      triggerId = new TriggerIdImpl(triggerIdString);
    }
    final boolean isNegative = buff.getBoolean();
    final long time = buff.getLong();

    // Build the list of field objects in the order they were written.
    List<Object> alertFields = new ArrayList<Object>();
    // Values are read only in the order given by the types document, so they line up with the
    // alert fields by position, not by name.
    final List<SupportedType> fieldList = this.triggerMap.get(triggerIdString);
    if (fieldList == null) {
      throw new SerializationException("Unsupported trigger for this serializer: " + triggerIdString, null);
    }
    for (SupportedType type : fieldList) {
      switch (type) {
        case BYTE:
          alertFields.add(buff.getByte());
          continue;
        case CHAR:
          alertFields.add(buff.getChar());
          continue;
        case DOUBLE:
          alertFields.add(buff.getDouble());
          continue;
        case FLOAT:
          alertFields.add(buff.getFloat());
          continue;
        case INTEGER:
          alertFields.add(buff.getInt());
          continue;
        case LONG:
          alertFields.add(buff.getLong());
          continue;
        case SHORT:
          alertFields.add(buff.getShort());
          continue;
        case STRING:
          final int length = buff.getInt();
          final byte[] stringValue = new byte[length];
          buff.get(stringValue);
          final String string = new String(stringValue, UTF_CHARSET);
          alertFields.add(string);
          continue;
        case SYSLOG_SEVERITY:
          alertFields.add(SyslogSeverity.getEnumFromId(buff.getInt()));
          continue;
        case IP_ADDRESS:
          final boolean isIpv4 = buff.getBoolean();
          if (isIpv4) {
            alertFields.add(new Ipv4Address(buff.getInt()));
          } else {
            final byte[] ipv6Address = new byte[16];
            buff.get(ipv6Address);
            alertFields.add(new Ipv6Address(ipv6Address));
          }
          continue;
        case INTERFACE_DIRECTION:
          alertFields.add(InterfaceDirection.getEnumFromId(buff.getInt()));
          continue;
        default:
          continue;
      }
    }

    TriggerDescriptor triggerDescriptor = null;
    // A trigger id the manager no longer knows is reported as a SerializationException, so the
    // caller does not receive a partial alert.
    try {
      triggerDescriptor = alertsManager.getTriggerDescriptor(triggerId);
    } catch (final NoSuchObjectException e) {
      throw new SerializationException("Couldnt map the alert type in the manager", e);
    }
    return new Alert(isNegative,
      triggerDescriptor,
      time,
      alertsManager.getStaticTriggerConfig(triggerId),
      null,
      alertFields,
      true);
  }

  /**
   * This will do a pre-condition check on the triggers passed in to the serializer internally. It will check the order
   * and number of types since this is pretty fundamental and can 'shift' property order.
   */
  private void verifySerializer() {
    // The expected layout is built from each trigger's alert template, in template field order.
    Map<String, List<SupportedType>> intendedTypes = new HashMap<>();
    for (Triggers trigger: Triggers.values()) {
      final List<AlertField> templateFields = trigger.getAlertTemplate().getFields();
      final List<SupportedType> orderedTypes = new ArrayList<>();
      for (AlertField field: templateFields) {
        orderedTypes.add(SupportedType.getEnumFromClass(field.getType()));
      }
      intendedTypes.put(trigger.getId().getIdString(), orderedTypes);
    }

    for (Map.Entry<String, List<SupportedType>> triggerToSupportedTypes: this.triggerMap.entrySet()) {
      final String triggerKey = triggerToSupportedTypes.getKey();
      final List<SupportedType> supportedTypes = triggerToSupportedTypes.getValue();
      final List<SupportedType> intendedSupportedTypes = intendedTypes.get(triggerKey);
      if (intendedSupportedTypes == null){
        throw new IllegalStateException("This alert serializer does not support defined trigger: " + triggerKey);
      }
      if (supportedTypes.size() != intendedSupportedTypes.size()) {
        final String msg = String.format(
          "A defined trigger (%s) does not have same number of fields (%d != %d) for trigger used by serializer.",
          triggerKey, supportedTypes.size(), intendedSupportedTypes.size());
        LOGGER.error(msg);
        throw new IllegalStateException(msg);
      }
      int i = supportedTypes.size();
      // Positions are compared from last to first. The order only changes which mismatch is
      // reported first.
      while (--i >= 0) {
        if (supportedTypes.get(i) == intendedSupportedTypes.get(i)) {
          // Everything's Ok for the field.
          continue;
        }
        throw new IllegalStateException(
            String.format("Defined trigger's serializer [%s] has an invalid property. Expected [%s] got [%s].",
                triggerKey, supportedTypes.get(i), intendedSupportedTypes.get(i)));
      }
    }
  }

  /**
   * This enum lists the types that are supported by this type of serializer. The reasons for this are that future
   * modification to the alerts could otherwise shift fields around without an error being thrown.
   */
  protected enum SupportedType {
    // Flat types.
    INTEGER(Integer.class),
    LONG(Long.class),
    STRING(String.class),
    CHAR(Character.class),
    BYTE(Byte.class),
    FLOAT(Float.class),
    DOUBLE(Double.class),
    SHORT(Short.class),
    // Domain types.
    SYSLOG_SEVERITY(SyslogSeverity.class),
    IP_ADDRESS(IpAddress.class),
    INTERFACE_DIRECTION(InterfaceDirection.class);;

    private Class<?> clazz;

    SupportedType(final Class<?> clazz) {
      this.clazz = clazz;
    }

    /**
     * @return the clazz
     */
    public Class<?> getClazz() {
      return clazz;
    }

    /**
     * Find the enum that matches the class provided. Will get the first match of the ordinals for the type.
     *
     * @param clazz The class to match against.
     * @return The enum that matched. Guaranteed to be not null (exception thrown if not)
     */
    public static SupportedType getEnumFromClass(Class<?> clazz) {
      for (SupportedType type: SupportedType.values()) {
        if (type.getClazz().equals(clazz)) {
          return type;
        }
      }

      throw new IllegalArgumentException("Unsupported type for this serializer: " + clazz);
    }

    /**
     * Get the enum that is matched by the ordinal. This is similar to the one above, except using the ordinal
     * rather than its class.
     *
     * @param ordinal The ordinal to match against.
     * @return The enum that matched. Guaranteed non-null.
     */
    public static SupportedType getEnumFromOrdinal(final int ordinal) {
      for (SupportedType type: SupportedType.values()) {
        if (type.ordinal() == ordinal) {
          return type;
        }
      }

      throw new IllegalArgumentException("Nonexistent ordinal for this serializer: " + ordinal);
    }
  }

  /**
   * These are the possible contexts that this serializer supports.
   */
  private enum SupportedTriggerContexts {
    // Ensure that the unique ids match the ones read in fromBytes!
    INTERFACE(0),
    DEVICE_INTERFACE(1);

    private int uniqueId;

    private SupportedTriggerContexts(final int uniqueId) {
      this.uniqueId = uniqueId;
    }

    public int getUniqueId() {
      return this.uniqueId;
    }

    public static SupportedTriggerContexts enumFromUniqueId(final int uniqueId) {
      for (SupportedTriggerContexts context: values()) {
        if (context.getUniqueId() == uniqueId) {
          return context;
        }
      }
      throw new IllegalArgumentException("Unique ID does not match any SupportedTriggerContext: " + uniqueId);
    }
  }
}
