/*
 * Turns an AlertQuery into MongoDB filter documents and into an in-memory predicate over
 * AlertDocument. generateQueryFilter handles the time, device, interface, severity and status
 * criteria. generateAlertTypesFilter handles types and categories for the database, and
 * generateAlertDocumentFilter does the same for documents already loaded. Categories are mapped to
 * types through the AlertDefinitionManager given at construction. Each method returns null rather
 * than an empty filter when the query sets none of its criteria.
 */
package com.melritix.lanet.server.core.alerts2;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntity;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertCategory;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.persistence.database.AlertDocument;
import com.mongodb.client.model.Filters;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.bson.conversions.Bson;

public class AlertQueryConversion {
    private static final String LATEST_EVENT = "latestEvent";
    private static final String PAYLOAD = "payload";
    private static final String CREATED_TIME = "createdTime";
    private static final String USER_STATUS = "userStatus";
    private static final String SEVERITY = "severity";
    private static final String TYPE = "type";

    /**
     * The dotted paths reach into the embedded latestEvent document, e.g.
     * latestEvent.payload.deviceSerial. createdTime, userStatus and type are matched at the top
     * level of the document.
     */
    private static final String SEVERITY_FIELD = String.join(".", LATEST_EVENT, SEVERITY);
    private static final String DEVICE_SERIAL_FIELD =
            String.join(".", LATEST_EVENT, PAYLOAD, "deviceSerial");
    private static final String INTERFACE_NAME_FIELD =
            String.join(".", LATEST_EVENT, PAYLOAD, "interfaceName");

    private final AlertDefinitionManager alertDefinitionManager;

    public AlertQueryConversion(AlertDefinitionManager alertDefinitionManager) {
        ValidationUtils.checkAllNull(alertDefinitionManager);
        this.alertDefinitionManager = alertDefinitionManager;
    }

    public Bson generateAlertTypesFilter(AlertQuery alertQuery) {
        ValidationUtils.checkNull(alertQuery);
        List<Bson> alertTypesFilter = new ArrayList<>();
        Set<AlertIdentifierType> alertIdentifierTypes = alertQuery.getTypes();
        Set<AlertCategory> alertCategories = alertQuery.getCategories();

        // Each explicit type adds one equality clause on the type field, matched by the enum name.
        if (alertIdentifierTypes != null && !alertIdentifierTypes.isEmpty()) {
            for (AlertIdentifierType alertIdentifierType : alertIdentifierTypes) {
                alertTypesFilter.add(Filters.eq(TYPE, alertIdentifierType.name()));
            }
        }
        // Categories are expanded by scanning every AlertIdentifierType and asking the manager for
        // its category, and each type whose category was requested adds a clause. E.g. types {A}
        // and categories {C}, where only B maps to C, give or(type=A, type=B). A type that is both
        // listed and in a requested category adds a duplicate clause, which does no harm inside
        // the or.
        if (alertCategories != null && !alertCategories.isEmpty()) {
            for (AlertIdentifierType alertIdentifierType : AlertIdentifierType.values()) {
                AlertCategory alertCategory =
                        alertDefinitionManager.getAlertCategory(alertIdentifierType);
                if (alertCategories.contains(alertCategory)) {
                    alertTypesFilter.add(Filters.eq(TYPE, alertIdentifierType.name()));
                }
            }
        }

        // Returns null, not an empty or, when no clause was produced.
        if (alertTypesFilter.isEmpty()) {
            return null;
        } else {
            return Filters.or(alertTypesFilter);
        }
    }

