/*
 * Converts Alert objects to and from a sequential binary layout in a cursor buffer. The field
 * types for each trigger are loaded from an XML resource into triggerMap. They are then checked
 * against the template fields of every trigger that the XML names. toBytes and fromBytes both walk
 * the same per-trigger type list, so the order of field elements in the XML fixes the order of
 * fields on the wire. The layout is: a length-prefixed UTF-8 trigger id, a dynamic flag, an
 * optional trigger context, a negative flag, the time, and then the fields. fromBytes resolves the
 * trigger descriptor and static config through the AlertsManager.
 */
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

public class AlertSerializerV4 extends AbstractSerializer<Alert> {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Used only by fromBytes, to turn the decoded TriggerId back into a descriptor and static
     * config.
     */
    private AlertsManager alertsManager;
    /**
     * Maps a trigger id string to its field types in wire order; it is filled once in the
     * constructor and only read afterwards.
     */
    private final Map<String, List<SupportedType>> triggerMap;
    /**
     * Every string, whether trigger id, context text or STRING field, is written and read as UTF-8
     * bytes after an int byte count.
     */
    private static final Charset UTF_CHARSET = Charset.forName("UTF-8");

    /**
     * File name of the XML resource, looked up under the types folder next to this class.
     */
    private static final String VERSION_TAG = "LiveAction3_1.xml";

    /**
     * A null manager is rejected before any parsing happens.
     */
    public AlertSerializerV4(AlertsManager alertsManager) {
        ValidationUtils.checkNull(alertsManager);
        this.alertsManager = alertsManager;
        triggerMap = new HashMap<>();
        // The map must be loaded before verifySerializer runs, since verification iterates over
        // what was loaded.
        parseSupportedTypes();
        verifySerializer();
    }

    public int getSerializedSize() {
        return 0;
    }

