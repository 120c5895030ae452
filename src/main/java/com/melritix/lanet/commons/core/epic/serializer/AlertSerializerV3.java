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

import java.io.ByteArrayOutputStream;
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
 * This class serializes alerts to and from bytes, including interface direction trigger contexts.
 *
 */
public class AlertSerializerV3 extends AbstractSerializer<Alert>
{
	
	/** a log4j logger */
	private static final Logger	LOGGER			= LogManager.getLogger();
	
	/** Provides access to defined alerts and ids */
	private AlertsManager		alertsManager	= null;
	
	/**
	 * Keyed by the element name of each trigger in the types file, which must equal the trigger id
	 * string. The value holds the type of each field in field order.
	 */
	private final Map<String, List<SupportedType>>	triggerMap;
	
	/** charset to serialize strings to bytes */
	private static final Charset	UTF_CHARSET	= Charset.forName("UTF-8");
	
	/** This serializer's version tag. This determines the .xml file to parse types from. */
	private static final String	VERSION_TAG	= "LiveAction3_1.xml";
	
	/** size of the blocks used when reading length prefixed byte arrays */
	private static final int	READ_CHUNK_SIZE	= 8192;
	
	/**
	 * The public constructor for AlertSerializerV3
	 * 
	 * @param alertsManager
	 *            the alerts manager
	 */
	public AlertSerializerV3(AlertsManager alertsManager)
	{
		ValidationUtils.checkNull(alertsManager);
		this.alertsManager = alertsManager;
		
		triggerMap = new HashMap<>();
		// Must run before verifySerializer, which checks the entries this fills in.
		parseSupportedTypes();
		
		verifySerializer();
	}
	
	public int getSerializedSize()
	{
		return 0;
	}
	
