/*
 * Persists a PeriodicTimeStatement as its raw CLI text in a single rawValue attribute and rebuilds
 * it on read by parsing that text with TimeRangePeriodicStatementPattern. A round trip therefore
 * works only for statements whose getRawStatement output the pattern can parse.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PeriodicTimeStatement;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.TimeRangePeriodicStatementPattern;

import java.util.Collections;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class PeriodicStatementFormat extends XmlFormat<PeriodicTimeStatement> {

    private static final String RAW_VALUE = "rawValue";

    public PeriodicStatementFormat() {
        super(PeriodicTimeStatement.class);
    }

    @Override
    public PeriodicTimeStatement newInstance(InputElement in) throws XMLStreamException {

        in.restrictAttributes(Collections.singleton(RAW_VALUE));
        String rawCiscoCliValue = in.getAttribute(String.class, RAW_VALUE);
        PeriodicTimeStatement pts = TimeRangePeriodicStatementPattern.parseFromCiscoCliLine(rawCiscoCliValue);

        // A null from the parser means the stored text did not match the pattern; it is raised as
        // XMLStreamException so it surfaces as a read error.
        if (pts == null)
            throw new XMLStreamException("Could not parse value to periodic time statement.");
        else return pts;
    }

    @Override
    public void write(OutputElement out, PeriodicTimeStatement periodicTimeStatement) throws XMLStreamException {
        // The statement goes to ValidationUtils.checkNull before getRawStatement is called on it.
        ValidationUtils.checkNull(periodicTimeStatement);
        out.setAttribute(String.class, RAW_VALUE, periodicTimeStatement.getRawStatement());
    }
}
