/*
 * Builds a catalog of static field extractor definitions that convert flow-record values between
 * representations. The conversions cover numeric widening and truncation, byte buffers to
 * addresses, identifiers and text, hostnames to short names, countries to codes, and simple
 * arithmetic. Most definitions pass a serializable function and a constant from the private
 * FunctionIdentities enum to PortableFieldExtractorDefinition.extractOrNull; the parameterized
 * factories pass a list of that constant plus the parameter instead. A few are
 * FieldExtractorDefinition factories: they take a ServiceMap, fetch a service by id and return an
 * Extractor that closes over it, naming that id so callers know what to supply. Definitions chain
 * through andThen, and two byte-buffer parsers guard their input with prefilterAccept length
 * checks.
 */
package com.melritix.lanet.commons.core.tech.flow.extractor;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.ImmutableTriple;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.function.SerializableFunction;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.ByteBufferUtils;
import com.melritix.commons.io.buffer.FixedByteBuffer;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.io.buffer.util.BufferUtils;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.commons.lang.UnsignedShort;
import com.melritix.commons.service.ServiceMap;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.field.FieldExtractorDefinition;
import com.melritix.lanet.common.core.netflow.report.field.FieldExtractorSids;
import com.melritix.lanet.common.core.netflow.report.field.PortableFieldExtractorDefinition;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.country.LiveActionCountry;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.netflow.CountryCodeEncoder;
import com.melritix.lanet.commons.core.netflow.NFNumberUtils;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;
import com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFIpAddress;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.ParsedLayer2SegmentIdField;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.InterfaceHelperUtils;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

/**
 * Holds only static members. The constants are created once during class initialization in textual
 * order, so any field that composes other fields must stay below the fields it uses.
 */
public class GeneralFieldExtractorDefinitions {

    /**
     * Epoch origin used as the fixed start point when TIME_MILLIS_TO_TIME_DAYS counts whole days.
     */
    private static final Instant ZERO_INSTANT = Instant.ofEpochMilli(0L);

    /**
     * Relies on the source's own toString, so the text format is whatever the source class
     * defines.
     */
    public static final PortableFieldExtractorDefinition<Object, String> OBJECT_TO_STRING = PortableFieldExtractorDefinition.extractOrNull(new SerializableFunction<Object, String>() {

        private static final long serialVersionUID = 1L;

        @Override
        public String apply(Object source) {
            return source.toString();
        }
    }, FunctionIdentities.OBJECT_TO_STRING);

    /**
     * String.toLowerCase() with no argument applies the JVM default locale rather than a fixed
     * one.
     */
    public static final PortableFieldExtractorDefinition<String, String> STRING_TO_LOWERCASE = PortableFieldExtractorDefinition.extractOrNull(new SerializableFunction<String, String>() {

        private static final long serialVersionUID = 1L;

        @Override
        public String apply(String source) {
            return source.toLowerCase();
        }
    }, FunctionIdentities.STRING_TO_LOWERCASE);

    /**
     * Reads the display name of any Labeled value. Like the string predicates, cast and the
     * country code and name definitions, it passes an extra false flag to extractOrNull that most
     * definitions here omit.
     */
    public static final PortableFieldExtractorDefinition<Labeled, String> LABELED_TO_DISPLAY_NAME = PortableFieldExtractorDefinition.extractOrNull(new SerializableFunction<Labeled, String>() {

        private static final long serialVersionUID = 1L;

        @Override
        public String apply(Labeled source) {
            return source.getDisplayName();
        }
    }, FunctionIdentities.LABELED_TO_DISPLAY_NAME, false);

    /**
     * Exposes the raw bytes held by an ExporterId; BYTE_BUFFER_TO_EXPORTER_ID builds one back from
     * a buffer.
     */
    public static final PortableFieldExtractorDefinition<ExporterId, ByteBuffer> EXPORTER_ID_TO_BYTES = PortableFieldExtractorDefinition.extractOrNull(ExporterId::getData, FunctionIdentities.EXPORTER_ID_TO_BYTES_REPRESENTATION);

    public static final PortableFieldExtractorDefinition<ExporterId, String> EXPORTER_ID_TO_STRING = PortableFieldExtractorDefinition.extractOrNull(new SerializableFunction<ExporterId, String>() {

        private static final long serialVersionUID = 1L;

        @SuppressWarnings("deprecation")
        @Override
        public String apply(ExporterId source) {
            // The data length picks the format. Exactly 4 bytes is read as an IPv4 address and
            // formatted as address text; any other length is read as a device serial and its
            // serial string is returned. Any exception from either conversion yields null instead
            // of propagating, so a malformed id simply produces no value.
            try {
                return source.getData().length() == 4 ? source.toIpv4Address().format() : source.toDeviceSerial().getSerialString();
            } catch (Exception e) {
                return null;
            }
        }
    }, FunctionIdentities.EXPORTER_ID_TO_STRING_REPRESENTATION);

    public static final PortableFieldExtractorDefinition<ExporterId, DeviceSerial> EXPORTER_ID_TO_DEVICE_SERIAL = PortableFieldExtractorDefinition.extractOrNull(new SerializableFunction<ExporterId, DeviceSerial>() {

        private static final long serialVersionUID = 1L;

        @Override
        public DeviceSerial apply(ExporterId source) {
            // Uses the static ExporterId.toDeviceSerial helper; any exception it throws is turned
            // into a null result.
            try {
                return ExporterId.toDeviceSerial(source);
            } catch (Exception e) {
                return null;
            }
        }
    }, FunctionIdentities.EXPORTER_ID_TO_DEVICE_SERIAL_REPRESENTATION);

    public static final PortableFieldExtractorDefinition<ByteBuffer, ExporterId> BYTE_BUFFER_TO_EXPORTER_ID = PortableFieldExtractorDefinition.extractOrNull(new SerializableFunction<ByteBuffer, ExporterId>() {

        private static final long serialVersionUID = 1L;

        @Override
        public ExporterId apply(ByteBuffer source) {
            // Wraps the buffer in a new ExporterId without checking its length, so the 4-byte
            // versus other-length split only matters later, in EXPORTER_ID_TO_STRING.
            return new ExporterId(source);
        }
    }, FunctionIdentities.BYTE_BUFFER_TO_EXPORTER_ID_REPRESENTATION);

    public static final PortableFieldExtractorDefinition<ByteBuffer, IpAddress> BYTE_BUFFER_TO_IP_ADDRESS = PortableFieldExtractorDefinition.extractOrNull(new SerializableFunction<ByteBuffer, IpAddress>() {

        private static final long serialVersionUID = 1L;

        @Override
        public IpAddress apply(ByteBuffer source) {
            // Only the two standard address sizes are accepted: 4 bytes become an Ipv4Address and
            // 16 bytes an Ipv6Address. Any other length, such as a 6-byte buffer, returns null
            // rather than throwing.
            if (source.length() == 4) {
                return new Ipv4Address(source.toByteArray());
            } else if (source.length() == 16) {
                return new Ipv6Address(source.toByteArray());
            }
            return null;
        }
    }, FunctionIdentities.INTERPRET_BYTE_BUFFER_AS_IP_ADDRESS);

    public static final FieldExtractorDefinition<Pair<String, DeviceSerial>, String> INTERFACE_TO_SERVICE_PROVIDER = FieldExtractorDefinition.forFactory(new SerializableFunction<ServiceMap, Extractor<Pair<String, DeviceSerial>, String>>() {
        private static final long serialVersionUID = 1L;

        @Override
        public Extractor<Pair<String, DeviceSerial>, String> apply(ServiceMap serviceMap) {
            // Runs once each time the factory is applied, so the properties service is looked up
            // from the ServiceMap a single time and shared by every extraction of the returned
            // Extractor. The same service id is passed as the last forFactory argument so callers
            // know it must be present.
            UserDefinedEntityProperties userDefinedProperties = serviceMap.get(FieldExtractorSids.USER_DEFINED_ENTITY_PROPERTIES_SID);
            return Extractor.extractOrNull(p -> {
                // The pair's second element, the device serial, goes first into InterfaceEntityId
                // and the first element, the interface string, goes second. Swapping the order
                // inside the input pair would build a different entity id.
                InterfaceEntityId interfaceEntityId = new InterfaceEntityId(p.getSecond(), p.getFirst());
                return InterfaceHelperUtils.getServiceProviderForInterfaceEntityId(interfaceEntityId, userDefinedProperties);
            });
        }
    }, FunctionIdentities.INTERFACE_TO_SERVICE_PROVIDER, FieldExtractorSids.USER_DEFINED_ENTITY_PROPERTIES_SID);

