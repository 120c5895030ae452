package com.melritix.lanet.commons.core.flexsearch.filter.values;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.text.Stringer;
import com.melritix.commons.text.stringers.BooleanStringer;
import com.melritix.commons.text.stringers.ByteStringer;
import com.melritix.commons.text.stringers.DoubleStringer;
import com.melritix.commons.text.stringers.FloatStringer;
import com.melritix.commons.text.stringers.IntegerStringer;
import com.melritix.commons.text.stringers.LongStringer;
import com.melritix.commons.text.stringers.ShortStringer;
import com.melritix.commons.text.stringers.StringStringer;
import com.melritix.commons.text.stringers.UnsignedByteStringer;
import com.melritix.commons.text.stringers.UnsignedIntegerStringer;
import com.melritix.commons.text.stringers.UnsignedLongStringer;
import com.melritix.commons.text.stringers.UnsignedShortStringer;
import com.melritix.commons.util.Log4jUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.stringers.IpAddressRangeStringer;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.stringers.Ipv6AddressStringer;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.stringers.LiveActionIpAddressStringer;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.stringers.MacAddressStringer;
import com.melritix.lanet.commons.core.tech.flow.flexfields.DateTime;
import com.melritix.lanet.commons.core.tech.flow.flexfields.FieldDataType;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.flexfields.IpfixDataType;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;
import com.melritix.lanet.commons.domain.lan.MacAddress;
import com.melritix.lanet.commons.text.DateTimeStringer;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>
 * Utility that is responsible for converting between
 * {@link SnmpInfoElements}'s string value when showing values via the UI
 * and the raw type used in filter elements.
 */
public class FlexFilterElementValueConversionUtils {

    private FlexFilterElementValueConversionUtils() {
    }

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The mapped {@link Stringer} used for conversions from {@link IpfixDataType}s
     * to/from string representations of those data types.
     * <p>
     * Add mappings for all {@link IpfixDataType}s here.
     */
    private static final Map<Class<?>, Stringer<?>> GENERIC_CONVERTERS;

    static {
        // Repackage all of our stringers into the correct mapping
        Map<Class<?>, Stringer<?>> genericConverters = new HashMap<>();
        genericConverters.put(IpfixDataType.OCTET.getDataType(), new UnsignedByteStringer());
        genericConverters.put(IpfixDataType.UNSIGNED16.getDataType(), new UnsignedShortStringer());
        genericConverters.put(IpfixDataType.UNSIGNED32.getDataType(), new UnsignedIntegerStringer());
        genericConverters.put(IpfixDataType.UNSIGNED64.getDataType(), new UnsignedLongStringer());
        genericConverters.put(IpfixDataType.SIGNED8.getDataType(), new ByteStringer());
        genericConverters.put(IpfixDataType.SIGNED16.getDataType(), new ShortStringer());
        genericConverters.put(IpfixDataType.SIGNED32.getDataType(), new IntegerStringer());
        genericConverters.put(IpfixDataType.SIGNED64.getDataType(), new LongStringer());
        genericConverters.put(IpfixDataType.MAC_ADDRESS.getDataType(), new MacAddressStringer(MacAddress.Format.DOT));
        genericConverters.put(IpfixDataType.IPV6_ADDRESS.getDataType(), new Ipv6AddressStringer(Ipv6Address.FormatStyle.COMPRESS_ZEROS));
        genericConverters.put(IpfixDataType.IPV4_ADDRESS.getDataType(), new IpAddressRangeStringer());
        genericConverters.put(IpfixDataType.FLOAT32.getDataType(), new FloatStringer());
        genericConverters.put(IpfixDataType.FLOAT64.getDataType(), new DoubleStringer());
        genericConverters.put(IpfixDataType.BOOLEAN.getDataType(), new BooleanStringer());
        genericConverters.put(IpfixDataType.STRING.getDataType(), new StringStringer());
        genericConverters.put(IpfixDataType.OCTET_ARRAY.getDataType(), new GenericByteBufferToHexStringer());

        // Make them immutable because we want to reuse them
        GENERIC_CONVERTERS = CollectionUtils.toImmutableMap(genericConverters);
    }

    /**
     * The mapped {@link Stringer} used for conversions from datetim info elements
     * to/from prettified String representations of those data types.
     * <p>
     * Add mappings for all datetime Info Element types here.
     */
    private static final Map<FieldDataType<?>, Stringer<DateTime>> DATETIME_CONVERTERS;

