/*
 * Immutable carrier for a list of session beans; the constructor rejects a null list through
 * ValidationUtils.checkNull and keeps the given reference without copying it.
 */
package com.melritix.lanet.server.management.controller.event;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.management.ui.session.SessionInfoBean;

import java.util.List;

public class SessionPollEvent {

    private final List<SessionInfoBean> sessionBeans;

    public SessionPollEvent(List<SessionInfoBean> sessionBeans) {
        ValidationUtils.checkNull(sessionBeans);
        this.sessionBeans = sessionBeans;
    }

    public List<SessionInfoBean> getSessionBeans() {
        return sessionBeans;
    }
}