    /**
     * The byte, short and integer widenings that follow keep the sign, so a byte of -1 becomes -1
     * as a short, int or long, not 255.
     */
    public static final PortableFieldExtractorDefinition<Byte, Short> BYTE_TO_SHORT = PortableFieldExtractorDefinition.extractOrNull(Byte::shortValue, FunctionIdentities.BYTE_TO_SHORT);

    public static final PortableFieldExtractorDefinition<Byte, Integer> BYTE_TO_INTEGER = PortableFieldExtractorDefinition.extractOrNull(Byte::intValue, FunctionIdentities.BYTE_TO_INTEGER);

    public static final PortableFieldExtractorDefinition<Byte, Long> BYTE_TO_LONG = PortableFieldExtractorDefinition.extractOrNull(Byte::longValue, FunctionIdentities.BYTE_TO_LONG);

    public static final PortableFieldExtractorDefinition<Byte, UnsignedByte> BYTE_TO_UNSIGNED_BYTE = PortableFieldExtractorDefinition.extractOrNull(new SerializableFunction<Byte, UnsignedByte>() {
        private static final long serialVersionUID = 1L;

        @Override
        public UnsignedByte apply(Byte source) {
            // Hands the raw byte to UnsignedByte unchanged; how its bits are then read as unsigned
            // is decided by that class.
            return new UnsignedByte(source.byteValue());
        }
    }, FunctionIdentities.BYTE_TO_UNSIGNED_BYTE);

    /**
     * The TRUNCATED conversions use Java narrowing, which keeps only the low-order bits. A short
     * of 200 becomes the byte -56, an int of 300 becomes the byte 44, and a long of 4294967297
     * becomes the int 1.
     */
    public static final PortableFieldExtractorDefinition<Short, Byte> SHORT_TO_BYTE_TRUNCATED = PortableFieldExtractorDefinition.extractOrNull(Short::byteValue, FunctionIdentities.SHORT_TO_BYTE_TRUNCATED);

    public static final PortableFieldExtractorDefinition<Short, Integer> SHORT_TO_INTEGER = PortableFieldExtractorDefinition.extractOrNull(Short::intValue, FunctionIdentities.SHORT_TO_INTEGER);

    public static final PortableFieldExtractorDefinition<Short, Long> SHORT_TO_LONG = PortableFieldExtractorDefinition.extractOrNull(Short::longValue, FunctionIdentities.SHORT_TO_LONG);

    public static final PortableFieldExtractorDefinition<Integer, Byte> INTEGER_TO_BYTE_TRUNCATED = PortableFieldExtractorDefinition.extractOrNull(Integer::byteValue, FunctionIdentities.INTEGER_TO_BYTE_TRUNCATED);
    
    public static final PortableFieldExtractorDefinition<Integer, Short> INTEGER_TO_SHORT_TRUNCATED = PortableFieldExtractorDefinition.extractOrNull(Integer::shortValue, FunctionIdentities.INTEGER_TO_SHORT_TRUNCATED);
    
    public static final PortableFieldExtractorDefinition<Integer, Long> INTEGER_TO_LONG = PortableFieldExtractorDefinition.extractOrNull(Integer::longValue, FunctionIdentities.INTEGER_TO_LONG);

    /**
     * Every int fits exactly in a double, so this conversion never loses precision.
     */
    public static final PortableFieldExtractorDefinition<Integer, Double> INTEGER_TO_DOUBLE = PortableFieldExtractorDefinition.extractOrNull(Integer::doubleValue, FunctionIdentities.INTEGER_TO_DOUBLE);

    public static final PortableFieldExtractorDefinition<Integer, UnsignedLong> INTEGER_TO_UNSIGNED_LONG = PortableFieldExtractorDefinition.extractOrNull(new SerializableFunction<Integer, UnsignedLong>() {
        private static final long serialVersionUID = 1L;

        @Override
        public UnsignedLong apply(Integer integer) {
            // Passes intValue() to the UnsignedLong constructor without masking it first, so how a
            // negative Integer ends up represented is decided by that constructor.
            return new UnsignedLong(integer.intValue());
        }
    }, FunctionIdentities.INTEGER_TO_UNSIGNED_LONG);

    public static final PortableFieldExtractorDefinition<Long, Byte> LONG_TO_BYTE_TRUNCATED = PortableFieldExtractorDefinition.extractOrNull(Long::byteValue, FunctionIdentities.LONG_TO_BYTE_TRUNCATED);

    public static final PortableFieldExtractorDefinition<Long, Short> LONG_TO_SHORT_TRUNCATED = PortableFieldExtractorDefinition.extractOrNull(Long::shortValue, FunctionIdentities.LONG_TO_SHORT_TRUNCATED);

    public static final PortableFieldExtractorDefinition<Long, Integer> LONG_TO_INTEGER_TRUNCATED = PortableFieldExtractorDefinition.extractOrNull(Long::intValue, FunctionIdentities.LONG_TO_INTEGER_TRUNCATED);

    /**
     * A long above 2^53 may not be exactly representable as a double: 9007199254740993 converts to
     * 9007199254740992.0.
     */
    public static final PortableFieldExtractorDefinition<Long, Double> LONG_TO_DOUBLE = PortableFieldExtractorDefinition.extractOrNull(Long::doubleValue, FunctionIdentities.LONG_TO_DOUBLE);

    public static final PortableFieldExtractorDefinition<Long, UnsignedLong> LONG_TO_UNSIGNED_LONG = PortableFieldExtractorDefinition.extractOrNull(new SerializableFunction<Long, UnsignedLong>() {

        private static final long serialVersionUID = 1L;

        @Override
        public UnsignedLong apply(Long value) {
            // Passes the signed long bits straight to UnsignedLong, with no range check here.
            return new UnsignedLong(value.longValue());
        }
    }, FunctionIdentities.LONG_TO_UNSIGNED_LONG);

    /**
     * Narrowing a double drops the fraction toward zero, so 2.9 gives 2 and -2.9 gives -2. NaN
     * gives 0, and values past the long range clamp to Long.MIN_VALUE or Long.MAX_VALUE.
     */
    public static final PortableFieldExtractorDefinition<Double, Long> DOUBLE_TO_LONG_TRUNCATED = PortableFieldExtractorDefinition.extractOrNull(Double::longValue, FunctionIdentities.DOUBLE_TO_LONG_TRUNCATED);
    
    /**
     * Follows the same truncation rules as the double variant, applied to a float.
     */
    public static final PortableFieldExtractorDefinition<Float, Long> FLOAT_TO_LONG_TRUNCATED = PortableFieldExtractorDefinition.extractOrNull(Float::longValue, FunctionIdentities.FLOAT_TO_LONG_TRUNCATED);
    
    public static final PortableFieldExtractorDefinition<Float, Long> FLOAT_TO_LONG_ROUNDED = PortableFieldExtractorDefinition.extractOrNull(new SerializableFunction<Float, Long>() {
        private static final long serialVersionUID = 1L;

        @Override
        public Long apply(Float f) {
            // Widening to double first makes Math.round return a long, which matches the Long
            // result type. Rounding is half up, so 2.5 gives 3 and -2.5 gives -2.
            return Math.round((double) f);
        }
        
    }, FunctionIdentities.FLOAT_TO_LONG_ROUNDED);
    
