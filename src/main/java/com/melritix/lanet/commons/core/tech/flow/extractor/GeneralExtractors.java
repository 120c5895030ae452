/*
 * Collects ready-made extractors for type conversions, string and number checks, byte-buffer
 * decoding, country lookups and arithmetic, each obtained by resolving a definition from
 * GeneralFieldExtractorDefinitions. Definitions that need no outside service are resolved once at
 * class initialisation and then optimized, so every caller shares the same static instance.
 * Factories that need a service create a fresh ServiceMap, register the service under its
 * FieldExtractorSids key and resolve the definition against that map. Combining factories either
 * wrap their argument extractors with PortableFieldExtractorDefinition.forExtractor so the result
 * stays portable, or compose plain Extractors locally with pair/triple and a lambda. Generic
 * accessors hand out one shared raw-typed private constant cast to the caller's type parameters.
 */
package com.melritix.lanet.commons.core.tech.flow.extractor;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.ImmutableTriple;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.commons.lang.UnsignedShort;
import com.melritix.commons.service.ServiceMap;
import com.melritix.commons.service.ServiceMapImpl;
import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.field.FieldExtractorSids;
import com.melritix.lanet.common.core.netflow.report.field.PortableFieldExtractorDefinition;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.country.LiveActionCountry;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFIpAddress;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.ParsedLayer2SegmentIdField;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;

import java.util.Map;

/**
 * Extractors used for general fields retrieving.
 */
public class GeneralExtractors {

    /**
     * Resolved with no service map and optimized once, like every public constant here, so the
     * same instance is reused by all callers and must not depend on per-caller services.
     */
    public static final PortableExtractor<Object, String> OBJECT_TO_STRING = GeneralFieldExtractorDefinitions.OBJECT_TO_STRING.resolve().optimize();

    /**
     * String in, String out; a null-free input is not checked here, so any null handling is
     * whatever the resolved definition does.
     */
    public static final PortableExtractor<String, String> STRING_TO_LOWERCASE = GeneralFieldExtractorDefinitions.STRING_TO_LOWERCASE.resolve().optimize();

    /**
     * Translate a Labeled to the internal display name.
     */
    public static final PortableExtractor<Labeled, String> LABELED_TO_DISPLAY_NAME = GeneralFieldExtractorDefinitions.LABELED_TO_DISPLAY_NAME.resolve().optimize();

    /**
     * Translate a ExporterId to a ByteBuffer.
     */
    public static final PortableExtractor<ExporterId, ByteBuffer> EXPORTER_ID_TO_BYTES = GeneralFieldExtractorDefinitions.EXPORTER_ID_TO_BYTES.resolve().optimize();

    /** Translate a ExporterId to a String representation. */
    public static final PortableExtractor<ExporterId, String> EXPORTER_ID_TO_STRING = GeneralFieldExtractorDefinitions.EXPORTER_ID_TO_STRING.resolve().optimize();

    /** Translate a ExporterId to a DeviceSerial representation. */
    public static final PortableExtractor<ExporterId, DeviceSerial> EXPORTER_ID_TO_DEVICE_SERIAL = GeneralFieldExtractorDefinitions.EXPORTER_ID_TO_DEVICE_SERIAL
            .resolve().optimize();

    /**
     * Translate a ByteBuffer to an ExporterId.
     */
    public static final PortableExtractor<ByteBuffer, ExporterId> BYTE_BUFFER_TO_EXPORTER_ID = GeneralFieldExtractorDefinitions.BYTE_BUFFER_TO_EXPORTER_ID.resolve().optimize();

    /**
     * Translate a ByteBuffer to an IpAddress.
     */
    public static final PortableExtractor<ByteBuffer, IpAddress> BYTE_BUFFER_TO_IP_ADDRESS = GeneralFieldExtractorDefinitions.BYTE_BUFFER_TO_IP_ADDRESS.resolve().optimize();

