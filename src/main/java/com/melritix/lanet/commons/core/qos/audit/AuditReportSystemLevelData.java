/*
 * Aggregates system-wide audit figures: counters for devices, interfaces, policies and device
 * issues, sets of distinct policy, class and applied-class names, and a list of system issues.
 * Each counter has a no-argument add for one more item and an int add for a batch, which lets
 * several summaries be summed into one. The set getters return copies and the issue getter an
 * unmodifiable copy, so the totals change only through the add methods.
 */
package com.melritix.lanet.commons.core.qos.audit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AuditReportSystemLevelData implements Serializable {
    /**
     * All counters start at 0 and change only through their add methods; nothing resets them.
     */
    private int numDevicesAnalyzed;
    private int numDevicesQosEnabled;
    private int numDevicesWithDrops;
    private int numInInterfaceWithPolicies;
    private int numOutInterfaceWithPolicies;
    private int numInterfaceWithDrops;
    /**
     * Counts every add, duplicates included, while getNumDistinctPolicies counts unique names. For
     * example, two addNumPolicies calls plus addPolicyName("A") twice give 2 here but 1 distinct.
     */
    private int numPolicies;
    private Set<String> policyNames = new HashSet<>();
    private Set<String> classNames = new HashSet<>();
    private Set<String> appliedClassNames = new HashSet<>();
    private List<AuditIssue> systemIssues = new ArrayList<>();
    private int numDeviceIssues;

    public int getNumDevicesAnalyzed() {
        return numDevicesAnalyzed;
    }

    public void addNumDevicesAnalyzed() {
        this.numDevicesAnalyzed++;
    }

    /**
     * Plain int addition: a negative argument lowers the total, and a sum past Integer.MAX_VALUE
     * wraps negative.
     */
    public void addNumDevicesAnalyzed(int numDevicesAnalyzed) {
        this.numDevicesAnalyzed += numDevicesAnalyzed;
    }

    public int getNumDevicesQosEnabled() {
        return numDevicesQosEnabled;
    }

    public void addNumDevicesQosEnabled() {
        this.numDevicesQosEnabled++;
    }

    public void addNumDevicesQosEnabled(int numDevicesQosEnabled) {
        this.numDevicesQosEnabled += numDevicesQosEnabled;
    }

    public int getNumDevicesWithDrops() {
        return numDevicesWithDrops;
    }

    public void addNumDevicesWithDrops() {
        this.numDevicesWithDrops++;
    }

    public void addNumDevicesWithDrops(int numDevicesWithDrops) {
        this.numDevicesWithDrops += numDevicesWithDrops;
    }

    public int getNumInInterfaceWithPolicies() {
        return numInInterfaceWithPolicies;
    }

    public void addNumInInterfaceWithPolicies() {
        this.numInInterfaceWithPolicies++;
    }

    public void addNumInInterfaceWithPolicies(int numInInterfaceWithPolicies) {
        this.numInInterfaceWithPolicies += numInInterfaceWithPolicies;
    }

    public int getNumOutInterfaceWithPolicies() {
        return numOutInterfaceWithPolicies;
    }

    public void addNumOutInterfaceWithPolicies() {
        this.numOutInterfaceWithPolicies++;
    }

    public void addNumOutInterfaceWithPolicies(int numOutInterfaceWithPolicies) {
        this.numOutInterfaceWithPolicies += numOutInterfaceWithPolicies;
    }

    public int getNumInterfaceWithDrops() {
        return numInterfaceWithDrops;
    }

    public void addNumInterfaceWithDrops() {
        this.numInterfaceWithDrops++;
    }

    public void addNumInterfaceWithDrops(int numInterfaceWithDrops) {
        this.numInterfaceWithDrops += numInterfaceWithDrops;
    }

    public int getNumPolicies() {
        return numPolicies;
    }

    public void addNumPolicies() {
        this.numPolicies++;
    }

    public void addNumPolicies(int numPolicies) {
        this.numPolicies += numPolicies;
    }

    /**
     * Counts unique names only, case-sensitively, so "Gold" and "gold" count as two.
     */
    public int getNumDistinctPolicies() {
        return policyNames.size();
    }

    public void addPolicyName(String policyName) {
        policyNames.add(policyName);
    }

    /**
     * HashSet.add already ignores duplicates, so the contains check does not change the result.
     */
    public void addPolicyNames(Collection<String> policyNames) {
        for (String policyName : policyNames) {
            if (!this.policyNames.contains(policyName)) {
                this.policyNames.add(policyName);
            }
        }
    }

    /**
     * Returns a copy, so changes the caller makes to it don't reach this summary.
     */
    public Set<String> getPolicyNames() {
        return new HashSet<>(policyNames);
    }

    public int getNumDistinctClasses() {
        return classNames.size();
    }

    public void addClassName(String className) {
        classNames.add(className);
    }

    public void addClassNames(Collection<String> classNames) {
        for (String className : classNames) {
            if (!this.classNames.contains(className)) {
                this.classNames.add(className);
            }
        }
    }

    public Set<String> getClassNames() {
        return new HashSet<>(classNames);
    }

    public int getNumDistinctAppliedClasses() {
        return appliedClassNames.size();
    }

    public void addAppliedClassName(String className) {
        appliedClassNames.add(className);
    }

    public void addAppliedClassNames(Collection<String> appliedClassNames) {
        for (String className : appliedClassNames) {
            if (!this.appliedClassNames.contains(className)) {
                this.appliedClassNames.add(className);
            }
        }
    }

    public Set<String> getAppliedClassNames() {
        return new HashSet<>(appliedClassNames);
    }

    /**
     * Counts list entries, which can include the same issue twice when it is added through
     * addSystemIssue.
     */
    public int getNumSystemIssues() {
        return systemIssues.size();
    }

    public void addSystemIssue(AuditIssue issue) {
        systemIssues.add(issue);
    }

    /**
     * Skips an issue already in the list. Because AuditIssue does not override equals, only the
     * very same object is skipped, not a separate issue with the same level and summary.
     */
    public void addSystemIssues(Collection<AuditIssue> systemIssues) {
        for (AuditIssue systemIssue : systemIssues) {
            if (!this.systemIssues.contains(systemIssue)) {
                this.systemIssues.add(systemIssue);
            }
        }
    }

    /**
     * Copies and then wraps the list: the caller cannot modify it, and later additions do not
     * appear in it.
     */
    public List<AuditIssue> getSystemIssues() {
        return Collections.unmodifiableList(new ArrayList<>(systemIssues));
    }

    public int getNumDeviceIssues() {
        return numDeviceIssues;
    }

    public void addNumDeviceIssues() {
        this.numDeviceIssues++;
    }

    public void addNumDeviceIssues(int numDeviceIssues) {
        this.numDeviceIssues += numDeviceIssues;
    }
}
