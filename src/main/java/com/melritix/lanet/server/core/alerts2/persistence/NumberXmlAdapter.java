/*
 * JAXB adapter that reads XML text as a BigDecimal and writes any Number with its toString, with
 * null checked on both sides.
 */
package com.melritix.lanet.server.core.alerts2.persistence;

import com.melritix.commons.util.ValidationUtils;

import java.math.BigDecimal;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class NumberXmlAdapter extends XmlAdapter<String, Number> {

    @Override
    public Number unmarshal(String v) throws Exception {
    	ValidationUtils.checkNull(v);
        // BigDecimal keeps the text exactly, so "1.50" stays 1.50 with scale 2. Malformed text
        // throws NumberFormatException.
        return new BigDecimal(v);
    }

    @Override
    public String marshal(Number v) throws Exception {
    	ValidationUtils.checkNull(v);
        return v.toString();
    }
}