    /**
     * Each call builds its own ServiceMap, so the returned extractor is bound to the properties
     * passed in; the result is neither cached nor optimized, so callers that reuse it should keep
     * the returned instance rather than call this again.
     */
    public static final Extractor<Pair<String, DeviceSerial>, String> interfaceToServiceProvider(UserDefinedEntityProperties userDefinedEntityProperties) {
        final ServiceMap serviceMap = new ServiceMapImpl();
        // Registering under USER_DEFINED_ENTITY_PROPERTIES_SID is what makes the properties
        // reachable when resolve(serviceMap) builds the extractor; a different key would leave the
        // definition without its service.
        serviceMap.register(FieldExtractorSids.USER_DEFINED_ENTITY_PROPERTIES_SID, userDefinedEntityProperties);
        // Returns a plain Extractor rather than a PortableExtractor, since the result carries the
        // registered service object.
        return GeneralFieldExtractorDefinitions.INTERFACE_TO_SERVICE_PROVIDER.resolve(serviceMap);
    }

    /**
     * The signed-integer conversions that follow go from a narrower to a wider Java type, so any
     * Byte value has a matching Short, Integer or Long.
     */
    public static final PortableExtractor<Byte, Short> BYTE_TO_SHORT = GeneralFieldExtractorDefinitions.BYTE_TO_SHORT.resolve().optimize();

    public static final PortableExtractor<Byte, Integer> BYTE_TO_INTEGER = GeneralFieldExtractorDefinitions.BYTE_TO_INTEGER.resolve().optimize();

    public static final PortableExtractor<Byte, Long> BYTE_TO_LONG = GeneralFieldExtractorDefinitions.BYTE_TO_LONG.resolve().optimize();

    public static final PortableExtractor<Byte, UnsignedByte> BYTE_TO_UNSIGNED_BYTE = GeneralFieldExtractorDefinitions.BYTE_TO_UNSIGNED_BYTE.resolve().optimize();

    /**
     * Short to Byte is a narrowing step: a Short holds values outside the Byte range, so not every
     * input has an equal Byte result.
     */
    public static final PortableExtractor<Short, Byte> SHORT_TO_BYTE_TRUNCATED = GeneralFieldExtractorDefinitions.SHORT_TO_BYTE_TRUNCATED.resolve().optimize();

    public static final PortableExtractor<Short, Integer> SHORT_TO_INTEGER = GeneralFieldExtractorDefinitions.SHORT_TO_INTEGER.resolve().optimize();

    public static final PortableExtractor<Short, Long> SHORT_TO_LONG = GeneralFieldExtractorDefinitions.SHORT_TO_LONG.resolve().optimize();

    /**
     * Integer to Byte and Short, like Long to Byte, Short and Integer below, target a type
     * narrower than the source, so large inputs cannot come back unchanged.
     */
    public static final PortableExtractor<Integer, Byte> INTEGER_TO_BYTE_TRUNCATED = GeneralFieldExtractorDefinitions.INTEGER_TO_BYTE_TRUNCATED.resolve().optimize();

    public static final PortableExtractor<Integer, Short> INTEGER_TO_SHORT_TRUNCATED = GeneralFieldExtractorDefinitions.INTEGER_TO_SHORT_TRUNCATED.resolve().optimize();

    public static final PortableExtractor<Integer, Long> INTEGER_TO_LONG = GeneralFieldExtractorDefinitions.INTEGER_TO_LONG.resolve().optimize();

    /**
     * Integer and Long to Double widen the range but a double carries 53 bits of mantissa, so Long
     * values above 2^53 may not be exact.
     */
    public static final PortableExtractor<Integer, Double> INTEGER_TO_DOUBLE = GeneralFieldExtractorDefinitions.INTEGER_TO_DOUBLE.resolve().optimize();

    public static final PortableExtractor<Integer, UnsignedLong> INTEGER_TO_UNSIGNED_LONG = GeneralFieldExtractorDefinitions.INTEGER_TO_UNSIGNED_LONG.resolve().optimize();