    /**
     * A float holds only 24 bits of mantissa, so longs above 16777216 can round: 16777217 becomes
     * 16777216.0.
     */
    public static final PortableFieldExtractorDefinition<Long, Float> LONG_TO_FLOAT = PortableFieldExtractorDefinition.extractOrNull(Long::floatValue, FunctionIdentities.LONG_TO_FLOAT);

    /**
     * Rounds to the nearest float. Doubles outside the float range become infinity, and very small
     * magnitudes become zero.
     */
    public static final PortableFieldExtractorDefinition<Double, Float> DOUBLE_TO_FLOAT = PortableFieldExtractorDefinition.extractOrNull(Double::floatValue, FunctionIdentities.DOUBLE_TO_FLOAT);

    public static final PortableFieldExtractorDefinition<UnsignedLong, Integer> UNSIGNED_LONG_TO_INTEGER_TRUNCATED = PortableFieldExtractorDefinition.extractOrNull(new SerializableFunction<UnsignedLong, Integer>() {
        private static final long serialVersionUID = 1L;

        @Override
        public Integer apply(UnsignedLong unsignedLong) {
            // Relies on UnsignedLong.intValue for the narrowing; the identity marks the result as
            // possibly truncated.
            return unsignedLong.intValue();
        }
    }, FunctionIdentities.UNSIGNED_LONG_TO_INTEGER_TRUNCATED);
    
    public static final PortableFieldExtractorDefinition<UnsignedLong, Long> UNSIGNED_LONG_TO_LONG_TRUNCATED = PortableFieldExtractorDefinition.extractOrNull(new SerializableFunction<UnsignedLong, Long>() {
        private static final long serialVersionUID = 1L;

        @Override
        public Long apply(UnsignedLong unsignedLong) {
            return unsignedLong.longValue();
        }
    }, FunctionIdentities.UNSIGNED_LONG_TO_LONG_TRUNCATED);
    
    public static final PortableFieldExtractorDefinition<UnsignedInteger, Long> UNSIGNED_INTEGER_TO_LONG = PortableFieldExtractorDefinition.extractOrNull(new SerializableFunction<UnsignedInteger, Long>() {

        private static final long serialVersionUID = 1L;

        @Override
        public Long apply(UnsignedInteger integer) {
            // toSigned supplies the value as a long, which is boxed directly into the Long result.
            return integer.toSigned();
        }
    }, FunctionIdentities.UNSIGNED_INTEGER_TO_LONG);

    public static final PortableFieldExtractorDefinition<UnsignedInteger, Float> UNSIGNED_INTEGER_TO_FLOAT = PortableFieldExtractorDefinition.extractOrNull(new SerializableFunction<UnsignedInteger, Float>() {

        private static final long serialVersionUID = 1L;

        @Override
        public Float apply(UnsignedInteger integer) {
            // Casting the long from toSigned to float keeps only 24 bits of mantissa, so values
            // above 16777216 may round. The double variant below holds every value up to 2^53
            // exactly.
            return (float) integer.toSigned();
        }
    }, FunctionIdentities.UNSIGNED_INTEGER_TO_FLOAT);

    public static final PortableFieldExtractorDefinition<UnsignedInteger, Double> UNSIGNED_INTEGER_TO_DOUBLE = PortableFieldExtractorDefinition.extractOrNull(new SerializableFunction<UnsignedInteger, Double>() {

        private static final long serialVersionUID = 1L;

        @Override
        public Double apply(UnsignedInteger integer) {
            return (double) integer.toSigned();
        }
    }, FunctionIdentities.UNSIGNED_INTEGER_TO_DOUBLE);

    public static final PortableFieldExtractorDefinition<UnsignedInteger, UnsignedLong> UNSIGNED_INTEGER_TO_UNSIGNED_LONG = PortableFieldExtractorDefinition.extractOrNull(new SerializableFunction<UnsignedInteger, UnsignedLong>() {

        private static final long serialVersionUID = 1L;

        @Override
        public UnsignedLong apply(UnsignedInteger integer) {
            // Builds the UnsignedLong from the long produced by toSigned.
            return new UnsignedLong(integer.toSigned());
        }
    }, FunctionIdentities.UNSIGNED_INTEGER_TO_UNSIGNED_LONG);

    public static final PortableFieldExtractorDefinition<UnsignedInteger, Integer> UNSIGNED_INTEGER_TO_INTEGER_TRUNCATED = PortableFieldExtractorDefinition.extractOrNull(new SerializableFunction<UnsignedInteger, Integer>() {
        private static final long serialVersionUID = 1L;

        @Override
        public Integer apply(UnsignedInteger integer) {
            // Uses the wrapper's own intValue, so values outside the int range follow that class's
            // narrowing rules.
            return integer.intValue();
        }
    }, FunctionIdentities.UNSIGNED_INTEGER_TO_INTEGER_TRUNCATED);

    public static final PortableFieldExtractorDefinition<UnsignedShort, Integer> UNSIGNED_SHORT_TO_INTEGER = PortableFieldExtractorDefinition.extractOrNull(new SerializableFunction<UnsignedShort, Integer>() {

        private static final long serialVersionUID = 1L;

        @Override
        public Integer apply(UnsignedShort s) {
            // toSigned yields an int here, which is boxed into the Integer result.
            return s.toSigned();
        }
    }, FunctionIdentities.UNSIGNED_SHORT_TO_INTEGER);

    public static final PortableFieldExtractorDefinition<UnsignedShort, UnsignedLong> UNSIGNED_SHORT_TO_UNSIGNED_LONG = PortableFieldExtractorDefinition.extractOrNull(new SerializableFunction<UnsignedShort, UnsignedLong>() {

        private static final long serialVersionUID = 1L;

        @Override
        public UnsignedLong apply(UnsignedShort s) {
            // Builds the UnsignedLong from the value produced by toSigned.
            return new UnsignedLong(s.toSigned());
        }
    }, FunctionIdentities.UNSIGNED_SHORT_TO_UNSIGNED_LONG);

    public static final PortableFieldExtractorDefinition<UnsignedByte, Short> UNSIGNED_BYTE_TO_SHORT = PortableFieldExtractorDefinition.extractOrNull(new SerializableFunction<UnsignedByte, Short>() {

        private static final long serialVersionUID = 1L;

        @Override
        public Short apply(UnsignedByte b) {
            // toSigned yields a short here, which is boxed into the Short result.
            return b.toSigned();
        }
    }, FunctionIdentities.UNSIGNED_BYTE_TO_SHORT);

    public static final PortableFieldExtractorDefinition<UnsignedByte, Integer> UNSIGNED_BYTE_TO_INTEGER = PortableFieldExtractorDefinition.extractOrNull(new SerializableFunction<UnsignedByte, Integer>() {

        private static final long serialVersionUID = 1L;

        @Override
        public Integer apply(UnsignedByte b) {
            return b.intValue();
        }
    }, FunctionIdentities.UNSIGNED_BYTE_TO_INTEGER);

    public static final PortableFieldExtractorDefinition<UnsignedByte, Byte> UNSIGNED_BYTE_REINTERPRET_AS_SIGNED = PortableFieldExtractorDefinition.extractOrNull(new SerializableFunction<UnsignedByte, Byte>() {

        private static final long serialVersionUID = 1L;

        @Override
        public Byte apply(UnsignedByte b) {
            // Returns getUnsignedValue as a Byte, so the stored 8 bits come back as a Java signed
            // byte with no range conversion in this code.
            return b.getUnsignedValue();
        }
    }, FunctionIdentities.UNSIGNED_BYTE_REINTERPRET_AS_SIGNED);

    /**
     * Builds a type filter: a value that is an instance of nestedClass passes through the cast,
     * and every other value, including null, maps to null. The identity is a list of the CAST
     * constant and the class, so definitions built for different classes carry different
     * identities.
     */
    public static <S, T extends S> PortableFieldExtractorDefinition<S, T> cast(Class<T> nestedClass) {
        ValidationUtils.checkNull(nestedClass);
        return PortableFieldExtractorDefinition.extractOrNull(new SerializableFunction<S, T>() {

            private static final long serialVersionUID = 1L;

            @Override
            public T apply(S source) {
                if (nestedClass.isInstance(source)) {
                    return nestedClass.cast(source);
                }
                return null;
            }
        }, Arrays.asList(FunctionIdentities.CAST, nestedClass), false);
    }