    static {
        // Repackage all of our stringers into the correct mapping
        Map<FieldDataType<?>, Stringer<DateTime>> dateTimeConverters = new HashMap<>();
        dateTimeConverters.put(IpfixDataType.DATE_TIME_SECONDS.getFieldDataType(), new DateTimeStringer(DateTime.TimeUnit.SECONDS));
        dateTimeConverters.put(IpfixDataType.DATE_TIME_MILLIS.getFieldDataType(), new DateTimeStringer(DateTime.TimeUnit.MILLIS));
        dateTimeConverters.put(IpfixDataType.DATE_TIME_MICROS.getFieldDataType(), new DateTimeStringer(DateTime.TimeUnit.MICROS));
        dateTimeConverters.put(IpfixDataType.DATE_TIME_NANOS.getFieldDataType(), new DateTimeStringer(DateTime.TimeUnit.NANOS));

        // Make them immutable because we want to reuse them
        DATETIME_CONVERTERS = CollectionUtils.toImmutableMap(dateTimeConverters);
    }

    /**
     * The is the specific stringer used for conversions from {@link ByteBuffer}s
     * to/from string representations of IP addresses.
     */
    private static final LiveActionIpAddressStringer IP_ADDRESS_BYTE_BUFFER_STRINGER = new LiveActionIpAddressStringer();

    /**
     * Note, some more detailed data types are taken care of here. When a converter is specifically
     * for an {@link InfoElement}, we need to use that converter. But also sometimes the only distinguishing
     * feature of an {@link InfoElement} in the generic conversion case is its {@link InfoElement#getId()}.
     * So those cases are handled here. Compare to {@link #GENERIC_CONVERTERS}.
     */
    private static final Map<InfoElementId, Stringer<?>> SPECIAL_CASE_CONVERTER_MAP;

    static {
        // Repackage all of our stringers into the correct mapping
        Map<InfoElementId, Stringer<?>> specialCaseConverterMap = new HashMap<>();

        // Add the protocol index stringer
        specialCaseConverterMap.put(SnmpInfoElements.PROTOCOL.getId(), new ProtocolIndexStringer());

        // Add the DSCP values (post dscp, ipv6 traffic class)
        Stringer stringer = new DscpUByteStringer();
        specialCaseConverterMap.put(SnmpInfoElements.POST_IP_DSCP.getId(), stringer);
        specialCaseConverterMap.put(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId(), stringer);

        // Add the country codes (src, dst, combined)
        stringer = new CountryCodeUintStringer();
        specialCaseConverterMap.put(SnmpInfoElements.LIVEACTION_SRC_COUNTRY.getId(), stringer);
        specialCaseConverterMap.put(SnmpInfoElements.LIVEACTION_DST_COUNTRY.getId(), stringer);
        specialCaseConverterMap.put(SnmpInfoElements.LIVEACTION_COUNTRY_COMBINED.getId(), stringer);

        // Add the ACL id stringers (ingress and egress)
        stringer = new AclIdStringer();
        specialCaseConverterMap.put(SnmpInfoElements.INGRESS_ACL_ID.getId(), stringer);
        specialCaseConverterMap.put(SnmpInfoElements.EGRESS_ACL_ID.getId(), stringer);

        // Null-delim stringers, i.e. special stringers for null-delim byte arrays

        // Ixia string info elements
        stringer = new StringNullDelimStringer(true);
        specialCaseConverterMap.put(SnmpInfoElements.IXIA_APP_NAME_L7.getId(), stringer);
        specialCaseConverterMap.put(SnmpInfoElements.IXIA_SRC_IP_COUNTRY_CODE.getId(), stringer);
        specialCaseConverterMap.put(SnmpInfoElements.IXIA_SRC_IP_COUNTRY_NAME.getId(), stringer);
        specialCaseConverterMap.put(SnmpInfoElements.IXIA_SRC_IP_REGION_CODE.getId(), stringer);
        specialCaseConverterMap.put(SnmpInfoElements.IXIA_SRC_IP_REGION_NAME.getId(), stringer);
        specialCaseConverterMap.put(SnmpInfoElements.IXIA_SRC_IP_CITY_NAME.getId(), stringer);
        specialCaseConverterMap.put(SnmpInfoElements.IXIA_DST_IP_COUNTRY_CODE.getId(), stringer);
        specialCaseConverterMap.put(SnmpInfoElements.IXIA_DST_IP_COUNTRY_NAME.getId(), stringer);
        specialCaseConverterMap.put(SnmpInfoElements.IXIA_DST_IP_REGION_CODE.getId(), stringer);
        specialCaseConverterMap.put(SnmpInfoElements.IXIA_DST_IP_REGION_NAME.getId(), stringer);
        specialCaseConverterMap.put(SnmpInfoElements.IXIA_DST_IP_CITY_NAME.getId(), stringer);
        specialCaseConverterMap.put(SnmpInfoElements.IXIA_OS_DEVICE_NAME.getId(), stringer);
        specialCaseConverterMap.put(SnmpInfoElements.IXIA_BROWSER_NAME.getId(), stringer);

        // AVC Host
        specialCaseConverterMap.put(SnmpInfoElements.AVC_HOST.getId(), new AvcHostStringer());

        // Direction
        stringer = new NFDataDirectionStringer();
        specialCaseConverterMap.put(SnmpInfoElements.DIRECTION.getId(), stringer);

        // We want to use the full Liveaction ip combined handling as opposed to the generic ip address type
        specialCaseConverterMap.put(SnmpInfoElements.LIVEACTION_IP_ADDRESS_COMBINED.getId(), new LiveActionIpAddressStringer());

        // Make them immutable because we want to reuse them
        SPECIAL_CASE_CONVERTER_MAP = CollectionUtils.toImmutableMap(specialCaseConverterMap);
    }