    public static final PortableExtractor<Long, Byte> LONG_TO_BYTE_TRUNCATED = GeneralFieldExtractorDefinitions.LONG_TO_BYTE_TRUNCATED.resolve().optimize();

    public static final PortableExtractor<Long, Short> LONG_TO_SHORT_TRUNCATED = GeneralFieldExtractorDefinitions.LONG_TO_SHORT_TRUNCATED.resolve().optimize();

    public static final PortableExtractor<Long, Integer> LONG_TO_INTEGER_TRUNCATED = GeneralFieldExtractorDefinitions.LONG_TO_INTEGER_TRUNCATED.resolve().optimize();

    public static final PortableExtractor<Long, Double> LONG_TO_DOUBLE = GeneralFieldExtractorDefinitions.LONG_TO_DOUBLE.resolve().optimize();

    public static final PortableExtractor<Long, UnsignedLong> LONG_TO_UNSIGNED_LONG = GeneralFieldExtractorDefinitions.LONG_TO_UNSIGNED_LONG.resolve().optimize();

    /**
     * Double to Long crosses from floating point to integer, so fractional parts cannot survive in
     * the result.
     */
    public static final PortableExtractor<Double, Long> DOUBLE_TO_LONG_TRUNCATED = GeneralFieldExtractorDefinitions.DOUBLE_TO_LONG_TRUNCATED.resolve().optimize();

    /**
     * The unsigned wrapper conversions start here; they accept the library's UnsignedLong,
     * UnsignedInteger, UnsignedShort and UnsignedByte types rather than Java primitives.
     */
    public static final PortableExtractor<UnsignedLong, Integer> UNSIGNED_LONG_TO_INTEGER_TRUNCATED = GeneralFieldExtractorDefinitions.UNSIGNED_LONG_TO_INTEGER_TRUNCATED.resolve()
            .optimize();

    public static final PortableExtractor<UnsignedLong, Long> UNSIGNED_LONG_TO_LONG_TRUNCATED = GeneralFieldExtractorDefinitions.UNSIGNED_LONG_TO_LONG_TRUNCATED.resolve().optimize();

    public static final PortableExtractor<UnsignedInteger, Long> UNSIGNED_INTEGER_TO_LONG = GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG.resolve().optimize();

    /**
     * Float has only a 24-bit mantissa, so not every UnsignedInteger value maps to a distinct
     * Float, unlike the Double variant that follows.
     */
    public static final PortableExtractor<UnsignedInteger, Float> UNSIGNED_INTEGER_TO_FLOAT = GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_FLOAT.resolve().optimize();

    public static final PortableExtractor<UnsignedInteger, Double> UNSIGNED_INTEGER_TO_DOUBLE = GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_DOUBLE.resolve().optimize();

    public static final PortableExtractor<UnsignedInteger, UnsignedLong> UNSIGNED_INTEGER_TO_UNSIGNED_LONG = GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_UNSIGNED_LONG.resolve().optimize();

    public static final PortableExtractor<UnsignedInteger, Integer> UNSIGNED_INTEGER_TO_INTEGER_TRUNCATED = GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_INTEGER_TRUNCATED.resolve()
            .optimize();

    public static final PortableExtractor<UnsignedShort, Integer> UNSIGNED_SHORT_TO_INTEGER = GeneralFieldExtractorDefinitions.UNSIGNED_SHORT_TO_INTEGER.resolve().optimize();

    public static final PortableExtractor<UnsignedShort, UnsignedLong> UNSIGNED_SHORT_TO_UNSIGNED_LONG = GeneralFieldExtractorDefinitions.UNSIGNED_SHORT_TO_UNSIGNED_LONG.resolve().optimize();

    public static final PortableExtractor<UnsignedByte, Short> UNSIGNED_BYTE_TO_SHORT = GeneralFieldExtractorDefinitions.UNSIGNED_BYTE_TO_SHORT.resolve().optimize();

