/*
 * Benchmarks three resolver implementations against the same application list. main loads
 * definitions from an XML file and reshapes them into larger synthetic groups with randomly
 * assigned NBAR IDs. It then times lookups on growing prefixes of that list. For each resolver,
 * testPerf builds a pool of hit inputs from the definitions' ranges, port maps and NBAR IDs, plus
 * one input outside every address range. A fixed-seed random mixes the two so that about one
 * lookup in ten draws from the hit pool. Each trial prints its hit rate, total time, average
 * nanoseconds per lookup and lookups per second.
 */
package com.melritix.lanet.commons.core.customapp;

import com.google.common.collect.Range;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.ex.ParseException;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PortRange;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CustomApplicationResolversPerfTest {
    private final static Logger LOGGER = LogManager.getLogger();

    /**
     * Both constants are absolute Windows paths; main passes the parent directory and the file
     * name separately to the loader.
     */
    private final static File SYNCHRONY_FILE = new File("c:\\Users\\exampleuser\\Desktop\\custom applications\\CustomApplications - customer-a.xml");
    private final static File WYNDHAM_FILE = new File("c:\\Users\\exampleuser\\Desktop\\custom applications\\CustomApplications - customer-b.xml");

    /**
     * Drawn NBAR ID values fall in 1..100; the value below is a probability, so 0.10 means about
     * one application in ten gets an ID.
     */
    private static int NUM_UNIQUE_NBAR_ID = 100;
    private static double PERCENT_HAS_NBAR_ID = 0.10;

    public static void main(String... args) {
        try {

            // Each trial runs this many lookups, and there are four trials for each of three
            // resolvers, so every list size costs 120 million lookups.
            int iters = 10000000;

            List<CustomApplication> applications = ManageCustomApplicationsUtils.loadCustomApplications(SYNCHRONY_FILE.getParentFile(), SYNCHRONY_FILE.getName());
            // The counts below are taken after reshaping, so the printed summary describes the
            // data that is actually benchmarked.
            applications = manipulateApplications(applications);
            // URL definitions are skipped because the counts read only classic definitions;
            // nbarIdCount counts definitions that carry any ID set, not the IDs themselves.
            final int portRangeCount = applications.stream().filter(app -> !app.isUrlDefinition()).mapToInt(app -> app.getClassicDefinition().getPortMap() == null ? 0 : app.getClassicDefinition().getPortMap().getPortRanges().size()).sum();
            final int addressRangeCount = applications.stream().filter(app -> !app.isUrlDefinition()).mapToInt(app -> app.getClassicDefinition().getIpAddressRanges().size()).sum();
            final int nbarIdCount = applications.stream().filter(app -> !app.isUrlDefinition()).mapToInt(app -> app.getClassicDefinition().getNbarIds() == null ? 0 : 1).sum();
            Set<Long> nbarIds = applications.stream().filter(app -> !app.isUrlDefinition()).map(app -> app.getClassicDefinition().getNbarIds()).filter(ids -> ids != null).flatMap(Collection::stream).collect(Collectors.toSet());

            System.out.println(String.format("found %,d custom applications with %,d address ranges and %,d port ranges; %,d definitions contain %,d unique NBAR IDs", applications.size(), addressRangeCount, portRangeCount, nbarIdCount, nbarIds.size()));

            // Prefix sizes double: with 300 applications this runs 1, 2, 4 … 256, and the line
            // after it runs all 300. With exactly 256 the loop stops at 128, and the full list
            // still runs once below.
            for (int i = 1; i < applications.size(); i *= 2) {
                testPerf(i + " apps", applications.stream().limit(i).collect(Collectors.toList()), iters);
            }
            testPerf(String.valueOf(applications.size()) + " apps", applications, iters);

        } catch (Exception e) {
            // Any exception, including a failed load, is only logged, and the finally block always
            // exits with status 0.
            LOGGER.error("", e);
        } finally {
            LOGGER.info("done");
            System.exit(0);
        }
    }

    private static void testPerf(String name, List<CustomApplication> applications, int iters) {

        // Probability that one lookup draws from the hit pool rather than using the single miss
        // input.
        double hitRatio = 0.1;
        // The resolver is constructed before the inner testPerf starts its timer, so build cost is
        // not part of the measured time.
        testPerf(name + "/simple", new SimpleCustomApplicationResolver(applications), applications, iters, hitRatio);
        testPerf(name + "/optimized", new OptimizedCustomApplicationResolver(applications), applications, iters, hitRatio);
        testPerf(name + "/adaptive", new AdaptiveCustomApplicationResolver(applications), applications, iters, hitRatio);
        LOGGER.info("");
    }

    private static void testPerf(String name, CustomApplicationResolver resolver, List<CustomApplication> applications, int iters, double hitRatio) {

        int trials = 4;
        for (int trial = 0; trial < trials; trial++) {
            // The generator is re-created with the same seed every trial, so all four trials
            // replay the identical input sequence and differ only in how warmed up the code is.
            final Random random = new Random(1234234L);

            int hits = 0;
            // Both input sets are rebuilt each trial, but before startNanos is read, so they stay
            // outside the timed region.
            final List<AddressPortNbarId> hitAddressPortNbarIds = selectHitAddressPorts(applications);
            final AddressPortNbarId missAddressPortNbarId = selectMissAddressPort(applications);
            final long startNanos = System.nanoTime();
            for (int i = 0; i < iters; i++) {
                // When the hit pool is empty, every lookup uses the miss input.
                final AddressPortNbarId addressPortNbarId = random.nextDouble() < hitRatio && !hitAddressPortNbarIds.isEmpty() ? hitAddressPortNbarIds.get(random.nextInt(hitAddressPortNbarIds.size())) : missAddressPortNbarId;

                final PortMap portMap = addressPortNbarId.portMap;
                Integer port = null;
                Integer protocol = null;
                // Only the lower bound of the first port range and the first protocol returned by
                // the set iterator are used. With no port map, or an empty range list, port and
                // protocol both stay null.
                if (portMap != null && !portMap.getPortRanges().isEmpty()) {
                    port = portMap.getPortRanges().get(0).getFrom();
                    protocol = portMap.getL4Protocols().iterator().next().getValue();
                }
                final Long nbarId = addressPortNbarId.nbarId;
                // Only address, port, protocol and NBAR ID are supplied; the other arguments are
                // null or an empty string. Any non-null name counts as a hit.
                final String resolved = resolver.resolveCustomApplicationName(addressPortNbarId.address, null, port, null, protocol, nbarId, "");
                if (resolved != null) {
                    hits++;
                }
            }
            final long elapsedNanos = System.nanoTime() - startNanos;
            final long elapsedMillis = elapsedNanos / 1000000L;
            // Integer division. Example: 10,000,000 lookups in 2,500 ms gives 250 ns on average
            // and 1,000,000,000 / 250 = 4,000,000 lookups/s.
            final long averageNanos = elapsedNanos / iters;
            final long ratePerSecond = 1000000000L / averageNanos;

            // expressed as a percentage for the "%%" format below
            final double hitRate = 100.0 * (double) hits / (double) iters;
            System.out.println(String.format("%s: %.3f%% hits for %,d lookups from pool of %,d; in %,d ms; average time %,d ns; rate %,d lookups/s", name, hitRate, iters, hitAddressPortNbarIds.size(), elapsedMillis, averageNanos, ratePerSecond));
        }

    }

    /**
     * Produces one entry per pair of contiguous-range lower endpoint and NBAR ID. Applications
     * without NBAR IDs add nothing. Applications without address ranges add one null-address entry
     * per ID. Example: two ranges, each a single contiguous block, with IDs {7} yield two entries.
     */
    private static List<AddressPortNbarId> selectHitAddressPorts(List<CustomApplication> applications) {
        if (applications == null) {
            throw new IllegalArgumentException("applications is null");
        }

        final List<AddressPortNbarId> list = new ArrayList<>();
        for (CustomApplication application : applications) {
            if (application.isUrlDefinition()) {
                continue;
            }

            final CustomApplicationClassicDefinition classicDefinition = application.getClassicDefinition();
            final Set<Long> nbarIds = classicDefinition.getNbarIds();
            final PortMap portMap = classicDefinition.getPortMap();
            final List<IpAddressRange> ranges = classicDefinition.getIpAddressRanges();

            if(ranges == null) {
                if(nbarIds != null) {
                    for (Long nbarId : nbarIds) {
                        list.add(new AddressPortNbarId(null, portMap, nbarId));
                    }
                }
            } else {
                for (IpAddressRange range : ranges) {
                    // A range may split into several contiguous Guava ranges; each contributes its
                    // lower endpoint as a sample address.
                    for (Range<Ipv4Address> contiguousRange : range.asGuavaIpv4AddressRanges()) {
                        final Ipv4Address address = contiguousRange.lowerEndpoint();
                        if(nbarIds != null) {
                            for (Long nbarId : nbarIds) {
                                list.add(new AddressPortNbarId(address, portMap, nbarId));
                            }
                        }
                    }
                }
            }
        }

        return list;
    }

    /**
     * The miss input carries the port map of the first non-URL application that has one (null if
     * none), no NBAR ID, and the first address not contained in any application's ranges.
     * Candidates are built from integer values counting up from 0.
     */
    private static AddressPortNbarId selectMissAddressPort(List<CustomApplication> applications) {
        if (applications == null) {
            throw new IllegalArgumentException("applications is null");
        }

        PortMap portMap = null;
        for (CustomApplication application : applications) {
            if (application.isUrlDefinition()) {
                continue;
            }

            portMap = application.getClassicDefinition().getPortMap();
            if (portMap != null) {
                break;
            }
        }

        Ipv4Address address = null;
        int i = 0;
        // Every candidate is checked against every range of every application; this cost is paid
        // before timing starts.
        for (; ; ) {
            address = new Ipv4Address(i);
            boolean inRange = false;
            for (CustomApplication application : applications) {
                if (application.isUrlDefinition()) {
                    continue;
                }

                final List<IpAddressRange> ranges = application.getClassicDefinition().getIpAddressRanges();
                if (ranges != null) {
                    for (IpAddressRange range : ranges) {
                        if (range.contains(address)) {
                            inRange = true;
                            break;
                        }
                    }
                }

                // One containing range is enough to reject the candidate, so the scan over
                // applications stops early.
                if (inRange) {
                    break;
                }
            }
            if (!inRange) {
                break;
            }
            i++;
        }

        return new AddressPortNbarId(address, portMap, null);
    }

    /**
     * Immutable holder for one lookup input; any of the three fields may be null.
     */
    private static class AddressPortNbarId {
        private final Ipv4Address address;
        private final PortMap portMap;
        private final Long nbarId;

        public AddressPortNbarId(Ipv4Address address, PortMap portMap, Long nbarId) {
            this.address = address;
            this.portMap = portMap;
            this.nbarId = nbarId;
        }
    }


    // --------------------------------------------------------------------
    // manipulated data
    // --------------------------------------------------------------------

    private static List<CustomApplication> manipulateApplications(List<CustomApplication> applications) {

        // group applications by name prefix (up to 10 per group) and expand each group into new applications

        final List<CustomApplication> newApps = new ArrayList<>();

        // Groups consecutive applications in list order. A group's prefix is the text before the
        // first '-' in its first member's name. At 10 members the group is flushed through
        // transformApps and index increments, so later batches with the same prefix get distinct
        // names and address octets; a prefix change resets index to 0.
        String appName = null;
        int index = 0;
        List<CustomApplication> appSet = new ArrayList<>();
        for (CustomApplication app : applications) {
            String name = app.getName();

            if (appName == null) {

                // A name without '-' leaves appName null, so the next application also takes this
                // branch and joins the same set.
                if (name.contains("-")) {
                    appName = name.substring(0, name.indexOf('-'));
                }
                appSet.add(app);
                continue;
            }

            if (name.startsWith(appName)) {
                appSet.add(app);
                if (appSet.size() >= 10) {
                    newApps.addAll(transformApps(appSet, appName, index));
                    appSet.clear();
                    appName = null;
                    index++;
                }
                continue;
            }

            newApps.addAll(transformApps(appSet, appName, index));
            appSet.clear();
            appName = null;
            index = 0;
        }

        // assign NBAR IDs
        Random random = new Random(1231236L);
        // The fixed seed keeps the NBAR assignment the same on every run. Each chosen application
        // is rebuilt with one ID in 1..100 and keeps its id, name, description, ranges and port
        // map.
        return newApps.stream().map(app -> {
            if (random.nextDouble() < PERCENT_HAS_NBAR_ID) {
                int nbarId = random.nextInt(NUM_UNIQUE_NBAR_ID) + 1;
                return new CustomApplication(app.getId(), app.getName(), app.getDescription(), app.getClassicDefinition().getIpAddressRanges(), app.getClassicDefinition().getPortMap(), CollectionUtils.toImmutableSet(new Long[]{ (long) nbarId }));
            } else {
                return app;
            }
        }).collect(Collectors.toList());
    }

    /**
     * Merges the group's address ranges and port ranges into sets, dropping duplicates. Members
     * without a port map are passed through unchanged, yet their ranges still join the merged set.
     * Protocols come only from the first port map seen. The group then yields one new application
     * per distinct merged range, all sharing one port map.
     */
    private static List<CustomApplication> transformApps(List<CustomApplication> list, String baseName, int index) {
        List<CustomApplication> newList = new ArrayList<>();
        Set<IpAddressRange> ipAddressRanges = new HashSet<>();
        Set<StandardIpProtocol> l4Protocols = null;
        Set<PortRange> portRanges = new HashSet<>();
        for (CustomApplication app : list) {
            CustomApplicationClassicDefinition classicDefinition = app.getClassicDefinition();
            ipAddressRanges.addAll(classicDefinition.getIpAddressRanges());
            PortMap portMap = classicDefinition.getPortMap();
            if (portMap == null) {
                newList.add(app);
                continue;
            }
            if (l4Protocols == null) {
                l4Protocols = portMap.getL4Protocols();
            }
            portRanges.addAll(portMap.getPortRanges());
        }
        int i = 0;

        List<PortRange> ranges = new ArrayList<>(portRanges);
        PortMap portMap = new PortMap(l4Protocols, ranges);
        // HashSet iteration order decides which original range is paired with which counter value
        // i.
        for (IpAddressRange addressRange : ipAddressRanges) {
            // Example: baseName "abc", index 3, i 0 gives the name "abc3-0".
            String newName = baseName + index + "-" + i;
            List<IpAddressRange> newAddressRange = generateAddressRanges(i, index);
            newAddressRange.add(addressRange);

            CustomApplication newApp = new CustomApplication(UUID.randomUUID(), newName, newAddressRange, portMap, null);
            newList.add(newApp);
            i++;
        }

        return newList;
    }

    private static List<IpAddressRange> generateAddressRanges(int i, int index) {
        List<IpAddressRange> addressRanges = new ArrayList<>();

        try {
            addressRanges.add(IpAddressRange.parse(IpAddressRange.ParseType.IPV4, "1." + (index % 245 + i) + "." + i + ".0/24"));
            addressRanges.add(IpAddressRange.parse(IpAddressRange.ParseType.IPV4, "2." + (index % 245 + i) + "." + i + ".0/24"));
            addressRanges.add(IpAddressRange.parse(IpAddressRange.ParseType.IPV4, "3." + (index % 245 + i) + "." + i + ".0/24"));
        } catch (ParseException e) {
            // On a parse failure the stack trace is printed, and the list is returned with only
            // the ranges parsed before it.
            e.printStackTrace();
        }

        return addressRanges;
    }

}
