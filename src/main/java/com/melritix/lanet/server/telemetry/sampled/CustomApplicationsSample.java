/*
 * Reads every custom application definition from the manager, flattens each into a
 * CustomApplicationData entry, and streams the result to listeners as paginated telemetry events.
 * paginateEvent measures the whole payload with TelemetryUtils.getEventSize and, when it is over
 * 10000000, splitEvents and recursiveVerification halve the list until each piece fits or holds a
 * single application. Pages are numbered only after all splitting is done, because the total is
 * not known until then. If measuring fails, the error is logged and the events gathered so far are
 * still numbered and returned.
 */
package com.melritix.lanet.server.telemetry.sampled;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.customapp.CustomApplication;
import com.melritix.lanet.commons.core.customapp.CustomApplicationClassicDefinition;
import com.melritix.lanet.commons.core.customapp.CustomApplicationsManager;
import com.melritix.lanet.commons.core.customapp.PortMap;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PortRange;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;
import com.melritix.lanet.server.telemetry.TelemetryPaginationEvent;
import com.melritix.lanet.server.telemetry.TelemetryStreamer;
import com.melritix.lanet.server.telemetry.TelemetryUtils;
import com.melritix.lanet.server.telemetry.asyncsampled.AsyncSampled;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CustomApplicationsSample implements AsyncSampled, 
        PaginatedSample<CustomApplicationsSample.CustomApplicationsSampleData> {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Source of the application definitions; it is set once in the constructor and queried on
     * every sample.
     */
    private CustomApplicationsManager customApplicationsManager;

    public CustomApplicationsSample(CustomApplicationsManager customApplicationsManager) {
        this.customApplicationsManager = customApplicationsManager;
    }

    @Override
    public void takeSampleAsync(List<TelemetryStreamer.StreamListener> streamListeners) {
        List<CustomApplicationData> customApplications = getCustomApplications();
        CustomApplicationsSampleData customAppSampleData = new CustomApplicationsSampleData();
        customAppSampleData.setCustomApplications(customApplications);
        // The list is paginated once and the same event objects are handed to every listener.
        List<TelemetryPaginationEvent<CustomApplicationsSampleData>> paginatedEvents = paginateEvent(customAppSampleData);
        // Listeners are the outer loop, so each listener receives all pages in page order before
        // the next listener gets any.
        streamListeners.forEach(listener -> paginatedEvents.forEach(event -> {
            listener.addEvent(event);
        }));
    }

    /**
     * Wraps a list in a fresh data object under the event name "customApplicationsSampled". Both
     * the whole list and every split piece go through here, so all pages share that name and the
     * version field.
     */
    private TelemetryPaginationEvent<CustomApplicationsSampleData> createTelemetryEvent(List<CustomApplicationData> customApplications) {
        CustomApplicationsSampleData data = new CustomApplicationsSampleData();
        data.setCustomApplications(customApplications);
        return new TelemetryPaginationEvent<CustomApplicationsSampleData>("customApplicationsSampled", data);
    }

    @Override
    public List<TelemetryPaginationEvent<CustomApplicationsSampleData>> paginateEvent(CustomApplicationsSampleData customAppSample) {
        List<TelemetryPaginationEvent<CustomApplicationsSampleData>> paginatedEvents = new ArrayList<>();
        List<CustomApplicationData> customApplications = customAppSample.getCustomApplications();
        try {
            TelemetryPaginationEvent<CustomApplicationsSampleData> telemetryEvent = createTelemetryEvent(customApplications);

            // If the whole list fits under the limit it becomes the only page; otherwise the first
            // split is forced without checking the list length.
            if (TelemetryUtils.getEventSize(telemetryEvent) > 10000000) {
                splitEvents(paginatedEvents, customApplications);
            } else {
                 paginatedEvents.add(telemetryEvent);
            } 
        } catch (UnsupportedEncodingException | JsonProcessingException e) {
            LOGGER.error("Unable to properly split large telemetry object into smaller ones", e);
        }
        // Numbering runs after splitting so each page gets a 1-based index and the final count.
        // For example, three pages become 1/3, 2/3 and 3/3.
        int pageNumber = 1;
        int totalNumberOfPages = paginatedEvents.size();
        for (TelemetryPaginationEvent<CustomApplicationsSampleData> event : paginatedEvents) {
            event.setPageNumber(pageNumber++);
            event.setTotalNumberOfPages(totalNumberOfPages);
        }
        return paginatedEvents;
    }

    // Halves the data and checks each half, splitting further while an event is still too large
    private void splitEvents(List<TelemetryPaginationEvent<CustomApplicationsSampleData>> paginatedEvents, 
                            List<CustomApplicationData> data) throws UnsupportedEncodingException, JsonProcessingException {
        // Integer division puts the smaller half first when the size is odd: 5 applications split
        // into 2 and 3. Each half is copied into its own ArrayList rather than kept as a subList
        // view of the parent.
        int numData = data.size();
        List<CustomApplicationData> firstHalf = new ArrayList<>(data.subList(0, numData/2));
        List<CustomApplicationData> secondHalf = new ArrayList<>(data.subList(numData/2, numData));
        // The first half is fully resolved before the second, so pages keep the original
        // application order.
        recursiveVerification(paginatedEvents, firstHalf);
        recursiveVerification(paginatedEvents, secondHalf);
    }

    private void recursiveVerification(List<TelemetryPaginationEvent<CustomApplicationsSampleData>> paginatedEvents, List<CustomApplicationData> data)
                                    throws UnsupportedEncodingException, JsonProcessingException {
        TelemetryPaginationEvent<CustomApplicationsSampleData> event = createTelemetryEvent(data);
        // The size guard ends the recursion. A single application that is still over the limit is
        // emitted as its own oversized page rather than being split again.
        if (TelemetryUtils.getEventSize(event) > 10000000 && data.size() > 1) {
            splitEvents(paginatedEvents, data);
        } else {
            paginatedEvents.add(event);
        }

    }

    /**
     * Entries keep the order in which the manager returns the applications.
     */
    private List<CustomApplicationData> getCustomApplications() {
        return customApplicationsManager.getCustomApplications().stream()
                                        .map(this::parseCustomApplication)
                                        .collect(Collectors.toList());
    }

    private CustomApplicationData parseCustomApplication(CustomApplication customApp) {
        ValidationUtils.checkNull(customApp);
        CustomApplicationData customApplicationData = new CustomApplicationData();
        customApplicationData.setApplicationName(customApp.getName());
        customApplicationData.setDescription(customApp.getDescription());

        // A URL definition fills only urls. A classic definition fills the IP ranges and, when
        // present, port ranges and protocols. Fields that are not filled stay null.
        if (customApp.isUrlDefinition()) {
            customApplicationData.setUrls(customApp.getUrlDefinition().getUrls());
        } else {
            CustomApplicationClassicDefinition classicDefinition = customApp.getClassicDefinition();
            PortMap portMap = classicDefinition.getPortMap();
            // Starts as an empty list, so a classic definition with no address ranges reports an
            // empty list rather than null.
            List<String> ipRanges = new ArrayList<>();
            if (classicDefinition.getIpAddressRanges() != null) {
                ipRanges = classicDefinition.getIpAddressRanges().stream().map(IpAddressRange::toString).collect(Collectors.toList());
            }

            // With no port map, portRanges and protocols stay null while ipRanges is still set.
            if (portMap != null) {
                List<String> portRanges = portMap.getPortRanges().stream().map(PortRange::format).collect(Collectors.toList());
                customApplicationData.setPortRanges(portRanges);
                // Collecting into a set collapses duplicate protocol display names into one entry.
                customApplicationData.setProtocols(portMap.getL4Protocols().stream().map(StandardIpProtocol::getDisplayName).collect(Collectors.toSet()));
            }
            customApplicationData.setIpRanges(ipRanges);
        }
        return customApplicationData;
    }

    /**
     * One serialized entry per custom application, filled only by parseCustomApplication.
     */
    protected class CustomApplicationData {
        private String applicationName;
        private String description;
        private List<String> portRanges;
        private Set<String> protocols;
        private List<String> ipRanges;
        private Set<Long> nbarIds;
        private Set<String> urls;

        public String getApplicationName() {
            return applicationName;
        }

        public void setApplicationName(String applicationName) {
            this.applicationName = applicationName;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public List<String> getPortRanges() {
            return portRanges;
        }

        public void setPortRanges(List<String> portRanges) {
            this.portRanges = portRanges;
        }


        public Set<String> getProtocols() {
            return protocols;
        }

        public void setProtocols(Set<String> protocols) {
            this.protocols = protocols;
        }

        public List<String> getIpRanges() {
            return ipRanges;
        }

        public void setIpRanges(List<String> ipRanges) {
            this.ipRanges = ipRanges;
        }

        public Set<Long> getNbarIds() {
            return nbarIds;
        }

        public void setNbarIds(Set<Long> nbarIds) {
            this.nbarIds = nbarIds;
        }

        public Set<String> getUrls() {
            return urls;
        }

        public void setUrls(Set<String> urls) {
            this.urls = urls;
        }
    }

    /**
     * Payload of each page: the constant version plus the slice of applications that page carries.
     */
    protected class CustomApplicationsSampleData {
        private final String version = "4";
        private List<CustomApplicationData> customApplications;

        public String getVersion() {
            return version;
        }

        public List<CustomApplicationData> getCustomApplications() {
            return customApplications;
        }

        public void setCustomApplications(List<CustomApplicationData> customApplications) {
            this.customApplications = customApplications;
        }
    }
}
