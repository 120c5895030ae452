package com.melritix.lanet.commons.core.ip.util;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.ex.ResourceUnavailableException;
import com.melritix.commons.io.CsvReader;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.ip.port.Application;
import com.melritix.lanet.commons.core.ip.port.Port;
import com.melritix.lanet.commons.core.ip.port.PortAssignment;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.annotation.concurrent.GuardedBy;
import javax.annotation.concurrent.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@ThreadSafe
public final class IanaPortAssignmentReader {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Has no leading slash, so getResourceAsStream resolves it relative to this class's package.
     */
    private static final String PORT_ASSIGNMENT_FILE = "IANA-port-12-09-19.csv";
    private static final int NAME_INDEX = 0;
    private static final int PORT_INDEX = 1;
    private static final int PROTOCOL_INDEX = 2;
    /**
     * Rows with any other column count are skipped with a warning, never partially read.
     */
    private static final int EXPECTED_FIELD_LENGTH = 12;
    private static final Object PORT_ASSIGNMENT_LOCK = new Object();
    @GuardedBy("PORT_ASSIGNMENT_LOCK")
    private static ImmutableMap<Port, PortAssignment> portAssignments = null;

    /**
     * Reads the CSV file IANA-port-12-09-19.csv to extract the current port assignments. Assignments are then cached
     * into a static immutable map so that subsequent calls to this function will not reload the port assignments but
     * will start by checking the static cache. This caching is thread safe.
     *
     * @return An immutable map of port assignments by IANA
     * @throws ResourceUnavailableException if the port assignment CSV was unable to be found
     * @throws IOException if an IOException occurs while attempting to load a port assignment
     */
    public static ImmutableMap<Port, PortAssignment> loadIanaPortAssignments() throws ResourceUnavailableException, IOException {
        // The null check and the load both run under the lock, so concurrent first callers wait
        // and a successful load happens once. Later calls only take the lock and return the cached
        // map.
        synchronized (PORT_ASSIGNMENT_LOCK) {
            if (portAssignments == null) {
                try (InputStream csvResource = IanaPortAssignmentReader.class.getResourceAsStream(PORT_ASSIGNMENT_FILE)) {
                    if (csvResource == null) {
                        // The empty map is cached before throwing, so only the first caller gets
                        // ResourceUnavailableException. Later calls return the empty map without
                        // looking for the file again.
                        portAssignments = CollectionUtils.emptyImmutableMap();
                        LOGGER.error("Cannot find " + PORT_ASSIGNMENT_FILE);
                        throw new ResourceUnavailableException(PORT_ASSIGNMENT_FILE + " cannot be found");
                    } else {
                        LOGGER.info(PORT_ASSIGNMENT_FILE + " loaded for IANA port assignment");
                    }
                    // If parsing throws, the field stays null and the next call tries again.
                    portAssignments = CollectionUtils.toImmutableMap(loadIanaPortAssignments(csvResource));
                }
            }
        }
        return portAssignments;
    }

