/*
 * Serializes a CosMarking as a single cos attribute holding its CoS value as text, and rebuilds it
 * by passing that text to the Cos constructor.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Cos;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.CosMarking;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

public class CosMarkingFormat extends XmlFormat<CosMarking> {

    private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet("cos");

    public CosMarkingFormat() {
        super(CosMarking.class);
    }

    @Override
    public CosMarking newInstance(InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);
        // The cos attribute is read without a default, and the string goes straight to the Cos
        // constructor.
        return new CosMarking(new Cos(in.getAttribute(String.class, "cos")));
    }

    @Override
    public void write(OutputElement out, CosMarking marking) throws XMLStreamException {
        // Concatenating with the empty string turns the value into its decimal text, the form
        // newInstance hands back to Cos.
        out.setAttribute(String.class, "cos", "" + marking.getCos().getValue());
    }

}
