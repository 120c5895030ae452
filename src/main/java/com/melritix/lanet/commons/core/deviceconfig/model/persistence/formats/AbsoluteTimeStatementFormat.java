/*
 * Serializes an absolute time-range statement to XML as one attribute holding its raw CLI text. On
 * read, that text goes to the CLI line parser of the time-range pattern to rebuild the statement.
 * The XML carries no structured fields, so the statement's own raw text is its whole persisted
 * form.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AbsoluteTimeRangeStatement;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.TimeRangeAbsoluteStatementPattern;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class AbsoluteTimeStatementFormat extends XmlFormat<AbsoluteTimeRangeStatement> {

    private static final String RAW_VALUE = "rawValue";
    private static final Set<String> SUPPORTED_ATTRS = CollectionUtils.toImmutableSet(RAW_VALUE);

    public AbsoluteTimeStatementFormat() {
        super(AbsoluteTimeRangeStatement.class);
    }

    @Override
    public AbsoluteTimeRangeStatement newInstance(XmlFormat.InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRS);
        final String rawCliValue = in.getAttribute(String.class, RAW_VALUE);
        // Parsing goes through the same pattern used for device CLI lines, so a stored value must
        // be text that parser accepts, as produced by getRawStatement.
        return TimeRangeAbsoluteStatementPattern.parseFromCiscoCliLine(rawCliValue);
    }

    @Override
    public void write(XmlFormat.OutputElement out, AbsoluteTimeRangeStatement absoluteTimeStatement) throws XMLStreamException {
        // The null check comes before getRawStatement is called on the statement.
        ValidationUtils.checkNull(absoluteTimeStatement);
        out.setAttribute(String.class, RAW_VALUE, absoluteTimeStatement.getRawStatement());
    }
}