    public static final PortableExtractor<UnsignedByte, Integer> UNSIGNED_BYTE_TO_INTEGER = GeneralFieldExtractorDefinitions.UNSIGNED_BYTE_TO_INTEGER.resolve().optimize();

    /**
     * Source and target differ only in being the unsigned wrapper versus the signed Java Byte.
     */
    public static final PortableExtractor<UnsignedByte, Byte> UNSIGNED_BYTE_REINTERPRET_AS_SIGNED = GeneralFieldExtractorDefinitions.UNSIGNED_BYTE_REINTERPRET_AS_SIGNED.resolve()
            .optimize();

    /**
     * Kept private and wildcard-typed; callers reach it only through tripleGetFirst(), which
     * supplies the element type.
     */
    private static final PortableExtractor<ImmutableTriple<?, ?, ?>, ?> TRIPLE_GET_FIRST = GeneralFieldExtractorDefinitions.TRIPLE_GET_FIRST.resolve().optimize();

    private static final PortableExtractor<ImmutableTriple<?, ?, ?>, ?> TRIPLE_GET_SECOND = GeneralFieldExtractorDefinitions.TRIPLE_GET_SECOND.resolve().optimize();

    private static final PortableExtractor<ImmutableTriple<?, ?, ?>, ?> TRIPLE_GET_THIRD = GeneralFieldExtractorDefinitions.TRIPLE_GET_THIRD.resolve().optimize();

    /**
     * Extract the first element from a triple.
     */
    @SuppressWarnings("unchecked")
    public static final <T> PortableExtractor<ImmutableTriple<T, ?, ?>, T> tripleGetFirst() {
        // The intermediate raw cast is needed because Java refuses a direct cast between these
        // parameterized types; the cast is unchecked, so a T that does not match the triple's real
        // first element shows up later as a ClassCastException where the value is used.
        return (PortableExtractor<ImmutableTriple<T, ?, ?>, T>) (PortableExtractor) TRIPLE_GET_FIRST;
    }

    /**
     * Extract the second element from a triple.
     */
    @SuppressWarnings("unchecked")
    public static final <T> PortableExtractor<ImmutableTriple<?, T, ?>, T> tripleGetSecond() {
        // Same shared-instance cast as tripleGetFirst, for the middle element.
        return (PortableExtractor<ImmutableTriple<?, T, ?>, T>) (PortableExtractor) TRIPLE_GET_SECOND;
    }

    /**
     * Extract the third element from a triple.
     */
    @SuppressWarnings("unchecked")
    public static final <T> PortableExtractor<ImmutableTriple<?, ?, T>, T> tripleGetThird() {
        // Same shared-instance cast, for the last element.
        return (PortableExtractor<ImmutableTriple<?, ?, T>, T>) (PortableExtractor) TRIPLE_GET_THIRD;
    }

    /**
     * Takes a pair of any two element types and yields a Boolean.
     */
    public static final PortableExtractor<ImmutablePair<?, ?>, Boolean> IS_PAIR_EQUAL = GeneralFieldExtractorDefinitions.IS_PAIR_EQUAL.resolve().optimize();

    /**
     * Long in, Integer out, so the result is narrower than the input.
     */
    public static final PortableExtractor<Long, Integer> TIME_MILLIS_TO_TIME_DAYS = GeneralFieldExtractorDefinitions.TIME_MILLIS_TO_TIME_DAYS.resolve().optimize();

    /**
     * This constant and the next are a matched pair of String predicates returning Boolean.
     */
    public static final PortableExtractor<String, Boolean> IS_EMPTY_STRING = GeneralFieldExtractorDefinitions.IS_EMPTY_STRING.resolve().optimize();

    public static final PortableExtractor<String, Boolean> IS_NOT_EMPTY_STRING = GeneralFieldExtractorDefinitions.IS_NOT_EMPTY_STRING.resolve().optimize();

    /**
     * Accepts any Number subtype, so one instance serves Integer, Long, Double and the other
     * wrappers.
     */
    public static final PortableExtractor<Number, Boolean> IS_NUMBER_GT_0 = GeneralFieldExtractorDefinitions.IS_NUMBER_GT_0.resolve().optimize();

