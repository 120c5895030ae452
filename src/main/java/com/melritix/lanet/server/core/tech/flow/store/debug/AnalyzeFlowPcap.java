/*
 * Reads a fixed list of packet capture files, decodes each UDP-style payload sent to one
 * destination as a flow export packet, and logs which templates and distinct options keys each
 * source address sent under each scope. main configures logging and calls the list-level analyze,
 * which runs the per-file analyze on every file in turn and then prints the shared template-name
 * table. The per-file pass walks the packets through the small layer helpers, fills a sorted
 * nested map keyed by source IP, Scope and TemplateKey, and then reports duplicates found with
 * getDuplicates. The name generator and the template-to-name map are shared by all files, so one
 * definition gets one letter name across the whole run, while each file gets its own
 * TemplateCache.
 */
package com.melritix.lanet.server.core.tech.flow.store.debug;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.tuple.MutableSingleton;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.io.buffer.ByteBufferUtils;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.lang.MutableInteger;
import com.melritix.commons.util.Log4jPattern;
import com.melritix.commons.util.Log4jUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.epic.Path;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.commons.core.tech.flow.data.BareTemplate;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.node.services.activator.NodeFlowStoreActivator;
import com.melritix.lanet.server.core.tech.flow.data.FlowPacket;
import com.melritix.lanet.server.core.tech.flow.data.FlowPackets;
import com.melritix.lanet.server.core.tech.flow.data.PacketErrorHandler;
import com.melritix.lanet.server.core.tech.flow.data.flexible.ExporterTemplateCache;
import com.melritix.lanet.server.core.tech.flow.data.flexible.TemplateCache;

import io.pkts.Pcap;
import io.pkts.packet.IPPacket;
import io.pkts.packet.Packet;
import io.pkts.packet.TransportPacket;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Analyzes flow pcap files, reporting the templates and options keys seen per source address and scope,
 * along with any duplicate template definitions and template ids.
 */
public class AnalyzeFlowPcap {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Input directory; both the capture files and the log file are resolved against it.
     */
    private static final String PCAP_DIR = "C:\\Users\\analyst\\Desktop\\flowstore captures\\captures";
    private static final List<String> PCAP_FILENAMES = Arrays.asList(
        "172.30.83.230.pcap",
        "172.30.83.231.pcap",
        "172.30.83.233.pcap",
        "172.30.83.234.pcap");

    /**
     * Each file name is resolved against PCAP_DIR, and the files are analyzed in this list order.
     */
    private static final List<File> PCAP_FILES = PCAP_FILENAMES.stream()
        .map(s -> new File(PCAP_DIR, s))
        .collect(Collectors.toList());

    /**
     * The log is written next to the captures and named after this class.
     */
    private static final File LOG_FILE = new File(PCAP_DIR, AnalyzeFlowPcap.class.getName() + ".log");

    /**
     * Immutable copy of the info element ids whose fields, together with a template's scope
     * fields, make up an options key in extractOptionsKey.
     */
    private static final ImmutableList<InfoElementId> OPTIONS_RECORD_CACHE_KEYS =
        CollectionUtils.toImmutableList(NodeFlowStoreActivator.OPTIONS_RECORD_CACHE_KEY_FIELDS);

    /**
     * Sets up console and file logging, runs the analysis, and exits; any Throwable is logged
     * rather than rethrown.
     */
    public static void main(String[] args) {
        try {
            Log4jUtils.configureConsoleAppender(Level.INFO, Log4jPattern.PLAIN);
            // Deleting the old log first means each run's file contains only that run's output,
            // since the appender is added afterwards.
            if (LOG_FILE.exists())
                FileUtils.deleteOrThrow(LOG_FILE);
            Log4jUtils.addFileAppender(LOG_FILE, Log4jPattern.PLAIN);

            analyze(PCAP_FILES);

        } catch (Throwable t) {
            LOGGER.error("", t);
        } finally {
            LOGGER.info("done");
            // Runs in finally, so the process exits with status 0 even after a logged failure.
            System.exit(0);
        }
    }

