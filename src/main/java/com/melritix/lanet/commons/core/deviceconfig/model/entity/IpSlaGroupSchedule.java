/*
 * Models one immutable IP SLA group schedule: a period, a list of IpSla operations, a frequency
 * string, and the start time, life and age-out held by IpSlaSchedule. Every setter, including
 * addIpSla and removeIpSla, builds a new instance through the seven-argument constructor, which
 * recomputes operationIdString from the IpSla ids each time. equals and hashCode compare that
 * derived id string instead of the IpSla objects. So two schedules with the same ids and the same
 * other fields are equal even if their IpSla entries differ. Frequency ranges are stored as text
 * in the form "range <from>-<to>" and parsed back on demand.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.ipsla.UnsignedShortRangeTranslator;
import com.melritix.lanet.commons.core.ipsla.ValueRangeTranslatorUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * An immutable object that represents a single ipsla group-schedule configuration command.
 */
public class IpSlaGroupSchedule extends IpSlaSchedule implements Serializable {

    /*
     * the period of the ip sla schedule
     */
    private final Integer schedulePeriod;
    /**
     * Stored as the list passed in; getIpslas hands back this same reference.
     */
    private final List<IpSla> ipslas;
    /**
     * Derived once in the constructor from the ids in ipslas; it takes the place of the IpSla list
     * in equals, hashCode and toString.
     */
    private final String operationIdString;
    /*
     * The frequency: empty if not set, a single value, or a range in the form "range <from>-<to>".
     */
    private final String frequency;

    public IpSlaGroupSchedule(String id, Integer schedulePeriod, List<IpSla> ipslas) {
        // Frequency, start time, life and age-out all default to empty strings.
        this(id, schedulePeriod, ipslas, "", "", "", "");
    }

    public IpSlaGroupSchedule(String id, Integer schedulePeriod, List<IpSla> ipslas, String frequency, String startTime, String life, String ageOut) {
        super(id, startTime, life, ageOut);
        ValidationUtils.checkNull(schedulePeriod);
        ValidationUtils.checkNull(ipslas);
        ValidationUtils.checkNull(frequency);
        this.schedulePeriod = schedulePeriod;
        this.ipslas = ipslas;
        // Must run after ipslas is assigned, because createOperationIdString reads the list
        // through getIpSlaIds; it does not use frequency, so assigning frequency afterwards is
        // harmless.
        this.operationIdString = createOperationIdString();
        this.frequency = frequency;
    }

    public String getFrequency() {
        return this.frequency;
    }

    /**
     *
     * @return true if the frequency contains the word 'range', false otherwise;
     */
    public boolean isFrequencyRange() {
        // Any occurrence of the text counts, not only a leading "range" prefix.
        if (frequency.contains("range")) {
            return true;
        }
        return false;
    }

    /**
     * Parses the frequency field and returns a pair representation of the frequency range.
     * This method only works if the frequency contains a range of frequency values.
     * @return an immutable pair of the start frequency and end frequency
     */
    public Pair<String, String> getFrequencyRange() {
        if (isFrequencyRange()) {
            String range = getFrequency();
            // Example: for "range 5-10" the first space is at index 5, the tokenizer sees "5-10",
            // and the result is from "5" and to "10"; for "range 5" the to value stays empty.
            int index = range.indexOf(" ");
            StringTokenizer tokenizer = new StringTokenizer(range.substring(index + 1), "-");
            String fromFrequency = "";
            String toFrequency = "";
            if (tokenizer.hasMoreTokens()) {
                fromFrequency = tokenizer.nextToken();
                if (tokenizer.hasMoreTokens()) {
                    toFrequency = tokenizer.nextToken();
                }
            }
            return new ImmutablePair(fromFrequency, toFrequency);
        } else {
            throw new UnsupportedOperationException("Frequency must be a range of numbers to use this method.");
        }
    }

    public IpSlaGroupSchedule setFrequencyRange(String fromFrequency, String toFrequency) {
        ValidationUtils.checkNull(fromFrequency);
        ValidationUtils.checkNull(toFrequency);

        // Writes the format getFrequencyRange parses, so setFrequencyRange("5", "10") stores
        // "range 5-10", which reads back as ("5", "10").
        return new IpSlaGroupSchedule(this.getId(), schedulePeriod, ipslas, "range "  + fromFrequency + "-" + toFrequency,
            getStartTime(), getLife(), getAgeOut());
    }

    public IpSlaGroupSchedule setFrequency(String frequency) {
        return new IpSlaGroupSchedule(this.getId(), schedulePeriod, ipslas, frequency, getStartTime(), getLife(), getAgeOut());
    }

    public IpSlaGroupSchedule setStartTime(String startTime) {
        return new IpSlaGroupSchedule(this.getId(), schedulePeriod, ipslas, this.frequency, startTime, this.getLife(), this.getAgeOut());
    }

    public IpSlaGroupSchedule setLife(String life) {
        return new IpSlaGroupSchedule(getId(), schedulePeriod, ipslas, this.frequency, this.getStartTime(), life, this.getAgeOut());
    }

    public IpSlaGroupSchedule setAgeOut(String ageOut) {
        return new IpSlaGroupSchedule(getId(), this.schedulePeriod, ipslas, this.frequency, this.getStartTime(), this.getLife(), ageOut);
    }

    /**
     * gets the ip sla operation ids that are performed via this ip sla schedule
     *
     * @return a comma separated string of the operation id ranges supported via this schedule
     */
    public String getOperationIdString() {
        return this.operationIdString;
    }

