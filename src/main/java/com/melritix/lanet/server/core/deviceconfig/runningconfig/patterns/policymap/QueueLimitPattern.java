/*
 * Parses a policy-map "queue-limit N [bytes|ms|packets]" line and applies the depth to the
 * queueings already recorded for the current policy and class. A unit on the line also switches
 * HQF support on in the device capabilities. A depth that cannot be applied is stored as an
 * unknown feature instead. Because the depth is set on existing queueings, the lines that create
 * them must have been processed earlier for the same class. The method returns the context for any
 * matching line in a PolicymapContext and null otherwise.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap;

import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddQueueingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddUnknownFeatureOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeDeviceCapabilitiesOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ClassBasedQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DeviceCapabilities;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FairQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.QueueLimit;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Queueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownFeature;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.PolicymapContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QueueLimitPattern implements IRunningConfigPattern {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Group 1 is the depth and group 2 the optional unit; the \s* lets the unit touch the number,
     * so "queue-limit 64ms" also matches.
     */
    private static final String REG_EX = "^\\s+queue-limit\\s+(?:(\\d+)(?:\\s*)(bytes|ms|packets)?)$";

    private static Pattern pattern = Pattern.compile(REG_EX);

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
        if (!(context instanceof PolicymapContext)) {
            return null;
        }

        Matcher matcher = pattern.matcher(line);

        if (!matcher.matches()) {
            return null;
        }

        ChangeOp changeOp = null;
        Integer queueDepth = null;
        QueueLimit.Unit unit = null;

        String policyName = ((PolicymapContext) context).getPolicy().getName();
        String className = ((PolicymapContext) context).getClassName();
        Mapping mapping = new Mapping(policyName, className);

        // The regex admits only digits, so this fails only when the number exceeds the int range,
        // e.g. "queue-limit 9999999999". The line is then kept as an unknown feature and still
        // counts as handled.
        try {
            queueDepth = Integer.valueOf(matcher.group(1));
        } catch (NumberFormatException nfe) {
            changeOp = new AddUnknownFeatureOp(mapping, new UnknownFeature(matcher.group()));
            changer.performChange(changeOp);

            return context;
        }

        if (matcher.group(2) != null) {
            // an explicit unit is an HQF pattern, so HQF support gets enabled if missing
            DeviceCapabilities capabilities = changer.getConfigModel().getDeviceCapabilities();
            if (capabilities == null || !capabilities.isHqfSupported()) {
                String msg = "HQF support not enabled, but HQF pattern detected: " + line + ". ";
                msg += "Enabling HQF support.";
                LOGGER.warn(msg);

                // With no capabilities at all, a fresh IOS DeviceCapabilities is built from fixed
                // values. Otherwise the object returned by setHqfSupported(true) is what gets
                // stored.
                if (capabilities == null) {
                    changer.performChange(new ChangeDeviceCapabilitiesOp(new DeviceCapabilities(false, null, true, true, CiscoOsType.IOS)));
                } else {
                    changer.performChange(new ChangeDeviceCapabilitiesOp(capabilities.setHqfSupported(true)));
                }
            }

            unit = QueueLimit.Unit.getUnitByReadString(matcher.group(2));
        }

        // When the line has no unit, or the lookup returns null, the depth is taken in packets, so
        // "queue-limit 64" means 64 packets.
        if (unit == null) {
            unit = QueueLimit.Unit.PACKETS;
        }

        boolean isChangePerformed = false;
        // One change is performed per queueing of the mapping. Fair and class-based queueings get
        // the new depth and are re-added; any other type turns the matched text into an unknown
        // feature.
        for (Queueing queueing : changer.getConfigModel().getQueueings(mapping)) {
            Queueing.Type queueingType = queueing.getType();

            if (Queueing.Type.FAIR.equals(queueingType)) {
                FairQueueing fairQueueing = ((FairQueueing) queueing).setQueueDepth(new QueueLimit(queueDepth, unit));
                changeOp = new AddQueueingOp(mapping, fairQueueing);
            } else if (Queueing.Type.CLASS_BASED.equals(queueingType)) {
                ClassBasedQueueing classBasedQueueing = ((ClassBasedQueueing) queueing).setQueueDepth(new QueueLimit(queueDepth, unit));
                changeOp = new AddQueueingOp(mapping, classBasedQueueing);
            } else {
                changeOp = new AddUnknownFeatureOp(mapping, new UnknownFeature(matcher.group()));
            }

            changer.performChange(changeOp);
            isChangePerformed = true;
        }

        // No queueing exists yet for this class, so the depth has nothing to attach to and the
        // whole line is recorded as an unknown feature.
        if (!isChangePerformed) {
            changeOp = new AddUnknownFeatureOp(mapping, new UnknownFeature(line));
            changer.performChange(changeOp);
        }

        return context;
    }

    public Pattern getPattern() {
        return pattern;
    }

}