    /**
     * Runs the per-file pass over every file with one shared name generator and name map, then
     * logs each distinct template definition under its generated name.
     */
    private static void analyze(List<File> pcapFiles) throws Exception {
        ValidationUtils.checkNull(pcapFiles);
        // Names run A..Z, then AA, AB and so on, and continue across files because the generator
        // is created once here.
        Supplier<String> templateNameGenerator = new IncrementingNameGenerator('A', 'Z');
        // LinkedHashMap keeps first-seen order, so the final listing shows A, B, C... in the order
        // the names were handed out.
        Map<BareTemplate, String> templateToNameMap = new LinkedHashMap<>();

        for (File sourceFile: pcapFiles) {
            LOGGER.info("analyzing file: " + sourceFile.getName());
            analyze(sourceFile, templateNameGenerator, templateToNameMap);
            LOGGER.info("");
        }

        LOGGER.info("template definitions:");
        for (Map.Entry<BareTemplate, String> entry: templateToNameMap.entrySet()) {
            // The key's text comes from DebugRunawayFlowstore.format.
            String formattedTemplate = DebugRunawayFlowstore.format(entry.getKey());
            String templateKey = entry.getValue();
            LOGGER.info("{} = {}", templateKey, formattedTemplate);
        }
    }

    /**
     * Decodes one capture file and logs its per-source, per-scope template report; the caller's
     * generator and map are updated in place.
     */
    private static void analyze(
        File pcapFile,
        Supplier<String> templateNameGenerator,
        Map<BareTemplate, String> templateToNameMap) throws Exception
    {
        ValidationUtils.checkNull(pcapFile);
        ValidationUtils.checkNull(templateNameGenerator);
        ValidationUtils.checkNull(templateToNameMap);

        // The stream is closed in the outer finally even if decoding or reporting throws.
        Pcap pcap = Pcap.openStream(pcapFile);
        try {
            PacketErrorHandler packetErrorHandler = PacketErrorHandler.getDefault();
            // A new cache per file keeps template state from one capture from affecting the
            // decoding of the next.
            TemplateCache templateCache = new TemplateCache();
            MutableInteger fragmentedPacketCount = new MutableInteger();
            MutableInteger processedPacketCount = new MutableInteger();
            MutableInteger totalPacketCount = new MutableInteger();
            // Mutable holders are needed because the packet lambda cannot reassign local
            // variables.
            MutableSingleton<String> targetDestIp = new MutableSingleton<>();
            MutableSingleton<Integer> targetDestPort = new MutableSingleton<>();

            // keyed by: source IP -> scope -> template key -> set of options keys
            Map<String, Map<Scope, Map<TemplateKey, Set<ImmutableByteBuffer>>>> sourceIpToScopeToTemplateKeyToOptionsKeys = new TreeMap<>();

            try {
                // The callback returns true after every packet to let the loop continue to the end
                // of the file.
                pcap.loop(packet -> {
                    try {
                        String sourceIp = getSourceIp(packet);
                        Integer sourcePort = getSourcePort(packet);
                        String destIp = getDestIp(packet);
                        Integer destPort = getDestPort(packet);
                        byte[] payloadBytes = getPayloadBytes(packet);

                        // Packets missing an IP layer, a transport layer or a payload are ignored,
                        // but they are still counted in the total.
                        if (sourceIp != null && sourcePort != null && destIp != null && destPort != null && payloadBytes != null) {
                            // the first packet's destination becomes the target for all subsequent packets
                            if (targetDestIp.get() == null) {
                                // Fixed by the first usable packet; later packets to any other
                                // address or port are reported and not decoded.
                                targetDestIp.set(destIp);
                                targetDestPort.set(destPort);
                            }

                            // Objects.equals is used because the ports are boxed Integers, and ==
                            // would compare references for values outside the small cached range.
                            if (Objects.equals(destIp, targetDestIp.get()) && Objects.equals(destPort, targetDestPort.get())) {
                                // Fragmented packets are only counted, because a fragment does not
                                // carry a whole payload to decode.
                                if (isFragmented(packet))
                                    fragmentedPacketCount.increment();
                                else {
                                    ExporterId exporterId = ExporterId.fromString(sourceIp);
                                    BandPath<String, ExporterId> bandPath = new BandPath<>(Path.root(), exporterId);
                                    // The exporter's cache is looked up by band path and both
                                    // ports; it is passed to getOptionsRecords further down.
                                    ExporterTemplateCache exporterTemplateCache = templateCache.getExporterTemplateCache(bandPath, sourcePort, destPort);
                                    ImmutableByteBuffer packetBytes = ByteBufferUtils.toImmutableByteBuffer(payloadBytes);
                                    FlowPacket flowPacket = FlowPackets.interpret(packetBytes, packetErrorHandler);
                                    int sourceId = flowPacket.getSourceId();
                                    // Scope pairs the sender's transport port with the source id
                                    // from the packet header, so one address can report several
                                    // scopes.
                                    Scope scope = new Scope(sourcePort, sourceId);
                                    Map<TemplateKey, Set<ImmutableByteBuffer>> templateKeyToOptionsKeys = sourceIpToScopeToTemplateKeyToOptionsKeys
                                        .computeIfAbsent(sourceIp, sip -> new TreeMap<>())
                                        .computeIfAbsent(scope, s -> new TreeMap<>());

                                    // capture flow templates
                                    for (Template template: flowPacket.getFlowTemplates(null, packetErrorHandler)) {
                                        int templateId = template.getTemplateId();
                                        // Templates with equal BareTemplate values get the same
                                        // generated name, whatever their id, exporter or file.
                                        String templateName = templateToNameMap.computeIfAbsent(template.getBareTemplate(), t -> templateNameGenerator.get());
                                        // Only registers the key; flow templates never receive
                                        // options keys, so their set stays empty and prints
                                        // without a count.
                                        templateKeyToOptionsKeys.computeIfAbsent(new TemplateKey(templateId, templateName, false), templateKey -> new HashSet<>());
                                    }

                                    // capture options templates
                                    for (Template template: flowPacket.getOptionsTemplates(null, packetErrorHandler)) {
                                        int templateId = template.getTemplateId();
                                        String templateName = templateToNameMap.computeIfAbsent(template.getBareTemplate(), t -> templateNameGenerator.get());
                                        // isOptions is true here and in the records loop below, so
                                        // a record for an announced options template adds to that
                                        // same key's set.
                                        templateKeyToOptionsKeys.computeIfAbsent(new TemplateKey(templateId, templateName, true), templateKey -> new HashSet<>());
                                    }

                                    // capture options keys for the currently-being-processed template
                                    for (DataRecord optionsRecord: flowPacket.getOptionsRecords(exporterTemplateCache, null, null, bandPath, 0L, packetErrorHandler)) {
                                        Template template = optionsRecord.getTemplate();
                                        int templateId = template.getTemplateId();
                                        String templateName = templateToNameMap.computeIfAbsent(template.getBareTemplate(), t -> templateNameGenerator.get());
                                        Set<ImmutableByteBuffer> optionKeys = templateKeyToOptionsKeys.computeIfAbsent(new TemplateKey(templateId, templateName, true), templateKey -> new HashSet<>());
                                        try {
                                            optionKeys.add(extractOptionsKey(optionsRecord));
                                        } catch (Exception e) {
                                            LOGGER.error("failed to extract options key", e);
                                        }
                                    }

                                    // Counted only when decoding finished, so the count excludes
                                    // fragmented, ignored, mismatched and failed packets.
                                    processedPacketCount.increment();
                                }
                            } else {
                                // The total is incremented only after this callback, so the number
                                // logged is the packet's zero-based position in the file.
                                LOGGER.error("{}: unexpected destination: {}:{}", totalPacketCount.get(), destIp, destPort);
                            }
                        }

                    } catch (Exception e) {
                        // Catching here keeps one undecodable packet from ending the loop.
                        LOGGER.error("", e);
                    }

                    // Runs whatever happened above, so the total covers every packet in the file.
                    totalPacketCount.increment();
                    return true;
                });
            } catch (Exception e) {
                // Catches failures raised by the loop itself, after which the partial results are
                // still reported.
                LOGGER.error("", e);
            }

            // Stays null when no packet had all layers, and then the destination line is skipped.
            if (targetDestIp.get() != null)
                LOGGER.info("analyzing packets with destination address: {}:{}", targetDestIp.get(), targetDestPort.get());

            LOGGER.info("processed {} of {} packets", processedPacketCount.get(), totalPacketCount.get());
            if (fragmentedPacketCount.get() > 0)
                LOGGER.info("  (skipped {} fragmented packets)", fragmentedPacketCount.get());
            // print stats
            LOGGER.info("{} unique source addresses:", sourceIpToScopeToTemplateKeyToOptionsKeys.size());
            for (Map.Entry<String, Map<Scope, Map<TemplateKey, Set<ImmutableByteBuffer>>>> entry: sourceIpToScopeToTemplateKeyToOptionsKeys.entrySet()) {
                String sourceId = entry.getKey();
                Map<Scope, Map<TemplateKey, Set<ImmutableByteBuffer>>> scopeToTemplateKeyToOptionsKeys = entry.getValue();
                LOGGER.info("{} has {} scopes:", entry.getKey(), scopeToTemplateKeyToOptionsKeys.size());

                List<Integer> templateIds = new ArrayList<>();

                for (Map.Entry<Scope, Map<TemplateKey, Set<ImmutableByteBuffer>>> entry2: entry.getValue().entrySet()) {
                    Scope scope = entry2.getKey();
                    Map<TemplateKey, Set<ImmutableByteBuffer>> templateKeyToOptionsKeys = entry2.getValue();
                    // Flow templates print as id-name, such as "256-A". Options templates add
                    // their distinct key count, such as "257-B(3)" for three keys.
                    String templateKeysString = templateKeyToOptionsKeys.entrySet().stream()
                        .map(entry3 -> {
                            TemplateKey templateKey = entry3.getKey();
                            return templateKey.isOptions
                                ? String.format("%s-%s(%s)", templateKey.templateId, templateKey.templateName, entry3.getValue().size())
                                : String.format("%s-%s", templateKey.templateId, templateKey.templateName);
                        })
                        .collect(Collectors.joining(", "));
                    Set<TemplateKey> templateKeys = templateKeyToOptionsKeys.keySet();

                    // A name seen twice in one scope means the same definition was registered
                    // under two ids, or both as a flow and an options template.
                    List<String> duplicateTemplateNames = getDuplicates(templateKeys, TemplateKey::getTemplateName);
                    String duplicateTemplateNamesString = !duplicateTemplateNames.isEmpty()
                        ? String.format(" (duplicate template definitions: %s)", duplicateTemplateNames.stream().collect(Collectors.joining(", ")))
                        : "";

                    LOGGER.info("  scope {}/{} has {} templates: {}{}", scope.sourcePort, scope.sourceId, templateKeyToOptionsKeys.size(), templateKeysString, duplicateTemplateNamesString);

                    // collect templateIds of all templates for the purpose of determining if any templateIds are duplicated within the various
                    // scopes within this source
                    for (TemplateKey templateKey: templateKeys)
                        templateIds.add(templateKey.getTemplateId());
                }

                // Ids are gathered across all scopes of this source, so id 256 used in scopes
                // 2055/0 and 2055/1 is reported once as a duplicate.
                List<Integer> duplicateTemplateIds = getDuplicates(templateIds, Function.identity());
                if (!duplicateTemplateIds.isEmpty())
                    LOGGER.info("  (duplicate template ids: {})", duplicateTemplateIds.stream().map(Object::toString).collect(Collectors.joining(", ")));
            }
        } finally {
            pcap.close();
        }
    }