    /*
     * Reads the IANA port assignments from a InputStream into a HashMap which maps out the protocol, address range, and
     * the service associated with that protocol/range pair.
     *
     * IANA-port-12-09-19.csv is formatted as follows and is to be parsed accordingly:
     * <Name of the service>,<Port Number or Range>,<Protocol associated with the port>, <other fields>
     * there are 12 columns in total. If a line has more or less than 12 columns it will be ignored as that is generally a
     * sign of a corrupt file or the CSV was updated and it will be wise to reflect the new set of port assignments
     * into the algorithm.
     *
     * Assumptions made when reading the CSV:
     *      1. File has header
     *      2. Header is ignored and is not processed
     *      3. Name, Port, and Protocol are the only fields where each row is guaranteed to be Non-empty
     *
     * Port Assignments is a mapping of port to the service it maps to in this format:
     * <key> <value>  -> Port Assignment
     * <port> -> <service it maps to>
     *
     * @return HashMap<Port, PortAssignment> where Port is a wrapper for a port number and a IP protocol bundled
     * together, and where the PortAssignment value maps the ports to the service in this format:
     * <Service Name> (<port number associated with the service>/<protocol>.
     */
    private static Map<Port, PortAssignment> loadIanaPortAssignments(InputStream stream) {
        ValidationUtils.checkNull(stream);

        final Map<Port, Set<Application>> portApplications = new HashMap<>();

        CsvReader csvReader = new CsvReader(stream);
        // The first row is a header and is discarded. An empty stream yields an empty map.
        if (csvReader.hasNext()) {
            csvReader.next();
        }
        while (csvReader.hasNext()) {
            final List<String> row = csvReader.next();

            if (row.size() != EXPECTED_FIELD_LENGTH) {
                LOGGER.warn("Malformed row in csv: " + row + " . Skipping");
            } else {
                final String serviceName = row.get(NAME_INDEX).trim();
                final String protocol = row.get(PROTOCOL_INDEX).trim();
                final String portRange = row.get(PORT_INDEX).trim();

                // Rows with a blank name, protocol or port are dropped without a warning.
                if (!serviceName.isEmpty() && !protocol.isEmpty() && !portRange.isEmpty()) {
                    try {
                        // Protocol and port range are both fully parsed before any port is added,
                        // so a row that fails adds nothing.
                        StandardIpProtocol standardIpProtocol = protocolNameToStandardIpProtocol(protocol);
                        String description = StringUtils.capitalize(serviceName);

                        for (int portNumber : parseIntegerOrRange(portRange)) {
                            final Port port = new Port(portNumber, standardIpProtocol);
                            // Several services on the same port and protocol accumulate in one set
                            // and end up in a single assignment.
                            final Set<Application> applications = portApplications.computeIfAbsent(port, k -> new HashSet<>());
                            applications.add(new Application(serviceName, description, true));
                        }
                    } catch (IllegalArgumentException e) {
                        // NumberFormatException is an IllegalArgumentException, so non-numeric
                        // ports land here too; the whole row is skipped.
                        LOGGER.warn(String.format("Cannot parse protocol: %s, or port range: %s ," +
                                "skipping...", protocol, portRange), e);
                    }
                }
            }
        }
        final Map<Port, PortAssignment> portAssignmentMap = new HashMap<>();
        for (Map.Entry<Port, Set<Application>> portEntry : portApplications.entrySet()) {
            Port port = portEntry.getKey();
            Set<Application> applications = portEntry.getValue();
            // The list follows HashSet iteration order, not file order.
            final PortAssignment assignment = new PortAssignment(port, new ArrayList<>(applications));
            portAssignmentMap.put(port, assignment);
        }
        return portAssignmentMap;
    }

    private static StandardIpProtocol protocolNameToStandardIpProtocol(String protocolName) throws IllegalArgumentException {
        ValidationUtils.checkNull(protocolName);
        // The caller treats any IllegalArgumentException from this lookup as a bad row.
        return StandardIpProtocol.getEnumForDisplayName(protocolName, true);
    }

    private static List<Integer> parseIntegerOrRange(String integerOrRange) throws IllegalArgumentException {
        ValidationUtils.checkNull(integerOrRange);

        // Any '-' takes the range path. A leading minus as in "-5" splits to ["", "5"], fails to
        // parse and skips the row.
        if (integerOrRange.contains("-")) {
            return convertRangeToIntegers(integerOrRange);
        } else {
            return Collections.singletonList(Integer.parseInt(integerOrRange));
        }
    }

    private static List<Integer> convertRangeToIntegers(String range) throws NumberFormatException, IllegalArgumentException {
        ValidationUtils.checkNull(range);

        // "10-12" gives [10, 11, 12]. "12-10" gives an empty list, so the row adds nothing. "5-"
        // splits to one part and "1-2-3" to three; both throw.
        final String[] splitRange = range.split("-");
        if (splitRange.length == 2) {
            final int inclusiveStart = Integer.parseInt(splitRange[0].trim());
            final int inclusiveEnd = Integer.parseInt(splitRange[1].trim());

            return IntStream.rangeClosed(inclusiveStart, inclusiveEnd)
                    .boxed()
                    .collect(Collectors.toList());
        }
        throw new IllegalArgumentException("Expecting a range in the form of \"start-end\", got " + range + " instead.");
    }

    private IanaPortAssignmentReader() {
        //Prevent instantiating this class
    }
}