    public IpSlaGroupSchedule setSchedulePeriod(Integer schedulePeriod) {
        return new IpSlaGroupSchedule(getId(), schedulePeriod, ipslas, this.frequency, getStartTime(), getLife(), getAgeOut());
    }

    public Integer getSchedulePeriod() {
        return this.schedulePeriod;
    }

    /**
     * Changes only the schedule id; the IpSla list, and so operationIdString, stays the same.
     */
    public IpSlaGroupSchedule setId(String id) {
        return new IpSlaGroupSchedule(id, this.schedulePeriod, ipslas, this.frequency, this.getStartTime(), this.getLife(), this.getAgeOut());
    }

    public boolean hasIpSla(String id) {
        // Builds the full id list on each call, so the check is linear in the number of
        // operations.
        return getIpSlaIds().contains(id);
    }

    public List<String> getIpSlaIds() {
        List<String> ipslaIds = new ArrayList<>();
        for (IpSla ipsla : ipslas) {
            ipslaIds.add(ipsla.getId());
        }
        return ipslaIds;
    }

    public IpSlaGroupSchedule addIpSla(IpSla ipsla) {
        ValidationUtils.checkNull(ipsla);
        // Works on a copy, so this instance keeps its list; a duplicate IpSla is added again, but
        // operationIdString still lists its id once because ids are gathered into a set.
        List<IpSla> ipslas = new ArrayList<>(this.ipslas);
        ipslas.add(ipsla);
        return new IpSlaGroupSchedule(getId(), schedulePeriod, ipslas, this.frequency, getStartTime(), getLife(), getAgeOut());
    }

    public IpSlaGroupSchedule removeIpSla(IpSla ipsla) {
        ValidationUtils.checkNull(ipsla);
        return removeIpSla(ipsla.getId());
    }

    public IpSlaGroupSchedule removeIpSla(String id) {
        ValidationUtils.checkNull(id);
        List<IpSla> ipslas = new ArrayList<IpSla>(this.ipslas);
        // Loops over the original list while removing from the copy; the break limits removal to
        // the first IpSla with that id. An unknown id still yields a new, otherwise identical
        // schedule.
        for (IpSla ipsla : this.ipslas) {
            if (ipsla.getId().equals(id)) {
                ipslas.remove(ipsla);
                break;
            }
        }

        return new IpSlaGroupSchedule(getId(), this.schedulePeriod, ipslas, this.frequency, getStartTime(), getLife(), getAgeOut());
    }

    private String createOperationIdString() {
        List<String> ipslaIds = getIpSlaIds();
        Set<Integer> idSet = new HashSet<Integer>();
        for (String idString : ipslaIds) {
            // Each id must be a decimal integer string, or Integer.valueOf throws
            // NumberFormatException; the set drops repeated ids before they are turned into
            // comma-separated ranges.
            idSet.add(Integer.valueOf(idString));
        }
        UnsignedShortRangeTranslator translator = new UnsignedShortRangeTranslator(idSet);
        return ValueRangeTranslatorUtils.getValueRangeListString(translator, ",");
    }

    @Override
    public String toString() {
        return "Id=" + this.getId() + ", OperationIds=" + this.operationIdString + ", Schedule-Period=" + schedulePeriod + ", Frequency=" + frequency +
            ", Start-Time=" + this.getStartTime() + ", Life=" + this.getLife() + ", AgeOut=" + this.getAgeOut();
    }

    /**
     * Gets a list of the ip sla test operations contained in this schedule
     * @return A list of ip slas
     */
    public List<IpSla> getIpslas() {
        return ipslas;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((getAgeOut() == null) ? 0 : getAgeOut().hashCode());
        result = prime * result + ((frequency == null) ? 0 : frequency.hashCode());
        result = prime * result + ((getId() == null) ? 0 : getId().hashCode());
        result = prime * result + ((getLife() == null) ? 0 : getLife().hashCode());
        result = prime * result + ((operationIdString == null) ? 0 : operationIdString.hashCode());
        result = prime * result + ((schedulePeriod == null) ? 0 : schedulePeriod.hashCode());
        result = prime * result + ((getStartTime() == null) ? 0 : getStartTime().hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        IpSlaGroupSchedule other = (IpSlaGroupSchedule) obj;
        // The IpSla list is compared only through operationIdString; hashCode hashes the same
        // seven values, so equal schedules share a hash code.
        if (Objects.equals(getAgeOut(), other.getAgeOut()) && frequency.equals(other.frequency) && getId().equals(other.getId()) && getLife()
            .equals(other.getLife()) && operationIdString.equals(other.operationIdString) && Objects.equals(schedulePeriod, other.schedulePeriod) &&
            getStartTime().equals(other.getStartTime())) {
            return true;
        } else {
            return false;
        }
    }

    public IpSlaGroupSchedule startNow() {
        // Sets the CLI name "now"; stop sets "pending", which isRunning in IpSlaSchedule reports
        // as not running.
        return setStartTime(IpSlaScheduleParams.START_TIME_NOW.getCliName());
    }

    public IpSlaGroupSchedule stop() {
        return setStartTime(IpSlaScheduleParams.START_TIME_PENDING.getCliName());
    }

    public boolean isFieldsOtherThanIdsEqual(IpSlaGroupSchedule other) {
        // Compares only period, frequency, life, start time and age-out, so schedules that differ
        // in id or operations but share these settings match here.
        if (this.getSchedulePeriod().equals(other.getSchedulePeriod()) &&
            this.getFrequency().equals(other.getFrequency()) &&
            this.getLife().equals(other.getLife()) &&
            this.getStartTime().equals(other.getStartTime()) &&
            this.getAgeOut().equals(other.getAgeOut())) {

            return true;
        } else {
            return false;
        }
    }
}
