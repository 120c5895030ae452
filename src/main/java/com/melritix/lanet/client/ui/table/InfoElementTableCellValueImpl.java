/*
 * A table cell value that also records which info element it belongs to; all display behaviour
 * comes from TableCellValueImpl, and this class adds only the id. The second constructor turns a
 * Formatter and a null-value text into a ToStringParser and delegates to the first constructor.
 */
package com.melritix.lanet.client.ui.table;

import com.melritix.commons.text.Formatter;
import com.melritix.commons.text.ToStringParser;
import com.melritix.commons.text.ToStringParserFormatterWrapper;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

public class InfoElementTableCellValueImpl<T extends Comparable<T>> extends TableCellValueImpl<T> implements InfoElementTableCellValue<T> {

    private final InfoElementId infoElementId;

    public InfoElementTableCellValueImpl(InfoElementId infoElementId,
                                         T rawValue,
                                         Class<T> rawValueClass,
                                         ToStringParser<T> toStringParser,
                                         TableCellIconResolver<T> iconResolver,
                                         TableCellColorResolver<T> colorResolver,
                                         int horizontalAlignment) {
        super(rawValue, rawValueClass, toStringParser, iconResolver, colorResolver, horizontalAlignment);
        // The id is validated only after the superclass constructor, because the super call has to
        // come first in Java.
        ValidationUtils.checkNull(infoElementId);

        this.infoElementId = infoElementId;
    }

    public InfoElementTableCellValueImpl(InfoElementId infoElementId,
                                         T rawValue,
                                         Class<T> rawValueClass,
                                         Formatter<T> stringFormatter,
                                         String nullValueString,
                                         TableCellIconResolver<T> iconResolver,
                                         TableCellColorResolver<T> colorResolver,
                                         int horizontalAlignment) {
        // ToStringParserFormatterWrapper adapts the formatter and null text, so both constructors
        // hand the same kind of parser to the superclass.
        this(infoElementId, rawValue, rawValueClass, new ToStringParserFormatterWrapper<T>(stringFormatter, nullValueString), iconResolver, colorResolver, horizontalAlignment);
    }

    @Override
    public InfoElementId getInfoElementId() {
        return infoElementId;
    }


}
