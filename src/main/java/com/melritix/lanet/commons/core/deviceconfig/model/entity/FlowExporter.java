/*
 * Models a flow exporter definition as an immutable value: name, source interface, description,
 * IPv4 destination with optional VRF, transport protocol and port, template data timeout, option
 * tables with timeouts, and an export format. Each setter, and any add or remove that changes
 * something, returns a new instance built through the nine-argument constructor, which turns the
 * transport pair and option-table map into immutable collections and fills in defaults. The has
 * methods decide which settings toPrettyString renders as indented CLI-style lines. equals and
 * hashCode treat an unset template data timeout as the FnfTemplate default, so both forms compare
 * and hash alike.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.netflow.fnf.templates.FnfTemplate;

import java.io.Serializable;
import java.security.InvalidParameterException;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@SuppressWarnings({"unused", "WeakerAccess"})
@Immutable
public class FlowExporter implements Serializable {

    // Selects the export format; getCli supplies the keyword for device configuration, and the
    // main constructor falls back to NETFLOW_V9 when none is given.
    public enum ExportType implements Serializable {
        NETFLOW_V5("netflow-v5"),
        NETFLOW_V9("netflow-v9"),
        IPFIX("ipfix");

        private final String cli;

        ExportType(String cli) {
            this.cli = cli;
        }

        /**
         * @return Command line interface string to represent this enum on network devices.
         */
        public String getCli() {
            return cli;
        }
    }

    // exportType is non-null after construction because of the constructor default; the string,
    // address, transport and timeout fields may stay null to mean unset.
    private final String name;
    private final String sourceInterface;
    private final String description;
    private final Ipv4Address destination;
    private final String vrf;
    private final Integer templateDataTimeout;
    private final ImmutablePair<String, Integer> transport;
    private final ImmutableMap<String, Integer> optionTables;
    private final ExportType exportType;

    // Starts with only a name; every other value takes the main constructor's defaults, so the
    // export type is NETFLOW_V9 and the option-table map is empty.
    public FlowExporter(String name) {
        this(name, null, null, null, null, null, null, null, null);
    }

    // Passes each field to the main constructor in its parameter order, where transport comes
    // before templateDataTimeout.
    public FlowExporter(FlowExporter flowExporter) {
        this(flowExporter.name, flowExporter.sourceInterface, flowExporter.description, flowExporter.destination,
                flowExporter.vrf, flowExporter.transport, flowExporter.templateDataTimeout, flowExporter.optionTables,
                flowExporter.exportType);
    }

    public FlowExporter(String name, String sourceInterface, String description, Ipv4Address destination,
                        String vrf, Pair<String, Integer> transport, Integer templateDataTimeout,
                        Map<String, Integer> optionTables, ExportType exportType) {
        this.name = name;
        this.sourceInterface = sourceInterface;
        this.description = description;
        this.destination = destination;
        this.vrf = vrf;
        // Converts the supplied pair to an ImmutablePair, keeping null as null so hasTransport
        // reports it as unset.
        this.transport = transport == null ? null : CollectionUtils.toImmutablePair(transport);
        this.templateDataTimeout = templateDataTimeout;
        // A null map becomes an empty immutable map, so removeOptionTable and toPrettyString can
        // query or iterate it without a null check.
        this.optionTables = optionTables == null ? CollectionUtils.emptyImmutableMap()
                : CollectionUtils.toImmutableMap(optionTables);
        this.exportType = exportType == null ? ExportType.NETFLOW_V9 : exportType;
    }

    public String getName() {
        return name;
    }

    // Like every setter below, rebuilds the exporter with one field swapped and leaves this
    // instance unchanged; the new name is not validated.
    public FlowExporter setName(String name) {
        return new FlowExporter(name, sourceInterface, description, destination, vrf, transport, templateDataTimeout,
                optionTables, exportType);
    }

    // Empty strings count as absent here and in the other string has methods, so toPrettyString
    // skips them.
    public boolean hasName() {
        return this.name != null && !this.name.isEmpty();
    }

    public String getSourceInterface() {
        return sourceInterface;
    }

    public FlowExporter setSourceInterface(String sourceInterface) {
        return new FlowExporter(name, sourceInterface, description, destination, vrf, transport, templateDataTimeout,
                optionTables, exportType);
    }

    public boolean hasSourceInterface() {
        return sourceInterface != null && !sourceInterface.isEmpty();
    }

    public String getDescription() {
        return description;
    }

    public FlowExporter setDescription(String description) {
        return new FlowExporter(name, sourceInterface, description, destination, vrf, transport, templateDataTimeout,
                optionTables, exportType);
    }

    public boolean hasDescription() {
        return description != null && !description.isEmpty();
    }

    public Ipv4Address getDestination() {
        return destination;
    }

    public FlowExporter setDestination(Ipv4Address destination) {
        return new FlowExporter(name, sourceInterface, description, destination, vrf, transport, templateDataTimeout,
                optionTables, exportType);
    }

    public boolean hasDestination() {
        return destination != null;
    }

    public String getVrf() {
        return vrf;
    }

    public FlowExporter setVrf(String vrf) {
        return new FlowExporter(name, sourceInterface, description, destination, vrf, transport, templateDataTimeout,
                optionTables, exportType);
    }

    public boolean hasVrf() {
        return vrf != null && !vrf.isEmpty();
    }

    /**
     * Get transport chosen when sending netflow records to destination.
     *
     * @return Pair of String/Integer: the protocol and then the port number
     */
    public ImmutablePair<String, Integer> getTransport() {
        return transport;
    }

    /**
     * Set the transport used to send netflow records to destination.
     */
    public FlowExporter setTransport(String protocol, Integer port) {
        // Both parts must be non-null before they are paired; the pair then goes to the Pair
        // overload, which checks it again before building the copy.
        ValidationUtils.checkNull(protocol);
        ValidationUtils.checkNull(port);
        return setTransport(CollectionUtils.toImmutablePair(protocol, port));
    }

    /**
     * Set the transport used to send netflow records to destination.
     */
    public FlowExporter setTransport(Pair<String, Integer> transport) {
        ValidationUtils.checkNull(transport);
        return new FlowExporter(name, sourceInterface, description, destination, vrf, transport, templateDataTimeout,
                optionTables, exportType);
    }

    public boolean hasTransport() {
        return transport != null;
    }

    public Integer getTemplateDataTimeout() {
        return templateDataTimeout;
    }

    public FlowExporter setTemplateDataTimeout(Integer templateDataTimeout) {
        // Null clears the timeout; otherwise the value must lie in 1..86400 inclusive, so 86400 is
        // kept while 0 or 86401 throws InvalidParameterException.
        if (templateDataTimeout != null &&
                (1 > templateDataTimeout || templateDataTimeout > 86400)) {
            throw new InvalidParameterException("timeout value must be between 1 and 86400 (sec)!");
        }
        return new FlowExporter(name, sourceInterface, description, destination, vrf, transport, templateDataTimeout,
                optionTables, exportType);
    }

    public boolean hasTemplateDataTimeout() {
        // Re-checks the same range because the constructors accept any value, so an out-of-range
        // timeout set through them counts as absent and is not printed.
        return templateDataTimeout != null && templateDataTimeout > 0 && templateDataTimeout <= 86400;
    }

    public FlowExporter setExportType(ExportType exportType) {
        return new FlowExporter(name, sourceInterface, description, destination, vrf, transport, templateDataTimeout,
                optionTables, exportType);
    }

    public ExportType getExportType() {
        return exportType;
    }

    public ImmutableMap<String, Integer> getOptionTables() {
        return optionTables;
    }

    public FlowExporter setOptionTables(Map<String, Integer> optionTables) {
        return new FlowExporter(name, sourceInterface, description, destination, vrf, transport, templateDataTimeout,
                optionTables, exportType);
    }

    // Rejects a null name up front; a null timeout is allowed and later prints as a bare option
    // line.
    public FlowExporter addOrReplaceOptionTable(String optionTableName, Integer optionTableTimeout) {
        if (optionTableName == null) {
            throw new InvalidParameterException("option table name cannot be null!");
        } else {
            return addOptionTable(ImmutablePair.makePair(optionTableName, optionTableTimeout));
        }
    }

    // Has three outcomes: a new name is added, an identical name and timeout returns this
    // unchanged, and a name with a different timeout is replaced. For instance with {"a"=10},
    // adding ("a",10) returns the same object while ("a",20) yields a new exporter holding
    // {"a"=20}.
    private FlowExporter addOptionTable(Pair<String, Integer> optionTable) {
        ValidationUtils.checkNull(optionTable, "option table cannot be null!");
        ValidationUtils.checkNull(optionTable.getFirst(), "option table name cannot be null!");

        ImmutableMap<String, Integer> existingOptionTables = getOptionTables();

        if (existingOptionTables == null || !existingOptionTables.containsKey(optionTable.getFirst())) {
            return new FlowExporter(name, sourceInterface, description, destination, vrf, transport, templateDataTimeout,
                    CollectionUtils.immutablePut(existingOptionTables, optionTable.getFirst(), optionTable.getSecond()),
                    exportType);
        } else if (Objects.equals(existingOptionTables.get(optionTable.getFirst()), optionTable.getSecond())) {
            return this;
        } else {
            // Drops the old entry before putting the new timeout under the same key.
            existingOptionTables = CollectionUtils.immutableRemove(existingOptionTables, optionTable.getFirst());
            return new FlowExporter(name, sourceInterface, description, destination, vrf, transport, templateDataTimeout,
                    CollectionUtils.immutablePut(existingOptionTables, optionTable.getFirst(), optionTable.getSecond()),
                    exportType);
        }
    }

    // Returns this when the name is not present, otherwise a copy without that table.
    public FlowExporter removeOptionTable(String optionTableName) {
        ImmutableMap<String, Integer> existingOptionTables = getOptionTables();

        if (!existingOptionTables.containsKey(optionTableName)) {
            return this;
        } else {
            return new FlowExporter(name, sourceInterface, description, destination, vrf, transport, templateDataTimeout,
                    CollectionUtils.immutableRemove(existingOptionTables, optionTableName), exportType);
        }
    }

    public boolean hasOptionTables() {
        return optionTables.size() > 0;
    }

    // Guards against a null or empty map before the lookup, returning false in both cases.
    public boolean hasOptionTable(String optionTableName) {
        if (optionTables != null && optionTables.size() != 0) {
            return optionTables.containsKey(optionTableName);
        } else {
            return false;
        }
    }

    // Builds configuration text from the values that are set: a header line, then each present
    // setting on its own line in a fixed order of description, destination with optional VRF,
    // source, transport, template data timeout and option tables.
    public String toPrettyString() {
        StringBuilder sb = new StringBuilder();

        // Every line ends with a newline and one space, which indents the following line by one
        // space.
        sb.append("flow exporter ").append(getName()).append("\n ");
        if (hasDescription()) {
            sb.append("description ").append(getDescription()).append("\n ");
        }
        if (hasDestination()) {
            sb.append("destination ").append(getDestination().format());
            if (hasVrf())
                sb.append(" vrf ").append(getVrf());
            sb.append("\n ");
        }
        if (hasSourceInterface()) {
            sb.append("source ").append(getSourceInterface()).append("\n ");
        }
        // Prints protocol then port; a transport of ("udp", 2055) gives the line "transport udp
        // 2055".
        if (hasTransport()) {
            sb.append("transport ").append(getTransport().getFirst()).append(' ').append(getTransport().getSecond())
                    .append("\n ");
        }
        if (hasTemplateDataTimeout()) {
            sb.append("template data timeout ").append(getTemplateDataTimeout()).append("\n ");
        }
        // Option tables are written in the map's own iteration order, with " timeout N" added only
        // when the timeout is non-null.
        for (Map.Entry<String, Integer> optionTable : getOptionTables().entrySet()) {
            String table = optionTable.getKey();
            Integer timeout = optionTable.getValue();
            sb.append("option ").append(table);
            if (timeout != null) {
                sb.append(" timeout ").append(optionTable.getValue());
            }
            sb.append("\n ");
        }

        // trim removes the newline and space left after the last line.
        return sb.toString().trim();
    }

    @Override
    public String toString() {
        return "FlowExporter[" +
                "name=" + name +
                ", sourceInterface=" + sourceInterface +
                ", description=" + description +
                ", destination=" + destination +
                ", vrf=" + vrf +
                ", transport=" + transport +
                ", templateDataTimeout=" + templateDataTimeout +
                ", optionTables=" + optionTables +
                ", exportType=" + exportType +
                ']';
    }

    // Treats null and FnfTemplate.DEFAULT_FNF_TEMPLATE_DATA_TIMEOUT as the same setting in either
    // direction: a timeout of null matches one holding the default, while two different non-null
    // values never match.
    private boolean templateDataTimeoutEquals(Integer otherTemplateDataTimeout) {
        return Objects.equals(templateDataTimeout, otherTemplateDataTimeout) ||
                (Objects.equals(otherTemplateDataTimeout, null) &&
                        Objects.equals(templateDataTimeout, FnfTemplate.DEFAULT_FNF_TEMPLATE_DATA_TIMEOUT)) ||
                (Objects.equals(otherTemplateDataTimeout, FnfTemplate.DEFAULT_FNF_TEMPLATE_DATA_TIMEOUT) &&
                        Objects.equals(templateDataTimeout, null));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FlowExporter)) return false;
        FlowExporter fe = (FlowExporter) o;
        // Compares every field, using templateDataTimeoutEquals for the timeout so an unset
        // timeout matches the explicit default.
        return Objects.equals(name, fe.name) &&
                Objects.equals(sourceInterface, fe.sourceInterface) &&
                Objects.equals(description, fe.description) &&
                Objects.equals(destination, fe.destination) &&
                Objects.equals(vrf, fe.vrf) &&
                Objects.equals(transport, fe.transport) &&
                templateDataTimeoutEquals(fe.templateDataTimeout) &&
                Objects.equals(exportType, fe.exportType) &&
                Objects.equals(optionTables, fe.optionTables);
    }

    @Override
    public int hashCode() {
        // Hashes a null timeout as the default value, so exporters that equals treats as equal
        // through the timeout rule also get equal hashes.
        return Objects.hashCode(name) ^
                Objects.hashCode(sourceInterface) ^
                Objects.hashCode(description) ^
                Objects.hashCode(destination) ^
                Objects.hashCode(vrf) ^
                Objects.hashCode(transport) ^
                Objects.hashCode(templateDataTimeout == null ? FnfTemplate.DEFAULT_FNF_TEMPLATE_DATA_TIMEOUT
                        : templateDataTimeout) ^
                Objects.hashCode(optionTables) ^
                Objects.hashCode(exportType);
    }
}
