/*
 * Defines a field extractor that reads a single info element straight from a data record, keeping
 * one element for IPFIX flows and one for NetFlow v9 flows. It declares no dependencies and adds
 * no required services. Its create method wraps both elements in a DataRecordInfoElementExtractor.
 * Equality compares only the two elements.
 */
package com.melritix.lanet.common.core.netflow.report.field;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.service.ServiceMap;
import com.melritix.commons.service.Sid;
import com.melritix.lanet.common.core.netflow.report.field.dep.Dep;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordInfoElementExtractor;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * A field extractor definition which used to extract {@link InfoElement}s from {@link DataRecord}s.
 *
 * @param <T> the field extractor's object type
 */
public final class InfoElementFieldExtractorDefinition<T> extends FieldExtractorDefinition<DataRecord, T> {

    /**
     * Either element may be null, since nothing in this class rejects null, and
     * getRequiredInfoElementTree maps a null element to Dep.unsatisfiable().
     */
    private final InfoElement<T> ipfixInfoElement;
    private final InfoElement<T> netflowInfoElement;

    /**
     * Creates a new info element field extractor definition.
     *
     * @param infoElement the info element to extract
     */
    public InfoElementFieldExtractorDefinition(InfoElement<T> infoElement) {
        // Looks up the counterpart of the given element for IPFIX and then for NetFlow v9,
        // matching the parameter order of the two-argument constructor.
        this(SnmpInfoElements.getInfoElementOrNull(FlowVersion.IPFIX, infoElement),
             SnmpInfoElements.getInfoElementOrNull(FlowVersion.NETFLOW_V9, infoElement));
    }

    /**
     * Creates a new info element field extractor definition.
     *
     * @param ipfixInfoElement the info element to extract for IPFIX flows
     * @param netflowInfoElement the info element to extract for Netflow flows
     */
    public InfoElementFieldExtractorDefinition(InfoElement<T> ipfixInfoElement, InfoElement<T> netflowInfoElement) {
        this.ipfixInfoElement = ipfixInfoElement;
        this.netflowInfoElement = netflowInfoElement;
    }

    @Override
    public Dep<InfoElementId> getRequiredInfoElementTree(boolean ipfix) {
        // A false flag selects the NetFlow v9 element.
        final InfoElement<T> infoElement = ipfix ? ipfixInfoElement : netflowInfoElement;
        return (infoElement != null) ? Dep.simple(infoElement.getId()) : Dep.unsatisfiable();
    }

    @Override
    public List<FieldDefId<?, ?>> getDependencies(FieldExtractorScope scope) {
        return CollectionUtils.emptyImmutableList();
    }

    /**
     * Adds nothing, because reading an element from a record needs no service from the ServiceMap.
     */
    @Override
    protected void getDirectRequiredServices(Set<Sid<?>> services) {
    }

    @Override
    public Extractor<DataRecord, T> create(ServiceMap serviceMap, FieldExtractorMap fieldExtractorMap, FieldExtractorScope scope) throws NoSuchObjectException {
        // The service map, field extractor map and scope are unused, and the extractor receives
        // both elements, nulls included.
        return new DataRecordInfoElementExtractor<>(ipfixInfoElement, netflowInfoElement);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Equal definitions merge in FieldExtractorResolver.add: two instances built from the same
        // pair of elements become one key with a request count of 2.
        if (!(o instanceof InfoElementFieldExtractorDefinition)) {
            return false;
        }
        final InfoElementFieldExtractorDefinition<?> iefed = (InfoElementFieldExtractorDefinition<?>) o;
        return Objects.equals(ipfixInfoElement, iefed.ipfixInfoElement)
            && Objects.equals(netflowInfoElement, iefed.netflowInfoElement);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ipfixInfoElement, netflowInfoElement);
    }

    @Override
    public String toString() {
        return "InfoElementFieldExtractorDefinition[ipfixInfoElement=" + ipfixInfoElement + ",netflowInfoElement=" + netflowInfoElement + "]";
    }
}