    /**
     * Returns the shared TRIPLE_GET_FIRST constant re-typed through a raw cast. Nothing is checked
     * at runtime, so if the caller's T does not match the triple's real first element, a
     * ClassCastException appears later, where the value is used.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static final <T> PortableFieldExtractorDefinition<ImmutableTriple<T, ?, ?>, T> tripleGetFirst() {
        return (PortableFieldExtractorDefinition<ImmutableTriple<T, ?, ?>, T>) (PortableFieldExtractorDefinition) TRIPLE_GET_FIRST;
    }

    /**
     * Applies the same unchecked re-typing as tripleGetFirst, for the second element.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static final <T> PortableFieldExtractorDefinition<ImmutableTriple<?, T, ?>, T> tripleGetSecond() {
        return (PortableFieldExtractorDefinition<ImmutableTriple<?, T, ?>, T>) (PortableFieldExtractorDefinition) TRIPLE_GET_SECOND;
    }

    /**
     * Applies the same unchecked re-typing as tripleGetFirst, for the third element.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static final <T> PortableFieldExtractorDefinition<ImmutableTriple<?, ?, T>, T> tripleGetThird() {
        return (PortableFieldExtractorDefinition<ImmutableTriple<?, ?, T>, T>) (PortableFieldExtractorDefinition) TRIPLE_GET_THIRD;
    }

    /**
     * Shared untyped accessor behind tripleGetFirst. The static methods above read it only when
     * they are called, after class initialization, so their position before this field is
     * harmless.
     */
    public static final PortableFieldExtractorDefinition<ImmutableTriple<?, ?, ?>, ?> TRIPLE_GET_FIRST = PortableFieldExtractorDefinition.extractOrNull(new SerializableFunction<ImmutableTriple<?, ?, ?>, Object>() {

        private static final long serialVersionUID = 1L;

        @Override
        public Object apply(ImmutableTriple<?, ?, ?> triple) {
            return triple.getFirst();
        }
    }, FunctionIdentities.TRIPLE_GET_FIRST);

    public static final PortableFieldExtractorDefinition<ImmutableTriple<?, ?, ?>, ?> TRIPLE_GET_SECOND = PortableFieldExtractorDefinition.extractOrNull(new SerializableFunction<ImmutableTriple<?, ?, ?>, Object>() {

        private static final long serialVersionUID = 1L;

        @Override
        public Object apply(ImmutableTriple<?, ?, ?> triple) {
            return triple.getSecond();
        }
    }, FunctionIdentities.TRIPLE_GET_SECOND);

    public static final PortableFieldExtractorDefinition<ImmutableTriple<?, ?, ?>, ?> TRIPLE_GET_THIRD = PortableFieldExtractorDefinition.extractOrNull(new SerializableFunction<ImmutableTriple<?, ?, ?>, Object>() {

        private static final long serialVersionUID = 1L;

        @Override
        public Object apply(ImmutableTriple<?, ?, ?> triple) {
            return triple.getThird();
        }
    }, FunctionIdentities.TRIPLE_GET_THIRD);

    /**
     * Uses Objects.equals, so a pair of two nulls counts as equal and a pair with exactly one null
     * counts as unequal.
     */
    public static final PortableFieldExtractorDefinition<ImmutablePair<?, ?>, Boolean> IS_PAIR_EQUAL = PortableFieldExtractorDefinition.extractOrNull(new SerializableFunction<ImmutablePair<?, ?>, Boolean>() {

        private static final long serialVersionUID = 1L;

        @Override
        public Boolean apply(ImmutablePair<?, ?> pair) {
            return Objects.equals(pair.getFirst(), pair.getSecond());
        }
    }, FunctionIdentities.IS_PAIR_EQUAL);

    public static final PortableFieldExtractorDefinition<Long, Integer> TIME_MILLIS_TO_TIME_DAYS = PortableFieldExtractorDefinition.extractOrNull(new SerializableFunction<Long, Integer>() {

        private static final long serialVersionUID = 1L;

        @Override
        public Integer apply(Long timeMillis) {
            // ChronoUnit.DAYS.between counts whole 86400-second days and truncates toward zero.
            // 172800000 ms gives 2, 86399999 ms gives 0, and -1 ms also gives 0 rather than -1.
            // The long day count is then cast to int.
            return (int) (ChronoUnit.DAYS.between(ZERO_INSTANT, Instant.ofEpochMilli(timeMillis)));
        }
    }, FunctionIdentities.TIME_MILLIS_TO_TIME_DAYS);

    /**
     * The four string predicates differ only in the test used. isEmpty is true only for length 0,
     * while isBlank is also true for whitespace-only text such as "  ".
     */
    public static final PortableFieldExtractorDefinition<String, Boolean> IS_EMPTY_STRING = PortableFieldExtractorDefinition.extractOrNull(String::isEmpty, FunctionIdentities.IS_EMPTY_STRING, false);

    public static final PortableFieldExtractorDefinition<String, Boolean> IS_NOT_EMPTY_STRING = PortableFieldExtractorDefinition.extractOrNull(new SerializableFunction<String, Boolean>() {

        private static final long serialVersionUID = 1L;

        @Override
        public Boolean apply(String source) {
            return !source.isEmpty();
        }
    }, FunctionIdentities.IS_NOT_EMPTY_STRING, false);

    public static final PortableFieldExtractorDefinition<String, Boolean> IS_BLANK_STRING = PortableFieldExtractorDefinition.extractOrNull(String::isBlank, FunctionIdentities.IS_BLANK_STRING, false);

    public static final PortableFieldExtractorDefinition<String, Boolean> IS_NOT_BLANK_STRING = PortableFieldExtractorDefinition.extractOrNull(new SerializableFunction<String, Boolean>() {

        private static final long serialVersionUID = 1L;

        @Override
        public Boolean apply(String source) {
            return !source.isBlank();
        }
    }, FunctionIdentities.IS_NOT_BLANK_STRING, false);

    public static final PortableFieldExtractorDefinition<Number, Boolean> IS_NUMBER_GT_0 = PortableFieldExtractorDefinition.extractOrNull(new SerializableFunction<Number, Boolean>() {

        private static final long serialVersionUID = 1L;

        @Override
        public Boolean apply(Number source) {
            // Compares through doubleValue, so any Number subtype works. NaN yields false, because
            // every comparison with NaN is false.
            return source.doubleValue() > 0;
        }
    }, FunctionIdentities.IS_NUMBER_GT_0);

    public static final PortableFieldExtractorDefinition<Number, Boolean> IS_VALID_NETFLOW_NUMBER = PortableFieldExtractorDefinition.extractOrNull(new SerializableFunction<Number, Boolean>() {

        private static final long serialVersionUID = 1L;

        @Override
        public Boolean apply(Number source) {
            // Validity is decided entirely by NFNumberUtils.isInvalid, negated.
            return !NFNumberUtils.isInvalid(source);
        }
    }, FunctionIdentities.IS_VALID_NETFLOW_NUMBER);

    public static final PortableFieldExtractorDefinition<UnsignedInteger, Boolean> IS_VALID_NETFLOW_POSITIVE_INTEGER_DATA = PortableFieldExtractorDefinition.extractOrNull(new SerializableFunction<UnsignedInteger, Boolean>() {

        private static final long serialVersionUID = 1L;

        @Override
        public Boolean apply(UnsignedInteger source) {
            // Requires a strictly positive value and NFNumberUtils validity. The &&
            // short-circuits, so zero skips the validity check and yields false directly.
            return source.toSigned() > 0L && !NFNumberUtils.isInvalid(source);
        }
    }, FunctionIdentities.IS_VALID_NETFLOW_POSITIVE_INTEGER_DATA);

