/*
 * Holds one application group: its key, the application definitions belonging to it, group-level
 * thresholds and a business-critical flag. The public constructors check the key and both lists
 * and then store them by reference, and the getters hand them back as unmodifiable views. Equality
 * covers all four fields, while the hash covers only the two lists. A static factory builds a
 * sample group with a single DSCP definition for tests.
 */
package com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup;

import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.application.ApplicationDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.application.DscpApplicationDefinition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * ApplicationGroupDefinition.
 */
public class ApplicationGroupDefinition implements Serializable {

    private final ApplicationGroupKey key;
    /**
     * Kept as the caller's list, not a copy, so later changes to that list show through
     * getDefinitions and alter equals and hashCode.
     */
    private final List<ApplicationDefinition<?>> defs;
    /**
     * Also stored by reference; getThresholds exposes it as an unmodifiable view of the same list.
     */
    private final List<ApplicationThreshold<?>> thresholds;
    private final boolean isBusinessCritical;

    /**
     * Delegates with a fresh empty thresholds list and isBusinessCritical set to false.
     */
    public ApplicationGroupDefinition(ApplicationGroupKey key, List<ApplicationDefinition<?>> defs) {
        this(key, defs, new ArrayList<>(), false);
    }

    /**
     * Same as above but with the flag chosen by the caller; thresholds still start empty.
     */
    public ApplicationGroupDefinition(ApplicationGroupKey key, List<ApplicationDefinition<?>> defs, boolean isBusinessCritical) {
        this(key, defs, new ArrayList<>(), isBusinessCritical);
    }

    public ApplicationGroupDefinition(ApplicationGroupKey key, List<ApplicationDefinition<?>> defs, List<ApplicationThreshold<?>> thresholds, boolean isBusinessCritical) {
        // The key and both lists go through ValidationUtils.checkNull before anything is stored;
        // the boolean needs no check.
        ValidationUtils.checkNull(key);
        ValidationUtils.checkNull(defs);
        ValidationUtils.checkNull(thresholds);

        this.key = key;
        this.defs = defs;
        this.thresholds = thresholds;
        this.isBusinessCritical = isBusinessCritical;
    }

    public List<ApplicationDefinition<?>> getDefinitions() {
        return Collections.unmodifiableList(this.defs);
    }

    public boolean isBusinessCritical() {
        return this.isBusinessCritical;
    }

    public List<ApplicationThreshold<?>> getThresholds() {
        return Collections.unmodifiableList(this.thresholds);
    }

    public ApplicationGroupKey getKey() {
        return key;
    }

    /**
     * Shortcut to the UUID held in the key; the group keeps no id of its own.
     */
    public UUID getId() {
        return this.key.getApplicationGroupId();
    }

    @Override
    public boolean equals(Object obj) {
        // Matches another ApplicationGroupDefinition or a subclass, via instanceof, and a null
        // argument fails that test and returns false. Each comparison is ANDed into isEqual, so
        // all four run even after an early mismatch.
        if (obj instanceof ApplicationGroupDefinition) {
            boolean isEqual = true;
            isEqual &= ((ApplicationGroupDefinition) obj).getKey().equals(key);
            isEqual &= ((ApplicationGroupDefinition) obj).getDefinitions().equals(this.defs);
            isEqual &= ((ApplicationGroupDefinition) obj).isBusinessCritical() == this.isBusinessCritical;
            isEqual &= ((ApplicationGroupDefinition) obj).getThresholds().equals(this.thresholds);
            return isEqual;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Leaves out the key and the flag. This stays consistent with equals, because equal
        // objects share both lists, but groups that differ only in key or flag hash alike. For
        // example, two groups with the same lists and different keys get the same hash yet are
        // unequal.
        return 137 + this.defs.hashCode() + this.thresholds.hashCode();
    }

    /////////////////////////
    // test data creation
    /////////////////////////
    public static ApplicationGroupDefinition createTestData(ApplicationGroupKey applicationGroupKey, UnsignedByte testByte) {
        // Builds a group that is not business critical, has no group-level thresholds and holds
        // one DSCP definition whose value is testByte.
        return new ApplicationGroupDefinition(applicationGroupKey, testByte);
    }

    private ApplicationGroupDefinition(ApplicationGroupKey key, UnsignedByte testByte) {
        this(key, createTestData2(testByte), new ArrayList<>(), false);
    }

    /**
     * All four thresholds sit on the DSCP definition, each enabled with warning and error values
     * of zero. The loss values object is shared by the lost-bytes-rate and fraction-lost elements.
     * Arrays.asList yields a fixed-size list, so adding to or removing from it throws
     * UnsupportedOperationException.
     */
    private static List<ApplicationDefinition<?>> createTestData2(UnsignedByte testByte) {
        UnsignedInteger warn1 = new UnsignedInteger(0);
        UnsignedInteger error1 = new UnsignedInteger(0);
        SlaWarningErrorValues<UnsignedInteger> loss = new SlaWarningErrorValues<>("Byte Loss", warn1, error1, true);
        SlaWarningErrorValues<UnsignedInteger> jitter = new SlaWarningErrorValues<>("Jitter", warn1, error1, true);
        SlaWarningErrorValues<UnsignedInteger> delay = new SlaWarningErrorValues<>("Delay", warn1, error1, true);
        List<ApplicationThreshold<?>> thresholds2 = new ArrayList<>();
        thresholds2.add(new ApplicationThreshold<>(SnmpInfoElements.TRNS_CNT_BYTES_LOST_RATE, loss));
        thresholds2.add(new ApplicationThreshold<>(SnmpInfoElements.FRACTION_LOST, loss));
        thresholds2.add(new ApplicationThreshold<>(SnmpInfoElements.RTP_INTER_ARRIVAL_JITTER_MEAN, jitter));
        thresholds2.add(new ApplicationThreshold<>(SnmpInfoElements.ONE_WAY_DELAY, delay));

        DscpApplicationDefinition dscpApplicationDefinition2 = new DscpApplicationDefinition(testByte, thresholds2);
        return Arrays.asList(dscpApplicationDefinition2);
    }

    @Override
    public String toString() {
        // Prints only the group name from the key, so different groups with the same name print
        // alike.
        return getKey().getApplicationGroupName();
    }
}
