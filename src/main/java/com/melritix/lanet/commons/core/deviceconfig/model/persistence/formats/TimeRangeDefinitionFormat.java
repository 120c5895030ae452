/*
 * Converts a TimeRangeDefinition to and from an element with a timeRangeName attribute, a
 * periodicStatements child holding a set of PeriodicTimeStatement, and an optional absolute child.
 * Reading rebuilds the value through TimeRangeDefinition.Builder. Because newInstance reads the
 * children in sequence, periodicStatements must come before absolute, and write emits them in that
 * order.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.lang.reflect.ParameterizedTypeImpl;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AbsoluteTimeRangeStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PeriodicTimeStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.TimeRangeDefinition;

import java.lang.reflect.Type;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class TimeRangeDefinitionFormat extends XmlFormat<TimeRangeDefinition> {

    private static final String ABSOLUTE_STATEMENT = "absolute";
    private static final String TIME_RANGE_NAME = "timeRangeName";
    /**
     * A Set<PeriodicTimeStatement> runtime type built by hand, because a class literal cannot
     * carry type arguments. The same instance is used for reading and for writing.
     */
    private static final Type PERIODIC_STATEMENT_SET_TYPE = new ParameterizedTypeImpl(Set.class, null, new Type[]{PeriodicTimeStatement.class});

    private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet(new String[]{TIME_RANGE_NAME, ABSOLUTE_STATEMENT});

    public TimeRangeDefinitionFormat() {
        super(TimeRangeDefinition.class);
    }

    @Override
    public TimeRangeDefinition newInstance(InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);
        String timeRangeName = in.getAttribute(String.class, TIME_RANGE_NAME);
        // Read without a default and iterated below, so this child element must be present.
        Set<PeriodicTimeStatement> periodicTimeStatements = in.getNextElement(PERIODIC_STATEMENT_SET_TYPE, "periodicStatements");
        AbsoluteTimeRangeStatement absoluteTimeRangeStatement = null;
        // The absolute child is read only when another element follows. A definition without one
        // keeps null, and the builder never receives an absolute statement.
        if (in.hasNextElement()) {
            absoluteTimeRangeStatement = in.getNextElement(AbsoluteTimeRangeStatement.class, ABSOLUTE_STATEMENT);
        }

        TimeRangeDefinition.Builder timeRangeBuilder = new TimeRangeDefinition.Builder();
        timeRangeBuilder.setName(timeRangeName);
        // Each periodic statement is added to the builder in the set's iteration order.
        periodicTimeStatements.forEach(timeRangeBuilder::addPeriodicStatement);
        if (absoluteTimeRangeStatement != null) {
            timeRangeBuilder.addAbsoluteTimeRangeStatement(absoluteTimeRangeStatement);
        }
        return timeRangeBuilder.build();
    }

    @Override
    public void write(OutputElement out, TimeRangeDefinition timeRangeDefinition) throws XMLStreamException {
        out.setAttribute(String.class, TIME_RANGE_NAME, timeRangeDefinition.getName());
        out.addElement(PERIODIC_STATEMENT_SET_TYPE, "periodicStatements", timeRangeDefinition.getPeriodicTimeStatements());
        // A null absolute statement is not written, which matches the hasNextElement check in
        // newInstance.
        if (timeRangeDefinition.getAbsoluteTimeRangeStatement() != null) {
            out.addElement(AbsoluteTimeRangeStatement.class, ABSOLUTE_STATEMENT, timeRangeDefinition.getAbsoluteTimeRangeStatement());
        }
    }

}
