/*
 * Maps a count of selected interfaces to a list of concentric ring capacities, outermost first,
 * where each ring holds four fewer slots than the ring outside it. A static table, built once,
 * keys count ranges to these capacity lists. The public query methods all start from
 * getInterfaceCountRings, which scans that table in insertion order. A separate instance-side
 * cache turns a total count into polar slot positions for rings of 4, 8, 12 and so on. The main
 * method only logs the total capacity for a series of outer-ring sizes.
 */
package com.melritix.lanet.client.ui.topology.layout;

import com.melritix.commons.geom.Vector2D;
import com.melritix.commons.lang.IntegerRange;
import com.melritix.commons.util.Log4jUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InterfaceLayoutRingResolver {
    private static final Logger LOGGER = LogManager.getLogger();


    /**
     * Floor for the outermost ring's slot count as reported by getNumberOfInterfacesInRing.
     */
    public static final int MIN_DEVICE_OUTER_RING_COUNT_FOR_SIZE = 9;
    private static final double UNSCALED_MARGIN = 92.0;
    private static final double MAX_R = 93.0;
    /**
     * Base radius; createRingPositions subtracts a per-ring amount from it.
     */
    private static final double DEFAULT_R = 47;

    /**
     * Same values that createInterfaceCountRings(38) yields: ten rings from 38 down to 2, 200
     * slots in all.
     */
    public static final List<Integer> V1_INTERFACE_RINGS = Arrays.asList(38, 34, 30, 26, 22, 18, 14, 10, 6, 2);
    /**
     * Insertion-ordered, so the first range that contains a count decides its rings.
     */
    private static final Map<IntegerRange, List<Integer>> SELECTED_IF_TO_RINGS_MAP;

    /**
     * Cache keyed by total interface count; every total that needs the same number of rings shares
     * one list.
     */
    private final Map<Integer, List<List<Vector2D>>> totalInterfacesToRingsMap = new ConcurrentHashMap<>();

    static {
        // LinkedHashMap keeps the insertion order that the lookup in getInterfaceCountRings
        // depends on.
        Map<IntegerRange, List<Integer>> selectedIfToRingsMap = new LinkedHashMap<>();
        // Every count in this range shares the list [9, 5, 1].
        IntegerRange intRange = new IntegerRange(0, 9);
        List<Integer> interfaceCountRings = createInterfaceCountRings(9);
        selectedIfToRingsMap.put(intRange, interfaceCountRings);
        // Each count from 10 to 37 gets its own list with the count itself as the outer ring, e.g.
        // 12 gives [12, 8, 4].
        for (int i=10; i<38; i++) {
            intRange = new IntegerRange(i);
            interfaceCountRings = createInterfaceCountRings(i);
            selectedIfToRingsMap.put(intRange, interfaceCountRings);
        }
        // From here each band uses a fixed outer size that grows by 8 per band; 38 gives ten rings
        // and 200 slots, 48 gives twelve rings and 312 slots.
        intRange = new IntegerRange(38, 129);
        interfaceCountRings = createInterfaceCountRings(38);
        selectedIfToRingsMap.put(intRange, interfaceCountRings);

        intRange = new IntegerRange(130, 199);
        interfaceCountRings = createInterfaceCountRings(48);
        selectedIfToRingsMap.put(intRange, interfaceCountRings);

        intRange = new IntegerRange(200, 299);
        interfaceCountRings = createInterfaceCountRings(56);
        selectedIfToRingsMap.put(intRange, interfaceCountRings);

        intRange = new IntegerRange(300, 399);
        interfaceCountRings = createInterfaceCountRings(64);
        selectedIfToRingsMap.put(intRange, interfaceCountRings);

        intRange = new IntegerRange(400, 499);
        interfaceCountRings = createInterfaceCountRings(72);
        selectedIfToRingsMap.put(intRange, interfaceCountRings);

        intRange = new IntegerRange(500, 699);
        interfaceCountRings = createInterfaceCountRings(80);
        selectedIfToRingsMap.put(intRange, interfaceCountRings);

        intRange = new IntegerRange(700, 899);
        interfaceCountRings = createInterfaceCountRings(88);
        selectedIfToRingsMap.put(intRange, interfaceCountRings);

        intRange = new IntegerRange(900, 1099);
        interfaceCountRings = createInterfaceCountRings(96);
        selectedIfToRingsMap.put(intRange, interfaceCountRings);

        SELECTED_IF_TO_RINGS_MAP = Collections.unmodifiableMap(selectedIfToRingsMap);
    }

    private InterfaceLayoutRingResolver() {
    }

    /**
     * Slots are spaced evenly from theta = pi in steps of 2*pi/count. The radius shrinks as
     * ringNumber grows, and the product is integer before the division by 47.0: ringNumber 1 gives
     * 168/47, about 3.57, so the radius is about 43.43, while ringNumber 2 gives about 41.64.
     */
    private List<Vector2D> createRingPositions(int ringNumber, int ringInterfaceCount) {
        List<Vector2D> ringPositions = new ArrayList<>(ringInterfaceCount);
        double movementFactor = 2 * Math.PI / ringInterfaceCount;
        double theta = Math.PI;
        for (int i = 0; i < ringInterfaceCount; i++) {
            Vector2D position = Vector2D.fromPolar(DEFAULT_R - (ringNumber + 1) * 4 * 21 / DEFAULT_R, theta);
            ringPositions.add(position);
            theta += movementFactor;
        }
        return Collections.unmodifiableList(ringPositions);
    }

    /**
     * Adds rings of 4, 8, 12 and so on until their running sum reaches the total. Each ring gets
     * ringNumber size+1, so the later, larger rings get smaller radii. For a total of 10: ring 4
     * (sum 4), then ring 8 (sum 12), then the loop stops.
     */
    private List<List<Vector2D>> getInterfaceRings(int totalInterfaceCount) {
        List<List<Vector2D>> interfaceRings = totalInterfacesToRingsMap.get(totalInterfaceCount);
        if (interfaceRings == null) {
            interfaceRings = new ArrayList<>();
            int sumInterfaceCount = 0;
            int ringInterfaceCount = 4;
            int totalIfCountRangeStart = sumInterfaceCount;
            sumInterfaceCount += ringInterfaceCount;
            int totalIfCountRangeEnd = sumInterfaceCount - 1;
            List<Vector2D> ringPositions = createRingPositions(interfaceRings.size() + 1, ringInterfaceCount);
            interfaceRings.add(ringPositions);
            while (sumInterfaceCount < totalInterfaceCount) {
                ringInterfaceCount += 4;
                totalIfCountRangeStart = sumInterfaceCount;
                sumInterfaceCount += ringInterfaceCount;
                totalIfCountRangeEnd = sumInterfaceCount - 1;
                ringPositions = createRingPositions(interfaceRings.size() + 1, ringInterfaceCount);
                interfaceRings.add(ringPositions);
            }
            // After reversal, the last-built ring, which has the most slots, comes first.
            Collections.reverse(interfaceRings);
            interfaceRings = Collections.unmodifiableList(interfaceRings);
            // Stores the list under every total from the previous running sum + 1 up to the final
            // sum. For two rings that is 5 through 12.
            for (int totalIfCountKey=totalIfCountRangeStart + 1; totalIfCountKey<=totalIfCountRangeEnd + 1; totalIfCountKey++) {
                totalInterfacesToRingsMap.put(totalIfCountKey, interfaceRings);
            }
        }
        return interfaceRings;
    }

    /**
     * A count that no range covers yields an empty list, which makes the other queries return 0.
     */
    public static List<Integer> getInterfaceCountRings(final int totalSelectedInterfaceCount) {
        for (Map.Entry<IntegerRange, List<Integer>> entry : SELECTED_IF_TO_RINGS_MAP.entrySet()) {
            IntegerRange integerRange = entry.getKey();
            if (integerRange.isValueInRange(totalSelectedInterfaceCount)) {
                List<Integer> interfaceCountRings = entry.getValue();
                return interfaceCountRings;
            }
        }
        return Collections.emptyList();
    }

    public static int getNumberOfRings(final int totalSelectedInterfaceCount) {
        List<Integer> interfaceRings = getInterfaceCountRings(totalSelectedInterfaceCount);
        return interfaceRings.size();
    }

    /**
     * Ring 0 is the outermost ring, and ring numbers past the list return 0. Example: a count of 5
     * maps to [9, 5, 1], so ring 0 gives 9 and ring 1 gives 5.
     */
    public static int getNumberOfInterfacesInRing(final int totalSelectedInterfaceCount, final int ringNumber) {
        List<Integer> interfaceRings = getInterfaceCountRings(totalSelectedInterfaceCount);
        if (ringNumber < interfaceRings.size()) {
            int interfaceRingCount = interfaceRings.get(ringNumber);
            if (ringNumber == 0) {
                return Math.max(interfaceRingCount, MIN_DEVICE_OUTER_RING_COUNT_FOR_SIZE);
            }
            return interfaceRingCount;
        }
        return 0;
    }

    public static int getOutermostRingNumberOfInterfaces(final int totalSelectedInterfaceCount) {
        return getNumberOfInterfacesInRing(totalSelectedInterfaceCount, 0);
    }

    /**
     * Subtracts ring capacities from the outermost ring inward until the count is covered,
     * stopping at the list's end. A count of 20 maps to [20, 16, ...] and uses 1 ring. A count of
     * 40 maps to [38, 34, ...]: 40 - 38 = 2 is still positive, so 2 rings are used. A count of
     * zero or less uses 0.
     */
    public static int getUsedRings(final int totalSelectedInterfaceCount) {
        int count = 0;
        List<Integer> interfaceCountRings = getInterfaceCountRings(totalSelectedInterfaceCount);
        if (totalSelectedInterfaceCount > 0) {
            int interfaceCount = totalSelectedInterfaceCount;
            int interfaceCountInRing;
            while (interfaceCount > 0 && count < interfaceCountRings.size()) {
                interfaceCountInRing = interfaceCountRings.get(count);
                count++;
                interfaceCount -= interfaceCountInRing;
            }
        }
        return count;
    }

    /**
     * Sums the capacity of the rings beyond the used ones. Ring 1 always counts but is cut to 4
     * when it holds 5 to 7 slots, deeper rings count only at 8 or more, and ring 0 never counts. A
     * count of 40 uses 2 rings, so 30+26+22+18+14+10 = 120. A count of 5 uses 1 ring of [9, 5, 1],
     * so ring 1 is cut to 4 and ring 2 (1 slot) is skipped, giving 4.
     */
    public static int getMaxUnselectedInterfaceCount(final int totalSelectedInterfaceCount) {
        List<Integer> interfaceCountRings = getInterfaceCountRings(totalSelectedInterfaceCount);
        int usedRings = getUsedRings(totalSelectedInterfaceCount);
        int unselectedInterfaceCount = 0;
        for (; usedRings < interfaceCountRings.size(); usedRings++) {
            int ringInterfaceCount = interfaceCountRings.get(usedRings);
            if ( usedRings == 1 || (usedRings > 1 && ringInterfaceCount >= 8)) {
                if (usedRings == 1 && ringInterfaceCount < 8 && ringInterfaceCount > 4) {
                    ringInterfaceCount = 4;
                }
                unselectedInterfaceCount += ringInterfaceCount;
            }
        }
        return unselectedInterfaceCount;
    }

    /**
     * Counts down by 4 while the value stays positive, e.g. 9 gives [9, 5, 1]; zero or a negative
     * value gives an empty list.
     */
    private static List<Integer> createInterfaceCountRings(int outerInterfaceCount) {
        List<Integer> interfaceCountRings = new ArrayList<>();
        for (int interfaceCount = outerInterfaceCount; interfaceCount > 0; interfaceCount -= 4) {
            interfaceCountRings.add(interfaceCount);
        }
        return Collections.unmodifiableList(interfaceCountRings);
    }

    /**
     * Same descent as createInterfaceCountRings, but it sums the rings and logs the result: 38
     * gives 200 over 10 rings, and 9 gives 15 over 3.
     */
    private static int getTotalInterfaceCount(int outerInterfaceCount) {
        int rings = 0;
        int totalInterfaceCount = 0;
        for (int interfaceCount = outerInterfaceCount; interfaceCount > 0; interfaceCount -= 4) {
            rings++;
            totalInterfaceCount += interfaceCount;
        }
        LOGGER.info(outerInterfaceCount + " outer interfaces=" + totalInterfaceCount + " total supported interfaces with "
                + rings + " rings");
        return totalInterfaceCount;
    }

    /**
     * Logs capacities for outer sizes 8, 16 and so on, up to the first size whose total reaches
     * 2000 (128, giving 2112). It then logs sizes 38 and 9.
     */
    public static void main(String ... args) throws Exception {
        Log4jUtils.configureConsoleAppender();
        int outerInterfaceCount = 8;
        int totalInterfaceCount = getTotalInterfaceCount(outerInterfaceCount);

        while (totalInterfaceCount < 2000) {
            outerInterfaceCount += 8;
            totalInterfaceCount = getTotalInterfaceCount(outerInterfaceCount);
        }
        outerInterfaceCount = 38;
        getTotalInterfaceCount(outerInterfaceCount);

        outerInterfaceCount = 9;
        getTotalInterfaceCount(outerInterfaceCount);
    }
}