    /**
     * Writes the header and then one value per alert field, in the order of the trigger's type
     * list. Each value is cast to the Java class of its SupportedType, so a field holding a
     * different type throws ClassCastException partway through writing.
     */
    @Override
    public void toBytes(CursorByteBuffer buffer, Alert object) {
        if (object == null) {
            throw new IllegalArgumentException("object is null");
        }

        long time = object.getTime();
        // This string is both the first thing written and the key into triggerMap.
        String triggerIdString = object.getTriggerDescriptor().getId().getIdString();
        byte[] idString = triggerIdString.getBytes(UTF_CHARSET);
        // A ContextTriggerId marks a dynamic trigger; only those get a context block after the
        // flag.
        boolean isDynamicTrigger = object.getTriggerDescriptor().getId() instanceof ContextTriggerId;
        List<AlertField> fields = object.getFields();
        // Values are gathered by name up front so the typed switch below can fetch each one by the
        // field's name.
        Map<String, Object> fieldValues = new HashMap<>();
        for (AlertField f : fields) {
            String name = f.getName();
            fieldValues.put(name, object.getFieldValue(name));
        }
        boolean isNegative = object.isNegativeAlert();

        // The id is written as its UTF-8 byte count followed by the bytes; for example, an id of
        // "abc" becomes int 3 and then three bytes.
        buffer.putInt(idString.length);
        buffer.put(idString);
        buffer.putBoolean(isDynamicTrigger);
        if (isDynamicTrigger) {
            ContextTriggerId id = (ContextTriggerId) object.getTriggerDescriptor().getId();
            TriggerContext context = id.getContext();
            // Each context kind starts with its SupportedTriggerContexts id, which fromBytes
            // switches on: 0 for an interface context, 1 for a device-plus-interface context.
            if (context instanceof InterfaceDirectionTriggerContext) {
                buffer.putInt(SupportedTriggerContexts.INTERFACE.getUniqueId());

                byte[] value = ((InterfaceDirectionTriggerContext) context).getIdentifier().getBytes(UTF_CHARSET);
                buffer.putInt(value.length);
                buffer.put(value);

                // The direction is stored as its unique id, and the reader maps it back with
                // InterfaceDirection.getEnumFromId.
                buffer.putInt(((InterfaceDirectionTriggerContext) context).getIntDirection().getUniqueId());
            } else if (context instanceof DeviceInterfaceDirectionTriggerContext) {
                buffer.putInt(SupportedTriggerContexts.DEVICE_INTERFACE.getUniqueId());
                byte[] value = ((DeviceInterfaceDirectionTriggerContext) context).getIdentifier().getBytes(UTF_CHARSET);
                buffer.putInt(value.length);
                buffer.put(value);

                // For the device context the identifier is written before the hostname, and
                // fromBytes reads them back in that same order.
                value = ((DeviceInterfaceDirectionTriggerContext) context).getHostname().getBytes(UTF_CHARSET);
                buffer.putInt(value.length);
                buffer.put(value);

                buffer.putInt(((DeviceInterfaceDirectionTriggerContext) context).getIntDirection().getUniqueId());
            }
        }

        // The negative flag and the time follow the context, so the reader must consume the whole
        // context block before reaching them.
        buffer.putBoolean(isNegative);
        buffer.putLong(time);

        // Field i is paired with type i of the trigger's list by position, not by name.
        for (int i = 0; i < fields.size(); i++) {
            AlertField f = fields.get(i);
            // The lookup happens inside the loop, so an alert with no fields is written even when
            // its trigger has no entry in the map.
            List<SupportedType> list = triggerMap.get(triggerIdString);
            if (list == null) {
                throw new IllegalArgumentException("Unsupported trigger for this serializer: " + triggerIdString);
            }
            if (list.get(i) == null) {
                Log.warn("Skipped a field: " + triggerIdString);
                continue;
            }

            switch (list.get(i)) {
                case BYTE:
                    buffer.putByte((Byte) fieldValues.get(f.getName()));
                    break;
                case CHAR:
                    buffer.putChar((Character) fieldValues.get(f.getName()));
                    break;
                case DOUBLE:
                    buffer.putDouble((Double) fieldValues.get(f.getName()));
                    break;
                case FLOAT:
                    buffer.putFloat((Float) fieldValues.get(f.getName()));
                    break;
                case INTEGER:
                    buffer.putInt((Integer) fieldValues.get(f.getName()));
                    break;
                case LONG:
                    buffer.putLong((Long) fieldValues.get(f.getName()));
                    break;
                case SHORT:
                    buffer.putShort((Short) fieldValues.get(f.getName()));
                    break;
                // A STRING field uses the same length-prefixed UTF-8 encoding as the trigger id.
                case STRING:
                    byte[] value = ((String) fieldValues.get(f.getName())).getBytes(UTF_CHARSET);
                    buffer.putInt(value.length);
                    buffer.put(value);
                    break;
                case SYSLOG_SEVERITY:
                    buffer.putInt(((SyslogSeverity) fieldValues.get(f.getName())).getUniqueId());
                    break;
                // An IP address is written as a boolean. When the address is IPv4-compatible, its
                // 4-byte int value follows; otherwise the address is cast to Ipv6Address and its
                // raw bytes follow.
                case IP_ADDRESS:
                    IpAddress address = (IpAddress) fieldValues.get(f.getName());
                    boolean isIpv4 = address.isIpv4Compatible();
                    buffer.putBoolean(isIpv4);
                    if (isIpv4) {
                        buffer.putInt(address.getIpv4Address().getValue());
                    } else {
                        buffer.put(((Ipv6Address) address).getValue());
                    }
                    break;
                case INTERFACE_DIRECTION:
                    buffer.putInt(((InterfaceDirection) fieldValues.get(f.getName())).getUniqueId());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reads the XML resource. For each element under the root it builds one list of SupportedType
     * values, in document order, and stores it under the element's name.
     */
    private void parseSupportedTypes() {
        // Class.getResourceAsStream resolves this relative path against this class's package, so
        // the file sits in a types folder beside the class.
        try (InputStream stream = AlertSerializerV4.class.getResourceAsStream("types/" + VERSION_TAG)) {

            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(stream);
            // normalize merges adjacent text nodes, so each field element's value can be read as a
            // single first child.
            doc.getDocumentElement().normalize();

            // Get the root node.
            Node root = doc.getDocumentElement();

            // Get the trigger nodes.
            NodeList triggers = root.getChildNodes();

            // Loop through trigger nodes and create a SupportedType list, for each
            // trigger.
            for (int i = 0; i < triggers.getLength(); i++) {
                Node item = triggers.item(i);
                // Only element children count as triggers; whitespace text nodes between elements
                // are skipped.
                if (item.getNodeType() == Node.ELEMENT_NODE) {
                    List<SupportedType> supportedTypes = new ArrayList<>();
                    Element triggerNode = (Element) item;

                    // Get the serializable field nodes for this trigger.
                    NodeList fieldNodes = triggerNode.getChildNodes();
                    for (int j = 0; j < fieldNodes.getLength(); j++) {
                        Node item2 = fieldNodes.item(j);
                        if (item2.getNodeType() == Node.ELEMENT_NODE) {
                            Element field = (Element) item2;
                            // The element's tag name is ignored. Its text is parsed as a
                            // SupportedType ordinal; for example, 2 selects STRING because STRING
                            // is the third constant. Reordering the enum constants therefore
                            // changes what every XML entry means.
                            int fieldValue = Integer.parseInt(field.getFirstChild().getNodeValue());
                            supportedTypes.add(SupportedType.getEnumFromOrdinal(fieldValue));
                        }
                    }
                    // The element name must equal the trigger's id string; a repeated name
                    // replaces the earlier list.
                    triggerMap.put(item.getNodeName(), supportedTypes);
                }
            }
        } catch (Exception e) {
            // If we run into trouble parsing the file, log error and continue.
            Log.error("Unable to load AlertSerializerV1 supported types", e);
        }
    }

    /**
     * Reads fields back in exactly the order toBytes wrote them. It returns an Alert whose field
     * values form a positional list matching the trigger's type list.
     */
    @Override
    public Alert fromBytes(ByteBuffer buf) throws SerializationException {
        if (buf == null) {
            throw new IllegalArgumentException("buffer is null");
        }

        // All reads below advance this cursor, so they must match the write order field for field.
        CursorByteBuffer buff = buf.cursor();

        int idLength = buff.getInt();
        byte[] triggerIdArray = new byte[idLength];
        buff.get(triggerIdArray);
        String triggerIdString = new String(triggerIdArray, UTF_CHARSET);

        boolean isDynamicTrigger = buff.getBoolean();
        TriggerId triggerId = null;
        if (isDynamicTrigger) {
            TriggerContext triggerContext = null;
            // The context kind id picks which context is rebuilt; 0 and 1 match
            // SupportedTriggerContexts.INTERFACE and DEVICE_INTERFACE.
            switch (buff.getInt()) {
                case 0:
                    int length = buff.getInt();
                    byte[] stringValue = new byte[length];
                    buff.get(stringValue);
                    String identifier = new String(stringValue, UTF_CHARSET);

                    InterfaceDirection intDirection = InterfaceDirection.getEnumFromId(buff.getInt());

                    triggerContext = new InterfaceDirectionTriggerContext(identifier, intDirection);
                    break;
                case 1:
                    int length2 = buff.getInt();
                    byte[] stringValue2 = new byte[length2];
                    buff.get(stringValue2);
                    String identifier2 = new String(stringValue2, UTF_CHARSET);

                    length2 = buff.getInt();
                    stringValue2 = new byte[length2];
                    buff.get(stringValue2);
                    String hostName = new String(stringValue2, UTF_CHARSET);

                    InterfaceDirection intDirection2 = InterfaceDirection.getEnumFromId(buff.getInt());

                    // The constructor takes the hostname first, even though the identifier was
                    // read first from the buffer.
                    triggerContext = new DeviceInterfaceDirectionTriggerContext(hostName, identifier2, intDirection2);
                    break;
                default:
                    break;
            }

            // A dynamic id wraps the plain base id together with an empty string and the rebuilt
            // context.
            triggerId = ContextTriggerId.getContextTriggerId(new TriggerIdImpl(triggerIdString), "", triggerContext);
        } else {
            triggerId = new TriggerIdImpl(triggerIdString);
        }

        boolean isNegative = buff.getBoolean();
        long time = buff.getLong();
        List<Object> alertFields = new ArrayList<>();
        // Unlike toBytes, a trigger missing from the map always fails here, even when it has no
        // fields.
        List<SupportedType> fieldList = triggerMap.get(triggerIdString);
        if (fieldList == null) {
            throw new SerializationException("Unsupported trigger for this serializer: " + triggerIdString, null);
        }
        for (SupportedType type : fieldList) {
            switch (type) {
                case BYTE:
                    alertFields.add(buff.getByte());
                    break;
                case CHAR:
                    alertFields.add(buff.getChar());
                    break;
                case DOUBLE:
                    alertFields.add(buff.getDouble());
                    break;
                case FLOAT:
                    alertFields.add(buff.getFloat());
                    break;
                case INTEGER:
                    alertFields.add(buff.getInt());
                    break;
                case LONG:
                    alertFields.add(buff.getLong());
                    break;
                case SHORT:
                    alertFields.add(buff.getShort());
                    break;
                case STRING:
                    int length = buff.getInt();
                    byte[] stringValue = new byte[length];
                    buff.get(stringValue);
                    String string = new String(stringValue, UTF_CHARSET);
                    alertFields.add(string);
                    break;
                case SYSLOG_SEVERITY:
                    alertFields.add(SyslogSeverity.getEnumFromId(buff.getInt()));
                    break;
                case IP_ADDRESS:
                    boolean isIpv4 = buff.getBoolean();
                    if (isIpv4) {
                        // An IPv4 value comes back as a new Ipv4Address built from the stored int.
                        alertFields.add(new Ipv4Address(buff.getInt()));
                    } else {
                        // The IPv6 branch always reads exactly 16 bytes, so the bytes the writer
                        // emits must be that long for the following fields to line up.
                        byte[] ipv6Address = new byte[16];
                        buff.get(ipv6Address);
                        alertFields.add(new Ipv6Address(ipv6Address));
                    }
                    break;
                case INTERFACE_DIRECTION:
                    alertFields.add(InterfaceDirection.getEnumFromId(buff.getInt()));
                    break;
                default:
                    break;
            }
        }

        // The descriptor is looked up only after all bytes are consumed; an unknown id is rethrown
        // as SerializationException.
        TriggerDescriptor triggerDescriptor = null;
        try {
            triggerDescriptor = alertsManager.getTriggerDescriptor(triggerId);
        } catch (NoSuchObjectException e) {
            throw new SerializationException("Couldnt map the alert type in the manager", e);
        }

        return new Alert(isNegative, triggerDescriptor, time, alertsManager.getStaticTriggerConfig(triggerId), null, alertFields, true);
    }


    /**
     * Builds the expected type list for every Triggers constant from its alert template's field
     * classes. It then checks that each trigger loaded from the XML exists in Triggers and has the
     * same number and order of types. Any mismatch throws IllegalStateException from the
     * constructor.
     */
    private void verifySerializer() {
        Map<String, List<SupportedType>> intendedTypes = new HashMap<>();
        for (Triggers trigger : Triggers.values()) {
            List<AlertField> templateFields = trigger.getAlertTemplate().getFields();
            List<SupportedType> orderedTypes = new ArrayList<>();
            for (AlertField field : templateFields) {
                // getEnumFromClass throws for a template field class not listed in SupportedType,
                // so an unsupported field type also stops construction.
                orderedTypes.add(SupportedType.getEnumFromClass(field.getType()));
            }

            intendedTypes.put(trigger.getId().getIdString(), orderedTypes);
        }

        // Only triggers present in the XML are checked; Triggers constants the XML does not
        // mention are not required.
        for (Map.Entry<String, List<SupportedType>> triggerToSupportedTypes : triggerMap.entrySet()) {
            String triggerKey = triggerToSupportedTypes.getKey();
            List<SupportedType> supportedTypes = triggerToSupportedTypes.getValue();
            List<SupportedType> intendedSupportedTypes = intendedTypes.get(triggerKey);
            if (intendedSupportedTypes == null) {
                throw new IllegalStateException("This alert serializer does not support defined trigger: " + triggerKey);
            }

            if (supportedTypes.size() != intendedSupportedTypes.size()) {
                String msg = String.format("A defined trigger (%s) does not have same number of fields (%d != %d) for trigger used by serializer.", triggerKey, supportedTypes.size(), intendedSupportedTypes.size());
                LOGGER.error(msg);
                throw new IllegalStateException(msg);
            }

            // Walks from the last index down to 0, comparing position by position, since the wire
            // order depends on position.
            for (int i = supportedTypes.size(); --i >= 0; ) {
                if (supportedTypes.get(i) != intendedSupportedTypes.get(i)) {
                    throw new IllegalStateException(String.format("Defined trigger's serializer [%s] has an invalid property. Expected [%s] got [%s].", triggerKey, supportedTypes.get(i), intendedSupportedTypes.get(i)));
                }
            }
        }
    }

    /**
     * Each constant pairs a wire encoding with the Java class it reads and writes. The XML refers
     * to constants by ordinal, and verification refers to them by class.
     */
    public enum SupportedType {
        INTEGER(Integer.class), LONG(Long.class), STRING(String.class), CHAR(Character.class), BYTE(Byte.class), FLOAT(Float.class), DOUBLE(Double.class), SHORT(Short.class),
        SYSLOG_SEVERITY(SyslogSeverity.class), IP_ADDRESS(IpAddress.class), INTERFACE_DIRECTION(InterfaceDirection.class);

        private Class<?> clazz;

        SupportedType(Class<?> clazz) {
            this.clazz = clazz;
        }

        public Class<?> getClazz() {
            return clazz;
        }

        /**
         * Matching uses equals on the Class object, so a subclass of a listed class does not match
         * its parent.
         */
        public static SupportedType getEnumFromClass(final Class<?> clazz) {
            for (SupportedType type : SupportedType.values()) {
                if (type.getClazz().equals(clazz)) {
                    return type;
                }
            }

            throw new IllegalArgumentException("Unsupported type for this serializer: " + clazz);
        }

        /**
         * Scans the constants for the one whose ordinal equals the argument; an ordinal outside
         * the range throws.
         */
        public static SupportedType getEnumFromOrdinal(final int ordinal) {
            for (SupportedType type : SupportedType.values()) {
                if (type.ordinal() == ordinal) {
                    return type;
                }
            }

            throw new IllegalArgumentException("Nonexistent ordinal for this serializer: " + ordinal);
        }
    }

    /**
     * Assigns the int ids written ahead of each trigger context, so the ids must stay in step with
     * the cases in fromBytes.
     */
    private enum SupportedTriggerContexts {
        INTERFACE(0), DEVICE_INTERFACE(1);

        private int uniqueId;

        private SupportedTriggerContexts(int uniqueId) {
            this.uniqueId = uniqueId;
        }

        public int getUniqueId() {
            return uniqueId;
        }

        /**
         * Looks up a constant by id and throws for any id other than those declared.
         */
        public static SupportedTriggerContexts enumFromUniqueId(int uniqueId) {
            for (SupportedTriggerContexts context : SupportedTriggerContexts.values()) {
                if (context.getUniqueId() == uniqueId) {
                    return context;
                }
            }

            throw new IllegalArgumentException("Unique ID does not match any SupportedTriggerContext: " + uniqueId);
        }
    }
}
