/*
 * Builds the application catalogue as ApplicationResource objects from three sources: custom
 * applications from CustomApplicationsManager, the default NBAR mapping, and IANA port
 * assignments. It also translates REST requests into custom application additions, updates, moves
 * and removals. A custom application's rank is its position in the manager's ordered list. A
 * missing or out-of-range rank appends on add and keeps the current position on a full update.
 * Custom application operations and favorites run under stateLock, so reading the list size,
 * choosing a rank and changing the list happen without interleaving with other such calls on this
 * instance. Validation failures raised as IllegalArgumentException while building an application
 * are rethrown as InvalidRequestException.
 */
package com.melritix.lanet.server.core.applications;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.ex.ObjectExistsException;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.customapp.CustomApplication;
import com.melritix.lanet.commons.core.customapp.CustomApplicationClassicDefinition;
import com.melritix.lanet.commons.core.customapp.CustomApplicationsManager;
import com.melritix.lanet.commons.core.customapp.PortMap;
import com.melritix.lanet.commons.core.ip.port.Port;
import com.melritix.lanet.commons.core.ip.port.PortAssignment;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.server.core.tech.netflow.task.DefaultNbarEasyQosExporterIdMapping;
import com.melritix.lanet.server.core.tech.netflow.task.NbarEasyQosMappingRecord;
import com.melritix.lanet.server.rest.requests.CustomApplicationRequest;
import com.melritix.lanet.server.rest.resources.ApplicationResource;
import com.melritix.lanet.server.rest.responses.PortMapJsonWrapper;
import com.melritix.lanet.server.rest.responses.ResponseUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ApplicationsManagerImpl {

    private static final Logger LOGGER = LogManager.getLogger();

    private final CustomApplicationsManager customApplicationsManager;
    private final PortAssignmentsManager portAssignmentsManager;
    /**
     * Starts as an empty list and is later replaced whole by setFavoriteApplications; it is read
     * and written only under stateLock.
     */
    private List<ApplicationResource> favoriteApplications;
    /**
     * A private monitor that outside code cannot lock on; it guards custom application operations
     * and favorites.
     */
    private final Object stateLock = new Object();

    public ApplicationsManagerImpl(CustomApplicationsManager customApplicationManager, PortAssignmentsManager portAssignmentsManager) {
        ValidationUtils.checkNull(customApplicationManager);
        ValidationUtils.checkNull(portAssignmentsManager);
        this.customApplicationsManager = customApplicationManager;
        this.portAssignmentsManager = portAssignmentsManager;
        this.favoriteApplications = new ArrayList<>();
    }

    /**
     * Gets applications :
     * custom applications
     * NBAR applications (catalogue)
     * IANA applications (catalogue)
     */
    public List<ApplicationResource> getApplications() {
        // The result lists custom applications first, then NBAR, then IANA. The nested lock taken
        // by getCustomApplications is the same monitor and Java monitors are reentrant, so this
        // does not deadlock.
        synchronized (this.stateLock) {
            List<ApplicationResource> applications = new ArrayList<>();
            applications.addAll(this.getCustomApplications());
            applications.addAll(this.getNBarApplications());
            applications.addAll(this.getIanaApplications());
            return applications;
        }
    }

    /**
     * Gets the list of custom applications
     */
    public List<ApplicationResource> getCustomApplications() {
        synchronized (this.stateLock) {
            List<ApplicationResource> applications = new ArrayList<>();
            // The counter follows the manager's order, so each resource's rank is its position;
            // for example the third custom application gets rank 2.
            int index = 0;
            for (CustomApplication customApp : this.customApplicationsManager.getCustomApplications()) {
                applications.add(buildApplicationResource(index, customApp));
                index++;
            }
            return applications;
        }
    }

    public ApplicationResource getCustomApplication(UUID uuid) throws NoSuchObjectException {
        ApplicationResource resource;
        synchronized (this.stateLock) {
            // The position returned with the application becomes its rank, matching what
            // getCustomApplications reports for it.
            ImmutablePair<CustomApplication, Integer> rankedCustomApplication = this.customApplicationsManager.getCustomApplicationAndIndex(uuid);
            CustomApplication customApplication = rankedCustomApplication.getFirst();
            int rank = rankedCustomApplication.getSecond();
            resource = buildApplicationResource(rank, customApplication);
        }

        return resource;
    }

    /**
     * Add custom application.
     */
    public ApplicationResource addCustomApplication(CustomApplicationRequest request) throws InvalidRequestException, ObjectExistsException {
        ValidationUtils.checkNull(request);

        ApplicationResource resource;
        synchronized (this.stateLock) {
            try {
                Integer rank = request.getRank();
                // The request carries no id, so each added application gets a fresh random UUID.
                UUID uuid = UUID.randomUUID();
                CustomApplication customApplication = buildCustomApplicationFromRequest(uuid, request);
                // With 5 custom applications, a rank of null, -1, 5 or more appends the
                // application and reports rank 5, while a rank of 2 inserts it at index 2. The
                // size is read again after the check because rank may be null here.
                if (rank == null || (rank < 0) || (rank >= this.customApplicationsManager.getCustomApplications().size())) {
                    rank = this.customApplicationsManager.getCustomApplications().size();
                    this.customApplicationsManager.addCustomApplication(customApplication);
                } else {
                    this.customApplicationsManager.addCustomApplication(customApplication, rank);
                }

                // The resource uses the normalized rank, so callers learn where the application
                // actually landed.
                resource = buildApplicationResource(rank, customApplication);
            } catch (IllegalArgumentException e) {
                // This also catches IllegalArgumentException from the manager's add calls, not
                // only from request parsing; the detail message is appended with no separator.
                throw new InvalidRequestException("The request does not contain a valid custom application." + e.getMessage());
            }
        }

        return resource;
    }

    /**
     * Updates custom application.
     */
    public ApplicationResource updateCustomApplication(UUID uuid, CustomApplicationRequest request) throws InvalidRequestException, NoSuchObjectException {
        ValidationUtils.checkNull(uuid);
        ValidationUtils.checkNull(request);

        ApplicationResource resource;
        synchronized (this.stateLock) {
            Integer rank = request.getRank();

            CustomApplication customApplication;
            try {
                customApplication = buildCustomApplicationFromRequest(uuid, request);
            } catch (IllegalArgumentException e) {
                throw new InvalidRequestException("The request does not contain a valid custom application." + e.getMessage());
            }
            if (customApplication == null) {
                throw new InvalidRequestException("The request does not contain a valid custom application.");
            }
            // Out-of-range or missing ranks keep the application where it is; for example with 4
            // applications, a rank of 7 resolves to its current index.
            if (rank == null || (rank < 0) || (rank >= this.customApplicationsManager.getCustomApplications().size())) {
                rank = this.customApplicationsManager.getCustomApplicationIndex(uuid);
            }
            // The id comes from the path, so the rebuilt application replaces the existing entry
            // with that UUID at the chosen position.
            this.customApplicationsManager.updateCustomApplication(customApplication, rank);
            resource = buildApplicationResource(rank, customApplication);
        }

        return resource;
    }

    /**
     * Updates custom application. Only set the rank
     */
    public ApplicationResource updateCustomApplication(UUID uuid, Integer rank) throws NoSuchObjectException, InvalidRequestException {
        ValidationUtils.checkNull(uuid);
        ValidationUtils.checkNull(rank);

        ApplicationResource resource;
        synchronized (this.stateLock) {
            int size = this.customApplicationsManager.getCustomApplications().size();
            // Unlike the full update, a bad rank is rejected here instead of ignored; with 3
            // applications a rank of 3 fails with a message giving the range 0 to 2. With no
            // custom applications, every rank is rejected.
            if ((rank < 0) || (rank >= size)) {
                throw new InvalidRequestException("Invalid rank: " + rank + ". Must be between 0 and " + (size - 1) + " inclusively");
            }

            ImmutablePair<CustomApplication, Integer> existingCustomApplication = this.customApplicationsManager.getCustomApplicationAndIndex(uuid);
            CustomApplication customApplication = existingCustomApplication.getFirst();

            // equals compares the boxed values instead of their identity; a move is requested only
            // when the position actually changes.
            if (!rank.equals(existingCustomApplication.getSecond())) {
                customApplicationsManager.updateCustomApplication(uuid, rank);
            }

            // The application fetched before the move is still current, because only its position
            // changes, and it is reported with the requested rank.
            resource = buildApplicationResource(rank, customApplication);
        }

        return resource;
    }

    /**
     * Removes custom application.
     */
    public ApplicationResource removeCustomApplication(UUID uuid) throws NoSuchObjectException {
        ValidationUtils.checkNull(uuid);

        ApplicationResource resource;
        synchronized (this.stateLock) {
            // The application and its position are read before removal, because after removal the
            // lookup by UUID would no longer find them; the returned resource describes what was
            // removed.
            ImmutablePair<CustomApplication, Integer> existingCustomApplication = this.customApplicationsManager.getCustomApplicationAndIndex(uuid);

            this.customApplicationsManager.removeCustomApplication(uuid);

            resource = buildApplicationResource(existingCustomApplication.getSecond(), existingCustomApplication.getFirst());
        }

        return resource;
    }

    /**
     * Gets the list of default NBAR applications.
     */
    public List<ApplicationResource> getNBarApplications() {
        // Reads a static default mapping, not instance state, so it needs no lock. Each resource
        // has the numeric key as a decimal string for its id, and no rank.
        Map<Long, NbarEasyQosMappingRecord> mapping = DefaultNbarEasyQosExporterIdMapping.getDefaultMapping().getMapping();
        return mapping.entrySet().stream()
                .map(entry -> (new ApplicationResource.Builder())
                        .setId(Long.toString(entry.getKey()))
                        .setName(entry.getValue().getApplicationName())
                        .build())
                .collect(Collectors.toList());
    }

    /**
     * Gets the list of IANA applications
     */
    private List<ApplicationResource> getIanaApplications() {
        // Each port assignment with a non-null application string yields one resource whose id and
        // name are both that string. An application assigned to several ports therefore appears
        // once per port.
        List<ApplicationResource> applications = new ArrayList<>();
        Map<Port, PortAssignment> portAssignmentMap = this.portAssignmentsManager.getPortAssignmentMap();
        for (Port key : portAssignmentMap.keySet()) {
            PortAssignment app = portAssignmentMap.get(key);
            if (app != null) {
                String name = app.getApplicationString();
                if (name != null) {
                    applications.add((new ApplicationResource.Builder()).setId(name).setName(name).build());
                }
            }
        }
        return applications;
    }

    /*
     * Favorites
     */
    public List<ApplicationResource> getFavoriteApplications() {
        synchronized (this.stateLock) {
            // Returns a read-only view of the list current at call time; a later set replaces the
            // field and does not change views already returned.
            return Collections.unmodifiableList(this.favoriteApplications);
        }
    }

    public void setFavoriteApplications(List<ApplicationResource> favoriteApplications) {
        synchronized (this.stateLock) {
            // Collections.unmodifiableList wraps the given list as a view, so later changes the
            // caller makes to its own list stay visible here. A null argument makes it throw
            // NullPointerException.
            this.favoriteApplications = Collections.unmodifiableList(favoriteApplications);
        }
    }

    // Helpers

    private static ApplicationResource buildApplicationResource(Integer rank, CustomApplication customApplication) {

        ValidationUtils.checkNull(rank);
        ValidationUtils.checkNull(customApplication);

        ApplicationResource.Builder builder = new ApplicationResource.Builder();
        builder.setRank(rank)
                .setId(customApplication.getId().toString())
                .setName(customApplication.getName())
                .setDescription(customApplication.getDescription());

        // A URL-defined application fills only the URLs; a classic one fills the IP ranges, port
        // map and NBAR ids instead.
        if (customApplication.isUrlDefinition()) {
            builder.setUrls(customApplication.getUrlDefinition().getUrls());
        } else {
            CustomApplicationClassicDefinition classicDefinition = customApplication.getClassicDefinition();
            builder.setIpRanges(classicDefinition.getIpAddressRanges())
                    .setPortMap(classicDefinition.getPortMap())
                    .setNbarIds(classicDefinition.getNbarIds());
        }

        return builder.build();
    }

    /**
     * A non-null URL set chooses a URL-defined application and ignores the classic fields;
     * otherwise a classic definition is built. Invalid input is reported as
     * IllegalArgumentException, which both callers convert.
     */
    private static CustomApplication buildCustomApplicationFromRequest(UUID uuid, CustomApplicationRequest request)
            throws IllegalArgumentException {

        ValidationUtils.checkNull(uuid);
        ValidationUtils.checkNull(request);

        String name = request.getName();
        if ((name == null) || name.isEmpty()) {
            throw new IllegalArgumentException("Custom Application name cannot be null or empty");
        }
        // A missing description becomes an empty string, so the application never holds a null
        // description.
        String description = (request.getDescription() == null) ? "" : request.getDescription();

        Set<String> urls = request.getUrls();
        if (urls != null) {
            if (urls.isEmpty()) {
                throw new IllegalArgumentException("No URL");
            }
            Pattern pattern = Pattern.compile("^((\\*|[a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]*[a-zA-Z0-9])\\.)*([A-Za-z0-9]|[A-Za-z0-9][A-Za-z0-9\\-]*[A-Za-z0-9])$");
            for (String url : urls) {
                if (!pattern.matcher(url).matches()) {
                    throw new IllegalArgumentException("Invalid URL: " + url);
                }
            }
            return new CustomApplication(uuid, name, description, urls);
        }

        // Custom Application Classic definition

        List<IpAddressRange> ipAddressRanges = getIpAddressRangesFromStrings(request.getIpRanges());
        PortMapJsonWrapper portMap = request.getPortMap();
        PortMap portMapObject = portMap == null ? null : ResponseUtils.toPortMap(portMap);
        Set<Long> nbarIds = request.getNbarIds();
        // At least one of ranges, port map or NBAR ids must be present. Ranges are null when every
        // string failed to parse, so a request whose only content is invalid ranges is rejected.
        // Only null is checked for the port map, so an empty wrapper still counts.
        if ((((ipAddressRanges == null) || ipAddressRanges.isEmpty())
                && (portMap == null)
                && ((nbarIds == null) || nbarIds.isEmpty()))) {
            throw new IllegalArgumentException("No valid IP address range, port range, protocol, and NBAR application ID");
        }

        return new CustomApplication(uuid, name, description, ipAddressRanges, portMapObject, nbarIds);
    }

    /**
     * Unparseable entries are logged and skipped rather than failing the request. For input ["A",
     * "B"] where only "A" parses, the result holds one range. Null, empty, or all-invalid input
     * returns null, which the caller treats as "no ranges".
     */
    private static List<IpAddressRange> getIpAddressRangesFromStrings(List<String> ipRanges) {
        if ((ipRanges == null) || ipRanges.isEmpty()) {
            return null;
        }
        List<IpAddressRange> ipAddressRanges = new ArrayList<>();
        for (String ipRange : ipRanges) {
            try {
                IpAddressRange ipAddressRange = IpAddressRange.parseIpv4AddressRange(ipRange);
                ipAddressRanges.add(ipAddressRange);
            } catch (ParseException e) {
                LOGGER.warn("Skipping invalid IP address range: " + ipRange);
            }
        }
        return ipAddressRanges.isEmpty() ? null : ipAddressRanges;
    }

}
