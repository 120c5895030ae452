/*
 * Reads one queueing line inside a policy-map class (a queue limit, a bandwidth or a priority
 * level) and folds it into the single NexusQueueing kept for that policy and class in the config
 * model. matches first checks the context type, the regex and that the class is a queuing-type
 * class, then takes the one value the line carries from the capture groups. When the model already
 * holds a NexusQueueing for the mapping, it is removed, updated with that value and added back, so
 * consecutive lines build up one object. Otherwise a new one is added.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddQueueingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveQueueingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ClassBasedQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ClassMapTypeQueuings;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NexusQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.QueueLimit;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Queueing;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.PolicymapContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NexusQueueingPattern implements IRunningConfigPattern
{
    private static final String UNITS = "(?:\\s+(bytes|kbytes|mbytes|ms|packets|us))?";
    private static final String QUEUE_LIMIT = "(?:(queue-limit)\\s+(?:(\\d+)" + UNITS + "))";
    private static final String BW_UNITS = "(?:\\s+(bps|kbps|mbps|gbps))?";
    private static final String BW_OPTIONS = "(?:(percent|remaining\\s+percent)\\s+)?";
    private static final String BANDWIDTH = "(?:(bandwidth)\\s+" + BW_OPTIONS + "(\\d+)" + BW_UNITS + ")";
    private static final String PRIORITY = "(?:(priority)\\s+level\\s+(1|2))";
    /**
     * Capture groups: 1 to 3 are the queue-limit keyword, number and unit; 4 to 7 are the
     * bandwidth keyword, percent option, number and rate unit; 8 and 9 are the priority keyword
     * and level. Only one alternative can match a line, so only one of these sets is non-null.
     */
    private static final String REG_EX = "^\\s+(?:" + QUEUE_LIMIT +
                                         "|" + BANDWIDTH + "|"
                                         + PRIORITY + ")$";
    private static Pattern PATTERN = Pattern.compile(REG_EX);


    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException
    {
        if (!(context instanceof PolicymapContext))
            return null;

        Matcher m = PATTERN.matcher(line);
        if (!m.matches())
            return null;

        String className = ((PolicymapContext) context).getClassName();

        // Lines under classes that are not queuing-type classes return null even when the regex
        // matched.
        if (!ClassMapTypeQueuings.isTypeQueuingClass(className))
            return null;

        ChangeOp op;
        String policyName = ((PolicymapContext) context).getPolicy().getName();
        Mapping mapping = new Mapping(policyName, className);
        ClassBasedQueueing.RateUnit rateUnit;
        Long rate = null;
        rateUnit = null;
        QueueLimit queueLimit = null;
        Integer priorityLevel = null;

        // Example "  bandwidth remaining percent 30": group 5 is "remaining percent", so the
        // equals test fails and the "remaining" test picks PERCENT_REMAINING with rate 30. "
        // bandwidth 100 mbps" leaves group 5 null and takes the unit from group 7.
        if ((m.group(4) != null) && (m.group(4).equals("bandwidth")))
        {
            rate = Long.parseLong(m.group(6));
            if ((m.group(5) != null) && (m.group(5).equals("percent")))
                rateUnit = ClassBasedQueueing.RateUnit.PERCENT;
            else if ((m.group(5) != null) && (m.group(5).contains("remaining")))
                rateUnit = ClassBasedQueueing.RateUnit.PERCENT_REMAINING;
            else
                rateUnit = ClassBasedQueueing.RateUnit.getEnumForCommandString(m.group(7));
        }
        if ((m.group(1) != null) && (m.group(1).equals("queue-limit")))
        {
            // Group 3 is null when the line has no unit, and that null is passed to
            // getUnitByReadString as is.
            QueueLimit.Unit unit = QueueLimit.Unit.getUnitByReadString(m.group(3));
            queueLimit = new QueueLimit(Integer.parseInt(m.group(2)), unit);
        }
        if ((m.group(8) != null) && (m.group(8).equals("priority")))
            priorityLevel = Integer.parseInt(m.group(9));

        NexusQueueing nxQueueing = null;

        // Only the first NexusQueueing among the mapping's queueings is used; other Queueing kinds
        // are skipped.
        for (Queueing queueing : changer.getConfigModel().getQueueings(mapping))
        {
            if (queueing instanceof NexusQueueing)
            {
                nxQueueing = (NexusQueueing)queueing;
                break;
            }
        }
        if (nxQueueing == null)
        {
            nxQueueing = new NexusQueueing(rate, rateUnit, queueLimit, priorityLevel);
            op = new AddQueueingOp(mapping, nxQueueing);
            changer.performChange(op);
        }
        else
        {
            // The old object is removed before the updated one is added, so the mapping ends with
            // one NexusQueueing rather than two.
            op = new RemoveQueueingOp(mapping, nxQueueing);
            changer.performChange(op);

            // Each field is overwritten only when this line supplied it, so a value from an
            // earlier line, such as a queue limit read before a bandwidth line, is kept. The
            // setters' results are reassigned, and that returned object is what gets added.
            if (rate != null)
                nxQueueing = nxQueueing.setRate(rate);
            if (rateUnit != null)
                nxQueueing = nxQueueing.setRateUnit(rateUnit);
            if (queueLimit != null)
                nxQueueing = nxQueueing.setQueueDepth(queueLimit);
            if (priorityLevel != null)
                nxQueueing = nxQueueing.setPriorityLevel(priorityLevel);

            op = new AddQueueingOp(mapping, nxQueueing);
            changer.performChange(op);
        }
        // Returning the same context keeps the following lines inside this policy-map class.
        return context;
    }

    public Pattern getPattern()
    {
        return PATTERN;
    }
}
