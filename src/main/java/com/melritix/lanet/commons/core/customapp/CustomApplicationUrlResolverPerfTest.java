/*
 * Benchmarks three CustomApplicationResolver implementations on hostname lookups over generated
 * applications. main builds 5000 mock applications. It then calls the three-resolver testPerf on
 * list prefixes of 1, 2, 4 up to 4096 and finally on the full list, which times each resolver on
 * that prefix. Each timing run draws hostnames from a fixed-seed Random, so every resolver and
 * every trial sees an identical lookup sequence.
 */
package com.melritix.lanet.commons.core.customapp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CustomApplicationUrlResolverPerfTest {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Each application i gets ten URL patterns built around its number i: plain hosts, patterns
     * with '*' as the first or an inner segment, and patterns with '*' as the last segment. This
     * lets a lookup target one application by its number.
     */
    private static List<CustomApplication> mockCustomApplications() {
        List<CustomApplication> applications = new ArrayList<>();
        for (int i = 0; i < 5000; i++) {
            Set<String> urls = new HashSet<>();
            urls.add("maps.google" + i + ".com");
            urls.add("a.maps.b.google" + i + ".com");
            urls.add("test.*." + i + ".com");
            urls.add("*.apple" + i + ".com");
            urls.add("*.apple" + i + ".co.uk");
            urls.add("*.zillow" + i + ".com");
            urls.add("*.api.*.google" + i + ".net");
            urls.add("test" + i + ".google.co.*");
            urls.add("test" + i + ".*.adobe.co.*");
            urls.add("*.openended" + i + ".co.*");
            applications.add(new CustomApplication(UUID.randomUUID(), "test" + i, "description" + i, urls));
        }
        return applications;
    }

    public static void main(String[] args) {
        try {
            int iters = 10_000_000;

            List<CustomApplication> applications = mockCustomApplications();
            int urlCount = applications.stream().filter(CustomApplication::isUrlDefinition).mapToInt(
                    app -> app.getUrlDefinition().getUrls().size()).sum();
            System.out.println(String.format("found %,d custom applications with %,d URLs", applications.size(), urlCount));

            // Doubling i gives prefixes of 1, 2, 4, ..., 4096; the loop stops before 5000, so the
            // full list is run separately below.
            for (int i = 1; i < applications.size(); i *= 2) {
                testPerf(i + " apps", applications.stream().limit(i).collect(Collectors.toList()), iters);
            }
            testPerf(String.valueOf(applications.size()) + " apps", applications, iters);

        } catch (Exception e) {
            LOGGER.error("", e);
        } finally {
            LOGGER.info("done");
            // Runs even after a logged failure, ending the JVM with status 0.
            System.exit(0);
        }
    }

    private static void testPerf(String name, List<CustomApplication> applications, int iters) {
        double hitRatio = 0.1;

        testPerf(name + "/simple", new SimpleCustomApplicationResolver(applications), applications, iters, hitRatio);
        testPerf(name + "/optimized", new OptimizedCustomApplicationResolver(applications), applications, iters, hitRatio);
        testPerf(name + "/adaptive", new AdaptiveCustomApplicationResolver(applications), applications, iters, hitRatio);

        LOGGER.info("");
    }

    private static void testPerf(String name, CustomApplicationResolver resolver, List<CustomApplication> applications,
                                 int iters, double hitRatio) {
        int trials = 5;
        for (int i = 0; i < trials; i++) {
            // Reseeded on each trial so all trials and all resolvers replay the same hostnames.
            Random rnd = new Random(1234234);
            int hits = 0;
            long t1 = System.nanoTime();
            for (int j = 0; j < iters; j++) {
                // About hitRatio of lookups use an index below the list size, which is the number
                // of a listed application. The rest use size to 2*size-1, numbers no listed
                // application was built with.
                int index = rnd.nextDouble() < hitRatio ?
                        rnd.nextInt(applications.size()) :
                        rnd.nextInt(applications.size()) + applications.size();
                // nextInt(trials) picks one of five hostname shapes, reusing the trial count as
                // the shape count.
                String hostname = getHostname(rnd.nextInt(trials), index);

                String appName = resolver.resolveCustomApplicationName(null, null, null, null, null, null, hostname);
                if (appName != null) {
                    hits++;
                }
            }
            long timeN = System.nanoTime() - t1;
            long timeM = timeN / 1_000_000;
            long avgNs = timeN / iters;
            // Example: 2,000,000,000 ns over 10,000,000 lookups gives avgNs 200 and a rate of
            // 5,000,000 lookups/s.
            long rate = 1_000_000_000 / avgNs;
            double ratio = 100.0 * hits / iters;

            System.out.println(String.format("%s: %.3f%% hits for %,d lookups; in %,d ms; average time %,d ns; rate %,d lookups/s",
                    name, ratio, iters, timeM, avgNs, rate));
        }
    }

    /**
     * Version 4 and anything higher fall to the default open-ended form.
     */
    private static String getHostname(int version, int index) {
        switch (version) {
            case 0:
                return "a.maps.b.google" + index + ".com";
            case 1:
                return "test.*." + index + ".com";
            case 2:
                return "a.api.b.google" + index + ".net";
            case 3:
                return "test" + index + ".google.co.uk";
            default:
                return "a.openended" + index + ".co.ai";
        }
    }
}
