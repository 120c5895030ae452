/*
 * Puts the subject Shiro returns for the calling thread into the SecuritySubject header,
 * overwriting any value already there.
 */
package com.melritix.lanet.server.core.camel.security;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;

/**
 * Enrich the incoming headers with the current subject
 */
public class SubjectEnricher implements Processor {

    @Override
    public void process(final Exchange exchange) throws Exception {
        final Subject subject = SecurityUtils.getSubject();
        exchange.getIn().setHeader("SecuritySubject", subject);
    }
}
