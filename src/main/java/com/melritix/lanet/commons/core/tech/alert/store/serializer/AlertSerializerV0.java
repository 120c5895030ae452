/*
 * Converts alerts to and from a binary layout whose per-trigger field types come from an XML
 * resource loaded once at construction. parseSupportedTypes fills triggerMap with the ordered list
 * of field types for each trigger id string. toBytes writes the trigger id, an optional trigger
 * context, the negative flag, the time, and then each field according to that list. fromBytes
 * reads the same sequence back and rebuilds the alert through the AlertsManager. Writer and reader
 * must stay in step field by field, because only the type list and the length prefixes on strings
 * mark where one value ends.
 */
package com.melritix.lanet.commons.core.tech.alert.store.serializer;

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

public class AlertSerializerV0 extends AbstractSerializer<Alert> {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Used only when reading, to resolve the trigger descriptor and static trigger configuration
     * for a decoded trigger id.
     */
    private AlertsManager alertsManager;

    /**
     * Maps a trigger id string to the field types of its alerts, in serialization order.
     * parseSupportedTypes fills it from the constructor, and nothing else writes to it.
     */
    private final Map<String, List<SupportedType>> triggerMap;
    private static final Charset UTF_CHARSET = Charset.forName("UTF-8");
    private static final String VERSION_TAG = "LiveAction2_72.xml";


    public AlertSerializerV0(AlertsManager alertsManager) {
        ValidationUtils.checkNull(alertsManager);
        this.alertsManager = alertsManager;
        this.triggerMap = new HashMap<>();
        // The type table must be loaded before any serialization, because both directions reject
        // triggers missing from it.
        parseSupportedTypes();
    }


    public int getSerializedSize() {
        // We can't know prior to serializing
        return 0;
    }


