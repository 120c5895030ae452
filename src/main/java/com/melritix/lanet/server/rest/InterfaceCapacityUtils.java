/*
 * Looks up an interface's input and output capacity in Kbps from a CapacityService and turns it
 * into an INTERFACE_CAPACITY metadata entry. The entry is either returned or appended to the
 * metadata of one or more aggregation resources. Capacity is read fresh from the service on every
 * public call, with no caching. The two values travel as a pair of input and output, and either
 * value may be null.
 */
package com.melritix.lanet.server.rest;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.server.rest.reports.MetadataResponseType;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;
import com.melritix.lanet.server.rest.responses.MetaDataResponse;
import com.melritix.lanet.server.rest.responses.reporting.InterfaceCapacityMetadataResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InterfaceCapacityUtils {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Appends the interface capacity info to the response object that is passed in
     */
    public static void injectInterfaceCapacityInfo(DeviceSerial deviceSerial, String interfaceName, CapacityService capacityService,
                                                   List<AggregationResultsResource> resources) {
        // All arguments are checked at once before any lookup.
        ValidationUtils.checkAllNull(deviceSerial, interfaceName, capacityService, resources);

        final InterfaceEntityId interfaceEntityId = new InterfaceEntityId(deviceSerial, interfaceName);
        // Capacity is looked up once and the same pair is reused for every resource in the list.
        final Pair<Long, Long> inputOutputCapacity = getInputOutputCapacity(interfaceEntityId, capacityService);

        // When both capacities are null, no resource is changed at all.
        if (hasCapacityInfoAvailable(inputOutputCapacity)) {
            for (AggregationResultsResource resource : resources) {
                injectInterfaceCapacityInfo(inputOutputCapacity, resource);
            }
        }
    }

    /**
     * Appends the interface capacity info to the response object that is passed in
     */
    public static void injectInterfaceCapacityInfo(DeviceSerial deviceSerial, String interfaceName, CapacityService capacityService,
        AggregationResultsResource resource) {
        ValidationUtils.checkAllNull(deviceSerial, interfaceName, capacityService, resource);

        final InterfaceEntityId interfaceEntityId = new InterfaceEntityId(deviceSerial, interfaceName);
        final Pair<Long, Long> inputOutputCapacity = getInputOutputCapacity(interfaceEntityId, capacityService);

        if (hasCapacityInfoAvailable(inputOutputCapacity)) {
            injectInterfaceCapacityInfo(inputOutputCapacity, resource);
        }
    }

    /**
     * Appends the interface capacity info to the response object that is passed in
     */
    private static void injectInterfaceCapacityInfo(final Pair<Long, Long> inputOutputCapacity, AggregationResultsResource resource) {
        ValidationUtils.checkAllNull(inputOutputCapacity, resource);

        // Each call appends a new entry and never replaces an existing one, so calling it twice on
        // one resource leaves two capacity entries.
        List<MetaDataResponse> metadata = resource.getMetadata();

        // First copying the list because they could be immutable, then adding the interface capacity metadata
        metadata = metadata == null ? new ArrayList<>() : new ArrayList<>(metadata);
        metadata.add(createInterfaceCapacityMetadata(inputOutputCapacity));

        resource.setMetadata(metadata);
    }

    /**
     * {@code true} if there is capacity information available
     */
    private static boolean hasCapacityInfoAvailable(final Pair<Long, Long> inputOutputCapacity) {
        ValidationUtils.checkNull(inputOutputCapacity);
        // Example: input 1000 and output null counts as available; only null and null does not.
        return inputOutputCapacity.getFirst() != null || inputOutputCapacity.getSecond() != null;
    }

    public static MetaDataResponse createInterfaceCapacityMetadata(DeviceSerial deviceSerial, String interfaceName, CapacityService capacityService) {
        ValidationUtils.checkAllNull(deviceSerial, interfaceName, capacityService);

        final InterfaceEntityId interfaceEntityId = new InterfaceEntityId(deviceSerial, interfaceName);
        final Pair<Long, Long> inputOutputCapacity = getInputOutputCapacity(interfaceEntityId, capacityService);

        return createInterfaceCapacityMetadata(inputOutputCapacity);
    }

    private static MetaDataResponse createInterfaceCapacityMetadata(final Pair<Long, Long> inputOutputCapacity) {
        ValidationUtils.checkNull(inputOutputCapacity);

        // Unlike the inject methods, this path still builds an entry when nothing is known, and it
        // logs an error first.
        if (!hasCapacityInfoAvailable(inputOutputCapacity)) {
            LOGGER.error("Creating empty interface capacity metadata");
        }

        // Values are passed in input-then-output order, labelled with the unit that matches the
        // Kbps lookups below.
        final MetaDataResponse response = new MetaDataResponse(MetadataResponseType.INTERFACE_CAPACITY.getFieldName(),
            new InterfaceCapacityMetadataResponse(inputOutputCapacity.getFirst(), inputOutputCapacity.getSecond(), "Kbps"));

        return response;
    }

    public static Pair<Long, Long> getInputOutputCapacity(final InterfaceEntityId interfaceEntityId,
                                                               final CapacityService capacityService) {
        ValidationUtils.checkAllNull(interfaceEntityId, capacityService);

        // Either call may return null, and the pair keeps each null as is.
        final Long inputCapacity = capacityService.getInputCapacityInKbps(interfaceEntityId);
        final Long outputCapacity = capacityService.getOutputCapacityInKbps(interfaceEntityId);

        return new ImmutablePair<>(inputCapacity, outputCapacity);
    }
}