    public static final PortableExtractor<Number, Boolean> IS_VALID_NETFLOW_NUMBER = GeneralFieldExtractorDefinitions.IS_VALID_NETFLOW_NUMBER.resolve().optimize();

    /**
     * Unlike the two Number predicates above, this one is typed to UnsignedInteger only.
     */
    public static final PortableExtractor<UnsignedInteger, Boolean> IS_VALID_NETFLOW_POSITIVE_INTEGER_DATA = GeneralFieldExtractorDefinitions.IS_VALID_NETFLOW_POSITIVE_INTEGER_DATA.resolve()
            .optimize();

    /**
     * Decodes a ByteBuffer to a String; its counterpart below goes the other way but yields an
     * ImmutableByteBuffer.
     */
    public static final PortableExtractor<ByteBuffer, String> HTTP_HOST_BYTES_TO_STRING = GeneralFieldExtractorDefinitions.HTTP_HOST_BYTES_TO_STRING.resolve().optimize();

    public static final PortableExtractor<String, ImmutableByteBuffer> STRING_TO_HTTP_HOST_BYTES = GeneralFieldExtractorDefinitions.STRING_TO_HTTP_HOST_BYTES.resolve().optimize();

    /**
     * This and the next constant both map a String to a String, so they can be chained in either
     * order.
     */
    public static final PortableExtractor<String, String> TRIM_SPACES = GeneralFieldExtractorDefinitions.TRIM_SPACES.resolve().optimize();

    public static final PortableExtractor<String, String> TRIM_NULL_BYTES = GeneralFieldExtractorDefinitions.TRIM_NULL_BYTES.resolve().optimize();

    /**
     * Produces a raw byte[], so the caller holds a mutable array rather than a buffer.
     */
    public static final PortableExtractor<ByteBuffer, byte[]> BYTE_BUFFER_TO_BYTE_ARRAY = GeneralFieldExtractorDefinitions.BYTE_BUFFER_TO_BYTE_ARRAY.resolve().optimize();

    /**
     * Produces an hex string representation of the ByteBuffer object
     */
    public static final PortableExtractor<ByteBuffer, String> BYTE_BUFFER_TO_HEX_STRING = GeneralFieldExtractorDefinitions.BYTE_BUFFER_TO_HEX_STRING.resolve().optimize();

    /**
     * These ByteBuffer decoders read fixed-width numbers or a parsed layer-2 segment id from a
     * buffer.
     */
    public static final PortableExtractor<ByteBuffer, Integer> BYTE_BUFFER_TO_INTEGER = GeneralFieldExtractorDefinitions.BYTE_BUFFER_TO_INTEGER.resolve().optimize();

    public static final PortableExtractor<ByteBuffer, Long> BYTE_BUFFER_TO_LONG = GeneralFieldExtractorDefinitions.BYTE_BUFFER_TO_LONG.resolve().optimize();

    public static final PortableExtractor<ByteBuffer, ParsedLayer2SegmentIdField> BYTE_BUFFER_TO_LAYER_2_SEGMENT_ID = GeneralFieldExtractorDefinitions.BYTE_BUFFER_TO_LAYER_2_SEGMENT_ID.resolve()
            .optimize();

    /**
     * An extractor to translate an encoded application identifier to a string.
     */
    public static final PortableExtractor<byte[], String> NBAR_ID_TO_STRING = GeneralFieldExtractorDefinitions.NBAR_ID_TO_STRING.resolve().optimize();

    /**
     * Attempts to translate a hostname to an application name.
     */
    public static final PortableExtractor<String, String> HOSTNAME_TO_APPLICATION_NAME = GeneralFieldExtractorDefinitions.HOSTNAME_TO_APPLICATION_NAME.resolve().optimize();

    /**
     * Extracts the stringified country code from a country.
     */
    public static final PortableExtractor<LiveActionCountry, String> COUNTRY_TO_COUNTRY_CODE = GeneralFieldExtractorDefinitions.COUNTRY_TO_COUNTRY_CODE.resolve().optimize();