    @Override
    public void toBytes(CursorByteBuffer buffer, Alert alert) {

        if (alert == null) {
            throw new IllegalArgumentException("object is null");
        }


        long time = alert.getTime();


        String triggerIdString = alert.getTriggerDescriptor().getId().getIdString();
        byte[] idString = triggerIdString.getBytes(UTF_CHARSET);

        // Only ContextTriggerId ids carry a trigger context, and that context is written after the
        // id so the reader can rebuild it.
        boolean isDynamicTrigger = alert.getTriggerDescriptor().getId() instanceof ContextTriggerId;

        List<AlertField> fields = alert.getFields();
        // Values are copied by field name so the later loop can look them up while walking the
        // fields by position.
        Map<String, Object> fieldValues = new HashMap<>();
        for (AlertField field : fields) {
            String name = field.getName();
            fieldValues.put(name, alert.getFieldValue(name));
        }


        boolean isNegative = alert.isNegativeAlert();

        // The layout begins with the UTF-8 trigger id prefixed by its byte length, and fromBytes
        // reads it back as length then bytes.
        buffer.putInt(idString.length);
        buffer.put(idString);

        buffer.putBoolean(isDynamicTrigger);
        if (isDynamicTrigger) {
            ContextTriggerId id = (ContextTriggerId) alert.getTriggerDescriptor().getId();
            TriggerContext context = id.getContext();
            if (context instanceof InterfaceDirectionTriggerContext) {
                // Context code 0 marks an interface context: the identifier with a length prefix,
                // then the direction's unique id. fromBytes switches on the same codes.
                buffer.putInt(SupportedTriggerContexts.INTERFACE.getUniqueId());

                byte[] value = ((InterfaceDirectionTriggerContext) context).getIdentifier().getBytes(UTF_CHARSET);
                buffer.putInt(value.length);
                buffer.put(value);

                buffer.putInt(((InterfaceDirectionTriggerContext) context).getIntDirection().getUniqueId());
            } else if (context instanceof DeviceInterfaceDirectionTriggerContext) {
                // Context code 1 adds the hostname after the identifier, both with length
                // prefixes. fromBytes reads them in this order and then passes the hostname first
                // to the constructor.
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

        // The negative flag and the time follow the optional context, in a fixed order that
        // fromBytes mirrors.
        buffer.putBoolean(isNegative);
        buffer.putLong(time);


        // Field i is written with the type at position i of the trigger's type list, so the
        // alert's field order must match the resource's order for that trigger.
        for (int i = 0; i < fields.size(); i++) {
            AlertField alertField = fields.get(i);

            // A trigger absent from the type table makes this throw when the first field is
            // processed. By then the header is already in the buffer. An alert with no fields
            // never reaches this lookup.
            List<SupportedType> list = triggerMap.get(triggerIdString);
            if (list == null) {
                throw new IllegalArgumentException("Unsupported trigger for this serializer: " + triggerIdString);
            }
            // A null entry at position i skips that field, and nothing is written for it.
            if (list.get(i) == null) {
                Log.warn("Skipped a field: " + triggerIdString);
                continue;
            }
            switch (list.get(i)) {
            case INTEGER:
                buffer.putInt((Integer) fieldValues.get(alertField.getName()));
                break;
            case BYTE:
                buffer.putByte((Byte) fieldValues.get(alertField.getName()));
                break;
            case CHAR:
                buffer.putChar((Character) fieldValues.get(alertField.getName()));
                break;
            case DOUBLE:
                buffer.putDouble((Double) fieldValues.get(alertField.getName()));
                break;
            case FLOAT:
                buffer.putFloat((Float) fieldValues.get(alertField.getName()));
                break;
            case LONG:
                buffer.putLong((Long) fieldValues.get(alertField.getName()));
                break;
            case SHORT:
                buffer.putShort((Short) fieldValues.get(alertField.getName()));
                break;
            case STRING:
                // Strings are length-prefixed UTF-8. For example, "ab" is written as the length 2
                // followed by the bytes 0x61 and 0x62.
                byte[] value = ((String) fieldValues.get(alertField.getName())).getBytes(UTF_CHARSET);
                buffer.putInt(value.length);
                buffer.put(value);
                break;
            case INTERFACE_DIRECTION:
                buffer.putInt(((InterfaceDirection) fieldValues.get(alertField.getName())).getUniqueId());
                break;
            case IP_ADDRESS:
                IpAddress ip = (IpAddress) fieldValues.get(alertField.getName());
                // A boolean tells the reader which form follows: an IPv4 address as one int, or
                // otherwise the raw IPv6 bytes with no length prefix, which fromBytes reads as
                // exactly 16 bytes.
                boolean isIpv4 = ip.isIpv4Compatible();
                buffer.putBoolean(isIpv4);
                if (isIpv4) {
                    buffer.putInt(ip.getIpv4Address().getValue());
                } else {
                    buffer.put(((Ipv6Address) ip).getValue());
                }
                break;
            case SYSLOG_SEVERITY:
                buffer.putInt(((SyslogSeverity) fieldValues.get(alertField.getName())).getUniqueId());
                break;
            default:
                break;
            }
        }
    }


    private void parseSupportedTypes() {

        // The resource is resolved relative to this class's package, under types/, with the name
        // held in VERSION_TAG.
        try (InputStream stream = AlertSerializerV0.class.getResourceAsStream("types/" + VERSION_TAG)) {

            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setExpandEntityReferences(false);
            DocumentBuilder dBuilder;
            dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(stream);

            // Merge adjacent text nodes
            doc.getDocumentElement().normalize();

            Node root = doc.getDocumentElement();
            // Each element child of the root describes one trigger. Its element name is the
            // trigger id string, and its element children, in document order, hold the
            // SupportedType ordinals of the fields. The node-type checks skip whitespace text
            // nodes between elements.
            NodeList triggers = root.getChildNodes();
            for (int i = 0; i < triggers.getLength(); i++) {
                Node item = triggers.item(i);
                if (item.getNodeType() == Node.ELEMENT_NODE) {
                    List<SupportedType> supportedTypes = new ArrayList<>();
                    Element triggerNode = (Element) item;

                    NodeList fieldNodes = triggerNode.getChildNodes();
                    for (int j = 0; j < fieldNodes.getLength(); j++) {
                        Node item2 = fieldNodes.item(j);
                        if (item2.getNodeType() == Node.ELEMENT_NODE) {
                            Element field = (Element) item2;
                            // The first child's text is parsed as an ordinal: for example, 2 maps
                            // to STRING and 8 to SYSLOG_SEVERITY. Non-numeric text or an unknown
                            // ordinal throws and ends parsing.
                            int fieldValue = Integer.parseInt(field.getFirstChild().getNodeValue());
                            supportedTypes.add(SupportedType.getEnumFromOrdinal(fieldValue));
                        }
                    }
                    // A repeated trigger element name replaces the earlier list.
                    triggerMap.put(item.getNodeName(), supportedTypes);
                }
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed, leaving triggerMap with whatever triggers were
            // parsed before it. Later calls for the missing triggers then fail in toBytes or
            // fromBytes.
            Log.error("Unable to load AlertSerializerV0 supported types", e);
        }
    }

    @Override
    public Alert fromBytes(ByteBuffer buffer) throws SerializationException {

        if (buffer == null) {
            throw new IllegalArgumentException("buffer is null");
        }

        // Reading goes through a cursor obtained from the buffer and consumes values in the same
        // order toBytes wrote them.
        CursorByteBuffer buff = buffer.cursor();

        int idLength = buff.getInt();
        byte[] triggerIdArray = new byte[idLength];
        buff.get(triggerIdArray);
        String triggerIdString = new String(triggerIdArray, UTF_CHARSET);


        boolean isDynamicTrigger = buff.getBoolean();
        TriggerId triggerId = null;
        if (isDynamicTrigger) {
            TriggerContext triggerContext = null;
            // Codes 0 and 1 match SupportedTriggerContexts. Any other code leaves the context null
            // and reads no context bytes.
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
                length = buff.getInt();
                stringValue = new byte[length];
                buff.get(stringValue);
                identifier = new String(stringValue, UTF_CHARSET);

                length = buff.getInt();
                stringValue = new byte[length];
                buff.get(stringValue);
                String hostName = new String(stringValue, UTF_CHARSET);

                intDirection = InterfaceDirection.getEnumFromId(buff.getInt());
                triggerContext = new DeviceInterfaceDirectionTriggerContext(hostName, identifier, intDirection);
                break;
            default:
                break;
            }


            // A dynamic trigger wraps the plain id together with an empty string and the decoded
            // context.
            triggerId = ContextTriggerId.getContextTriggerId(new TriggerIdImpl(triggerIdString), "", triggerContext);
        } else {
            triggerId = new TriggerIdImpl(triggerIdString);
        }


        // Parse the negative value
        boolean isNegative = buff.getBoolean();
        // Parse time
        long time = buff.getLong();
        // Parse the object fields
        List<Object> alertFields = new ArrayList<>();
        // The type list decides how many values follow and how each is read. A trigger not in the
        // table fails here, after the header bytes have been consumed.
        List<SupportedType> fieldList = triggerMap.get(triggerIdString);
        if (fieldList == null) {
            throw new SerializationException("Unsupported trigger for this serializer: " + triggerIdString, null);
        }
        // Each type reads exactly what toBytes writes for it, and the values are collected in list
        // order for the Alert constructor.
        for (SupportedType type : fieldList) {
            switch (type) {
            case INTEGER:
                alertFields.add(buff.getInt());
                break;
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
            case IP_ADDRESS:
                boolean isIpv4 = buff.getBoolean();
                if (isIpv4) {
                    alertFields.add(new Ipv4Address(buff.getInt()));
                } else {
                    byte[] ipv6Address = new byte[16];
                    buff.get(ipv6Address);
                    alertFields.add(new Ipv6Address(ipv6Address));
                }
                break;
            case INTERFACE_DIRECTION:
                alertFields.add(InterfaceDirection.getEnumFromId(buff.getInt()));
                break;
            case SYSLOG_SEVERITY:
                alertFields.add(SyslogSeverity.getEnumFromId(buff.getInt()));
                break;
            default:
                break;
            }
        }

        TriggerDescriptor triggerDescriptor = null;
        try {
            // The descriptor must be known to the AlertsManager; an unknown trigger id becomes a
            // SerializationException.
            triggerDescriptor = alertsManager.getTriggerDescriptor(triggerId);
        } catch (NoSuchObjectException e) {
            throw new SerializationException("Couldnt map the alert type in the manager", e);
        }

        return new Alert(isNegative, triggerDescriptor, time, alertsManager.getStaticTriggerConfig(triggerId), null, alertFields, true);
    }


    /**
     * Declaration order is part of the stored format, because the resource names types by ordinal.
     * Inserting or reordering constants changes how existing type tables are read.
     */
    protected enum SupportedType {
        INTEGER(Integer.class),
        LONG(Long.class),
        STRING(String.class),
        CHAR(Character.class),
        BYTE(Byte.class),
        FLOAT(Float.class),
        DOUBLE(Double.class),
        SHORT(Short.class),
        SYSLOG_SEVERITY(SyslogSeverity.class),
        IP_ADDRESS(IpAddress.class),
        INTERFACE_DIRECTION(InterfaceDirection.class);

        /**
         * The boxed or domain class each type stands for, matched by getEnumFromClass.
         */
        private Class<?> clazz;


        private SupportedType(Class<?> clazz) {
            this.clazz = clazz;
        }


        public Class<?> getClazz() {
            return clazz;
        }


        /**
         * Scans the constants linearly. For example, ordinal 0 gives INTEGER and 10 gives
         * INTERFACE_DIRECTION, while 11 or a negative value throws.
         */
        public static SupportedType getEnumFromOrdinal(int ordinal) {
            for (SupportedType type : values()) {
                if (type.ordinal() == ordinal) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Nonexistent ordinal for this serializer: " + ordinal);
        }


        /**
         * Matches on exact class equality, so a subclass of a listed class does not map to any
         * type and throws.
         */
        public static SupportedType getEnumFromClass(Class<?> clazz) {
            for (SupportedType type : values()) {
                if (type.getClazz().equals(clazz)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unsupported type for this serializer: " + clazz);
        }


    }

    /**
     * These are the context codes toBytes writes; fromBytes switches on the same numbers directly.
     */
    private enum SupportedTriggerContexts {

        //@formatter:off
        INTERFACE(0),
        DEVICE_INTERFACE(1);
        //@formatter:on

        private int uniqueId;


        private SupportedTriggerContexts(int uniqueId) {
            this.uniqueId = uniqueId;
        }


        public int getUniqueId() {
            return uniqueId;
        }


        public static SupportedTriggerContexts enumFromUniqueId(int uniqueId) {
            for (SupportedTriggerContexts context : values()) {
                if (context.getUniqueId() == uniqueId) {
                    return context;
                }
            }
            throw new IllegalArgumentException("Unique ID does not match any SupportedTriggerContext: " + uniqueId);
        }
    }
}