    /**
     * Given a {@link Collection} of objects and an extractor {@link Function} that retrieves a value from
     * each object, return all the duplicate values from the object collection.
     *
     * @param collection Collection of objects to analyze.
     * @param extractor A {@link Function} that retrieves a {@link U} from a {@link T}.
     * @return A {@link List} of duplicate values from the source {@link T} collection.
     */
    private static <T,U> List<U> getDuplicates(Collection<T> collection, Function<T,U> extractor) {
        // Groups the extracted values with counts and keeps those seen more than once. For names
        // [A, B, A, C, B] it returns A and B. The grouping map is a HashMap, so result order is
        // not input order. An empty collection gives an empty list, and groupingBy throws if the
        // extractor returns null.
        ValidationUtils.checkNull(collection);
        return collection.stream()
            .map(extractor)
            .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()))
            .entrySet().stream()
            .filter(entry -> entry.getValue() > 1L)
            .map(Map.Entry::getKey)
            .collect(Collectors.toList());
    }

    /**
     * Builds a record's options key from the indexes of the template's scope fields plus every
     * field matching a configured cache-key element the template has. The index set is a HashSet,
     * so a field that is both a scope field and a key field is copied once. The copied bytes are
     * compacted into an ImmutableByteBuffer, and the caller's Set relies on that type's equality
     * to count distinct keys.
     */
    private static ImmutableByteBuffer extractOptionsKey(DataRecord optionsRecord) throws InvalidDataException {
        ValidationUtils.checkNull(optionsRecord);
        Template template = optionsRecord.getTemplate();
        Set<Integer> keyFieldIndexes = new HashSet<>(getIndexes(template.getScopeFields()));

        for (InfoElementId infoElementId: OPTIONS_RECORD_CACHE_KEYS) {
            if (template.hasInfoElementId(infoElementId))
                keyFieldIndexes.addAll(getIndexes(template.getFields(infoElementId)));
        }

        return template.copyFieldsByIndex(optionsRecord.getBuffer(), keyFieldIndexes).toCompactImmutableByteBuffer();
    }

    /**
     * Maps each field to its index within the template, keeping the collection's order.
     */
    private static List<Integer> getIndexes(Collection<BareTemplate.Field> fields) {
        return fields.stream()
            .map(BareTemplate.Field::getIndex)
            .collect(Collectors.toList());
    }

    /**
     * Logs every layer from the given packet down the getNextPacket chain, with its class name.
     */
    private static void showPacket(Packet packet) throws Exception {
        for (; packet != null; packet = packet.getNextPacket()) {
            LOGGER.info("{}: {}", packet.getClass().getName(), packet);
        }
    }

    /**
     * Walks down the layer chain and answers from the first IP layer found; with no IP layer it
     * returns false.
     */
    private static boolean isFragmented(Packet packet) throws Exception {
        for (; packet != null; packet = packet.getNextPacket()) {
            if (packet instanceof IPPacket)
                return ((IPPacket)packet).isFragmented();
        }
        return false;
    }

    /**
     * Returns the source address of the first IP layer in the chain, or null when there is none.
     */
    private static String getSourceIp(Packet packet) throws Exception {
        for (; packet != null; packet = packet.getNextPacket()) {
            if (packet instanceof IPPacket)
                return ((IPPacket)packet).getSourceIP();
        }
        return null;
    }

    /**
     * Returns the destination address of the first IP layer in the chain, or null when there is
     * none.
     */
    private static String getDestIp(Packet packet) throws Exception {
        for (; packet != null; packet = packet.getNextPacket()) {
            if (packet instanceof IPPacket)
                return ((IPPacket)packet).getDestinationIP();
        }
        return null;
    }

    /**
     * Returns the source port of the first transport layer in the chain, or null when there is
     * none.
     */
    private static Integer getSourcePort(Packet packet) throws Exception {
        for (; packet != null; packet = packet.getNextPacket()) {
            if (packet instanceof TransportPacket)
                return ((TransportPacket)packet).getSourcePort();
        }
        return null;
    }

    /**
     * Returns the destination port of the first transport layer in the chain, or null when there
     * is none.
     */
    private static Integer getDestPort(Packet packet) throws Exception {
        for (; packet != null; packet = packet.getNextPacket()) {
            if (packet instanceof TransportPacket)
                return ((TransportPacket)packet).getDestinationPort();
        }
        return null;
    }

    /**
     * Returns the payload bytes of the first transport layer, which are the bytes decoded as a
     * flow packet, or null when there is no transport layer.
     */
    private static byte[] getPayloadBytes(Packet packet) throws Exception {
        for (; packet != null; packet = packet.getNextPacket()) {
            if (packet instanceof TransportPacket)
                return ((TransportPacket)packet).getPayload().getArray();
        }
        return null;
    }


    /**
     * Key for the second map level, pairing sender port and packet source id. compareTo orders by
     * port, then id, and agrees with equals, which the TreeMap needs to keep distinct scopes
     * apart.
     */
    private static class Scope implements Comparable<Scope> {
        private final int sourcePort;
        private final int sourceId;

        public Scope(int sourcePort, int sourceId) {
            this.sourcePort = sourcePort;
            this.sourceId = sourceId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (!(o instanceof Scope))
                return false;
            Scope s = (Scope)o;
            return sourcePort == s.sourcePort && sourceId == s.sourceId;
        }

        @Override
        public int hashCode() {
            return Objects.hash(sourcePort, sourceId);
        }

        @Override
        public String toString() {
            return String.format("%s/%s", sourcePort, sourceId);
        }

        @Override
        public int compareTo(Scope scope) {
            int compare = Integer.compare(sourcePort, scope.sourcePort);
            if (compare == 0)
                compare = Integer.compare(sourceId, scope.sourceId);
            return compare;
        }
    }


    /**
     * Third-level map key. compareTo uses all three fields in the same way equals does; the
     * TreeMap looks keys up with compareTo alone, so leaving out isOptions would merge a flow and
     * an options template that share id and name.
     */
    private static class TemplateKey implements Comparable<TemplateKey> {
        private final int templateId;
        private final String templateName;
        private final boolean isOptions;

        public TemplateKey(int templateId, String templateName, boolean isOptions) {
            // A null name is rejected because compareTo calls templateName.compareTo without a
            // null check.
            ValidationUtils.checkNull(templateName);
            this.templateId = templateId;
            this.templateName = templateName;
            this.isOptions = isOptions;
        }

        public int getTemplateId() {
            return templateId;
        }

        public String getTemplateName() {
            return templateName;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (!(o instanceof TemplateKey))
                return false;
            TemplateKey tk = (TemplateKey)o;
            return templateId == tk.templateId &&
                isOptions == tk.isOptions &&
                Objects.equals(templateName, tk.templateName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(templateId, templateName, isOptions);
        }

        @Override
        public String toString() {
            // Options keys are marked with a trailing "*", as in "257-B*". The report builds its
            // own strings instead of using this one.
            return String.format("%s-%s%s", templateId, templateName, isOptions ? "*" : "");
        }

        @Override
        public int compareTo(TemplateKey templateKey) {
            int compare = Integer.compare(templateId, templateKey.templateId);
            if (compare == 0)
                compare = templateName.compareTo(templateKey.templateName);
            if (compare == 0)
                compare = Boolean.compare(isOptions, templateKey.isOptions);
            return compare;
        }
    }


    /**
     * A class that can be used to generate sequential names such as:
     * A, B, C, ... Y, Z, AA, AB, AC, ... AY, AZ, BA, BB, BC, ... etc.
     */
    private static class IncrementingNameGenerator implements Supplier<String> {
        /**
         * Counts in base (maxChar - minChar + 1), with minChar as the digit value and names
         * growing by one character at each rollover.
         */
        private final char minChar;
        private final char maxChar;
        private char[] nextNameChars;

        /**
         * Equal bounds are allowed: ('A','A') yields A, AA, AAA and so on. Reversed bounds are
         * rejected.
         */
        public IncrementingNameGenerator(char minChar, char maxChar) {
            if (minChar > maxChar)
                throw new IllegalArgumentException(String.format("minChar > maxChar (%s > %s)", minChar, maxChar));
            this.minChar = minChar;
            this.maxChar = maxChar;
            this.nextNameChars = new char[] { minChar };
        }

        @Override
        public String get() {
            // At this point, nextNameChars holds the next name that should be retrieved. Generate a String for it,
            // and then update nextNameChars.
            String name = new String(nextNameChars);

            // Search for the rightmost char in nextNameChars that isn't at maxChar. If we find one, we increment it
            // and set every char to its right back to minChar. In the event that we don't find a non-maxChar, we
            // increase the size of our nextNameChars array by one.
            int index;
            // Stops at the rightmost character below maxChar; for "AZ" that is index 0, so the
            // next name is "BA".
            for (index = nextNameChars.length - 1; index >= 0 && nextNameChars[index] == maxChar; index--);

            // Every character was maxChar, as in "Z" or "ZZ", so the name must grow by one
            // character.
            if (index < 0) {
                // nextNameChars was an array of maxChars. Increment index so that we have an array index
                // that we can use for the "[index] = [index] + 1, [index+1] = ... = [index+n] = minChar" code below.
                ++index;

                // Increase the size of the underlying char[] array.
                char[] expanded = new char[nextNameChars.length + 1];

                // We store minChar - 1 in the leftmost element of the array so that the increment operation below
                // will get it in line with minChar for the first element of the array.
                expanded[0] = (char)(minChar - 1);

                // Copy the existing (all maxChar) array into the right side of the array and set it as our next name chars.
                System.arraycopy(nextNameChars, 0, expanded, 1, nextNameChars.length);
                // For "Z" the array is now ['A'-1, 'Z'], and the increment and reset below turn it
                // into "AA".
                nextNameChars = expanded;
            }

            // Increment the element at index, reset all subsequent elements to the minChar.
            nextNameChars[index++]++;
            // Resets everything right of the incremented position, so "AZ" becomes "BA" and "ZZ"
            // becomes "AAA".
            while (index < nextNameChars.length)
                nextNameChars[index++] = minChar;

            // Returns the name captured before the update, so the first call returns minChar
            // alone.
            return name;
        }
    }
}
