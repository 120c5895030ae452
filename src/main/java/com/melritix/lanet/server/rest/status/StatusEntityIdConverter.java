/*
 * Converts status entity ids between the domain StatusEntityId types and the REST
 * StatusEntityIdPojo form, for the Site, Device and Interface entity types.
 * StatusEntityTypeStringer maps each StatusEntityType to a name and back, ignoring case on the way
 * back. StatusEntityIdPojoConverter keeps one function per type in each direction. fromPojo
 * resolves the pojo's type string through the shared stringer and then unpacks the id; toPojo
 * wraps an id and stamps the stringer's name as the type.
 */
package com.melritix.lanet.server.rest.status;

import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.status.StatusEntityType;
import com.melritix.lanet.common.core.status.entities.DeviceStatusEntityId;
import com.melritix.lanet.common.core.status.entities.InterfaceStatusEntityId;
import com.melritix.lanet.common.core.status.entities.SiteStatusEntityId;
import com.melritix.lanet.common.core.status.entities.StatusEntityId;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class StatusEntityIdConverter {
    /**
     * Shared instance; the pojo converter's functions call it at conversion time to write type
     * names.
     */
    public static final StatusEntityTypeStringer STATUS_ENTITY_TYPE_STRINGER = new StatusEntityTypeStringer();
    public static final StatusEntityIdPojoConverter STATUS_ENTITY_ID_POJO_CONVERTER = new StatusEntityIdPojoConverter();

    public static final String SITE = "Site";
    public static final String DEVICE = "Device";
    public static final String INTERFACE = "Interface";
    /**
     * Comma-separated list of the three names, used by the REST model as the documented allowed
     * values of its type field.
     */
    public static final String ALLOWABLE_ENTITIES = SITE + "," + DEVICE + "," + INTERFACE;

    public static class StatusEntityIdPojoConverter {
        /**
         * Pojo-to-domain functions; each casts the pojo's id to the pojo class matching its key,
         * so an id object of another class raises ClassCastException rather than
         * ConversionException.
         */
        private final Map<StatusEntityType<?>, Function<StatusEntityIdPojo, StatusEntityId<?>>> typeToId = new HashMap<>(3);
        /**
         * Domain-to-pojo functions, filled only through safeRegisterIdToPojo so each can be
         * written against its specific id class.
         */
        private final Map<StatusEntityType<?>, Function<StatusEntityId<?>, StatusEntityIdPojo>> typeToPojo = new HashMap<>(3);

        public StatusEntityIdPojoConverter() {
            typeToId.put(StatusEntityType.SITE, pojo -> new SiteStatusEntityId(((SiteStatusEntityIdPojo) pojo.getId()).getSiteId()));
            typeToId.put(StatusEntityType.DEVICE, (pojo) -> new DeviceStatusEntityId(new DeviceSerial(((DeviceStatusEntityIdPojo) pojo.getId()).getDeviceSerial())));
            // An interface id needs two values from the same id pojo: the device serial, wrapped
            // in DeviceSerial, and the interface name.
            typeToId.put(StatusEntityType.INTERFACE, pojo -> new InterfaceStatusEntityId(new DeviceSerial(((InterfaceStatusEntityIdPojo) pojo.getId()).getDeviceSerial()), ((InterfaceStatusEntityIdPojo) pojo.getId()).getInterfaceName()));

            // Each produced pojo carries the stringer's capitalised name, such as Site, which is
            // also the Jackson subtype name for its id class.
            safeRegisterIdToPojo(StatusEntityType.SITE, entityId -> new StatusEntityIdPojo(STATUS_ENTITY_TYPE_STRINGER.toString(StatusEntityType.SITE), new SiteStatusEntityIdPojo(entityId.getIdentifier())));
            safeRegisterIdToPojo(StatusEntityType.DEVICE, entityId -> new StatusEntityIdPojo(STATUS_ENTITY_TYPE_STRINGER.toString(StatusEntityType.DEVICE), new DeviceStatusEntityIdPojo(entityId.getIdentifier())));
            safeRegisterIdToPojo(StatusEntityType.INTERFACE, entityId -> new StatusEntityIdPojo(STATUS_ENTITY_TYPE_STRINGER.toString(StatusEntityType.INTERFACE), new InterfaceStatusEntityIdPojo(entityId.getIdentifier().getFirst(), entityId.getIdentifier().getSecond())));
        }

        public StatusEntityId<?> fromPojo(StatusEntityIdPojo statusEntityIdPojo) throws ConversionException {
            ValidationUtils.checkNull(statusEntityIdPojo);

            // For example "DEVICE" or "device" resolves to StatusEntityType.DEVICE, while a null
            // or unknown string makes fromString throw ConversionException before any lookup.
            final StatusEntityType<?> statusEntityType = STATUS_ENTITY_TYPE_STRINGER.fromString(statusEntityIdPojo.getType());
            final Function<StatusEntityIdPojo, StatusEntityId<?>> conversionFunction = typeToId.get(statusEntityType);

            // Guards a type that the stringer knows but this map has no function for.
            if (conversionFunction == null) {
                throw new ConversionException("Unable to convert type " + statusEntityType);
            }
            return conversionFunction.apply(statusEntityIdPojo);
        }

        /**
         * The type is passed separately, not read from the id; it selects the function, and that
         * function casts the id to that type's class, so the two must agree.
         */
        public StatusEntityIdPojo toPojo(StatusEntityType<?> statusEntityType, StatusEntityId<?> statusEntityId) throws ConversionException {
            ValidationUtils.checkNull(statusEntityType);
            ValidationUtils.checkNull(statusEntityId);

            final Function<StatusEntityId<?>, StatusEntityIdPojo> conversionFunction = typeToPojo.get(statusEntityType);

            if (conversionFunction == null) {
                throw new ConversionException("Unable to convert type " + statusEntityType);
            }
            return conversionFunction.apply(statusEntityId);
        }

        /**
         * Takes a function typed to the exact id class of its entity type and widens it to the
         * map's general function type through an unchecked cast.
         */
        private <T extends StatusEntityId<?>> void safeRegisterIdToPojo(StatusEntityType<T> type, Function<T, StatusEntityIdPojo> conversionFunction) {
            ValidationUtils.checkNull(type);
            ValidationUtils.checkNull(conversionFunction);

            // this cast is ok because the function is only looked up with the entity type it was registered for
            //noinspection unchecked,rawtypes
            typeToPojo.put(type, (Function<StatusEntityId<?>, StatusEntityIdPojo>) (Function) conversionFunction);
        }
    }

    /**
     * Helper to do the conversion between StatusEntityType and its related string representation.
     */
    public static class StatusEntityTypeStringer {
        /**
         * Initial capacity of both maps, matching the three registered types.
         */
        private final int size = 3;
        private final Map<StatusEntityType<?>, String> typeToString = new HashMap<>(size);
        private final Map<String, StatusEntityType<?>> stringToType = new HashMap<>(size);

        /**
         * The forward map is filled first because the reverse map is derived from it;
         * Collectors.toMap throws IllegalStateException if two names ever lower-case to the same
         * key.
         */
        public StatusEntityTypeStringer() {
            typeToString.put(StatusEntityType.SITE, SITE);
            typeToString.put(StatusEntityType.DEVICE, DEVICE);
            typeToString.put(StatusEntityType.INTERFACE, INTERFACE);

            // build reverse string to type map
            stringToType.putAll(typeToString.entrySet().stream().collect(
                    Collectors.toMap(entry -> entry.getValue().toLowerCase(), entry -> entry.getKey()))
            );
        }

        /**
         * Converts a `StatusEntityType` to it's related string representation.
         * Returns `null` if no mapping exists for the entity type.
         */
        public String toString(StatusEntityType<?> statusEntityType) {
            ValidationUtils.checkNull(statusEntityType);

            // Gives the capitalised name, such as Site, not the lower-case key that fromString
            // looks up.
            return typeToString.get(statusEntityType);
        }

        /**
         * Convert a submitted String to its corresponding `StatusEntityType`.
         * Throws `ConversionException` if the value is `null` or no corresponding mapping exists.
         */
        public StatusEntityType<?> fromString(String stringRepresentation) throws ConversionException {
            if (stringRepresentation == null) throw new ConversionException("Missing string value");
            // stringToType keys are lower case, using toLowerCase here to enforce case-insensitive mapping
            final StatusEntityType<?> statusEntityType = stringToType.get(stringRepresentation.toLowerCase());

            if (statusEntityType == null) {
                throw new ConversionException("No valid mapping for " + stringRepresentation);
            }

            return statusEntityType;
        }
    }
}
