/*
 * Writes a Dbl as the policy name and class name of its Mapping, and rebuilds it from those two
 * attributes.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Dbl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

public class DblFormat extends XmlFormat<Dbl> {

    private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet("policyName", "className");

    public DblFormat() {
        super(Dbl.class);
    }

    @Override
    public Dbl newInstance(InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);
        // Missing names default to the empty string, so newInstance always builds a Mapping, even
        // when both attributes are absent.
        String policyName = in.getAttribute(String.class, "policyName", "");
        String className = in.getAttribute(String.class, "className", "");
        return new Dbl(new Mapping(policyName, className));
    }

    @Override
    public void write(OutputElement out, Dbl dbl) throws XMLStreamException {
        // Both names are written as the mapping returns them, and they become the policyName and
        // className that newInstance reads.
        out.setAttribute(String.class, "policyName", dbl.getMapping().getPolicyName());
        out.setAttribute(String.class, "className", dbl.getMapping().getClassName());
    }
}