    public static final PortableFieldExtractorDefinition<ByteBuffer, String> HTTP_HOST_BYTES_TO_STRING = PortableFieldExtractorDefinition.extractOrNull(new SerializableFunction<ByteBuffer, String>() {

        private static final long serialVersionUID = 1L;

        @Override
        public String apply(ByteBuffer source) {
            // view(6) starts six bytes in, so the leading bytes are skipped. The rest is decoded
            // with NFResources.HOST_STRING_CHARSET, and trim removes surrounding whitespace and
            // control characters, including NUL padding. A buffer of exactly 6 bytes gives an
            // empty string.
            return new String(source.view(6).toByteArray(), NFResources.HOST_STRING_CHARSET).trim();
        }
    }, FunctionIdentities.HTTP_HOST_BYTES_TO_STRING)
            .prefilterAccept(PortableFieldExtractorDefinition.extractOrNull(new SerializableFunction<ByteBuffer, Boolean>() {

                private static final long serialVersionUID = 1L;

                @Override
                public Boolean apply(ByteBuffer source) {
                    // Accepts only buffers of at least 6 bytes, so view(6) above never starts past
                    // the end. Shorter buffers are turned away before the conversion runs.
                    return source.length() >= 6;
                }
            }, FunctionIdentities.BYTE_BUFFER_LENGTH_GTE_6));

    public static final PortableFieldExtractorDefinition<String, ImmutableByteBuffer> STRING_TO_HTTP_HOST_BYTES = PortableFieldExtractorDefinition.extractOrNull(new SerializableFunction<String, ImmutableByteBuffer>() {

        private static final long serialVersionUID = 1L;

        @Override
        public ImmutableByteBuffer apply(String source) {
            // Prepends NetFlowEntryBusinessLogic.HTTP_HOST_PATTERN to the host's bytes, encoded in
            // the same charset that HTTP_HOST_BYTES_TO_STRING decodes with.
            return ByteBufferUtils.join(NetFlowEntryBusinessLogic.HTTP_HOST_PATTERN, new FixedByteBuffer(source.getBytes(NFResources.HOST_STRING_CHARSET)));
        }
    }, FunctionIdentities.STRING_TO_HTTP_HOST_BYTES);

    /**
     * String.trim removes every leading and trailing character at or below U+0020, which includes
     * NUL as well as spaces and tabs.
     */
    public static final PortableFieldExtractorDefinition<String, String> TRIM_SPACES = PortableFieldExtractorDefinition.extractOrNull(String::trim, FunctionIdentities.TRIM_SPACES);

    public static final PortableFieldExtractorDefinition<String, String> TRIM_NULL_BYTES = PortableFieldExtractorDefinition.extractOrNull(new SerializableFunction<String, String>() {

        private static final long serialVersionUID = 1L;

        @Override
        public String apply(String source) {
            // Delegates to StringUtils.trimNullBytes. Its own identity keeps it distinct from
            // TRIM_SPACES, even though both trim.
            return StringUtils.trimNullBytes(source);
        }
    }, FunctionIdentities.TRIM_NULL_BYTES);

    public static final PortableFieldExtractorDefinition<ByteBuffer, byte[]> BYTE_BUFFER_TO_BYTE_ARRAY = PortableFieldExtractorDefinition.extractOrNull(new SerializableFunction<ByteBuffer, byte[]>() {

        private static final long serialVersionUID = 1L;

        @Override
        public byte[] apply(ByteBuffer source) {
            return source.toByteArray();
        }
    }, FunctionIdentities.BYTE_BUFFER_TO_BYTE_ARRAY);

    public static final PortableFieldExtractorDefinition<ByteBuffer, String> BYTE_BUFFER_TO_HEX_STRING = PortableFieldExtractorDefinition.extractOrNull(new SerializableFunction<ByteBuffer, String>() {

        private static final long serialVersionUID = 1L;

        @Override
        public String apply(ByteBuffer source) {
            // Delegates the text form to BufferUtils.hex.
            return BufferUtils.hex(source);
        }
    }, FunctionIdentities.BYTE_BUFFER_TO_HEX_STRING);

    /**
     * Both numeric readers leave byte order and width handling to FFDataHelper.
     */
    public static final PortableFieldExtractorDefinition<ByteBuffer, Integer> BYTE_BUFFER_TO_INTEGER = PortableFieldExtractorDefinition.extractOrNull(FFDataHelper::byteBufferToInt, FunctionIdentities.BYTE_BUFFER_TO_INTEGER);

    public static final PortableFieldExtractorDefinition<ByteBuffer, Long> BYTE_BUFFER_TO_LONG = PortableFieldExtractorDefinition.extractOrNull(FFDataHelper::byteBufferToLong, FunctionIdentities.BYTE_BUFFER_TO_lONG);

    public static final PortableFieldExtractorDefinition<ByteBuffer, ParsedLayer2SegmentIdField> BYTE_BUFFER_TO_LAYER_2_SEGMENT_ID = PortableFieldExtractorDefinition.extractOrNull(new SerializableFunction<ByteBuffer, ParsedLayer2SegmentIdField>() {
        private static final long serialVersionUID = 1L;

        @Override
        public ParsedLayer2SegmentIdField apply(ByteBuffer byteBuffer) {
            // Reads byte 0 as the first value. The bytes from offset 5 onward, three bytes in an
            // 8-byte buffer, are converted into the int second value. Bytes 1 to 4 are never read.
            return new ParsedLayer2SegmentIdField(byteBuffer.getByte(0), FFDataHelper.byteBufferToInt(byteBuffer.view(5)));
        }
    }, FunctionIdentities.BYTE_BUFFER_TO_LAYER_2_SEGMENT_ID).prefilterAccept(PortableFieldExtractorDefinition.extractOrNull(new SerializableFunction<ByteBuffer, Boolean>() {

        private static final long serialVersionUID = 1L;

        @Override
        public Boolean apply(ByteBuffer source) {
            // Only buffers of exactly 8 bytes reach the parser, so the fixed offsets 0 and 5
            // always fall inside the buffer.
            return source.length() == 8;
        }
    }, FunctionIdentities.BYTE_BUFFER_LENGTH_EQ_8));

    public static final PortableFieldExtractorDefinition<byte[], Byte> NBAR_ID_BYTE_ARRAY_TO_ENGINE_ID = PortableFieldExtractorDefinition.extractOrNull(new SerializableFunction<byte[], Byte>() {
        private static final long serialVersionUID = 1l;

        @Override
        public Byte apply(byte[] source) {
            // The first byte is the engine id; an empty array gives null instead of an index
            // error.
            return source.length > 0 ? source[0] : null;
        }
    }, FunctionIdentities.NBAR_ID_BYTE_ARRAY_TO_ENGINE_ID);

    public static final PortableFieldExtractorDefinition<byte[], String> NBAR_ID_TO_STRING = PortableFieldExtractorDefinition.extractOrNull(new SerializableFunction<byte[], String>() {
        private static final long serialVersionUID = 1l;

        @Override
        public String apply(byte[] source) {
            // An empty array and an array whose first byte is 0 both give null, so an engine id of
            // zero is treated as no value.
            if (source.length <= 0) {
                return null;
            }
            byte engineId = source[0];
            if (engineId == 0) {
                return null;
            }
            // Works on a copy, so the caller's array keeps its engine byte. Zeroing byte 0 of the
            // copy lets the whole array be converted while leaving the engine id out of the index.
            byte[] byteIndex = Arrays.copyOf(source, source.length);
            byteIndex[0] = 0;
            int index = FFDataHelper.byteArrayToInt(byteIndex);
            // The engine id is concatenated as a signed Java byte, so a first byte of 0xFF prints
            // as -1. For example, engine 3 with an index that converts to 80 gives "3:80".
            return engineId + ":" + index;
        }
    }, FunctionIdentities.NBAR_ID_BYTE_ARRAY_TO_STRING);

