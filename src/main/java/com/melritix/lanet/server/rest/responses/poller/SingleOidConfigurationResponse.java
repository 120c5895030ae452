/*
 * Flattens a SingleOidConfiguration into a JSON response body. The constructor reads each value
 * once and turns the id, the OID and the enums into strings. It also builds an association
 * sub-object through createResponse. Every property is annotated so it is written even when null.
 * A specific-devices association becomes a list of serial strings, and any other association
 * becomes an AllDevicesOidAssociationResponse.
 */
package com.melritix.lanet.server.rest.responses.poller;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.server.poller.poller.custom.OidAssociation;
import com.melritix.lanet.server.poller.poller.custom.OidAssociationType;
import com.melritix.lanet.server.poller.poller.custom.SingleOidConfiguration;
import com.melritix.lanet.server.poller.poller.custom.SpecificDevicesOidAssociation;
import com.melritix.lanet.server.rest.responses.MetadataWrappedResponse;

import java.util.stream.Collectors;

public class SingleOidConfigurationResponse extends MetadataWrappedResponse {

    /**
     * Each field carries JsonInclude ALWAYS and an explicit JsonProperty, so null values still
     * appear under these exact keys.
     */
    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(value = "id")
    private String id;

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(value = "name")
    private String name;

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(value = "oidValue")
    private String oidValue;

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(value = "units")
    private String units;

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(value = "processingType")
    private String processingType;

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(value = "conversionType")
    private String conversionType;

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(value = "conversionFactor")
    private Integer conversionFactor;

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(value = "associationType")
    private OidAssociationType associationType;

    /**
     * Declared as the base type; the concrete subtype is chosen by createResponse.
     */
    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(value = "association")
    private OidAssociationResponse association;


    public SingleOidConfigurationResponse(SingleOidConfiguration configuration) {
        // Only configuration itself is checked. The nested getters are dereferenced directly, so a
        // null id, value, processing type, conversion properties, conversion type or association
        // throws NullPointerException here.
        ValidationUtils.checkNull(configuration);

        id = configuration.getId().toString();
        name = configuration.getName();
        oidValue = configuration.getValue().format();
        units = configuration.getUnits();
        // Enum values are stored by name() as plain strings. associationType, by contrast, keeps
        // the enum itself.
        processingType = configuration.getProcessingType().name();
        conversionType = configuration.getConversionProperties().getType().name();
        conversionFactor = configuration.getConversionProperties().getValue();
        associationType = configuration.getOidAssociation().getType();
        association = createResponse(configuration.getOidAssociation());
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getOidValue() {
        return oidValue;
    }

    public String getUnits() {
        return units;
    }

    public String getProcessingType() {
        return processingType;
    }

    public String getConversionType() {
        return conversionType;
    }

    public Integer getConversionFactor() {
        return conversionFactor;
    }

    public OidAssociationType getAssociationType() {
        return associationType;
    }

    public OidAssociationResponse getAssociation() {
        return association;
    }


    @JsonIgnore
    private static OidAssociationResponse createResponse(OidAssociation oidAssociation) {
        // Calling equals on the constant avoids a NullPointerException when getType() returns
        // null. A null association, or any type other than SPECIFIC_DEVICES, falls through to the
        // all-devices response. The cast relies on SPECIFIC_DEVICES associations being
        // SpecificDevicesOidAssociation instances. For example, devices A and B yield the serial
        // strings of A then B, in stream order.
        if ((oidAssociation != null) && OidAssociationType.SPECIFIC_DEVICES.equals(oidAssociation.getType())) {
            return new SpecificDevicesOidAssociationResponse(((SpecificDevicesOidAssociation) oidAssociation).getDeviceSerials()
                                                                                                             .stream()
                                                                                                             .map(DeviceSerial::getSerialString)
                                                                                                             .collect(Collectors.toList()));
        }
        return new AllDevicesOidAssociationResponse();
    }
}
