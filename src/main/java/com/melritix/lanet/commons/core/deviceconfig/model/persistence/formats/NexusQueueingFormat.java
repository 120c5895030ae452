/*
 * Serializes a NexusQueueing as one XML element whose attributes are all optional. Each read
 * passes null as the default, and each write emits an attribute only when its value is non-null,
 * so absent values round-trip as null. The rate unit is stored as its command string and the queue
 * limit as a value plus a unit read string, each turned back through the matching enum lookup.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ClassBasedQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NexusQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.QueueLimit;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

public class NexusQueueingFormat extends XmlFormat<NexusQueueing> {

    private final static Set<String> SUPPORTED_ATTRIBUTES =
            CollectionUtils.toImmutableSet("rate", "rate-unit", "priority-level", "queue-limit-value", "queue-limit-unit");

    public NexusQueueingFormat() {
        super(NexusQueueing.class);
    }

    @Override
    public NexusQueueing newInstance(InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);
        Long rate = in.getAttribute(Long.class, "rate", null);
        String rateUnitString = in.getAttribute(String.class, "rate-unit", null);
        // Stays null when rate-unit is absent; otherwise the command string written by
        // getCommandString is mapped back to the enum.
        ClassBasedQueueing.RateUnit rateUnit = null;
        if (rateUnitString != null) {
            rateUnit = ClassBasedQueueing.RateUnit.getEnumForCommandString(rateUnitString);
        }
        Integer priorityLevel = in.getAttribute(Integer.class, "priority-level", null);
        Integer queueLimitValue = in.getAttribute(Integer.class, "queue-limit-value", null);
        String queueLimitUnit = in.getAttribute(String.class, "queue-limit-unit", null);
        QueueLimit queueLimit = null;
        // A queue limit needs both parts; if only the value or only the unit is present,
        // queueLimit stays null and the lone part is dropped.
        if (queueLimitValue != null && queueLimitUnit != null) {
            queueLimit = new QueueLimit(queueLimitValue, QueueLimit.Unit.getUnitByReadString(queueLimitUnit));
        }
        return new NexusQueueing(rate, rateUnit, queueLimit, priorityLevel);
    }

    @Override
    public void write(OutputElement out, NexusQueueing queueing) throws XMLStreamException {
        if (queueing.getRate() != null)
            out.setAttribute(Long.class, "rate", queueing.getRate());
        if (queueing.getRateUnit() != null)
            out.setAttribute(String.class, "rate-unit", queueing.getRateUnit().getCommandString());
        if (queueing.getPriorityLevel() != null)
            out.setAttribute(Integer.class, "priority-level", queueing.getPriorityLevel());
        // Value and unit are written together from getQueueDepth, which is the pair newInstance
        // needs to rebuild the QueueLimit.
        if (queueing.getQueueDepth() != null) {
            out.setAttribute(Integer.class, "queue-limit-value", queueing.getQueueDepth().getValue());
            out.setAttribute(String.class, "queue-limit-unit", queueing.getQueueDepth().getUnit().getReadCommand());
        }
    }
}