	/**
	 * Wire layout: int length of the UTF-8 trigger id, the id bytes, boolean dynamic flag, context
	 * bytes if dynamic, boolean negative flag, long time, then each field in types-file order.
	 * fromBytes reads the same sequence, so both sides must change together.
	 */
	@Override
	public void toBytes(CursorByteBuffer buffer, Alert object)
	{
		// Thrown before anything is written, so the buffer is left unchanged.
		if (object == null)
		{
			throw new IllegalArgumentException("object is null");
		}
		
		// get the fields in the order they need to be written
		long time = object.getTime();
		String triggerIdString = (object.getTriggerDescriptor().getId().getIdString());
		byte[] idString = triggerIdString.getBytes(UTF_CHARSET);
		
		// Only a ContextTriggerId is written as dynamic; the flag tells fromBytes whether context
		// bytes follow.
		boolean isDynamicTrigger = object.getTriggerDescriptor().getId() instanceof ContextTriggerId;
		
		List<AlertField> fields = object.getFields();
		// If two fields share a name, the later value wins.
		Map<String, Object> fieldValues = new HashMap<>();
		for(AlertField field : fields)
		{
			String name = field.getName();
			fieldValues.put(name, object.getFieldValue(name));
		}
		
		boolean isNegative = object.isNegativeAlert();
		
		// put all the items in the buffer starting with the length of the string
		buffer.putInt(idString.length);
		// put the trigger id string
		buffer.put(idString);
		
		// put the flag for dynamic or static trigger
		buffer.putBoolean(isDynamicTrigger);
		
		// put the context if it is dynamic
		if(isDynamicTrigger)
		{
			ContextTriggerId id = (ContextTriggerId)object.getTriggerDescriptor().getId();
			TriggerContext context = id.getContext();
			// deal with all the different possible context types
			if(context instanceof InterfaceDirectionTriggerContext)
			{	
				// fromBytes switches on this id with the literals 0 and 1. The identifier and the
				// direction id are written in the order they are read back.
				buffer.putInt(SupportedTriggerContexts.INTERFACE.getUniqueId());
				
				byte[] value = ((InterfaceDirectionTriggerContext)context).getIdentifier().getBytes(UTF_CHARSET);
				buffer.putInt(value.length);
				buffer.put(value);
				
				buffer.putInt(((InterfaceDirectionTriggerContext)context).getIntDirection().getUniqueId());
			}
			else if(context instanceof DeviceInterfaceDirectionTriggerContext)
			{
				// The identifier goes before the hostname, which is the order fromBytes reads
				// them.
				buffer.putInt(SupportedTriggerContexts.DEVICE_INTERFACE.getUniqueId());
				
				byte[] value = ((DeviceInterfaceDirectionTriggerContext)context).getIdentifier().getBytes(UTF_CHARSET);
				buffer.putInt(value.length);
				buffer.put(value);
				
				value = ((DeviceInterfaceDirectionTriggerContext)context).getHostname().getBytes(UTF_CHARSET);
				buffer.putInt(value.length);
				buffer.put(value);
				
				buffer.putInt(((DeviceInterfaceDirectionTriggerContext)context).getIntDirection().getUniqueId());
			}
		}
		
		// putting in whether the alert is negative
		buffer.putBoolean(isNegative);
		
		// putting in the time stamp of the alert
		buffer.putLong(time);
		
		// put in all alert fields
		for(int i = 0; i < fields.size(); i++)
		{
			AlertField alertField = fields.get(i);
			// Types are indexed by field position, so getFields() must return fields in the order
			// the types file lists them for this trigger.
			List<SupportedType> list = triggerMap.get(triggerIdString);
			if(list == null)
			{
				throw new IllegalArgumentException("Unsupported trigger for this serializer: " + triggerIdString);
			}
			// so now we know the type
			if(list.get(i) == null)
			{
				Log.warn("Skipped a field: " + triggerIdString);
			}
			else
			{
				switch(list.get(i))
				{
					case BYTE:
						// These casts unbox, so each stored value must be exactly the matching
						// wrapper type. For example, an Integer under LONG throws
						// ClassCastException.
						buffer.putByte((byte)fieldValues.get(alertField.getName()));
						break;
					case CHAR:
						buffer.putChar((char)fieldValues.get(alertField.getName()));
						break;
					case DOUBLE:
						buffer.putDouble((double)fieldValues.get(alertField.getName()));
						break;
					case FLOAT:
						buffer.putFloat((float)fieldValues.get(alertField.getName()));
						break;
					case INTEGER:
						buffer.putInt((int)fieldValues.get(alertField.getName()));
						break;
					case LONG:
						buffer.putLong((long)fieldValues.get(alertField.getName()));
						break;
					case SHORT:
						buffer.putShort((short)fieldValues.get(alertField.getName()));
						break;
					case STRING:
						byte[] value = ((String)fieldValues.get(alertField.getName())).getBytes(UTF_CHARSET);
						buffer.putInt(value.length);
						buffer.put(value);
						break;
					case SYSLOG_SEVERITY:
						buffer.putInt(((SyslogSeverity)fieldValues.get(alertField.getName())).getUniqueId());
						break;
					case IP_ADDRESS:
						IpAddress address = ((IpAddress)fieldValues.get(alertField.getName()));
						// An IPv4 compatible address takes 4 bytes. Any other address must be an
						// Ipv6Address, and fromBytes reads back exactly 16 bytes for it.
						boolean isIpv4 = address.isIpv4Compatible();
						buffer.putBoolean(isIpv4);
						if(isIpv4)
						{
							buffer.putInt(address.getIpv4Address().getValue());
						}
						else
						{
							buffer.put(((Ipv6Address)address).getValue());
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
	
	private void parseSupportedTypes()
	{
		try
		{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc;
			// get the input stream from the resources folder
			try (InputStream stream = AlertSerializerV3.class.getResourceAsStream("types/" + VERSION_TAG))
			{
				doc = dBuilder.parse(stream);
			}
			// Merges adjacent text nodes, so the first child of each field element holds the whole
			// number.
			doc.getDocumentElement().normalize();
			Node root = doc.getDocumentElement();
			// get a list of all the trigger nodes
			NodeList triggers = root.getChildNodes();
			// we already know how many nodes there are so just run though them all
			for(int i = 0; i < triggers.getLength(); i++)
			{
				// get the current node
				Node item = triggers.item(i);
				// this next part is just a sanity check to make sure there are no empty nodes
				if(item.getNodeType() == Node.ELEMENT_NODE)
				{
					// if the node is an actual element inside the xml file
					// we will add a new array list to the trigger map as a value.
					// Each type ordinal will be a value. So 0 would represent an integer
					List<SupportedType> supportedTypes = new ArrayList<SupportedType>();
					// item is a node so we get it as an element.
					Element triggerNode = (Element)item;
					// get a list of all the fields for that trigger
					NodeList fieldNodes = triggerNode.getChildNodes();
					// just need to go through all the fields now for the node (element)
					for(int j = 0; j < fieldNodes.getLength(); j++)
					{
						// get the current node item
						Node item2 = fieldNodes.item(j);
						// check to see if it is an element node
						if(item2.getNodeType() == Node.ELEMENT_NODE)
						{
							// convert the node into an element node
							Element field = (Element)item2;
							// get the first child. The first child is a text node so we need the value.
							// example: <field>0</field> in the xml file
							int fieldValue = Integer.parseInt(field.getFirstChild().getNodeValue());
							// this gets the enum by mapping the int in the xml to our enum type
							supportedTypes.add(SupportedType.getEnumFromOrdinal(fieldValue));
						}
					}
					// adds the populated arraylist to the map.
					triggerMap.put(item.getNodeName(), supportedTypes);
				}
			}
		}
		catch(Exception e)
		{
			// Any failure while loading is logged and not rethrown. triggerMap keeps the triggers
			// parsed before the failure, and verifySerializer then checks only those.
			Log.error("Unable to load AlertSerializerV1 supported types", e);
		}
	}
	
	@Override
	public Alert fromBytes(ByteBuffer buffer) throws SerializationException
	{
		// check if the buffer is null
		if(buffer == null)
		{
			throw new IllegalArgumentException("buffer is null");
		}
		// this is used to get our properties
		// without managing the index while we pull them out of the ByteBuffer.
		CursorByteBuffer buff = buffer.cursor();
		// get the length of the trigger id string
		int idLength = buff.getInt();
		// read the byte array
		byte[] triggerIdArray = readBytes(buff, idLength);
		String triggerIdString = new String(triggerIdArray, UTF_CHARSET);
		
		// if the value is 1 then the context is dynamic metric.
		// if it is 0 that means it is a static metric.
		boolean isDynamicTrigger = buff.getBoolean();
		
		TriggerId triggerId = null;
		
		if(isDynamicTrigger)
		{
			TriggerContext triggerContext = null;
			String identifier;
			byte[] stringValue;
			InterfaceDirection intDirection;
			
			// builds the correct trigger context from the bytes in the array
			switch(buff.getInt())
			{
				case 0:
					stringValue = readBytes(buff, buff.getInt());
					identifier = new String(stringValue, UTF_CHARSET);
					intDirection = InterfaceDirection.getEnumFromId(buff.getInt());
					triggerContext = new InterfaceDirectionTriggerContext(identifier, intDirection);
					break;
				case 1:
					stringValue = readBytes(buff, buff.getInt());
					identifier = new String(stringValue, UTF_CHARSET);
					stringValue = readBytes(buff, buff.getInt());
					String hostName = new String(stringValue, UTF_CHARSET);
					intDirection = InterfaceDirection.getEnumFromId(buff.getInt());
					// The constructor takes the hostname first, although the bytes carry the
					// identifier first.
					triggerContext = new DeviceInterfaceDirectionTriggerContext(hostName, identifier, intDirection);
				default:
					break;
			}
			triggerId = ContextTriggerId.getContextTriggerId(new TriggerIdImpl(triggerIdString), "", triggerContext);
		}
		else
		{
			triggerId = new TriggerIdImpl(triggerIdString);
		}
		
		// whether the alert is negative
		boolean isNegative = buff.getBoolean();
		
		// timestamp on alert
		long time = buff.getLong();
		
		// list of the parsed field values
		List<Object> alertFields = new ArrayList<>();
		// get the necessary list mapped to the string alert type
		List<SupportedType> fieldList = triggerMap.get(triggerIdString);
		if(fieldList == null)
		{
			throw new SerializationException("Unsupported trigger for this serializer: " + triggerIdString, null);
		}
		// put the values into an arraylist
		for(SupportedType type : fieldList)
		{
			// Each case consumes exactly the bytes its counterpart in toBytes wrote, so one
			// mismatched type shifts every later field.
			switch(type)
			{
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
					byte[] stringValue = readBytes(buff, length);
					String string = new String(stringValue, UTF_CHARSET);
					alertFields.add(string);
					break;
				case SYSLOG_SEVERITY:
					alertFields.add(SyslogSeverity.getEnumFromId(buff.getInt()));
					break;
				case IP_ADDRESS:
					boolean isIpv4 = buff.getBoolean();
					if(isIpv4)
					{
						alertFields.add(new Ipv4Address(buff.getInt()));
					}
					else
					{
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
		TriggerDescriptor triggerDescriptor = null;
		try
		{
			// now need to get the trigger descriptor for the alert to get the alert template
			triggerDescriptor = alertsManager.getTriggerDescriptor(triggerId);
		}
		catch(NoSuchObjectException e)
		{
			// A trigger id unknown to alertsManager is reported as a SerializationException.
			throw new SerializationException("Couldnt map the alert type in the manager", e);
		}
		// returns a new alert with all the values from the byte array
		return new Alert(isNegative, triggerDescriptor, time, alertsManager.getStaticTriggerConfig(triggerId), null, alertFields, true);
	}
	
	/**
	 * Reads a length prefixed byte array in blocks, so memory grows only with the data actually present.
	 */
	private static byte[] readBytes(CursorByteBuffer buff, int length)
	{
		if (length < 0)
		{
			// A negative prefix cannot come from toBytes, which writes only array lengths.
			throw new IllegalArgumentException("Invalid length in serialized alert: " + length);
		}
		// The capacity starts at no more than one block, so a huge length prefix reserves only
		// 8192 bytes before the buffer runs out of data. A length of 0 skips the loop and returns
		// an empty array.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, READ_CHUNK_SIZE));
		byte[] chunk = new byte[Math.min(length, READ_CHUNK_SIZE)];
		int remaining = length;
		while (remaining > 0)
		{
			int n = Math.min(remaining, chunk.length);
			// buff.get(chunk) fills the whole array, so the final short block gets an array of
			// exactly n bytes; reading a full block would consume bytes of the next field. For
			// length 20000 the reads are 8192, 8192 and 3616.
			if (n < chunk.length)
			{
				chunk = new byte[n];
			}
			buff.get(chunk);
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
	
	/**
	 * Verifies the list of alert fields that are serialized for this serializer.
	 */
	private void verifySerializer()
	{
		// Run through the triggers defined and verify we actually support them.
		Map<String, List<SupportedType>> intendedTypes = new HashMap<>();
		
		// Every Triggers template is mapped, not only those in the types file. Any template field
		// whose type is outside SupportedType makes the constructor throw
		// IllegalArgumentException.
		for (Triggers trigger : Triggers.values())
		{
			// Get the fields for this trigger template
			List<AlertField> templateFields = trigger.getAlertTemplate().getFields();
			List<SupportedType> orderedTypes = new ArrayList<>();
			// translate all fields to types supported by our serializer. If we encounter an unsupported field type it is
			// an error.
			for (AlertField field : templateFields)
			{
				orderedTypes.add(SupportedType.getEnumFromClass(field.getType()));
			}
			// store the mapped version of the trigger template.
			intendedTypes.put(trigger.getId().getIdString(), orderedTypes);
		}
		
		// Run through all the triggers defined in our type map and verify proper sizes.
		for (Map.Entry<String, List<SupportedType>> triggerToSupportedTypes : triggerMap.entrySet())
		{
			// Only triggers present in the types file are checked. Each must exist in Triggers and
			// match its template's field types in count and order, or the constructor throws
			// IllegalStateException.
			String triggerKey = triggerToSupportedTypes.getKey();
			List<SupportedType> supportedTypes = triggerToSupportedTypes.getValue();
			List<SupportedType> intendedSupportedTypes = intendedTypes.get(triggerKey);
			if (intendedSupportedTypes == null)
			{
				// If the intended supported types are null the supported types must be configured for a nonexistent
				// trigger, an invalid configuration file has been supplied.
				throw new IllegalStateException("This alert serializer does not support defined trigger: " + triggerKey);
			}
			else if (supportedTypes.size() != intendedSupportedTypes.size())
			{
				String msg = String.format("A defined trigger (%s) does not have same number of fields (%d != %d) for trigger used by serializer.",
						triggerKey, supportedTypes.size(), intendedSupportedTypes.size());
				LOGGER.error(msg);
				throw new IllegalStateException(msg);
			}
			else
			{
				// Run a loop through all the supported types and verify each is correctly configured and in the proper
				// order.
				int i = supportedTypes.size();
				// Scan direction does not matter; the first mismatch found throws.
				while (--i >= 0)
				{
					if (supportedTypes.get(i) != intendedSupportedTypes.get(i))
					{
						throw new IllegalStateException(String.format(
								"Defined trigger's serializer [%s] has an invalid property. Expected [%s] got [%s].",
								triggerKey, intendedSupportedTypes.get(i), supportedTypes.get(i)));
					}
				}
			}
		}
	}
	
	/** this is an enum type that represents the types that are supported by this serialization version */
	protected enum SupportedType
	{
		/**
		 * The types file stores each field as the ordinal of these constants, so their order is
		 * part of the file format. Inserting or reordering constants changes the meaning of every
		 * existing file; INTEGER has ordinal 0, so <field>0</field> means INTEGER.
		 */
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
		
		/** the clazz that the enum represents. This MUST be a non primitive class. */
		private Class<?>	clazz;
		
		private SupportedType(Class<?> clazz)
		{
			this.clazz = clazz;
		}
		
		/** get the clazz */
		public Class<?> getClazz()
		{
			return clazz;
		}
		
		/**
		 * Gets the corresponding enum for the given type class
		 * 
		 * @param clazz
		 *            the class to map from
		 * @return the {@link SupportedType} object of the enum to represent the class
		 */
		public static SupportedType getEnumFromClass(Class<?> clazz)
		{
			for (SupportedType type : SupportedType.values())
			{
				// Matches by exact class only, so a template field declared with a subclass of a
				// listed class is rejected.
				if (type.getClazz().equals(clazz))
				{
					return type;
				}
			}
			throw new IllegalArgumentException("Unsupported type for this serializer: " + clazz);
		}
		
		/**
		 * Gets the corresponding enum for the given ordinal
		 * 
		 * @param ordinal
		 *            the ordinal to map from
		 * @return the {@link SupportedType} object at the ordinal
		 */
		public static SupportedType getEnumFromOrdinal(int ordinal)
		{
			for (SupportedType type : SupportedType.values())
			{
				if (type.ordinal() == ordinal)
				{
					return type;
				}
			}
			throw new IllegalArgumentException("Nonexistent ordinal for this serializer: " + ordinal);
		}
	}
	
	/** Enum of all possible context types */
	private enum SupportedTriggerContexts
	{
		/**
		 * These ids are written to the stream and matched by the literals in fromBytes, so
		 * changing them breaks data already serialized.
		 */
		INTERFACE(0),
		DEVICE_INTERFACE(1);
		
		/** an ID unique to the context type */
		private int uniqueId;
		
		/**
		 * constructor for a SupportedTriggerContext
		 * 
		 * @param uniqueId
		 *            the unique id of the SupportedTriggerContext
		 */
		private SupportedTriggerContexts(int uniqueId)
		{
			this.uniqueId = uniqueId;
		}
		
		/**
		 * Gets the uniqueId of the enum.
		 * 
		 * @return the uniqueId
		 */
		public int getUniqueId()
		{
			return uniqueId;
		}
		
		/**
		 * Returns the SupportedTriggerContext with the given unique ID. Throws an exception if no SupportedTriggerContext
		 * matches the unique ID given.
		 * 
		 * @param uniqueId
		 *            the unique ID to get the corresponding SupportedTriggerContext for
		 * @return the SupportedTriggerContext corresponding to the unique ID passed in
		 */
		public static SupportedTriggerContexts enumFromUniqueId(int uniqueId)
		{
			for (SupportedTriggerContexts context : SupportedTriggerContexts.values())
			{
				if (context.getUniqueId() == uniqueId)
				{
					return context;
				}
			}
			throw new IllegalArgumentException("Unique ID does not match any SupportedTriggerContext: " + uniqueId);
		}
	}
}
