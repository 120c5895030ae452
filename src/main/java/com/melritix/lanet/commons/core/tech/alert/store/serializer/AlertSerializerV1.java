/*
 * Alerts are encoded to and decoded from a compact binary layout: the trigger id string, an
 * optional trigger context, the negative flag, the time, then each alert field in order with no
 * type tags. The per-field encoding comes from triggerMap, which the constructor fills from an XML
 * resource and then checks against the field types of the matching Triggers templates, throwing
 * IllegalStateException on any mismatch. toBytes and fromBytes walk the same ordered type list, so
 * bytes can only be read back with the type table they were written with. fromBytes resolves the
 * descriptor and static config through the AlertsManager.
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

public class AlertSerializerV1 extends AbstractSerializer<Alert> {
    
    private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Used only by fromBytes, to turn the decoded trigger id back into a descriptor and static
	 * trigger config.
	 */
	private AlertsManager alertsManager;
	
	/**
	 * Keyed by trigger id string (the XML element name); each value lists one SupportedType per
	 * alert field, and position i gives the encoding of field i.
	 */
	private final Map<String, List<SupportedType>> triggerMap;
    
    /**
     * Every string is written as an int byte count followed by its UTF-8 bytes, so the prefix
     * counts bytes, not characters: "é" is written as length 2.
     */
    private static final Charset UTF_CHARSET = Charset.forName("UTF-8");
    /**
     * Name of the type table resource, looked up under "types/" relative to this class's package.
     */
    private static final String VERSION_TAG = "LiveAction3_0.xml";
    
    /**
     * parseSupportedTypes must run before verifySerializer, because verification only inspects
     * what was loaded into triggerMap.
     */
    public AlertSerializerV1(AlertsManager alertsManager) {
        ValidationUtils.checkNull(alertsManager);
        
        this.alertsManager = alertsManager;
        this.triggerMap = new HashMap<String, List<SupportedType>>();
        parseSupportedTypes();
        verifySerializer();
    }
    
    public int getSerializedSize() {
        return 0; // Variable size
    }
    
    /**
     * Layout: int id length, id bytes, boolean dynamic flag, optional context, boolean negative,
     * long time, then the fields. For example, a non-dynamic trigger "ab" starts with int 2, the
     * two bytes of "ab", then false.
     */
    @Override
    public void toBytes(CursorByteBuffer destBuff, Alert alert) {
        if (alert == null) {
            throw new IllegalArgumentException("object is null");
        }
        
        long time = alert.getTime();
        
        // The same id string is both written out and used as the triggerMap key, so it must match
        // an element name in the type resource.
        String triggerIdString = alert.getTriggerDescriptor().getId().getIdString();
        byte[] idString = triggerIdString.getBytes(UTF_CHARSET);
        
        boolean isDynamicTrigger = alert.getTriggerDescriptor().getId() instanceof ContextTriggerId;
        
        List<AlertField> fields = alert.getFields();
        // Values are keyed by field name here, while their encoding is chosen by position in the
        // loop below.
        Map<String, Object> fieldValues = new HashMap<String, Object>();
        
        for (AlertField field : fields) {
            String name = field.getName();
            fieldValues.put(name, alert.getFieldValue(name));
        }
        
        boolean isNegative = alert.isNegativeAlert();
        
        // TriggerId
        destBuff.putInt(idString.length);
        destBuff.put(idString);
        
        // Add the dynamic trigger context if necessary
        destBuff.putBoolean(isDynamicTrigger);
        // The context kind is written as a SupportedTriggerContexts id (0 interface, 1 device
        // interface); fromBytes switches on those literal numbers.
        if (isDynamicTrigger) {
        	final ContextTriggerId id = (ContextTriggerId)alert.getTriggerDescriptor().getId();
        	final TriggerContext context = id.getContext();
        	byte[] value;
        	if (context instanceof InterfaceDirectionTriggerContext) {
        		destBuff.putInt(SupportedTriggerContexts.INTERFACE.getUniqueId());
        		value = ((InterfaceDirectionTriggerContext) context).getIdentifier().getBytes(UTF_CHARSET);
        		destBuff.putInt(value.length);
        		destBuff.put(value);
        		
        		// The direction goes out as its unique id and is rebuilt with
        		// InterfaceDirection.getEnumFromId on read.
        		destBuff.putInt(((InterfaceDirectionTriggerContext) context).getIntDirection().getUniqueId());
        	} else if (context instanceof DeviceInterfaceDirectionTriggerContext) {
        		destBuff.putInt(SupportedTriggerContexts.DEVICE_INTERFACE.getUniqueId());
        		value = ((DeviceInterfaceDirectionTriggerContext) context).getIdentifier().getBytes(UTF_CHARSET);
        		destBuff.putInt(value.length);
        		destBuff.put(value);
        		
        		// The hostname follows the identifier, and fromBytes reads the two strings back in
        		// that order.
        		value = ((DeviceInterfaceDirectionTriggerContext) context).getHostname().getBytes(UTF_CHARSET);
        		destBuff.putInt(value.length);
        		destBuff.put(value);
        		
        		destBuff.putInt(((DeviceInterfaceDirectionTriggerContext) context).getIntDirection().getUniqueId());
        	}
        }
        
        // Put arguments
        destBuff.putBoolean(isNegative);
        // The negative flag precedes the time, matching the read order in fromBytes.
        destBuff.putLong(time);
        
        // Index i selects both the alert field and its type, so the order of the template fields
        // must match the order of the XML entries.
        for (int i = 0; i < fields.size(); i++) {
        	AlertField alertField = fields.get(i);
            // The lookup happens per field, so a trigger with no fields is written without ever
            // checking the table.
            List<SupportedType> list = triggerMap.get(triggerIdString);
            if (list == null) {
                throw new IllegalArgumentException("Unsupported trigger for this serializer: " + triggerIdString);
            }
            if (list.get(i) == null) {
            	Log.warn("Skipped a field: " + triggerIdString);
            	continue;
            } else {
	            // Each case casts the stored value to the boxed class of its type. A value of
	            // another class throws ClassCastException, and a null primitive value throws
	            // NullPointerException on unboxing.
	            switch(list.get(i)) {
	            		case BYTE:{
	            			destBuff.putByte((Byte)fieldValues.get(alertField.getName()));
	            			break;
	            		} case CHAR: {
	            			destBuff.putChar((Character)fieldValues.get(alertField.getName()));
	            			break;
	            		} case DOUBLE: {
	            			destBuff.putDouble((Double)fieldValues.get(alertField.getName()));
	            			break;
	            		} case FLOAT: {
	            			destBuff.putFloat((Float)fieldValues.get(alertField.getName()));
	            			break;
	            		} case INTEGER: {
	            			destBuff.putInt((Integer)fieldValues.get(alertField.getName()));
	            			break;
	            		} case LONG: {
	            			destBuff.putLong((Long)fieldValues.get(alertField.getName()));
	            			break;
	            		} case SHORT: {
	            			destBuff.putShort((Short)fieldValues.get(alertField.getName()));
	            			break;
	            		} case STRING: {
	            			// A length prefix is needed because strings have no fixed width;
	            			// fromBytes reads the int and then exactly that many bytes.
	            			byte[] value;
	            			value = ((String)fieldValues.get(alertField.getName())).getBytes(UTF_CHARSET);
	             			destBuff.putInt(value.length);
	            			destBuff.put(value);
	            			break;
	            		} case SYSLOG_SEVERITY: {
	            			destBuff.putInt(((SyslogSeverity)fieldValues.get(alertField.getName())).getUniqueId());
	            			break;
	            		} case IP_ADDRESS: {
	            			// A boolean marks the address family: true is followed by a 4-byte
	            			// int, false by the raw IPv6 bytes, which fromBytes reads as exactly
	            			// 16 bytes.
	            			final IpAddress address = (IpAddress)fieldValues.get(alertField.getName());
	            			final boolean isIpv4 = address.isIpv4Compatible();
	            			destBuff.putBoolean(isIpv4);
	            			if (isIpv4) {
	            				destBuff.putInt(address.getIpv4Address().getValue());
	            			} else {
	            				destBuff.put(((Ipv6Address)address).getValue());
	            			}
	            			break;
	            		} case INTERFACE_DIRECTION: {
	            			destBuff.putInt(((InterfaceDirection)fieldValues.get(alertField.getName())).getUniqueId());
	            			break;
	            		} 
	            	}
            }
        }
    }
    
    /**
     * Expects a root element with one child per trigger, named by its id string, whose own
     * children each hold a SupportedType ordinal as text. For example, a child X containing fields
     * with text 0 and 2 maps X to [INTEGER, STRING].
     */
    private void parseSupportedTypes() {        
        try (final InputStream stream = AlertSerializerV1.class.getResourceAsStream("types/" + VERSION_TAG)) {
            final DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            final DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            final Document doc = dBuilder.parse(stream);
            
            doc.getDocumentElement().normalize();
            final Node root = doc.getDocumentElement();
            final NodeList triggers = root.getChildNodes();
            
            for(int i = 0; i < triggers.getLength(); i++) {
            	final Node item = triggers.item(i);
            	// Whitespace text and comment nodes between elements are skipped, so indentation
            	// in the XML adds no entries.
            	if (item.getNodeType() == Node.ELEMENT_NODE) {
            		final List<SupportedType> supportedTypes = new ArrayList<SupportedType>();
            		final Element triggerNode = (Element)item;
            		final NodeList fieldNodes = triggerNode.getChildNodes();
            		for (int j = 0; j < fieldNodes.getLength(); j++) {
            			final Node item2 = fieldNodes.item(j);
            			if (item2.getNodeType() == Node.ELEMENT_NODE) {
	            			final Element field = (Element)item2;
	            			// The element's first child must be text holding a bare integer; an
	            			// empty element or a non-number throws and ends the load.
	            			final int fieldValue = Integer.parseInt(field.getFirstChild().getNodeValue());
	            			supportedTypes.add(SupportedType.getEnumFromOrdinal(fieldValue));
            			}
            		}
            		// A repeated element name replaces the earlier list for that trigger.
            		triggerMap.put(item.getNodeName(), supportedTypes);
            	}
            }
        } catch (Exception e) {
            // Any failure, including a missing resource, where parse receives a null stream, is
            // logged rather than thrown. Entries stored before the failure remain, and triggers
            // not loaded are later rejected as unsupported.
            Log.error("Unable to load AlertSerializerV1 supported types", e);
        }
    }
    
    /**
     * Reads fields in exactly the order toBytes writes them; the stream itself carries no field
     * types.
     */
    @Override
    public Alert fromBytes(ByteBuffer sourceBuffer) throws SerializationException {
        if (sourceBuffer == null) {
            throw new IllegalArgumentException("buffer is null");
        }
        
        final CursorByteBuffer buff = sourceBuffer.cursor();
        
        final int idLength = buff.getInt();
        final byte[] triggerIdArray = new byte[idLength];
        buff.get(triggerIdArray);
        final String triggerIdString = new String(triggerIdArray, UTF_CHARSET);
        
        TriggerId triggerId = null;
        final boolean isDynamicTrigger = buff.getBoolean();
        if (isDynamicTrigger) {
        	TriggerContext triggerContext = null;
        	int triggerContextSwitch = buff.getInt();
        	// Case labels 0 and 1 are the unique ids of INTERFACE and DEVICE_INTERFACE in
        	// SupportedTriggerContexts.
        	switch(triggerContextSwitch) {
	        	case 0: { // InterfaceDirectionTriggerContext
	        		final int length = buff.getInt();
					final byte[] stringValue = new byte[length];
					buff.get(stringValue);
					final String identifier = new String(stringValue, UTF_CHARSET);
					final InterfaceDirection intDirection = InterfaceDirection.getEnumFromId(buff.getInt());
					triggerContext = new InterfaceDirectionTriggerContext(identifier, intDirection);
        			break;
        		} case 1: { // DeviceInterfaceDirectionTriggerContext
        			int length = buff.getInt();
        			byte[] stringValue = new byte[length];
        			buff.get(stringValue);
        			final String identifier = new String(stringValue, UTF_CHARSET);
        			
        			length = buff.getInt();
        			stringValue = new byte[length];
        			buff.get(stringValue);
        			final String hostName = new String(stringValue, UTF_CHARSET);

        			final InterfaceDirection intDirection = InterfaceDirection.getEnumFromId(buff.getInt());
        			// The constructor takes the hostname first, though the bytes hold the
        			// identifier first.
        			triggerContext = new DeviceInterfaceDirectionTriggerContext(hostName, identifier, intDirection);
        			break;
        		}
        	}
        	// The base id is rebuilt from the decoded string and combined with the decoded
        	// context.
        	triggerId = (TriggerId)ContextTriggerId.getContextTriggerId(new TriggerIdImpl(triggerIdString), "", triggerContext);
        } else {
        	triggerId = new TriggerIdImpl(triggerIdString);
        }
        
        final boolean isNegative = buff.getBoolean();
        final long time = buff.getLong();
        
        final List<Object> alertFields = new ArrayList<Object>();
        // The field types come from the local table, not from the bytes, so a trigger missing from
        // the table fails here after the header has been consumed.
        final List<SupportedType> fieldList = triggerMap.get(triggerIdString);
        if (fieldList == null) {
            throw new SerializationException("Unsupported trigger for this serializer: " + triggerIdString, null);
        }
        // Decoded values are appended in table order, forming the positional field list handed to
        // Alert.
        for (SupportedType type : fieldList) {
        	switch(type) {
        		case BYTE:{
        			alertFields.add(buff.getByte());
        			break;
        		} case CHAR: {
        			alertFields.add(buff.getChar());
        			break;
        		} case DOUBLE: {
        			alertFields.add(buff.getDouble());
        			break;
        		} case FLOAT: {
        			alertFields.add(buff.getFloat());
        			break;
        		} case INTEGER: {
        			alertFields.add(buff.getInt());
        			break;
        		} case LONG: {
        			alertFields.add(buff.getLong());
        			break;
        		} case SHORT: {
        			alertFields.add(buff.getShort());
        			break;
        		} case STRING: {
        			final int length = buff.getInt();
        			final byte[] stringValue = new byte[length];
        			buff.get(stringValue);
        			final String string = new String(stringValue, UTF_CHARSET);
        			alertFields.add(string);
        			break;
        		} case SYSLOG_SEVERITY: {
        			alertFields.add(SyslogSeverity.getEnumFromId(buff.getInt()));
        			break;
        		} case IP_ADDRESS: {
        			final boolean isIpv4 = buff.getBoolean();
        			if (isIpv4) {
        				alertFields.add(new Ipv4Address(buff.getInt()));
        			} else {
        				// IPv6 addresses have no length prefix; the reader always takes 16 bytes.
        				final byte[] ipv6Address = new byte[16];
        				buff.get(ipv6Address);
        				alertFields.add(new Ipv6Address(ipv6Address));
        			}
        			break;
        		} case INTERFACE_DIRECTION: {
        			alertFields.add(InterfaceDirection.getEnumFromId(buff.getInt()));
        			break;
        		}
        	}
        }
            
        TriggerDescriptor triggerDescriptor = null;
        try {
			// A trigger id unknown to the manager becomes a SerializationException carrying the
			// lookup failure as its cause.
			triggerDescriptor = alertsManager.getTriggerDescriptor(triggerId);
		} catch (NoSuchObjectException e) {
			throw new SerializationException("Couldnt map the alert type in the manager", e);
		}

		// The static config is looked up with the same trigger id, including any decoded context.
		return new Alert(isNegative, triggerDescriptor, time, alertsManager.getStaticTriggerConfig(triggerId), null,
				alertFields, true);
    }
    
    /**
     * Builds the expected type list for every Triggers constant from its alert template, then
     * checks each trigger loaded from XML. The trigger must exist, have the same field count and
     * have the same type at each position; otherwise IllegalStateException is thrown.
     */
    private void verifySerializer() {
        Map<String, List<SupportedType>> intendedTypes = new HashMap<String, List<SupportedType>>();
        
        for(Triggers trigger : Triggers.values()) {
            final List<AlertField> templateFields = trigger.getAlertTemplate().getFields();
            final List<SupportedType> orderedTypes = new ArrayList<SupportedType>();
            for (AlertField field : templateFields) {
                // A template field whose class has no SupportedType throws here, even for triggers
                // absent from the XML.
                orderedTypes.add(SupportedType.getEnumFromClass(field.getType()));
            }
            intendedTypes.put(trigger.getId().getIdString(), orderedTypes);
        }

        for (final Map.Entry<String, List<SupportedType>> triggerToSupportedTypes : triggerMap.entrySet()) {
            final String triggerKey = triggerToSupportedTypes.getKey();
            final List<SupportedType> supportedTypes = triggerToSupportedTypes.getValue();
            final List<SupportedType> intendedSupportedTypes = intendedTypes.get(triggerKey);
            if (intendedSupportedTypes == null) {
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
            // Compares from the last position to the first, so the reported mismatch is the one at
            // the highest index.
            while (--i >= 0) {
            	if (supportedTypes.get(i) != intendedSupportedTypes.get(i)) {
            		throw new IllegalStateException(String.format("Defined trigger's serializer [%s] has an invalid property. Expected [%s] got [%s].",
            				triggerKey, supportedTypes.get(i), intendedSupportedTypes.get(i)));
            	}
            }
        }
    }
    
    /**
     * The XML stores ordinals, so constant order is part of the resource format: INTEGER is 0,
     * LONG is 1, and so on, and reordering or inserting constants changes what existing entries
     * mean.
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
        
        private Class<?> clazz;
        
        SupportedType(Class<?> clazz) {
            this.clazz = clazz;
        }
        
        public Class<?> getClazz() {
            return clazz;
        }
        
        /**
         * Uses exact class equality, so a subclass of a listed class does not match and throws.
         */
        public static SupportedType getEnumFromClass(Class<?> clazz) {
            for (SupportedType type : SupportedType.values()) {
                if (type.getClazz().equals(clazz)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unsupported type for this serializer: " + clazz);
        }
        
        /**
         * Linear search over values(); any ordinal outside 0 to 10 throws.
         */
        public static SupportedType getEnumFromOrdinal(int ordinal) {
        	for (SupportedType type : SupportedType.values()) {
        		if (type.ordinal() == ordinal) {
        			return type;
        		}
        	}
        	throw new IllegalArgumentException("Nonexistent ordinal for this serializer: " + ordinal);
        }
    }

    // Not imply a one to one mapping to a class as TriggerContext is not
    // neccessarily only a single class.
    private enum SupportedTriggerContexts {
    	/**
    	 * These ids are written into the stream and matched literally in fromBytes, so changing
    	 * them breaks existing data.
    	 */
    	INTERFACE(0),
    	DEVICE_INTERFACE(1);
    	
    	private int uniqueId;
    	
    	SupportedTriggerContexts(int uniqueId) {
    		this.uniqueId = uniqueId;
    	}
    	
    	public int getUniqueId() {
    		return uniqueId;
    	}
    	
    	/**
    	 * Throws for any id other than 0 or 1.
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
