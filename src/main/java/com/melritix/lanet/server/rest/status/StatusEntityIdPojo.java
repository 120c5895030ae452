/*
 * REST model for a status entity id: a type name plus an id object whose concrete class Jackson
 * chooses from the sibling type property, using the Site, Device and Interface names defined in
 * StatusEntityIdConverter. StatusEntityIdConverter.fromPojo turns both fields back into a domain
 * id.
 */
package com.melritix.lanet.server.rest.status;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.melritix.commons.util.ValidationUtils;

import io.swagger.annotations.ApiModelProperty;

public class StatusEntityIdPojo {
    @ApiModelProperty(required = true, allowableValues = StatusEntityIdConverter.ALLOWABLE_ENTITIES)
    private String type;

    /**
     * The subtype names must stay in step with the converter's constants, because fromPojo casts
     * id to the class that its type name selects.
     */
    @ApiModelProperty(required = true)
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXTERNAL_PROPERTY, property = "type", visible = false)
    @JsonSubTypes({@JsonSubTypes.Type(value = SiteStatusEntityIdPojo.class, name = StatusEntityIdConverter.SITE),
                   @JsonSubTypes.Type(value = DeviceStatusEntityIdPojo.class, name = StatusEntityIdConverter.DEVICE),
                   @JsonSubTypes.Type(value = InterfaceStatusEntityIdPojo.class, name = StatusEntityIdConverter.INTERFACE)})
    private Object id;

    /**
     * The no-argument constructor lets Jackson create the object and then fill it through the
     * setters.
     */
    public StatusEntityIdPojo() {
    }

    public StatusEntityIdPojo(String type, Object id) {
        ValidationUtils.checkNull(type);
        ValidationUtils.checkNull(id);

        this.type = type;
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        ValidationUtils.checkNull(type, "A valid type must be provided.");
        this.type = type;
    }

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        ValidationUtils.checkNull(id, "A valid id must be provided.");
        this.id = id;
    }
}
