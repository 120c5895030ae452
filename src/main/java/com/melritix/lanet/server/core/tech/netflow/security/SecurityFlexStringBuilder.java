/*
 * Collects source and destination addresses, ports, protocols and application names through
 * chainable add calls, then build turns them into one flex filter string. Each non-empty set
 * becomes a parenthesised OR group made by the inner generator, and the groups are joined with AND
 * after the WAN property syntax. The sets drop duplicates, and build never clears them, so later
 * adds extend the next result.
 */
package com.melritix.lanet.server.core.tech.netflow.security;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.flexsearch.FlexProperties;
import com.melritix.lanet.commons.core.flexsearch.naming.FlexNamingTree;
import com.melritix.lanet.commons.core.flexsearch.naming.FlexNamingTrees;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class SecurityFlexStringBuilder {

    private static final String AND = " & ";
    private static final String OR = " | ";
    private static final String EQUALS = "=";

    /**
     * Hash sets drop repeated values, but the order of terms within a group is not insertion
     * order.
     */
    private final Set<String> sourceIpAddresses = new HashSet<>();
    private final Set<String> destinationIpAddresses = new HashSet<>();
    private final Set<Integer> sourcePorts = new HashSet<>();
    private final Set<Integer> destinationPorts = new HashSet<>();
    private final Set<String> applications = new HashSet<>();
    private final Set<String> protocols = new HashSet<>();

    /**
     * Needs no outer-instance state beyond the separator constants; one instance serves every
     * build call.
     */
    private final GenericFlowFlexSegmentGenerator generator = new GenericFlowFlexSegmentGenerator();

    public SecurityFlexStringBuilder addSourceIpAddresses(final Collection<String> ipAddresses) {
        sourceIpAddresses.addAll(ipAddresses);
        return this;
    }

    public SecurityFlexStringBuilder addDestinationIpAddresses(final Collection<String> ipAddresses) {
        destinationIpAddresses.addAll(ipAddresses);
        return this;
    }

    public SecurityFlexStringBuilder addSourcePorts(final Collection<Integer> ports) {
        sourcePorts.addAll(ports);
        return this;
    }

    public SecurityFlexStringBuilder addDestinationPorts(final Collection<Integer> ports) {
        destinationPorts.addAll(ports);
        return this;
    }

    public SecurityFlexStringBuilder addApplications(final Collection<String> applications) {
        this.applications.addAll(applications);
        return this;
    }

    public SecurityFlexStringBuilder addProtocols(final Collection<String> protocols) {
        this.protocols.addAll(protocols);
        return this;
    }

    /**
     * Segment order is fixed: WAN syntax, source IPs, destination IPs, source ports, destination
     * ports, protocols, then applications.
     */
    public String build() {
        final List<String> segments = new ArrayList<>();
        segments.add(FlexProperties.FlexPropertyType.WAN.getSyntax());
        segments.add(generator.generate(SnmpInfoElements.IPV4_SRC_ADDR, sourceIpAddresses));
        segments.add(generator.generate(SnmpInfoElements.IPV4_DST_ADDR, destinationIpAddresses));
        segments.add(generator.generate(SnmpInfoElements.L4_SRC_PORT, sourcePorts));
        segments.add(generator.generate(SnmpInfoElements.L4_DST_PORT, destinationPorts));
        segments.add(generator.generate(SnmpInfoElements.PROTOCOL, protocols));
        segments.add(generator.generate(SnmpInfoElements.APPLICATION_NAME, applications));

        segments.removeAll(Collections.singleton(""));
        return String.join(AND, segments);
    }

    private class GenericFlowFlexSegmentGenerator {

        private final FlexNamingTree FLOW_NAMING_TREE = FlexNamingTrees.FLOW;

        public GenericFlowFlexSegmentGenerator() {
        }

        /**
         * Given an info element & list of objects of the appropriate type, generate a flex segment
         * that will restrict the records to a single set of filter values.
         * For example:
         *  given ipv4_src_addr & [8.8.8.8, 1.1.1.1] => "(<path>=8.8.8.8 | <path>=1.1.1.1)"
         *
         * @param infoElement the info element to use
         * @param values the list of values
         * @return the flex segment, or an empty string if there are no values
         */
        public String generate(InfoElement<?> infoElement, Collection<? extends Object> values) {
            ValidationUtils.checkNull(infoElement);
            ValidationUtils.checkNull(values);

            // An empty collection gives no constraint, so an empty string is returned for build to
            // drop rather than "()".
            if (values.isEmpty()) {
                return "";
            }

            // Runs after the empty check, so an unmapped element only fails when it has values;
            // the exception then propagates out of build.
            final String path = FLOW_NAMING_TREE.getPreferredPathForInfoElement(infoElement);
            if (path == null) {
                throw new IllegalArgumentException("Provided info element was invalid: " + infoElement);
            }

            // Values are rendered with toString, so Integer ports and String addresses both appear
            // verbatim after the path and "=".
            return "(" + String.join(OR, values.stream()
                    .map(v -> path + EQUALS + v.toString())
                    .collect(Collectors.toList())) + ")";
        }
    }
}