    public Bson generateQueryFilter(AlertQuery alertQuery) {
        ValidationUtils.checkNull(alertQuery);
        List<Bson> queryFilters = new ArrayList<>();
        // filters on device serials and on (interfaceName, deviceSerial) pairs
        List<Bson> deviceInterfaceFilter = new ArrayList<>();

        final Instant startTime = alertQuery.getStartTime();
        final Instant endTime = alertQuery.getEndTime();
        Set<DeviceSerial> deviceSerials = alertQuery.getDeviceSerials();
        Set<FlexFilterEntity> interfaceEntities = alertQuery.getInterfaceEntities();
        DefaultAlertLabel severity = alertQuery.getSeverity();
        AlertUserStatus userStatus = alertQuery.getUserStatus();
        AlertUserStatus notUserStatus = alertQuery.getNotUserStatus();

        // Both bounds are exclusive, so an alert created exactly at startTime or endTime is not
        // matched.
        if (startTime != null) {
            queryFilters.add(Filters.gt(CREATED_TIME, startTime));
        }
        if (endTime != null) {
            queryFilters.add(Filters.lt(CREATED_TIME, endTime));
        }
        // Serials and interface pairs go into one list that is ORed together. An alert therefore
        // matches if its serial is listed or if it matches any interface pair.
        if (deviceSerials != null && !deviceSerials.isEmpty()) {
            deviceInterfaceFilter.add(Filters.in(DEVICE_SERIAL_FIELD,
                                                 extractSerialStringSet(deviceSerials)));
        }
        if (interfaceEntities != null && !interfaceEntities.isEmpty()) {
            for (FlexFilterEntity entity : interfaceEntities) {
                List<Bson> interfaceFilter = new ArrayList<>();
                interfaceFilter.add(Filters.eq(INTERFACE_NAME_FIELD, entity.getInterfaceName()));
                DeviceSerial deviceSerial = entity.getDeviceSerial();
                // An entity without a serial matches that interface name on any device.
                if (deviceSerial != null) {
                    interfaceFilter.add(Filters.eq(DEVICE_SERIAL_FIELD,
                                                   deviceSerial.getSerialString()));
                }
                deviceInterfaceFilter.add(Filters.and(interfaceFilter));
            }
        }
        // E.g. serials {S1} plus the entity (eth0, S2) give or(deviceSerial in [S1],
        // and(interfaceName=eth0, deviceSerial=S2)).
        if (deviceInterfaceFilter.size() > 0) {
            queryFilters.add(Filters.or(deviceInterfaceFilter));
        }

        if (severity != null) {
            // Compares against the string form of the enum value, so stored severities must use
            // the same toString form.
            queryFilters.add(Filters.eq(SEVERITY_FIELD, severity.toString()));
        }
        if (userStatus != null) {
            queryFilters.add(Filters.eq(USER_STATUS,
                                        userStatus.toString()));
        }
        // Uses MongoDB ne, which matches documents with a different status and also documents that
        // have no userStatus field.
        if (notUserStatus != null) {
            queryFilters.add(Filters.ne(USER_STATUS,
                                        notUserStatus.toString()));
        }

        // All the collected clauses are ANDed, and null again means the query set no criteria.
        if (queryFilters.isEmpty()) {
            return null;
        } else {
            return Filters.and(queryFilters);
        }
    }

    /**
     * Works in memory like generateAlertTypesFilter: a document passes when its type is listed or
     * when its type's category was requested. Returns null when both sets are null or empty.
     */
    public Predicate<AlertDocument> generateAlertDocumentFilter(AlertQuery alertQuery) {
        ValidationUtils.checkNull(alertQuery);

        Set<AlertCategory> categories = alertQuery.getCategories();
        Set<AlertIdentifierType> types = alertQuery.getTypes();
        Predicate<AlertDocument> alertDocumentPredicate = null;

        if (categories != null && !categories.isEmpty()) {
            alertDocumentPredicate = generateCategoryFilter(categories);
        }
        if (types != null && !types.isEmpty()) {
            if (alertDocumentPredicate != null) {
                alertDocumentPredicate = alertDocumentPredicate.or(generateTypeFilter(types));
            } else {
                alertDocumentPredicate = generateTypeFilter(types);
            }
        }

        return alertDocumentPredicate;
    }

    private Predicate<AlertDocument> generateCategoryFilter(Set<AlertCategory> categories) {
        ValidationUtils.checkNull(categories);
        // The category is looked up on every test, so the result follows the manager's mapping at
        // the time of the test.
        return document -> {
            AlertCategory alertCategory =
                    alertDefinitionManager.getAlertCategory(document.getType());
            return categories.contains(alertCategory);
        };
    }

    private Predicate<AlertDocument> generateTypeFilter(Set<AlertIdentifierType> types) {
        ValidationUtils.checkNull(types);
        return document -> types.contains(document.getType());
    }

    /**
     * Collecting to a set drops duplicate serial strings. The null or empty guard returns an empty
     * set, even though the only caller already skips empty input.
     */
    private static Set<String> extractSerialStringSet(Collection<DeviceSerial> deviceSerials) {
        if (deviceSerials == null || deviceSerials.isEmpty()) {
            return Collections.emptySet();
        }
        return deviceSerials.stream()
                .map(DeviceSerial::getSerialString)
                .collect(Collectors.toSet());
    }

}
