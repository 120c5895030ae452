/*
 * Wraps another number parser and passes it the value divided by 1000. For example, 2500 is handed
 * on as 2.5. The null text comes from the wrapped parser, so its own null handling applies.
 */
package com.melritix.lanet.client.ui.table;

import com.melritix.commons.text.ToStringParser;
import com.melritix.commons.util.ValidationUtils;

import net.jcip.annotations.Immutable;

@Immutable
public class NumberDiv1000ParserWrapper implements ToStringParser<Number> {

    private final ToStringParser<Number> numberToStringParser;

    /**
     * @param numberToStringParser the {@code ToStringParser<Number>} used to parse the number after division by 1000
     */
    public NumberDiv1000ParserWrapper(ToStringParser<Number> numberToStringParser) {
        ValidationUtils.checkNull(numberToStringParser);
        this.numberToStringParser = numberToStringParser;
    }

    @Override
    public String getNullValueString() {
        return numberToStringParser.getNullValueString();
    }

    @Override
    public String parse(Number value) throws Exception {
        if (value != null) {
            // Dividing as a double keeps the fraction; integer division would turn 2500 into 2.
            return numberToStringParser.parse(value.doubleValue() / 1000.0);
        } else {
            // Null is passed on unchanged, letting the wrapped parser produce its null text.
            return numberToStringParser.parse(value);
        }
    }

}