    /**
     * Extracts the encoded country code from a country.
     */
    public static final PortableExtractor<LiveActionCountry, UnsignedInteger> COUNTRY_TO_COUNTRY_CODE_ENCODED = GeneralFieldExtractorDefinitions.COUNTRY_TO_COUNTRY_CODE_ENCODED.resolve()
            .optimize();

    /**
     * Extracts the country name from a country.
     */
    public static final PortableExtractor<LiveActionCountry, String> COUNTRY_TO_COUNTRY_NAME = GeneralFieldExtractorDefinitions.COUNTRY_TO_COUNTRY_NAME.resolve().optimize();

    /**
     * The lookup is checked with ValidationUtils.checkNull before it is registered, so a missing
     * lookup is reported when the extractor is built rather than on first extraction.
     */
    public static final Extractor<IpAddress, LiveActionCountry> ipAddressToCountry(CountryLookup countryLookup) {
        ValidationUtils.checkNull(countryLookup);
        final ServiceMap serviceMap = new ServiceMapImpl();
        // COUNTRY_LOOKUP_SID is the key under which the definition is given the lookup; all three
        // country factories use the same key.
        serviceMap.register(FieldExtractorSids.COUNTRY_LOOKUP_SID, countryLookup);
        return GeneralFieldExtractorDefinitions.IP_ADDRESS_TO_COUNTRY.resolve(serviceMap);
    }

    /**
     * Same setup as ipAddressToCountry, resolved against the OR_UNKNOWN definition instead.
     */
    public static final Extractor<IpAddress, LiveActionCountry> ipAddressToCountryOrUnknown(CountryLookup countryLookup) {
        ValidationUtils.checkNull(countryLookup);
        final ServiceMap serviceMap = new ServiceMapImpl();
        serviceMap.register(FieldExtractorSids.COUNTRY_LOOKUP_SID, countryLookup);
        return GeneralFieldExtractorDefinitions.IP_ADDRESS_TO_COUNTRY_OR_UNKNOWN.resolve(serviceMap);
    }

    /**
     * Same service wiring again, but the result type is the encoded country code as an
     * UnsignedInteger rather than a LiveActionCountry.
     */
    public static final Extractor<IpAddress, UnsignedInteger> ipAddressToCountryCodeEncodedOrUnknown(CountryLookup countryLookup) {
        ValidationUtils.checkNull(countryLookup);
        final ServiceMap serviceMap = new ServiceMapImpl();
        serviceMap.register(FieldExtractorSids.COUNTRY_LOOKUP_SID, countryLookup);
        return GeneralFieldExtractorDefinitions.IP_ADDRESS_TO_COUNTRY_CODE_ENCODED_OR_UNKNOWN.resolve(serviceMap);
    }

    /**
     * An extractor to obtain a ByteBuffer representation of an IpAddress.
     */
    public static final PortableExtractor<IpAddress, ByteBuffer> IP_ADDRESS_TO_BYTE_BUFFER = GeneralFieldExtractorDefinitions.IP_ADDRESS_TO_BYTE_BUFFER.resolve().optimize();

    /**
     * An extractor to obtain an Ipv4Address representation of an IpAddress.
     */
    public static final PortableExtractor<IpAddress, Ipv4Address> IP_ADDRESS_TO_IPV4_ADDRESS = GeneralFieldExtractorDefinitions.IP_ADDRESS_TO_IPV4_ADDRESS.resolve().optimize();

    /**
     * An extractor to turn an IpAddress to a {@link FFIpAddress}.
     */
    public static final PortableExtractor<IpAddress, FFIpAddress> IP_ADDRESS_TO_FF_IP_ADDRESS = GeneralFieldExtractorDefinitions.IP_ADDRESS_TO_FF_IP_ADDRESS.resolve().optimize();

