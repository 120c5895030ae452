/*
 * Maps a FairQueueing to and from an XML element whose three attributes are all optional: number
 * of queues, queue depth and the depth's unit. newInstance combines depth and unit into one
 * QueueLimit, and write splits it back into two attributes.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FairQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.QueueLimit;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class FairQueueingFormat extends XmlFormat<FairQueueing> {
    private final static Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet(new String[] { "number-of-queues", "queue-depth", "queue-depth-unit" });

    public FairQueueingFormat() {
        super(FairQueueing.class);
    }

    @Override
    public FairQueueing newInstance(final InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);

        Integer numQueues = in.getAttribute(Integer.class, "number-of-queues", null);
        Integer queueDepth = in.getAttribute(Integer.class, "queue-depth", null);
        QueueLimit.Unit unit = in.getAttribute(QueueLimit.Unit.class, "queue-depth-unit", null);

        QueueLimit queueLimit = null;
        // A QueueLimit is built only when both depth and unit are present; for example, depth 64
        // with no unit yields a null queue limit, and the depth is dropped.
        if (queueDepth != null && unit != null) {
            queueLimit = new QueueLimit(queueDepth, unit);
        }

        return new FairQueueing(numQueues, queueLimit);
    }

    @Override
    public void write(OutputElement out, FairQueueing fq) throws XMLStreamException {
        if (fq.getNumQueues() != null) {
            out.setAttribute(Integer.class, "number-of-queues", fq.getNumQueues());
        }

        // Depth and unit are written together, so any written queue depth can be rebuilt by
        // newInstance; a null number of queues is simply left out.
        if (fq.getQueueDepth() != null) {
            out.setAttribute(Integer.class, "queue-depth", fq.getQueueDepth().getValue());
            out.setAttribute(QueueLimit.Unit.class, "queue-depth-unit", fq.getQueueDepth().getUnit());
        }
    }

}