    /** Pattern used to check for extra whitespace that might cause an ambiguous classification string. */
    private static final Pattern WHITESPACE_PATTERN = Pattern.compile("");

    /**
     * Special case where we have several data types that are supported for IP addresses.
     * If they hit the generic conversion, none of the default handlers will know what
     * to do. So we need to handle this special case.
     */
    public static Class<?> SPECIAL_IP_ADDRESS_RANGE_DATA_TYPE = IpfixDataType.IPV4_ADDRESS.getDataType();

    private static String addQuotesIfNeeded(final String string) {
        ValidationUtils.checkNull(string);

        if (string.isEmpty()) {
            // No need for quotes with an empty string
            return "";
        }

        // If white space, wrap in quotes
        if (WHITESPACE_PATTERN.matcher(string).matches()) {
            // Contains white space, wrap in quotes
            return "" + string + "";
        } else {
            // No white space, no need to wrap
            return string;
        }
    }

    /**
     * @param infoElement
     * @param rawValue
     * @return the string value of the give value for the given info element
     */
    public static <T> String getStringValue(InfoElement<T> infoElement, T rawValue) {
        ValidationUtils.checkNull(infoElement);
        ValidationUtils.checkNull(rawValue);

        InfoElementId infoElementId = infoElement.getId();
        Stringer<T> stringer = (Stringer<T>) SPECIAL_CASE_CONVERTER_MAP.get(infoElementId);
        if (stringer != null) {
            return addQuotesIfNeeded(stringer.toString(rawValue));
        } else {
            FieldDataType<T> fieldDataType = infoElement.getFieldDataType();
            stringer = (Stringer<T>) DATETIME_CONVERTERS.get(fieldDataType);
            if (stringer != null) {
                return addQuotesIfNeeded(stringer.toString(rawValue));
            }

            Class<T> dataTypeClass = fieldDataType.getDataType();
            stringer = (Stringer<T>) GENERIC_CONVERTERS.get(dataTypeClass);
            if (stringer != null) {
                // Found the generic stringer to use
                // Check if this is a case where it is an IP address
                if (SPECIAL_IP_ADDRESS_RANGE_DATA_TYPE.equals(infoElement.getFieldDataType().getDataType())) {
                    if (stringer instanceof IpAddressRangeStringer && rawValue instanceof Ipv4Address) {
                        return addQuotesIfNeeded(((IpAddressRangeStringer) stringer)
                                .toString(IpAddressRange.newIpAddressInstance((Ipv4Address) rawValue)));
                    } else if (rawValue instanceof ByteBuffer) {
                        return IP_ADDRESS_BYTE_BUFFER_STRINGER.toString((ByteBuffer) rawValue);
                    }
                } else {
                    // Use the generic stringer since this is not an IP address case entry
                    return addQuotesIfNeeded(stringer.toString(rawValue));
                }
            }
        }

        // A generic toString(). This is probably a bad idea.
        return addQuotesIfNeeded(rawValue.toString());
    }

    /**
     * @param infoElement
     * @param string
     * @return the raw value of the give string for the given info element
     * @throws ConversionException - on failure
     */
    public static <T> T getRawValue(InfoElement<T> infoElement, String string) throws ConversionException {
        ValidationUtils.checkNull(infoElement);
        ValidationUtils.checkNull(string);

        InfoElementId infoElementId = infoElement.getId();
        Stringer<T> stringer = (Stringer<T>) SPECIAL_CASE_CONVERTER_MAP.get(infoElementId);
        if (stringer != null) {
            return stringer.fromString(string);
        } else {
            FieldDataType<T> fieldDataType = infoElement.getFieldDataType();
            stringer = (Stringer<T>) DATETIME_CONVERTERS.get(fieldDataType);
            if (stringer != null) {
                return stringer.fromString(string);
            }

            Class<T> dataTypeClass = fieldDataType.getDataType();
            stringer = (Stringer<T>) GENERIC_CONVERTERS.get(dataTypeClass);
            if (stringer != null) {
                return stringer.fromString(string);
            }
        }

        // No converter found for this data type
        throw new ConversionException("" + infoElement.getFieldDataType());
    }

    public static void main(String[] args) {
        Log4jUtils.configureConsoleAppender();

        // The two strings to test
        String test = "";
        String test2 = "";

        // The regex pattern to attempt to match
        Pattern pattern = Pattern.compile("");

        // Check each one against the pattern
        boolean result = pattern.matcher(test).matches();
        LOGGER.info(result);
        result = pattern.matcher(test2).matches();
        LOGGER.info(result);
    }
}