    public static final PortableFieldExtractorDefinition<String, String> HOSTNAME_TO_APPLICATION_NAME = PortableFieldExtractorDefinition.extractOrNull(new SerializableFunction<String, String>() {

        private static final long serialVersionUID = 1L;

        @Override
        public String apply(String hostname) {
            hostname = hostname.trim().toLowerCase();

            if (hostname.startsWith("www.")) {
                hostname = hostname.substring(4);
            }

            if (hostname.endsWith(".com") || hostname.endsWith(".net") || hostname.endsWith(".gov") || hostname.endsWith(".org")) {
                hostname = hostname.substring(0, hostname.length() - 4);
            }

            if (hostname.startsWith("*.")) {
                hostname = hostname.substring(2);
            }

            if (hostname.isEmpty()) {
                return null;
            }

            return hostname;
        }
    }, FunctionIdentities.HOSTNAME_TO_APPLICATION_NAME);

    public static final PortableFieldExtractorDefinition<LiveActionCountry, String> COUNTRY_TO_COUNTRY_CODE = PortableFieldExtractorDefinition.extractOrNull(new SerializableFunction<LiveActionCountry, String>() {

        private static final long serialVersionUID = 1L;

        @Override
        public String apply(LiveActionCountry source) {
            // Returns the country's code text; COUNTRY_TO_COUNTRY_CODE_ENCODED below turns the
            // same code into a number.
            return source.getCode();
        }
    }, FunctionIdentities.COUNTRY_TO_COUNTRY_CODE, false);

    public static final PortableFieldExtractorDefinition<LiveActionCountry, UnsignedInteger> COUNTRY_TO_COUNTRY_CODE_ENCODED = PortableFieldExtractorDefinition.extractOrNull(new SerializableFunction<LiveActionCountry, UnsignedInteger>() {
        private static final long serialVersionUID = 1L;

        @Override
        public UnsignedInteger apply(LiveActionCountry source) {
            // CountryCodeEncoder.encode maps the code string to a number, which is wrapped as an
            // UnsignedInteger.
            return new UnsignedInteger(CountryCodeEncoder.encode(source.getCode()));
        }
    }, FunctionIdentities.COUNTRY_TO_COUNTRY_CODE_ENCODED);
    
    public static final PortableFieldExtractorDefinition<LiveActionCountry, String> COUNTRY_TO_COUNTRY_NAME = PortableFieldExtractorDefinition.extractOrNull(new SerializableFunction<LiveActionCountry, String>() {

        private static final long serialVersionUID = 1L;

        @Override
        public String apply(LiveActionCountry source) {
            return source.getName();
        }
    }, FunctionIdentities.COUNTRY_TO_COUNTRY_NAME, false);

    public static final PortableFieldExtractorDefinition<IpAddress, ByteBuffer> IP_ADDRESS_TO_BYTE_BUFFER = PortableFieldExtractorDefinition.extractOrNull(new SerializableFunction<IpAddress, ByteBuffer>() {
        private static final long serialVersionUID = 1L;

        @Override
        public ByteBuffer apply(IpAddress source) {
            // Returns the address's own buffer via getByteBuffer. BYTE_BUFFER_TO_IP_ADDRESS does
            // the reverse mapping for 4-byte and 16-byte buffers.
            return source.getByteBuffer();
        }
    }, FunctionIdentities.IP_ADDRESS_TO_BYTE_BUFFER);

    public static final PortableFieldExtractorDefinition<IpAddress, Ipv4Address> IP_ADDRESS_TO_IPV4_ADDRESS = PortableFieldExtractorDefinition.extractOrNull(new SerializableFunction<IpAddress, Ipv4Address>() {
        private static final long serialVersionUID = 1L;

        @Override
        public Ipv4Address apply(IpAddress source) {
            // An address that is not IPv4-compatible maps to null instead of failing.
            return source.isIpv4Compatible() ? source.getIpv4Address() : null;
        }
    }, FunctionIdentities.IP_ADDRESS_TO_IPV4_ADDRESS);

    public static final FieldExtractorDefinition<IpAddress, LiveActionCountry> IP_ADDRESS_TO_COUNTRY = FieldExtractorDefinition.forFactory(new SerializableFunction<ServiceMap, Extractor<IpAddress, LiveActionCountry>>() {
        private static final long serialVersionUID = 1L;

        @Override
        public Extractor<IpAddress, LiveActionCountry> apply(ServiceMap serviceMap) {
            // The CountryLookup is fetched once each time the factory is applied and captured by
            // the lambda, so every lookup made by that Extractor reuses it.
            CountryLookup countryLookup = serviceMap.get(FieldExtractorSids.COUNTRY_LOOKUP_SID);
            return Extractor.extractOrNull(addr -> countryLookup.getCountry(addr));
        }
    }, FunctionIdentities.IP_ADDRESS_TO_COUNTRY, FieldExtractorSids.COUNTRY_LOOKUP_SID);

    public static final FieldExtractorDefinition<IpAddress, LiveActionCountry> IP_ADDRESS_TO_COUNTRY_OR_UNKNOWN = FieldExtractorDefinition.forFactory(new SerializableFunction<ServiceMap, Extractor<IpAddress, LiveActionCountry>>() {
        private static final long serialVersionUID = 1L;

        @Override
        public Extractor<IpAddress, LiveActionCountry> apply(ServiceMap serviceMap) {
            CountryLookup countryLookup = serviceMap.get(FieldExtractorSids.COUNTRY_LOOKUP_SID);
            // Differs from IP_ADDRESS_TO_COUNTRY only in calling getCountryOrUnknown.
            return Extractor.extractOrNull(addr -> countryLookup.getCountryOrUnknown(addr));
        }
    }, FunctionIdentities.IP_ADDRESS_TO_COUNTRY_OR_UNKNOWN, FieldExtractorSids.COUNTRY_LOOKUP_SID);

    /**
     * Chains the unknown-tolerant lookup into the numeric encoder. It must be declared after both
     * fields it uses, because static fields are initialized top to bottom.
     */
    public static final FieldExtractorDefinition<IpAddress, UnsignedInteger> IP_ADDRESS_TO_COUNTRY_CODE_ENCODED_OR_UNKNOWN = IP_ADDRESS_TO_COUNTRY_OR_UNKNOWN.andThen(COUNTRY_TO_COUNTRY_CODE_ENCODED);

    public static final PortableFieldExtractorDefinition<IpAddress, FFIpAddress> IP_ADDRESS_TO_FF_IP_ADDRESS = PortableFieldExtractorDefinition.extractOrNull(new SerializableFunction<IpAddress, FFIpAddress>() {

        private static final long serialVersionUID = 1L;

        @Override
        public FFIpAddress apply(IpAddress ipAddress) {
            IpAddress.IpAddressVersion version = ipAddress.getVersion();
            // The version selects the cast: IPv4 passes the int value to FFIpAddress, and IPv6
            // passes the byte array. Any other version returns null.
            switch (version) {
                case IPV4:
                    int ipv4Value = ((Ipv4Address) ipAddress).getValue();
                    return new FFIpAddress(ipv4Value);
                case IPV6:
                    byte[] ipv6Value = ((Ipv6Address) ipAddress).getValue();
                    return new FFIpAddress(ipv6Value);
                default:
                    return null;
            }
        }
    }, FunctionIdentities.IP_ADDRESS_TO_FF_IP_ADDRESS);

    /**
     * Pairs the two extractor results and adds them, counting a null as zero. (5, null) gives 5
     * and (5, 7) gives 12; only (null, null) gives null. The sum uses long arithmetic, so it wraps
     * on overflow.
     */
    public static final <S> PortableFieldExtractorDefinition<S, Long> addLong(PortableFieldExtractorDefinition<S, Long> extractor1, PortableFieldExtractorDefinition<S, Long> extractor2) {
        return PortableFieldExtractorDefinition.pairOO(extractor1, extractor2).andThen(PortableFieldExtractorDefinition.forFunction(new SerializableFunction<ImmutablePair<Long, Long>, Long>() {
            private static final long serialVersionUID = 1L;

            @Override
            public Long apply(ImmutablePair<Long, Long> source) {
                Long value1 = source.getFirst();
                Long value2 = source.getSecond();
                return value1 == null && value2 == null ? null : Long.valueOf((value1 != null ? value1.longValue() : 0L) + (value2 != null ? value2.longValue() : 0L));
            }
        }, FunctionIdentities.ADD_LONG_PAIR));
    }

