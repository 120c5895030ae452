/*
 * Benchmarks SimpleSiteResolver against OptimizedSiteResolver on source-site lookups over
 * synthetic sites. main doubles the site count from 1 to 1024 (11 rounds), generating a fresh
 * random site list each round, and runs both resolvers on the same list. Each trial first checks
 * that every hit pair resolves and that the miss pair does not. It then times a seeded mix of hits
 * and misses and prints hit rate, elapsed time, average latency and throughput. AddressDevice
 * pairs a lookup address with the exporter device passed alongside it.
 */
package com.melritix.lanet.commons.core.site.resolver;

import com.google.common.collect.Range;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SiteResolversPerfTest {
    private static final Logger LOGGER = LogManager.getLogger();

    public static void main(final String... args) {

        try {

            // Ten million timed lookups per trial. The average time below is elapsed nanoseconds
            // divided by this.
            int iters = 10000000;

            for (int siteCount = 1; siteCount <= 1024; siteCount *= 2) {
                // Each site has a 10% data-center chance, 8 random /24 ranges and 100 devices.
                List<SiteInfo> sites = generateSites(siteCount, 0.1, 8 /*addressRangeCount*/, 100 /*deviceCount*/);
                testPerf(String.valueOf(sites.size()), sites, iters);
            }
        } catch (Exception e) {
            LOGGER.error("", e);
        } finally {
            LOGGER.info("done");
            // Runs in finally, so the JVM exits with status 0 even after a logged exception.
            System.exit(0);
        }
    }

    private static List<SiteInfo> generateSites(
            final int siteCount,
            final double dataCenterRatio,
            final int addressRangeCount,
            final int deviceCount) {

        Random random = new Random();

        List<SiteInfo> sites = new ArrayList<>();

        for (int i = 0; i < siteCount; i++) {
            // The Random is unseeded, so site layouts differ from one run to the next.
            boolean dataCenter = random.nextDouble() < dataCenterRatio;

            List<IpAddressRange> addressRanges = new ArrayList<>();
            for (int j = 0; j < addressRangeCount; j++) {
                addressRanges.add(IpAddressRange.newIpSubnetInstance(
                        new Ipv4Address(random.nextInt()), (short) 24));
            }

            Set<DeviceSerial> devices = new HashSet<>();
            for (int j = 0; j < deviceCount; j++) {
                // Serials embed the site and device index, e.g. DEVICE_3_7 for site 3, device 7,
                // so they are unique across sites.
                devices.add(new DeviceSerial(String.format("DEVICE_%s_%s", i, j)));
            }

            Set<Ipv4Address> wanAddresses = new HashSet<>();
            if (dataCenter) {
                // A data center's single WAN address is built from its site index, e.g. integer 5
                // for site 5.
                wanAddresses.add(new Ipv4Address(i));
            }

            // The site name is the index as a string.
            sites.add(new SiteInfo(String.valueOf(i), addressRanges, devices, wanAddresses, dataCenter));
        }

        return sites;
    }

    private static void testPerf(
            final String name,
            final List<SiteInfo> sites,
            final int iters) {

        // On average half of the timed lookups use a hit pair and half use the miss pair.
        double hitRatio = 0.5;

        testPerf(name + "/simple", new SimpleSiteResolver(sites), sites, iters, hitRatio);
        testPerf(name + "/optimized", new OptimizedSiteResolver(sites), sites, iters, hitRatio);

        LOGGER.info("");

    }

    private static void testPerf(
            final String name,
            final SiteResolver resolver,
            final List<SiteInfo> sites,
            final int iters,
            final double hitRatio) {

        int trials = 4;

        for (int trial = 0; trial < trials; trial++) {

            // A fixed seed gives every trial, and both resolvers, the same hit/miss sequence for a
            // given site list.
            Random random = new Random(1234234L);
            int hits = 0;
            List<AddressDevice> hitAddressDevices = selectHitAddressDevice(sites);

            // Each hit pair is also run once untimed here before the measurement starts.
            for (AddressDevice addressDevice : hitAddressDevices) {
                if (resolver.resolveSourceSiteName(addressDevice.address, addressDevice.device) == null) {
                    throw new RuntimeException("lookup for hit address/device unexpectedly failed for " + addressDevice);
                }
            }

            AddressDevice missAddressDevice = selectMissAddressDevice(sites);

            if (resolver.resolveSourceSiteName(missAddressDevice.address, missAddressDevice.device) != null) {
                throw new RuntimeException("lookup for miss address/device unexpectedly succeeded for " + missAddressDevice);
            }

            long startNanos = System.nanoTime();

            for (int i = 0; i < iters; i++) {

                AddressDevice addressDevice = random.nextDouble() < hitRatio
                        ? hitAddressDevices.get(random.nextInt(hitAddressDevices.size()))
                        : missAddressDevice;

                String siteName = resolver.resolveSourceSiteName(
                        addressDevice.address,
                        addressDevice.device);

                if (siteName != null) {
                    ++hits;
                }
            }

            long elapsedNanos = System.nanoTime()-startNanos;
            long elapsedMillis = elapsedNanos/1000000L;
            long averageNanos = elapsedNanos/iters;
            // For example, an average of 40 ns gives 1,000,000,000 / 40 = 25,000,000 lookups/s.
            // Because averageNanos is truncated, the rate is approximate.
            long ratePerSecond = 1000000000L/averageNanos;
            double hitRate = 100.0*(double)hits/(double)iters;
            System.out.println(String.format("%s: %.3f%% hits for %,d lookups from pool of %,d; in %,d ms; average time %,d ns; rate %,d lookups/s",
                    name, hitRate, iters, hitAddressDevices.size(), elapsedMillis, averageNanos, ratePerSecond));
        }
    }

    /**
     * Produces one pair per contiguous piece of each site range: that piece's lower endpoint plus
     * a random device of the same site. The seed makes the picks identical on every call. Every
     * site must have at least one device, which generateSites provides.
     */
    private static List<AddressDevice> selectHitAddressDevice(final List<SiteInfo> sites) {
        ValidationUtils.checkNull(sites);

        Random random = new Random(2342423L);

        List<AddressDevice> list = new ArrayList<>();

        for (SiteInfo site : sites) {

            List<IpAddressRange> ranges = site.getAddressRanges();
            List<DeviceSerial> devices = new ArrayList<>(site.getDevices());

            if (ranges != null) {
                for (IpAddressRange range : ranges) {
                    for (Range<Ipv4Address> contiguousRange: range.asGuavaIpv4AddressRanges()) {
                        Ipv4Address address = contiguousRange.lowerEndpoint();
                        DeviceSerial device = devices.get(random.nextInt(devices.size()));
                        list.add(new AddressDevice(address, device));
                    }
                }
            }
        }

        return list;
    }

    /**
     * Uses a device from the first data-center site, or a fixed serial outside the DEVICE_ pattern
     * when no site is a data center. It then scans addresses upward from integer 0 until one lies
     * in no site range.
     */
    private static AddressDevice selectMissAddressDevice(final List<SiteInfo> sites) {
        ValidationUtils.checkNull(sites);

        DeviceSerial device = null;

        for (SiteInfo site : sites) {
            if (site.isDataCenter()) {
                // With deviceCount 100 each data center has devices, so next() finds one.
                device = site.getDevices().iterator().next();
                break;
            }
        }

        if (device == null) {
            device = new DeviceSerial("ASDFSADFSAF");
        }

        // The label lets an in-range address jump straight to the next candidate. The loop has no
        // bound and ends only by returning.
        mainloop:
        for (int i = 0; ; i++) {

            Ipv4Address address = new Ipv4Address(i);

            for (SiteInfo site : sites) {
                for (IpAddressRange range : site.getAddressRanges()) {
                    if (range.contains(address)) {
                        continue mainloop;
                    }
                }
            }

            return new AddressDevice(address, device);
        }
    }

    /**
     * Null-checked pair of a lookup address and an exporter device. The enclosing class reads its
     * fields directly.
     */
    private static class AddressDevice {
        private final Ipv4Address address;
        private final DeviceSerial device;

        public AddressDevice(final Ipv4Address address, final DeviceSerial device) {
            ValidationUtils.checkNull(address);
            ValidationUtils.checkNull(device);
            this.address = address;
            this.device = device;
        }

        @Override
        public String toString() {
            return "AddressDevice[" +
                    "address=" + address +
                    ",device=" + device +
                    "]";
        }
    }
}
