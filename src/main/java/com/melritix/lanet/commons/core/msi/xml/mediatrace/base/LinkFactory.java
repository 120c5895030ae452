package com.melritix.lanet.commons.core.msi.xml.mediatrace.base;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class LinkFactory {

    /**
     * Create a new Link.
     * 
     * @return
     *     the new instance of {@link Link }
     */
    public Link createLink() {
        return new Link();
    }

}