    /**
     * Handles nulls the same way as addLong, for doubles: (1.5, null) gives 1.5 and (null, null)
     * gives null. The 0f fallbacks widen to 0.0.
     */
    public static final <S> PortableFieldExtractorDefinition<S, Double> addDouble(PortableFieldExtractorDefinition<S, Double> extractor1, PortableFieldExtractorDefinition<S, Double> extractor2) {
        return PortableFieldExtractorDefinition.pairOO(extractor1, extractor2).andThen(PortableFieldExtractorDefinition.forFunction(new SerializableFunction<ImmutablePair<Double, Double>, Double>() {
            private static final long serialVersionUID = 1L;

            @Override
            public Double apply(ImmutablePair<Double, Double> source) {
                Double value1 = source.getFirst();
                Double value2 = source.getSecond();
                return value1 == null && value2 == null ? null : Double.valueOf((value1 != null ? value1.doubleValue() : 0f) + (value2 != null ? value2.doubleValue() : 0f));
            }
        }, FunctionIdentities.ADD_DOUBLE_PAIR));
    }

    /**
     * Three-way variant of addDouble, built on tripleOOO. The result is null only when all three
     * inputs are null; for example (1.0, null, 2.5) gives 3.5.
     */
    public static final <S> PortableFieldExtractorDefinition<S, Double> addDouble(PortableFieldExtractorDefinition<S, Double> extractor1, PortableFieldExtractorDefinition<S, Double> extractor2, PortableFieldExtractorDefinition<S, Double> extractor3) {
        return PortableFieldExtractorDefinition.tripleOOO(extractor1, extractor2, extractor3).andThen(PortableFieldExtractorDefinition.forFunction(new SerializableFunction<ImmutableTriple<Double, Double, Double>, Double>() {
            private static final long serialVersionUID = 1L;

            @Override
            public Double apply(ImmutableTriple<Double, Double, Double> source) {
                Double value1 = source.getFirst();
                Double value2 = source.getSecond();
                Double value3 = source.getThird();
                return value1 == null && value2 == null && value3 == null ? null
                        : Double.valueOf((value1 != null ? value1.doubleValue() : 0f) + (value2 != null ? value2.doubleValue() : 0f) + (value3 != null ? value3.doubleValue() : 0f));
            }
        }, FunctionIdentities.ADD_DOUBLE_TRIPLE));
    }

    /**
     * Unlike the add methods, this combines the two extractors with pair rather than pairOO. It
     * returns null when the divisor is exactly 0.0, so (6.0, 3.0) gives 2.0 and (6.0, 0.0) gives
     * null.
     */
    public static final <S> PortableFieldExtractorDefinition<S, Double> divideDouble(PortableFieldExtractorDefinition<S, Double> extractor1, PortableFieldExtractorDefinition<S, Double> extractor2) {
        return PortableFieldExtractorDefinition.pair(extractor1, extractor2).andThen(PortableFieldExtractorDefinition.forFunction(new SerializableFunction<ImmutablePair<Double, Double>, Double>() {
            private static final long serialVersionUID = 1L;

            @Override
            public Double apply(ImmutablePair<Double, Double> source) {
                return source.getSecond() == 0.0d ? null : Double.valueOf(source.getFirst() / source.getSecond());
            }
        }, FunctionIdentities.DIVIDE_DOUBLE_PAIR));
    }

    /**
     * Parameterized definitions put the factor in their identity list, so multiply(2L) and
     * multiply(3L) carry different identities. Long multiplication wraps silently on overflow.
     */
    public static final PortableFieldExtractorDefinition<Long, Long> multiply(long multiplicationFactor) {
        return PortableFieldExtractorDefinition.extractOrNull(new SerializableFunction<Long, Long>() {
            private static final long serialVersionUID = 1L;

            @Override
            public Long apply(Long value) {
                return value * multiplicationFactor;
            }
        }, Arrays.asList(FunctionIdentities.MULTIPLY, multiplicationFactor));
    }

    /**
     * Float variant; overflow gives infinity rather than wrapping.
     */
    public static final PortableFieldExtractorDefinition<Float, Float> multiply(float multiplicationFactor) {
        return PortableFieldExtractorDefinition.extractOrNull(new SerializableFunction<Float, Float>() {
            private static final long serialVersionUID = 1L;

            @Override
            public Float apply(Float value) {
                return value * multiplicationFactor;
            }
        }, Arrays.asList(FunctionIdentities.MULTIPLY, multiplicationFactor));
    }

    /**
     * Double variant; uses the same identity scheme and the same overflow-to-infinity behavior.
     */
    public static final PortableFieldExtractorDefinition<Double, Double> multiply(double multiplicationFactor) {
        return PortableFieldExtractorDefinition.extractOrNull(new SerializableFunction<Double, Double>() {
            private static final long serialVersionUID = 1L;

            @Override
            public Double apply(Double value) {
                return value * multiplicationFactor;
            }
        }, Arrays.asList(FunctionIdentities.MULTIPLY, multiplicationFactor));
    }

    /**
     * Long division truncates toward zero, so 7 / 2 gives 3 and -7 / 2 gives -3. A factor of 0
     * makes every extraction throw ArithmeticException.
     */
    public static final PortableFieldExtractorDefinition<Long, Long> divide(long divisionFactor) {
        return PortableFieldExtractorDefinition.extractOrNull(new SerializableFunction<Long, Long>() {
            private static final long serialVersionUID = 1L;

            @Override
            public Long apply(Long value) {
                return value / divisionFactor;
            }
        }, Arrays.asList(FunctionIdentities.DIVIDE, divisionFactor));
    }

    /**
     * Floating-point division by a zero factor produces infinity or NaN instead of throwing.
     */
    public static final PortableFieldExtractorDefinition<Float, Float> divide(float divisionFactor) {
        return PortableFieldExtractorDefinition.extractOrNull(new SerializableFunction<Float, Float>() {
            private static final long serialVersionUID = 1L;

            @Override
            public Float apply(Float value) {
                return value / divisionFactor;
            }
        }, Arrays.asList(FunctionIdentities.DIVIDE, divisionFactor));
    }

    /**
     * Double variant, following the same floating-point rules as the float one.
     */
    public static final PortableFieldExtractorDefinition<Double, Double> divide(double divisionFactor) {
        return PortableFieldExtractorDefinition.extractOrNull(new SerializableFunction<Double, Double>() {
            private static final long serialVersionUID = 1L;

            @Override
            public Double apply(Double value) {
                return value / divisionFactor;
            }
        }, Arrays.asList(FunctionIdentities.DIVIDE, divisionFactor));
    }

    public static final PortableFieldExtractorDefinition<Pair<Long, Long>, Double> DIVIDE_LONG_PAIR_TO_DOUBLE_WITH_NAN = PortableFieldExtractorDefinition.extractOrNull(new SerializableFunction<Pair<Long, Long>, Double>() {

        private static final long serialVersionUID = 1L;

        @Override
        public Double apply(Pair<Long, Long> input) {
            Long dividend = input.getFirst();
            Long divisor = input.getSecond();
            // Either operand being null gives null. The zero-dividend check comes before the
            // zero-divisor check, so (0, 0) gives 0.0 rather than NaN, (5, 0) gives NaN, and (1,
            // 4) gives 0.25.
            if (dividend == null || divisor == null) {
                return null;
            }
            double dividendDouble = dividend.doubleValue();
            double divisorDouble = divisor.doubleValue();
            if (dividendDouble == 0.0) {
                return 0.0;
            }
            if (divisorDouble == 0.0) {
                return Double.NaN;
            }
            return dividendDouble / divisorDouble;
        }
    }, FunctionIdentities.DIVIDE_LONG_PAIR_TO_DOUBLE_WITH_NAN);