    /**
     * T extends S, so the extractor narrows a value typed as S to the subtype T; the class is
     * checked first, and the result is resolved fresh on every call, not optimized.
     */
    public static <S, T extends S> PortableExtractor<S, T> cast(Class<T> clazz) {
        ValidationUtils.checkNull(clazz);
        return GeneralFieldExtractorDefinitions.<S, T> cast(clazz).resolve();
    }

    /**
     * Overload choice follows the argument's static type: multiply(2) picks this long version,
     * because int widens to long more specifically than to float or double, while multiply(2f) and
     * multiply(2.0) pick the float and double ones.
     */
    public static final PortableExtractor<Long, Long> multiply(long factor) {
        return GeneralFieldExtractorDefinitions.multiply(factor).resolve();
    }

    /**
     * Float variant; each call resolves a new extractor around the given factor.
     */
    public static final PortableExtractor<Float, Float> multiply(float factor) {
        return GeneralFieldExtractorDefinitions.multiply(factor).resolve();
    }

    /**
     * Double variant of the same factory.
     */
    public static final PortableExtractor<Double, Double> multiply(double factor) {
        return GeneralFieldExtractorDefinitions.multiply(factor).resolve();
    }

    /**
     * The divide overloads are chosen the same way as multiply; divide(4) resolves the long
     * version.
     */
    public static final PortableExtractor<Long, Long> divide(long factor) {
        return GeneralFieldExtractorDefinitions.divide(factor).resolve();
    }

    public static final PortableExtractor<Float, Float> divide(float factor) {
        return GeneralFieldExtractorDefinitions.divide(factor).resolve();
    }

    public static final PortableExtractor<Double, Double> divide(double factor) {
        return GeneralFieldExtractorDefinitions.divide(factor).resolve();
    }

    /**
     * Each argument extractor is wrapped as a portable definition so the summed extractor is
     * itself portable, unlike the Extractor-based addDouble overloads.
     */
    public static final <S> PortableExtractor<S, Long> addLong(PortableExtractor<S, Long> extractor1, PortableExtractor<S, Long> extractor2) {
        return GeneralFieldExtractorDefinitions.addLong(PortableFieldExtractorDefinition.forExtractor(extractor1), PortableFieldExtractorDefinition.forExtractor(extractor2)).resolve();
    }

    /**
     * Chosen when the arguments are plain Extractors; the sum is computed locally by a lambda
     * applied to the pair of both results.
     */
    public static final <S> Extractor<S, Double> addDouble(Extractor<S, Double> extractor1, Extractor<S, Double> extractor2) {
        return Extractor.pairOO(extractor1, extractor2).andThen(Extractor.forFunction(pair -> {
            Double value1 = pair.getFirst();
            Double value2 = pair.getSecond();
            // Null means absent: only two nulls give null, otherwise a null side counts as 0, so
            // 2.5 and null give 2.5 while 2.5 and 1.0 give 3.5.
            return value1 == null && value2 == null ? null : ((value1 != null ? value1 : 0d) + (value2 != null ? value2 : 0d));
        }));
    }

    /**
     * Portable two-argument form; null handling is left to the resolved definition rather than the
     * lambda above.
     */
    public static final <S> PortableExtractor<S, Double> addDouble(PortableExtractor<S, Double> extractor1, PortableExtractor<S, Double> extractor2) {
        return GeneralFieldExtractorDefinitions.addDouble(PortableFieldExtractorDefinition.forExtractor(extractor1), PortableFieldExtractorDefinition.forExtractor(extractor2))
                .resolve();
    }

    /**
     * Three-argument form of the local addDouble, built on a triple of the three results.
     */
    public static final <S> Extractor<S, Double> addDouble(Extractor<S, Double> extractor1, Extractor<S, Double> extractor2, Extractor<S, Double> extractor3) {
        return Extractor.tripleOOO(extractor1, extractor2, extractor3).andThen(Extractor.forFunction(triple -> {
            Double value1 = triple.getFirst();
            Double value2 = triple.getSecond();
            Double value3 = triple.getThird();
            // Again null only when all three are null; null, 1.0 and 2.0 give 3.0, since each null
            // counts as 0.
            return value1 == null && value2 == null && value3 == null ? null : ((value1 != null ? value1 : 0d) + (value2 != null ? value2 : 0d) + (value3 != null ? value3 : 0d));
        }));
    }

