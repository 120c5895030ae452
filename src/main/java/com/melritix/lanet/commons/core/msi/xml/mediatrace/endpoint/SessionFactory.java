package com.melritix.lanet.commons.core.msi.xml.mediatrace.endpoint;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class SessionFactory {

    /**
     * Create a new Session.
     * 
     * @return
     *     the new instance of {@link Session }
     */
    public Session createSession() {
        return new Session();
    }

}