    public static final PortableFieldExtractorDefinition<Pair<Long, Long>, Float> DIVIDE_LONG_PAIR_TO_FLOAT_WITH_NAN = PortableFieldExtractorDefinition.extractOrNull(new SerializableFunction<Pair<Long, Long>, Float>() {

        private static final long serialVersionUID = 1L;

        @Override
        public Float apply(Pair<Long, Long> input) {
            Long dividend = input.getFirst();
            Long divisor = input.getSecond();
            if (dividend == null || divisor == null) {
                return null;
            }
            // The longs are converted to float before dividing, so operands above 16777216 may
            // round before the quotient is formed. The null, zero and NaN rules match the double
            // variant.
            float dividendFloat = dividend.floatValue();
            float divisorFloat = divisor.floatValue();
            if (dividendFloat == 0f) {
                return 0f;
            }
            if (divisorFloat == 0f) {
                return Float.NaN;
            }
            return dividendFloat / divisorFloat;
        }
    }, FunctionIdentities.DIVIDE_LONG_PAIR_TO_FLOAT_WITH_NAN);

    /**
     * Looks up each source value in the given map, with the MAP_GET constant and the map itself as
     * the identity. map::get binds this map object, so later changes to the map show up in later
     * extractions.
     */
    public static <S, V> PortableFieldExtractorDefinition<S, V> mapGet(Map<? super S, ? extends V> map) {
        ValidationUtils.checkNull(map);
        return PortableFieldExtractorDefinition.extractOrNull(map::get, Arrays.asList(FunctionIdentities.MAP_GET, map));
    }

    /**
     * Re-types PAIR_MAP_GET through a raw cast with no runtime check, so callers must pass pairs
     * whose map and key types really match K and V.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static final <K, V> PortableFieldExtractorDefinition<ImmutablePair<Map<K, V>, K>, V> pairMapGet() {
        return (PortableFieldExtractorDefinition<ImmutablePair<Map<K, V>, K>, V>) (PortableFieldExtractorDefinition) PAIR_MAP_GET;
    }

    public static final PortableFieldExtractorDefinition<ImmutablePair<Map<?, ?>, ?>, ?> PAIR_MAP_GET = PortableFieldExtractorDefinition.extractOrNull(new SerializableFunction<ImmutablePair<Map<?, ?>, ?>, Object>() {

        private static final long serialVersionUID = 1L;

        @Override
        public Object apply(ImmutablePair<Map<?, ?>, ?> pair) {
            Map<?, ?> map = pair.getFirst();
            // A null or empty map short-circuits to null; otherwise the pair's second element is
            // used as the key.
            return map == null || map.isEmpty() ? null : map.get(pair.getSecond());
        }
    }, FunctionIdentities.PAIR_MAP_GET);

    /**
     * Holds one constant per kind of definition, used as or inside each definition's identity. A
     * new definition needs its own constant, since reusing one would give two different functions
     * the same identity.
     */
    private enum FunctionIdentities {
        OBJECT_TO_STRING,
        STRING_TO_LOWERCASE,
        LABELED_TO_DISPLAY_NAME,
        EXPORTER_ID_TO_BYTES_REPRESENTATION,
        EXPORTER_ID_TO_STRING_REPRESENTATION,
        EXPORTER_ID_TO_DEVICE_SERIAL_REPRESENTATION,
        BYTE_BUFFER_TO_EXPORTER_ID_REPRESENTATION,
        INTERPRET_BYTE_BUFFER_AS_IP_ADDRESS,
        INTERFACE_TO_SERVICE_PROVIDER,
        BYTE_TO_SHORT,
        BYTE_TO_INTEGER,
        BYTE_TO_LONG,
        BYTE_TO_UNSIGNED_BYTE,
        SHORT_TO_BYTE_TRUNCATED,
        SHORT_TO_INTEGER,
        SHORT_TO_LONG,
        INTEGER_TO_BYTE_TRUNCATED,
        INTEGER_TO_SHORT_TRUNCATED,
        INTEGER_TO_LONG,
        INTEGER_TO_DOUBLE,
        INTEGER_TO_UNSIGNED_LONG,
        LONG_TO_BYTE_TRUNCATED,
        LONG_TO_SHORT_TRUNCATED,
        LONG_TO_INTEGER_TRUNCATED,
        LONG_TO_DOUBLE,
        LONG_TO_UNSIGNED_LONG,
        DOUBLE_TO_LONG_TRUNCATED, 
        FLOAT_TO_LONG_TRUNCATED,
        FLOAT_TO_LONG_ROUNDED,
        LONG_TO_FLOAT,
        DOUBLE_TO_FLOAT,
        UNSIGNED_LONG_TO_INTEGER_TRUNCATED,
        UNSIGNED_LONG_TO_LONG_TRUNCATED,
        UNSIGNED_INTEGER_TO_LONG,
        UNSIGNED_INTEGER_TO_FLOAT,
        UNSIGNED_INTEGER_TO_DOUBLE,
        UNSIGNED_INTEGER_TO_UNSIGNED_LONG,
        UNSIGNED_INTEGER_TO_INTEGER_TRUNCATED,
        UNSIGNED_SHORT_TO_INTEGER,
        UNSIGNED_SHORT_TO_UNSIGNED_LONG,
        UNSIGNED_BYTE_TO_SHORT,
        UNSIGNED_BYTE_TO_INTEGER,
        UNSIGNED_BYTE_REINTERPRET_AS_SIGNED,
        TIME_MILLIS_TO_TIME_DAYS,
        IS_EMPTY_STRING,
        IS_NOT_EMPTY_STRING,
        IS_BLANK_STRING,
        IS_NOT_BLANK_STRING,
        IS_NUMBER_GT_0,
        IS_VALID_NETFLOW_NUMBER,
        IS_VALID_NETFLOW_POSITIVE_INTEGER_DATA,
        STRING_TO_HTTP_HOST_BYTES,
        HTTP_HOST_BYTES_TO_STRING,
        TRIM_SPACES,
        TRIM_NULL_BYTES,
        BYTE_BUFFER_TO_BYTE_ARRAY,
        BYTE_BUFFER_TO_HEX_STRING,
        BYTE_BUFFER_TO_INTEGER,
        BYTE_BUFFER_TO_lONG,
        BYTE_BUFFER_TO_LAYER_2_SEGMENT_ID,
        NBAR_ID_BYTE_ARRAY_TO_ENGINE_ID,
        NBAR_ID_BYTE_ARRAY_TO_STRING,
        HOSTNAME_TO_APPLICATION_NAME,
        COUNTRY_TO_COUNTRY_CODE,
        COUNTRY_TO_COUNTRY_CODE_ENCODED,
        COUNTRY_TO_COUNTRY_NAME,
        IP_ADDRESS_TO_BYTE_BUFFER,
        IP_ADDRESS_TO_IPV4_ADDRESS,
        IP_ADDRESS_TO_COUNTRY,
        IP_ADDRESS_TO_COUNTRY_OR_UNKNOWN,
        IP_ADDRESS_TO_FF_IP_ADDRESS,
        CAST,
        MULTIPLY,
        DIVIDE,
        BYTE_BUFFER_LENGTH_GTE_6,
        BYTE_BUFFER_LENGTH_EQ_8,
        ADD_LONG_PAIR,
        ADD_DOUBLE_PAIR,
        ADD_DOUBLE_TRIPLE,
        DIVIDE_LONG_PAIR_TO_DOUBLE_WITH_NAN,
        DIVIDE_LONG_PAIR_TO_FLOAT_WITH_NAN,
        DIVIDE_DOUBLE_PAIR,
        TRIPLE_GET_FIRST,
        TRIPLE_GET_SECOND,
        TRIPLE_GET_THIRD,
        IS_PAIR_EQUAL,
        MAP_GET,
        PAIR_MAP_GET
    }
}
