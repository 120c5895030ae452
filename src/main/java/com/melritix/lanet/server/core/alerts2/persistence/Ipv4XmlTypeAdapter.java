/*
 * Converts IPv4 addresses to and from their text form for JAXB, with the NULL_OBJECT_STRING
 * sentinel standing for a missing address in both directions.
 */
package com.melritix.lanet.server.core.alerts2.persistence;

import com.melritix.commons.ex.ParseException;
import com.melritix.lanet.common.domain.ip.Ipv4Address;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Ipv4XmlTypeAdapter extends XmlAdapter<String, Ipv4Address> {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final String NULL_OBJECT_STRING = "";

    public Ipv4XmlTypeAdapter() {
    }

    @Override
    public Ipv4Address unmarshal(String v) throws Exception {
        if (v.equals(NULL_OBJECT_STRING)) {
            return null;
        }

        // Text that fails to parse is logged and yields null instead of failing the whole
        // unmarshal.
        Ipv4Address address = null;
        try {
            address = Ipv4Address.parse(v);
        } catch (ParseException | IllegalArgumentException e) {
            LOGGER.error("Failed to unmarshall Ipv4Address from xml", e);
        }

        return address;
    }

    @Override
    public String marshal(Ipv4Address v) throws Exception {
        if (v == null) {
            return NULL_OBJECT_STRING;
        }

        return v.format();
    }
}
