/*
 * Lets JAXB read and write a ResolvedNFDisplayFilter as a DOM element by handing each direction to
 * the alerting display-filter unmarshaller or marshaller, which do all the element work.
 */
package com.melritix.lanet.netflow.filters.display;

import com.melritix.lanet.server.core.tech.netflow.filter.display.persistence.AlertingResolvedDisplayFilterMarshaller;
import com.melritix.lanet.server.core.tech.netflow.filter.display.persistence.AlertingResolvedDisplayFilterUnmarshaller;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.w3c.dom.Element;

public class ResolvedNFDisplayFilterXmlAdapter extends XmlAdapter<Element, ResolvedNFDisplayFilter> {

    @Override
    public ResolvedNFDisplayFilter unmarshal(Element element) {

        return AlertingResolvedDisplayFilterUnmarshaller.unmarshal(element);
    }

    @Override
    public Element marshal(ResolvedNFDisplayFilter resolvedNFDisplayFilter) throws Exception {

        return AlertingResolvedDisplayFilterMarshaller.marshal(resolvedNFDisplayFilter);
    }
}
