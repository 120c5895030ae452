/*
 * Benchmarks how fast record keys are built from three SNMP string fields, with field caching
 * turned off and then on. main loops forever, and each round times 10,000,000 calls of testInts in
 * each caching mode and logs the rate. Each test resolves its key definitions into
 * BuiltFieldExtractors bound to one FieldExtractorContext. It then creates one NON_THREAD_SAFE
 * cache per record, and before each key extraction it puts that record's cache into the context.
 * createRecord builds each test record from an IPFIX template that holds only the elements it is
 * given, with values added in that same order.
 */
package com.melritix.lanet.common.core.netflow.report.field;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.service.ServiceMapImpl;
import com.melritix.commons.util.Log4jPattern;
import com.melritix.commons.util.Log4jUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.epic.Path;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecordImpl;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.BareTemplate;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordFieldExtractorDefinitions;
import com.melritix.lanet.commons.core.tech.flow.extractor.PortableExtractor;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementSemantics;
import com.melritix.lanet.commons.core.tech.flow.flexfields.IpfixDataTypes;
import com.melritix.lanet.commons.core.tech.flow.flexfields.IpfixInfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FieldExtractorPerfTest {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * These three definitions read the device serial, interface name and application name elements
     * as strings from a DataRecord, and both tests build their keys from them.
     */
    private static final FieldExtractorDefinition<DataRecord, String> DEVICE_SERIAL_EXTRACTOR =
       DataRecordFieldExtractorDefinitions.extractInfoElement(SnmpInfoElements.DEVICE_SERIAL);

    private static final FieldExtractorDefinition<DataRecord, String> INTERFACE_NAME_EXTRACTOR =
       DataRecordFieldExtractorDefinitions.extractInfoElement(SnmpInfoElements.INTERFACE_NAME);

    private static final FieldExtractorDefinition<DataRecord, String> APPLICATION_NAME_EXTRACTOR =
       DataRecordFieldExtractorDefinitions.extractInfoElement(SnmpInfoElements.APPLICATION_NAME);

    public static void main(String... args) throws Exception {
        Log4jUtils.configureConsoleAppender(Level.INFO, Log4jPattern.PLAIN);

        // There is no exit condition, so the benchmark runs until the process is stopped; each
        // round measures the uncached mode first and then the cached mode.
        for ( ; ; ) {
            for (boolean cache : Arrays.asList(false, true)) {
                long iters = 10_000_000;
                long startNanos = System.nanoTime();
                testInts(iters, cache);
                long elapsedNanos = System.nanoTime() - startNanos;
                // The multiplication is done in double, so fractional seconds are kept; for
                // example, 10,000,000 iterations in 2,000,000,000 ns gives 5,000,000 iterations
                // per second.
                long rateSeconds = (long) (iters * 1_000_000_000D / elapsedNanos);

                LOGGER.info(String.format(
                   "with caching %s: completed %,d iters in %,.1f ms at a rate of %,d iters/s",
                   cache ? "ENABLED" : "DISABLED", iters, elapsedNanos / 1_000_000D, rateSeconds));
            }

            // The empty log line separates one round's pair of results from the next round.
            LOGGER.info("");
        }
    }

    private static void testStrings(long iters, boolean cache) throws Exception {
        // Each key field pairs a string extractor with the info element that the key stores it
        // under.
        KeyDefinition keyDefinition = new KeyDefinition(
           new KeyFieldDefinition(DEVICE_SERIAL_EXTRACTOR, SnmpInfoElements.DEVICE_SERIAL),
           new KeyFieldDefinition(INTERFACE_NAME_EXTRACTOR, SnmpInfoElements.INTERFACE_NAME),
           new KeyFieldDefinition(APPLICATION_NAME_EXTRACTOR, SnmpInfoElements.APPLICATION_NAME));

        List<FieldExtractorDefinition<?, ?>> fieldExtractorDefinitions = keyDefinition.getKeyFieldDefinitions()
           .stream().map(KeyFieldDefinition::getFieldExtractorDefinition).collect(Collectors.toList());

        FieldExtractorContext context = new FieldExtractorContext();
        // Both caching options on the resolver follow the flag, so the uncached run turns both off
        // and the cached run turns both on.
        BuiltFieldExtractors extractors = new FieldExtractorResolver()
            .add(fieldExtractorDefinitions)
           .setCacheAllRequestedExtractions(cache)
           .setCacheMultiplyRequestedOrDependedExtractions(cache)
           .resolveAndBuild(context, new ServiceMapImpl());

        // getKey on this key extractor runs the resolved extractors over a record, and it reads
        // through whatever cache the context holds at that moment.
        KeyFieldKeyMaker keyMaker = new KeyFieldKeyMaker(keyDefinition, extractors);
        FlexKeyMaker.KeyExtractor keyExtractor = keyMaker.getKeyExtractor();

        // The second record has the same fields in reverse order, and the third has no application
        // name element, so keys are built from differently shaped templates.
        List<FlexDataRecord> records = Arrays.asList(
           createRecord(
              new ImmutablePair<>(SnmpInfoElements.DEVICE_SERIAL, "device"),
              new ImmutablePair<>(SnmpInfoElements.INTERFACE_NAME, "interface"),
              new ImmutablePair<>(SnmpInfoElements.APPLICATION_NAME, "app")),
          createRecord(
              new ImmutablePair<>(SnmpInfoElements.APPLICATION_NAME, "app"),
              new ImmutablePair<>(SnmpInfoElements.INTERFACE_NAME, "interface"),
              new ImmutablePair<>(SnmpInfoElements.DEVICE_SERIAL, "device")),
          createRecord(
              new ImmutablePair<>(SnmpInfoElements.DEVICE_SERIAL, "device"),
              new ImmutablePair<>(SnmpInfoElements.INTERFACE_NAME, "interface")
          ));

        int recordCount = records.size();
        // Each cache comes from createCache, which sizes it by the resolver's cached field count,
        // and there is one per record, so a record's cached values are reused whenever the loop
        // returns to it.
        List<FieldExtractorCache> caches = new ArrayList<>(recordCount);
        for (int i = 0; i < recordCount; i++) {
            caches.add(extractors.createCache(FieldExtractorCacheType.NON_THREAD_SAFE));
        }

        for (long i = 0; i < iters; i++) {
            int index = (int) (i % recordCount);
            // The cache has to be swapped before getKey, or the extraction would read values
            // cached for a different record; for example, with 3 records, i = 4 gives index 1,
            // which selects the second record and its cache.
            context.setCache(caches.get(index));

            keyExtractor.getKey(records.get(index));
        }
    }

    private static void testInts(long iters, boolean cache) throws Exception {
        // Maps a string to its length, which turns every key field below into an integer.
        FieldExtractorDefinition<String, Integer> extractLength = PortableFieldExtractorDefinition
           .forExtractor(PortableExtractor.extractOrNull(value -> value.length(), "stringLength"));

        // Three signed 32-bit identifier elements with empty names, differing only in the second
        // argument of their id, hold the integer key fields.
        InfoElement<Integer> field1 = new InfoElement<Integer>(IpfixInfoElementId.create(35874, 1), "",
           IpfixDataTypes.SIGNED32, InfoElementSemantics.IDENTIFIER);
        InfoElement<Integer> field2 = new InfoElement<Integer>(IpfixInfoElementId.create(35874, 2), "",
           IpfixDataTypes.SIGNED32, InfoElementSemantics.IDENTIFIER);
        InfoElement<Integer> field3 = new InfoElement<Integer>(IpfixInfoElementId.create(35874, 3), "",
           IpfixDataTypes.SIGNED32, InfoElementSemantics.IDENTIFIER);

        // Each key field chains a string extractor with extractLength, so the first record's key
        // is built from "device" → 6, "interface" → 9 and "app" → 3.
        KeyDefinition keyDefinition = new KeyDefinition(
           new KeyFieldDefinition(DEVICE_SERIAL_EXTRACTOR.andThen(extractLength), field1),
           new KeyFieldDefinition(INTERFACE_NAME_EXTRACTOR.andThen(extractLength), field2),
           new KeyFieldDefinition(APPLICATION_NAME_EXTRACTOR.andThen(extractLength), field3));

        List<FieldExtractorDefinition<?, ?>> fieldExtractorDefinitions = keyDefinition.getKeyFieldDefinitions()
           .stream().map(KeyFieldDefinition::getFieldExtractorDefinition).collect(Collectors.toList());

        FieldExtractorContext context = new FieldExtractorContext();
        // Unlike testStrings, only setCacheAllRequestedExtractions follows the flag here, so the
        // two benchmarks exercise different resolver settings.
        BuiltFieldExtractors extractors = new FieldExtractorResolver()
            .add(fieldExtractorDefinitions)
           .setCacheAllRequestedExtractions(cache)
           .resolveAndBuild(context, new ServiceMapImpl());

        KeyFieldKeyMaker keyMaker = new KeyFieldKeyMaker(keyDefinition, extractors);
        FlexKeyMaker.KeyExtractor keyExtractor = keyMaker.getKeyExtractor();

        List<FlexDataRecord> records = Arrays.asList(
           createRecord(
              new ImmutablePair<>(SnmpInfoElements.DEVICE_SERIAL, "device"),
              new ImmutablePair<>(SnmpInfoElements.INTERFACE_NAME, "interface"),
              new ImmutablePair<>(SnmpInfoElements.APPLICATION_NAME, "app")),
          createRecord(
              new ImmutablePair<>(SnmpInfoElements.APPLICATION_NAME, "app"),
              new ImmutablePair<>(SnmpInfoElements.INTERFACE_NAME, "interface"),
              new ImmutablePair<>(SnmpInfoElements.DEVICE_SERIAL, "device")),
          createRecord(
              new ImmutablePair<>(SnmpInfoElements.DEVICE_SERIAL, "device"),
              new ImmutablePair<>(SnmpInfoElements.INTERFACE_NAME, "interface")
          ));

        int recordCount = records.size();
        List<FieldExtractorCache> caches = new ArrayList<>(recordCount);
        for (int i = 0; i < recordCount; i++) {
            caches.add(extractors.createCache(FieldExtractorCacheType.NON_THREAD_SAFE));
        }

        for (long i = 0; i < iters; i++) {
            int index = (int) (i % recordCount);
            context.setCache(caches.get(index));

            keyExtractor.getKey(records.get(index));
        }
    }

    @SafeVarargs
    private static BareTemplate createTemplate(InfoElement<?>... infoElements) {
        return createTemplate(Arrays.asList(infoElements));
    }

    private static BareTemplate createTemplate(List<InfoElement<?>> infoElements) {
        // Every element becomes a field of an IPFIX template, added in list order with its maximum
        // length.
        BareTemplate.Builder templateBuilder = new BareTemplate.Builder(FlowVersion.IPFIX);
        for (InfoElement<?> infoElement : infoElements) {
            templateBuilder.addFieldWithMaxLength(infoElement);
        }
        return templateBuilder.build();
    }

    @SafeVarargs
    private static FlexDataRecord createRecord(ImmutablePair<InfoElement<?>, Object>... fields) throws InvalidDataException {
        return createRecord(Arrays.asList(fields));
    }

    private static FlexDataRecord createRecord(List<ImmutablePair<InfoElement<?>, Object>> fields) throws InvalidDataException {
        ValidationUtils.checkNull(fields);

        // The template takes the first element of each pair in the order given, which fixes the
        // positions that the values must fill below.
        BareTemplate template = createTemplate(fields.stream().map(ImmutablePair::getFirst).collect(Collectors.toList()));
        // The builder is made from an instance of the template and the SNMP info element map.
        DataRecordBuilder recordBuilder = new DataRecordBuilder(template.createTemplate(1), SnmpInfoElements.getInfoElementMap(), true);

        for (ImmutablePair<InfoElement<?>, Object> field : fields) {
            // Values are added only by position, so they line up with the template fields solely
            // because both loops walk the same list.
            recordBuilder.addFieldValue(field.getSecond());
        }

        // build needs a band path, and a root path with an exporter made from the device serial
        // "dummy" supplies one.
        BandPath<String, ExporterId> dummyBandPath = new BandPath<>(Path.root(), ExporterId.fromDeviceSerial(new DeviceSerial("dummy")));
        // Wrapping the built record in FlexDataRecordImpl lets the key extractor take it as a
        // FlexDataRecord.
        return new FlexDataRecordImpl(recordBuilder.build(dummyBandPath, 0));
    }
}