    /**
     * Portable three-argument form, wrapping each extractor as a definition like the two-argument
     * one.
     */
    public static final <S> PortableExtractor<S, Double> addDouble(PortableExtractor<S, Double> extractor1, PortableExtractor<S, Double> extractor2,
            PortableExtractor<S, Double> extractor3) {
        return GeneralFieldExtractorDefinitions.addDouble(PortableFieldExtractorDefinition.forExtractor(extractor1), PortableFieldExtractorDefinition.forExtractor(extractor2),
                PortableFieldExtractorDefinition.forExtractor(extractor3)).resolve();
    }

    /**
     * Extract the double result of the division of both Long contained in a pair.
     */
    public static final PortableExtractor<Pair<Long, Long>, Double> DIVIDE_LONG_PAIR_TO_DOUBLE_WITH_NAN = GeneralFieldExtractorDefinitions.DIVIDE_LONG_PAIR_TO_DOUBLE_WITH_NAN.resolve()
            .optimize();

    /**
     * Extract the float result of the division of both Long contained in a pair.
     */
    public static final PortableExtractor<Pair<Long, Long>, Float> DIVIDE_LONG_PAIR_TO_FLOAT_WITH_NAN = GeneralFieldExtractorDefinitions.DIVIDE_LONG_PAIR_TO_FLOAT_WITH_NAN.resolve()
            .optimize();

    /**
     * Built with Extractor.pair rather than pairOO as in addDouble; the lambda unboxes both
     * values, so they must be non-null when it runs.
     */
    public static final <S> Extractor<S, Double> divideDouble(Extractor<S, Double> extractor1, Extractor<S, Double> extractor2) {
        // A divisor equal to 0, including -0.0, gives null instead of an infinity or NaN: 6.0 and
        // 4.0 give 1.5, 6.0 and 0.0 give null.
        return Extractor.pair(extractor1, extractor2).andThen(
                Extractor.forFunction(pair -> (pair.getSecond() == 0) ? null : pair.getFirst() / pair.getSecond()));
    }

    /**
     * Portable form; division rules come from the resolved definition, not the lambda above.
     */
    public static final <S> PortableExtractor<S, Double> divideDouble(PortableExtractor<S, Double> extractor1, PortableExtractor<S, Double> extractor2) {
        return GeneralFieldExtractorDefinitions.divideDouble(PortableFieldExtractorDefinition.forExtractor(extractor1), PortableFieldExtractorDefinition.forExtractor(extractor2)).resolve();
    }

    /**
     * The given map is captured by the definition, and a fresh extractor is resolved on each call.
     */
    public static <S, V> PortableExtractor<S, V> mapGet(Map<? super S, ? extends V> map) {
        return GeneralFieldExtractorDefinitions.<S, V> mapGet(map).resolve();
    }

    /**
     * Private and wildcard-typed like the triple getters; it reads the key from the pair's second
     * element and looks it up in the map held in the first.
     */
    private static final PortableExtractor<ImmutablePair<Map<?, ?>, ?>, ?> PAIR_MAP_GET = GeneralFieldExtractorDefinitions.PAIR_MAP_GET.resolve().optimize();

    /**
     * Extractor that extracts object from a pair of map and key.
     */
    @SuppressWarnings("unchecked")
    public static final <K, V> PortableExtractor<ImmutablePair<Map<K, V>, K>, V> pairMapGet() {
        // Same raw double cast as the triple accessors; K and V are unchecked, so a mismatched
        // value type fails only where the result is used as V.
        return (PortableExtractor<ImmutablePair<Map<K, V>, K>, V>) (PortableExtractor) PAIR_MAP_GET;
    }

}
