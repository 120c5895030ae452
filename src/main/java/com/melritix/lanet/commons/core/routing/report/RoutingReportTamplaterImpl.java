/*
 * Fills the templater's rows from a fetched RoutingHistoricalDto, choosing the row shape by report
 * type. Neighbor reports give one three-column row per neighbor of each device. Event reports
 * gather every device's EIGRP, OSPF and IS-IS events and give one five-column row per event.
 * getHeaders and getServerHeaders return the column names for the same split.
 */
package com.melritix.lanet.commons.core.routing.report;

import com.melritix.lanet.commons.remote.dto.qos.QosChartDto;
import com.melritix.lanet.commons.remote.dto.qos.QosChartType;
import com.melritix.lanet.commons.remote.dto.routing.HistoricalRoutingEventDto;
import com.melritix.lanet.commons.remote.dto.routing.RoutingNeighborDto;
import com.melritix.lanet.commons.remote.dto.routing.historical.RoutingHistoricalDeviceNeighborsDto;
import com.melritix.lanet.commons.remote.dto.routing.historical.RoutingHistoricalDto;
import com.melritix.lanet.commons.remote.service.RoutingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class RoutingReportTamplaterImpl extends RoutingAbstractReportTemplater {

    public RoutingReportTamplaterImpl(RoutingService rpmService, RoutingReport report) {
        super(rpmService, report);
    }

    @Override
    protected void buildArtifacts(RoutingHistoricalDto result) {
        QosChartType topChartType = null;
        Map<QosChartType, QosChartDto> topChartMap = null;

        RoutingReport report = getReport();
        // Remembered so a failed attempt can remove only the rows it added, keeping rows from
        // earlier builds.
        int rowCount = getRows().size();

        try {
            // Row columns are host device name, protocol short name and neighbor address, matching
            // the three-column headers.
            if (report.getReportType() == RoutingReportType.ADJACENCY_NEIGHBORS) {
                List<RoutingHistoricalDeviceNeighborsDto> nbrs = result.getResults();
                for (RoutingHistoricalDeviceNeighborsDto nbr : nbrs) {
                    List<RoutingNeighborDto> dtos = nbr.getNeighbors();
                    for (RoutingNeighborDto d : dtos) {
                        List<String> values = new ArrayList<>();
                        values.add(d.getHostDeviceName());
                        values.add(d.getRoutingProtocol().getShortDisplayName());
                        values.add(d.getNeighborAddress());
                        getRows().add(values);
                    }
                }
            } else {
                // Events are not sorted. Rows follow device order, then EIGRP, OSPF and IS-IS
                // within each device, then each list's own order.
                List<RoutingHistoricalDeviceNeighborsDto> nbrs = result.getResults();
                List<HistoricalRoutingEventDto> masterEventList = new ArrayList<>();
                for (RoutingHistoricalDeviceNeighborsDto nbr : nbrs) {
                    List<HistoricalRoutingEventDto> dtos = nbr.getEIGRPEvents();
                    List<HistoricalRoutingEventDto> odtos = nbr.getOSPFEvents();
                    List<HistoricalRoutingEventDto> idtos = nbr.getISISEvents();
                    masterEventList.addAll(dtos);
                    masterEventList.addAll(odtos);
                    masterEventList.addAll(idtos);
                }

                for (HistoricalRoutingEventDto d : masterEventList) {
                    List<String> values = new ArrayList<>();
                    // The date uses Date.toString(), not any of the display formatters.
                    values.add(d.getEventDate().toString());
                    values.add(d.getHostDeviceName());
                    values.add(d.getProtocol().getShortDisplayName());
                    values.add(d.getNeighborAddress());
                    // The Event column is the second element of the status-change pair, converted
                    // to text.
                    values.add(d.getStatusChangePair().getSecond().toString());
                    getRows().add(values);
                }
            }


        } catch (Exception ex) {
            // Undoes a partial run before retrying. For example, with 4 rows before the call and 3
            // added before the exception, subList(4, 7) is cleared, leaving 4. The retry repeats
            // the same logic once, and an exception there propagates out of the method.
            getRows().subList(rowCount, getRows().size()).clear();

            if (report.getReportType() == RoutingReportType.ADJACENCY_NEIGHBORS) {
                List<RoutingHistoricalDeviceNeighborsDto> nbrs = result.getResults();
                for (RoutingHistoricalDeviceNeighborsDto nbr : nbrs) {
                    List<RoutingNeighborDto> dtos = nbr.getNeighbors();
                    for (RoutingNeighborDto d : dtos) {
                        List<String> values = new ArrayList<>();
                        values.add(d.getHostDeviceName());
                        values.add(d.getRoutingProtocol().getShortDisplayName());
                        values.add(d.getNeighborAddress());
                        getRows().add(values);
                    }
                }
            } else {
                List<RoutingHistoricalDeviceNeighborsDto> nbrs = result.getResults();
                List<HistoricalRoutingEventDto> masterEventList = new ArrayList<>();
                for (RoutingHistoricalDeviceNeighborsDto nbr : nbrs) {
                    List<HistoricalRoutingEventDto> dtos = nbr.getEIGRPEvents();
                    List<HistoricalRoutingEventDto> odtos = nbr.getOSPFEvents();
                    List<HistoricalRoutingEventDto> idtos = nbr.getISISEvents();
                    masterEventList.addAll(dtos);
                    masterEventList.addAll(odtos);
                    masterEventList.addAll(idtos);
                }

                for (HistoricalRoutingEventDto d : masterEventList) {
                    List<String> values = new ArrayList<>();
                    values.add(d.getEventDate().toString());
                    values.add(d.getHostDeviceName());
                    values.add(d.getProtocol().getShortDisplayName());
                    values.add(d.getNeighborAddress());
                    values.add(d.getStatusChangePair().getSecond().toString());
                    getRows().add(values);
                }
            }
        }

    }

    @Override
    public List<String> getHeaders() {
        RoutingReport report = getReport();
        if (report.getReportType() == RoutingReportType.ADJACENCY_CHANGES) {
            String[] headers = {"Time", "Device", "Protocol", "Neighbor", "Event"};
            return Arrays.asList(headers);
        } else {
            String[] headers = {"Device", "Protocol", "Neighbor"};
            return Arrays.asList(headers);
        }

    }

    @Override
    public List<String> getServerHeaders() {
        RoutingReport report = getReport();
        if (report.getReportType() == RoutingReportType.ADJACENCY_CHANGES) {
            String[] headers = {"Time", "Device", "Protocol", "Neighbor", "Event"};
            return Arrays.asList(headers);
        } else {
            String[] headers = {"Device", "Protocol", "Neighbor"};
            return Arrays.asList(headers);
        }
    }

}
